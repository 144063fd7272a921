package com.evtator.client.uisupport.messages;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.messages.MessageUtil;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.xml.AXml;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

final class MessageHelper
{
  /**
   * Shared static SimpleDateFormat, which is not thread-safe; use it only from one thread.
   */
  final static DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy-HH:mm:ss Z");

  /**
   * Ids of messages whose read state changed locally; they are flushed to the server and cleared
   * by sendChangedDataToDB.
   */
  private List<Long> readMessagesList;
  private List<Long> unreadMessagesList;
  private AbstractWindow window;

  MessageHelper(AbstractWindow window, List<Long> readMessagesList, List<Long> unreadMessagesList)

  {
    this.window = window;
    this.readMessagesList = readMessagesList;
    this.unreadMessagesList = unreadMessagesList;
  }

  public static DateFormat getDateFormater()
  {
    return formatter;
  }

  /**
   * Delete selected messages.
   */
  public void deleteMessages(final AXml[] contentXmls)
  {
    ApplicationSession appSession = ApplicationSession.getSession();
    String key;
    // More than one message selects the plural confirmation text.
    if (contentXmls.length > 1) {
      key = "message-delete-question-content-multiple";
    } else {
      key = "message-delete-question-content";
    }
    if (!DialogFactory.showConfirmDialog(appSession.getLocalizedString("message-delete-question-title"),
            appSession.getLocalizedString(key), window.getWindowComponent())) {
      return;
    }

    // Pending read and unread changes are saved before the delete so they are not lost.
    sendChangedDataToDB();

    try {
      long[] deletedMessages = MessageUtil.deleteMessagesCommand(contentXmls);

      // close all detail windows for just deleted messages
      for (final MessageDetailWindow win : WindowRegistry.getWindows(MessageDetailWindow.class)) {
        for (int i = 0; i < deletedMessages.length; i++) {
          // Every open detail window whose message id was deleted is closed, checked against each
          // returned id.
          if (win.getMessageId() == deletedMessages[i]) {
            win.close();
          }
        }
      }

    } catch (Exception ex) {
      ExceptionDialog.showDialog(window, new DetailedException("", null, ex),
          null,
          Logger.getLogger(getClass().getName()));
    }
  }

  /**
   * Open MessageSendWindow with the selected messages to be forwarded to another identity (identity must be chosen).
   *
   * @param contentXmls XmlElements containing all the messages to be forwarded
   */
  public void forwardMessages(final AXml[] contentXmls)
  {
    List<Set<Integer>> targetPartySets = new ArrayList<Set<Integer>>(contentXmls.length);
    for (int i = 0; i < contentXmls.length; i++) {
      // Forwarding starts with an empty recipient set for each message; the user chooses the
      // recipients.
      Set<Integer> targetPartySet = new HashSet<Integer>(1);
      targetPartySets.add(targetPartySet);
    }
    answerOrForwardMessages(contentXmls, "forward", targetPartySets);
  }

  /**
   * Open MessageSendWindow with the selected messages to be answered only to the original sender.
   *
   * @param contentXmls XmlElements containing all the messages to be answered
   */
  public void answerMessages(final AXml[] contentXmls)
  {
    List<Set<Integer>> targetPartySets = new ArrayList<Set<Integer>>(contentXmls.length);
    for (AXml aMessage : contentXmls) {
      Set<Integer> targetPartySet = new HashSet<Integer>(1);
      targetPartySet.add(aMessage.getAttrInt("source_party"));
      targetPartySets.add(targetPartySet);
    }

    answerOrForwardMessages(contentXmls, "answer", targetPartySets);
  }

  /**
   * Open MessageSendWindow with the selected messages to be answered to original sender and all other participants.
   *
   * @param contentXmls XmlElements containing all the messages to be answered.
   */
  public void answerAllMessages(final AXml[] contentXmls)
  {
    // The recipient sets match the message array by index.
    answerOrForwardMessages(contentXmls, "answer", extractTargetPartySets(contentXmls));
  }

