/*
 * Builds and runs the window for composing a message, either blank or derived from a delivered
 * message that is being answered or forwarded. getInstance checks its arguments and brings forward
 * an open window that refers to the same message id. Otherwise it constructs a new window, whose
 * init turns the delivered XML into a "messages" element, hands it to an XML editor and lays out
 * Send and Cancel buttons. Editor slot changes keep the Send button's enabled state current, and
 * key releases in the subject field keep the window title current. Send puts a copy of the edited
 * element into a synchronous RMI command and closes the window only when that call throws nothing.
 */
package com.evtator.client.uisupport.messages;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.messages.MessageUtil;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.xmleditor2.XMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Window to answer or to forward an user relevant message.
 *
 */
public class MessageSendWindow extends AbstractWindow implements ActionListener {

  /**
   * Registry key passed to the superclass; every instance of this window uses the same key.
   */
  public final static String WINDOW_KEY = "message-answer-window";
  
  /**
   * Name of the RMI command created in actionPerformed to deliver the composed message.
   */
  private final static String SEND_USER_MESSAGE = "message.message-command";

  /**
   * Operation values compared by init and modifySubject; any other string, such as the empty one
   * used by the no-argument getInstance, gets no subject prefix and no fallback target.
   */
  public final static String OPERATION_FORWARD = "forward";

  public final static String OPERATION_ANSWER = "answer";
  
  private XMLEditor xmlEditor;

  /**
   * Single-element array holding the "messages" element built in init; createXmlEditor hands it to
   * the editor, so init must fill it first.
   */
  private AXml[] contentXmls;
  
  /** If > 0 this is the id of the referred message. */
  private int messageId;
  
  private JButton buttonSend;
  
  private JButton buttonCancel;

  private JTextField subjectField;
  
  /**
   * Used by modifyText to render the parsed timestamp of the quoted message as a day.month.year
   * date and a 24-hour hour:minute time.
   */
  private DateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");
  private DateFormat timeFormatter = new SimpleDateFormat("HH:mm");

  /** AXml which contains the delivered message. */
  private AXml xml;
  /** String which gives the operation forward/answer. */
  private String operation;

  /**
   * Reads the message id, with -1 when the attribute is absent; getInstance treats -1 as no
   * message, so such windows are never reused. The constructor is private, so windows come only
   * from getInstance.
   */
  private MessageSendWindow(AXml xml, String operation) {
    super(WINDOW_KEY);
    this.messageId = xml.getAttrInt("id", -1);
    this.xml = xml;
    this.operation = operation;
  }
  
  @Override
  protected WindowImpl createWindowComponent() {
    return new FrameImpl(this);
  }

  /**
   * Builds the editor content before the editor itself. For a "messages" element the content
   * becomes the quoted body, the subject gets its RE/FWD prefix, and each child element yields one
   * "message" child. When answering, a child without a target is addressed to the delivered
   * message's source_party; when forwarding, it stays without a target. Any other node name, such
   * as "dummy", produces an empty "messages" element.
   */
  @Override
  protected void init(Map<String, Object> properties) {
    Container contentPane = getMainPane();
    contentPane.setLayout(new BorderLayout());
    
    AXml messageXml = AXml.createElement("messages");
    if (xml.getNodeName().equals("messages")) {
      if (xml.getAttr("message") != null) {
        messageXml.setAttr("content", modifyText(xml));
      } else {
        messageXml.setAttr("content", "");
      }
      if (xml.getAttr("title") != null) {
        messageXml.setAttr("subject", modifySubject(xml, operation));
      } else {
        messageXml.setAttr("subject", "");
      }
      for (AXml elementXml = xml.getFirstChildElement(); elementXml != null;  elementXml = elementXml.getNextSiblingElement()) {
        AXml mXml = AXml.createElement("message");
        if (operation.equals(OPERATION_ANSWER)) {
          if (elementXml.getAttr("target") != null) {
            mXml.setAttr("target", elementXml.getAttr("target"));
          } else {
            mXml.setAttr("target", xml.getAttr("source_party"));
          }
        } else {
          if (elementXml.getAttr("target") != null) {
            mXml.setAttr("target", elementXml.getAttr("target"));
          }
        }
        messageXml.appendChild(mXml);
      }
    }
    contentXmls = new AXml[] { messageXml };
    
    xmlEditor = createXmlEditor();
    
    // add keylistener to subjectfield to change title
    addSubjectListener();
    
    buttonSend = new JButton(appSession.getLocalizedString("user-messages-send"));
    buttonCancel = new JButton(AbstractUIApplication.getCancelButtonText());
    buttonSend.addActionListener(this);
    buttonCancel.addActionListener(this);
    
    // The slot listener only reacts to later changes, so the initial state is taken from the
    // editor's current validity here.
    buttonSend.setEnabled(xmlEditor.hasValidContent());
    
    JComponent buttonPane = CSSwingUtilities.createButtonPanel(buttonSend, buttonCancel); 
    
    // TODO: put buttons into same line as the subject
    JPanel topPane = new JPanel(new BorderLayout());
    topPane.add(buttonPane, BorderLayout.EAST);
    
    contentPane.add(topPane, BorderLayout.NORTH);
    contentPane.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);   
    
