/*
 * Shows a single message in an XML editor inside a frame. getInstance must run on the event
 * thread; it brings forward an existing window for the same message id or creates, initialises and
 * shows a new one. init adds derived display attributes to the message XML (formatted timestamp,
 * readable party names, HTML-escaped title) before building the editor on it. The answer, forward
 * and delete actions pass this message to MessageHelper as a one-element array. Deleting also
 * closes the window.
 */
package com.evtator.client.uisupport.messages;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Container;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * View for one message
 * 
 */
public final class MessageDetailWindow extends AbstractWindow
{
  /**
   * The same key names the window and is passed to editor creation.
   */
  private static final String WINDOW_KEY = "messages-detail-window";
  private XMLEditor xmlEditor;
  private AXml messageXml;
  private AXml[] contentXmls;
  private MessageHelper messageUtil;

  private MessageDetailWindow(AXml aMessage, MessageHelper aMessageUtil)
  {
    super(WINDOW_KEY);
    messageXml = aMessage;
    messageUtil = aMessageUtil;
  }

  /* (non-Javadoc)
   * @see com.evtator.client.uisupport.application.AbstractWindow#createWindowComponent()
   */
  @Override
  public WindowImpl createWindowComponent()
  {
    return new FrameImpl(this);
  }

  /* (non-Javadoc)
   * @see com.evtator.client.uisupport.application.AbstractWindow#init(java.util.Map)
   */
  @Override
  public void init(Map<String, Object> properties)
  {
    Container contentPane = getMainPane();

    contentPane.setLayout(new BorderLayout());

    // The display format is a localized pattern. The second formatter matches the stored timestamp
    // form, for example day.month.year-hours:minutes:seconds followed by a zone offset such as
    // +0100.
    SimpleDateFormat formatter = new SimpleDateFormat(appSession.getLocalizedString("planning-print-date-format"));
    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy-HH:mm:ss Z");
    try {
      // format timestamp to a readable format
      messageXml.setAttr("timestamp_formatted", formatter.format(dateFormatter.parse(messageXml.getAttr("timestamp"))));
    } catch (ParseException e) {
      // If parsing fails, timestamp_formatted is left unset and the window still opens.
      logger.warning("Cannot parse timestamp for message: " + messageXml.getAttr("timestamp"));
    }

    // replace partyList with party names
    if (messageXml.getAttr("target_party_list") != null) {
      // Each comma-separated token must be an integer party id.
      String partyList = messageXml.getAttr("target_party_list");
      String readablePartyList = "";
      CachedTable<Party> partyTable = appSession.getCachedTables().getTable(Party.class);
      StringTokenizer st = new StringTokenizer(partyList, ",");
      while (st.hasMoreTokens()) {
        Integer partyId = Integer.parseInt(st.nextToken());
        // Example: "12,7", where party 12 is cached with display name N and 7 is not, gives "N;
        // 7". Unknown ids fall back to their number.
        Party entryInPartyTable = partyTable.getEntry(Party.newPk(partyId));
        String partyDisplayName;
        if (entryInPartyTable == null) {
          partyDisplayName = String.valueOf(partyId);
        }
        else {
          partyDisplayName = entryInPartyTable.getDisplayName();
        }
        readablePartyList += partyDisplayName;
        // The separator goes only between entries, so there is no trailing "; ".
        if (st.hasMoreTokens()) {
          readablePartyList += "; ";
        }
      }
      messageXml.setAttr("readable_target_party_list", readablePartyList);
    }
    // The title is escaped so that markup inside it is shown literally within the bold HTML label.
    messageXml.setAttr("title_formatted", "<html><b>" + escapeHtml(messageXml.getAttr("title")) + "</b></html>");
    // The editor content holds only this message; the action methods read it back as
    // contentXmls[0].
    contentXmls = new AXml[] { messageXml };

    // The editor is created after the derived attributes are set, so they are already in
    // contentXmls when it is built.
    xmlEditor = createXmlEditor();
    contentPane.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
    setTitle(appSession.getLocalizedString("message-message", messageXml.getAttr("title")));
  }

  /**
   * Encode plain text for display inside an HTML label.
   */
  private static String escapeHtml(String text)
  {
    // String.valueOf turns a null title into the text "null". Example: a<b becomes a&lt;b.
    String value = String.valueOf(text);
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Get window instance for message and bring to foreground.
   */
  public static void getInstance(AXml aMessage, MessageHelper aMessageUtil)
  {
    // Must run on the event dispatch thread.
    CSSwingUtilities.checkOnEDTEx();
    for (final MessageDetailWindow win : WindowRegistry.getWindows(MessageDetailWindow.class)) {
      // Ids are compared as long values, so a second request for an already open message reuses
      // its window instead of opening another.
      if (win.getMessageId() == aMessage.getAttrLong("id")) {
        win.showWindow();
        return;
      }
    }
    MessageDetailWindow win = new MessageDetailWindow(aMessage, aMessageUtil);
    win.initWindow();
    win.showWindow();
  }

  /**
   * Create the XMLEditor without additional options.
   */
  private XMLEditor createXmlEditor()
  {
    try {
      // The editor is built from the session's dialog definition and cached-table generator over
      // the one-element content array.
      xmlEditor = AbstractUIApplication.getInstance().createXMLEditor(this, WINDOW_KEY, appSession.getDialogDefinitionXml(),
                  contentXmls, appSession.getCachedTableGenerator(), null, null, false);
      xmlEditor.init();
      xmlEditor.setAppWindow(this);
      return xmlEditor;
    } catch (XMLEditorException e) {
      // An editor failure is rethrown unchecked, so init fails and no editor is added.
      throw new RuntimeException(e);
    }
  }

  /**
   * delegates to MessageHelper
   */
  void answerMessage()
  {
    // contentXmls is set in init, so these actions require the window to have been initialised.
    messageUtil.answerMessages(new AXml[] { contentXmls[0] });
  }

  /**
   * delegates to MessageHelper
   */
  void answerAllMessage()
  {
    messageUtil.answerAllMessages(new AXml[] { contentXmls[0] });
  }

  /**
   * delegates to MessageHelper
   */
  void forwardMessage()
  {
    messageUtil.forwardMessages(new AXml[] { contentXmls[0] });
  }

  /**
   * Delete current message.
   */
  void deleteMessage()
  {
    // The helper asks for confirmation, flushes pending read flags, deletes the message and closes
    // any detail window showing a deleted id.
    messageUtil.deleteMessages(new AXml[] { contentXmls[0] });
    close();
  }

  /**
   * This id is what getInstance and MessageHelper use to match windows to messages.
   */
  long getMessageId()
  {
    return messageXml.getAttrLong("id");
  }

}