  /**
   * Helper Function for above methods since all answer and forward operate in the same fashion.
   */
  private void answerOrForwardMessages(AXml[] contentXmls, String operation, List<Set<Integer>> targetPartyLists)
  {
    //construct the messageXml - since multiple messages can be selected, we have to do some XML handling
    for (int i = 0; i < contentXmls.length; i++) {
      AXml messagesXml = AXml.createElement("messages");
      messagesXml.setAttr("message", contentXmls[i].getAttr("message"));
      messagesXml.setAttr("timestamp", contentXmls[i].getAttr("timestamp"));
      messagesXml.setAttr("source_party", contentXmls[i].getAttr("source_party"));
      messagesXml.setAttr("title", contentXmls[i].getAttr("title"));

      // The index-matched recipient set; the caller must supply one set per message.
      Set<Integer> targetPartyList = targetPartyLists.get(i);

      // Parties missing from the cached table are skipped, so the send window may open with no
      // recipients.
      for (int partyId : targetPartyList) {
        if (!isPartyStillExistent(partyId)) {
          Logger.getLogger(MessageHelper.class.getName()).info("tried to send a message to non-existent party with id: " + partyId);
          continue;
        }
        AXml messageXml = AXml.createElement("message");
        messageXml.setAttr("target", partyId);
        messagesXml.appendChild(messageXml);
      }
      // One send window is opened for each message.
      MessageSendWindow.getInstance(messagesXml, operation);
    }
  }

  public static boolean isPartyStillExistent(int partyId)
  {
    CachedTable<Party> partyTable = ApplicationSession.getSession().getCachedTables().getTable(Party.class);
    Party entryInPartyTable = partyTable.getEntry(Party.newPk(partyId));
    if (entryInPartyTable == null) {
      // seems that the user doesn't exist any more.
      return false;
    }
    return true;
  }

  private List<Set<Integer>> extractTargetPartySets(AXml[] contentXmls)
  {
    int user = ApplicationSession.getSession().getUserID();

    // 32 is only an initial capacity; the list grows with the number of messages.
    List<Set<Integer>> targetPartyLists = new ArrayList<Set<Integer>>(32);
    for (AXml aMessage : contentXmls) {

      // create a set containing all message receivers unless the current user
      Set<Integer> targetPartyList = new HashSet<Integer>();
      if (aMessage.getAttr("target_party_list") != null) {
        StringTokenizer st = new StringTokenizer(aMessage.getAttr("target_party_list"), ",");
        while (st.hasMoreTokens()) {
          // Non-numeric tokens throw NumberFormatException.
          int targetParty = Integer.parseInt(st.nextToken());
          if (targetParty != user) {
            targetPartyList.add(targetParty);
          }
        }
      }

      // add also the source party, as it might be that the user is sending
      // messages so he's the source
      targetPartyList.add(aMessage.getAttrInt("source_party"));
      targetPartyLists.add(targetPartyList);
    }
    return targetPartyLists;
  }

  public void sendChangedDataToDB()
  {

    AXml dataXml = AXml.createElement("data");
    AXml tempXml;
    Long id;
    for (Iterator<Long> it = readMessagesList.iterator(); it.hasNext();) {
      id = it.next();
      tempXml = AXml.createElement("message");
      tempXml.setAttr("id", id);
      tempXml.setAttr("read", 1);
      dataXml.appendChild(tempXml);
    }
    for (Iterator<Long> it = unreadMessagesList.iterator(); it.hasNext();) {
      id = it.next();
      tempXml = AXml.createElement("message");
      tempXml.setAttr("id", id);
      tempXml.setAttr("read", 0);
      dataXml.appendChild(tempXml);
    }
    // Both lists are cleared before sending, so a failed update drops the pending changes.
    readMessagesList.clear();
    unreadMessagesList.clear();

    // Skips the server call when there is nothing to update.
    if (dataXml.countChildElements() > 0) {
      try {
        MessageUtil.updateUserMessages(dataXml);
      } catch (Exception ex) {
        ExceptionDialog.showDialog(window, new DetailedException("", null, ex), null,
                Logger.getLogger(getClass().getName()));
      }
    }
  }
}