    // A non-empty title such as "Budget" being answered shows "RE: Budget" inside the localized
    // "message-message" text. Otherwise a "messages" element gets the answer title even when
    // forwarding, and anything else gets the send title.
    if (xml.getAttr("title") != null && !xml.getAttr("title").equals("")) {
      setTitle(appSession.getLocalizedString("message-message",
          new Object[] {modifySubject(xml, operation)}));
    } else {
      if (xml.getNodeName().equals("messages")) {
        setTitle(appSession.getLocalizedString("user-messages-answer-title"));
      } else {
        setTitle(appSession.getLocalizedString("user-messages-send-title"));
      }
    }
  }

  /**
   * Looks up the editor widget named "subject-field" and attaches the key listener, skipping both
   * when the editor or the field is missing; cleanupOnClose removes the same listener.
   */
  private void addSubjectListener() {
    if (xmlEditor == null) {
      return;
    }
    subjectField = (JTextField) xmlEditor.getNamedWidget("subject-field", false).getSwingComponent();
    if (subjectField == null) {
      return;
    }
    subjectField.addKeyListener(subjectFieldListener);
  }

  /**
   * On each key release the title is rebuilt from the subject field's full current text, so typed
   * and deleted characters are both reflected.
   */
  KeyListener subjectFieldListener = new KeyListener() {
    @Override
    public void keyPressed(KeyEvent e) {
    }
    @Override
    public void keyReleased(KeyEvent e) {
      if (subjectField != null) {
        setTitle(appSession.getLocalizedString("message-message",
            new Object[] { subjectField.getText() }));
      }
    }
    @Override
    public void keyTyped(KeyEvent e) {
    }
  };

  /**
   * Quotes the delivered message as two empty lines, the localized "message-content-modified"
   * header filled with date, time and the sender's display name from the cached tables, two line
   * breaks, then the original text. Any failure in parsing, lookup or formatting falls back to the
   * raw message attribute without the header.
   */
  private String modifyText(AXml xml) {
    try {
      Date d = MessageHelper.getDateFormater().parse(xml.getAttr("timestamp"));
      String date = dateFormatter.format(d);
      String time = timeFormatter.format(d);
      String user = appSession.getCachedTables().getEntry(
        Party.newPk(xml.getAttrInt("source_party"))).getDisplayName();
      return "\n" + "\n" + appSession.getLocalizedString("message-content-modified", new Object[] { date, time, user }) 
        + "\n" + "\n" + xml.getAttr("message", "");
    } catch (Exception e) {
      logger.warning("Error formatting message content: " + e.getCause());
      return xml.getAttr("message");
    }
  }
  
  /**
   * Answering "Budget" yields "RE: Budget" and forwarding yields "FWD: Budget". A missing title
   * yields just the prefix, and any other operation yields an empty string.
   */
  private String modifySubject(AXml xml, String operation) {
      if (operation.equals(OPERATION_ANSWER)) {
          return "RE: " + xml.getAttr("title", "");
      } else if (operation.equals(OPERATION_FORWARD)) {
          return "FWD: " + xml.getAttr("title", "");
      } else {
  return "";
      }
  }
  
  /**
   * Must run on the event dispatch thread; null arguments are logged and ignored.
   */
  public static void getInstance(AXml xml, String operation) {
    CSSwingUtilities.checkOnEDTEx();
    
    if (xml == null || operation == null) {
      Logger.getLogger(MessageSendWindow.class.getName()).log(Level.WARNING,
          "The parameters mustn't be null");
      return;
    }
    
    // Reuse an already open window for the same message
    List<MessageSendWindow> list = WindowRegistry.getWindows(MessageSendWindow.class);
    for (MessageSendWindow win : list) {
      if (win == null) {
        Logger.getLogger(MessageSendWindow.class.getName()).log(Level.SEVERE,
            "AppWindowUtil.getWindows(MessageSendWindow.class) returned null references.");
        continue;
      }
      int id1 = win.getMessageId();
      int id2 = xml.getAttrInt("id", -1);
      // Both ids must be real, so blank compose windows never match and several can coexist. An
      // answer and a forward of the same message share one window, and the second call's operation
      // is ignored.
      if (id1 != -1 && id2 != -1 && id1 == id2) {
        win.showWindow();
        return;
      }
    }

    MessageSendWindow win = new MessageSendWindow(xml, operation);
    win.initWindow();

    win.showWindow();
  }

  /**
   * The "dummy" element has no id, title or children, and the empty operation matches neither
   * constant. So init leaves content, subject and targets empty, and the title becomes the send
   * title.
   */
  public static void getInstance() {
    CSSwingUtilities.checkOnEDTEx();
    getInstance(AXml.createElement("dummy"), "");
  }
  
  /**
   * Creates the editor for "dialog-edit-reply-message" over contentXmls, stores it in the field
   * and also returns it. Priority levels go into the "temp" slot as a deep copy before init(), or
   * as an empty "message-levels" element when none exist. Only slotChanged acts, enabling Send
   * exactly when the content is valid. An XMLEditorException is rethrown unchecked.
   */
  private XMLEditor createXmlEditor() {
    try {
      FilteredCachedTables filteredCachedTableGenerator =
          appSession.getFilteredCachedTableGenerator(false, true);
      xmlEditor = AbstractUIApplication.getInstance().createXMLEditor(this, "dialog-edit-reply-message",
          appSession.getDialogDefinitionXml(),
          contentXmls, appSession.getCachedTableGenerator(), filteredCachedTableGenerator, null, false);

      AXml pXml = MessageUtil.getPriorityLevels();
      if (pXml != null) {
        pXml = pXml.cloneMutableDeep();
      } else {
        pXml = AXml.createElement("message-levels");
      }
      xmlEditor.getSlot("temp")[0].appendChild(pXml);

      xmlEditor.init();
      xmlEditor.setAppWindow(this);
      
      xmlEditor.addXMLContentChangeListener(new XMLContentChangeListener() {
        @Override
        public void elementStateChanged(AXml observable, AXml element) {
        }
        @Override
        public void elementRemoved(AXml observable, AXml element, AXml parent) {
        }
        @Override
        public void elementContentModified(AXml observable, AXml element) {
        }
        @Override
        public void elementAdded(AXml observable, AXml element, AXml parent) {
        }
        @Override
        public void attributeModified(AXml observable, AXml element, String qName) {
        }
        @Override
        public void startModelUpdate(XMLEditor xmlEditor) {
        }
        @Override
        public void endModelUpdate(XMLEditor xmlEditor) {
        }
        @Override
        public void slotChanged(XMLEditor xmlEditor, String slotName, AXml[] contentXml) {
          if (!xmlEditor.hasValidContent()) {
            buttonSend.setEnabled(false);
          } else {
            buttonSend.setEnabled(true);
          }
        }
      });
      
    } catch (XMLEditorException e) {
      throw new RuntimeException(e);
    }
    return xmlEditor;
  }
  
  /**
   * Detaches the subject key listener added in addSubjectListener.
   */
  @Override
  protected void cleanupOnClose() {
    if (subjectField != null) {
      subjectField.removeKeyListener(subjectFieldListener);
    }
  }
  
  public int getMessageId() {
    return messageId;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Events from anything other than the two buttons are ignored.
    if (!(e.getSource() instanceof JButton)) {
      return;
    }
    if (e.getSource() == buttonSend) {
      if (xmlEditor != null) {
        // Editing is stopped before the content is read from the editor.
        xmlEditor.stopEditing();
      }

      RMIClientCommand rmiCommand = null;
      try {
        rmiCommand = appSession.createRmiCommand(SEND_USER_MESSAGE);
        AXml cmdXml = rmiCommand.getDataSlotXml("");
        
        AXml messageXml = xmlEditor.getContentXml()[0];
        // Missing content, or an empty or missing subject, is replaced by a single space before
        // sending.
        if (messageXml.getAttr("content") == null) {
          messageXml.setAttr("content", " ");
        }
        if (messageXml.getAttr("subject") == null || messageXml.getAttr("subject").length() == 0) {
          messageXml.setAttr("subject", " ");
        }
        // The command receives a deep copy rather than the editor's own element.
        cmdXml.appendChild(messageXml.cloneMutableDeep());
        rmiCommand.setDataSlot("", cmdXml);
        rmiCommand.executeSync();
      } catch (Exception ex) {
        // A failure in creating, filling or executing the command is shown in a dialog, and the
        // method returns before close(). The finally block releases the command in both outcomes.
        DetailedException detEx = new DetailedException("", null, ex);
        ExceptionDialog.showDialog(this, detEx, null, logger);
        return;
      } finally {
        if (rmiCommand != null) {
          rmiCommand.release();
        }
      }
      // The window closes only when sending succeeded, so a failed message can be retried.
      close();
    } else if (e.getSource() == buttonCancel) {
      close();
    }
  }
  
}
