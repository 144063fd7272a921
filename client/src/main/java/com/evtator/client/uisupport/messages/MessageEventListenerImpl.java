package com.evtator.client.uisupport.messages;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ServerEventListener;
import com.evtator.client.support.messages.MessageUtil;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.xml.AXml;

import java.awt.Toolkit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Implementation of the Server Event Listener specially for messages, realized as Singleton
 *
 */
public class MessageEventListenerImpl implements ServerEventListener
{
  private static final Logger logger = Logger.getLogger(MessageEventListenerImpl.class.getName());
  /**
   * Lazily created and not synchronized; instantiate is expected to be called from one thread.
   */
  private static MessageEventListenerImpl me;

  /**
   * -1 marks the count as not yet loaded from the server.
   */
  private int numberOfUnseenMessages = -1;

  private MessageEventListenerImpl()
  {
    // singleton
  }

  /**
   * Instantiate a new listener or get the existing instance.
   */
  public static MessageEventListenerImpl instantiate(ApplicationSession appSession)
  {
    if (me == null) {
      me = new MessageEventListenerImpl();
    }
    return me;
  }

  /**
   * Get the instance of the listener. <code>null</code> if not first instantiated.
   */
  public static MessageEventListenerImpl getInstance()
  {
    return me;
  }

  public void handleServerEvents(ServerEvent[] events)
  {
    boolean userHasNewMessages = false;

    int userID = ApplicationSession.getSession().getUserID();

    // search user id and callback
    for (ServerEvent event : events) {

      // Only user-message events on the message target count; the receiving user is read from
      // parameter 5.
      if (event.getTarget().equals("message") && event.getMethod().equals("user-message")) {
        // parameter 5 holds the receiving user
        if (event.getParamInt(5, -1) == userID) {
          logger.info("New message for user " + userID + " received!");
          userHasNewMessages = true;
        }
      }
    }

    if (userHasNewMessages) {
      AXml messageHandlerXml = ApplicationSession.getSession().getUserPreferences().getXml().find("message");

      if (messageHandlerXml != null && messageHandlerXml.getAttrBoolean("play-sound", false)) {
        Toolkit.getDefaultToolkit().beep();
      }
      if (messageHandlerXml != null && messageHandlerXml.getAttrBoolean("show-dialog", false)) {
        MessageWindow.openMessageWindow();
      }
      // Consumers are notified even when the refresh fails, so they may receive a stale count or
      // -1.
      try {
        numberOfNewMessagesForCacheing();
      } catch (Exception e) {
        // couldn't get the number of unseen messages
        logger.log(Level.WARNING, "couldn't retrieve number of new messages");
      }
      notifyConsumers();
    }
  }

  /**
   * updates the number of messages to all MessageConsumer
   */
  private void notifyConsumers()
  {
    // Re-posts itself to the event thread so consumers are always called there.
    if (!SwingUtilities.isEventDispatchThread()) {
      // execute on edt
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run()
        {
          notifyConsumers();
        }
      });
      return;
    }

    // update all consumer
    for (MessageConsumer mc : WindowRegistry.getGlobalServices(MessageConsumer.class)) {
       mc.onNewMessages(numberOfUnseenMessages);
    }
  }

  /**
   * Save number of new messages for cacheing
   */
  private void numberOfNewMessagesForCacheing() throws Exception
  {
    if (ApplicationSession.getSession() == null) {
      return;
    }
    // While offline the cached count is kept unchanged.
    if (!ApplicationSession.getSession().getApplication().getConnectionObservable().getIsOnline()) {
      return;
    }
    numberOfUnseenMessages = MessageUtil.getNumberOfNewMessages();
  }

  /**
   * modifies the number of (unread) messages in the client by specified amount
   * should be negative to decrease the values
   * notifies the MessageConsumer if values changed
   *
   * @param addTo the difference between old and new value
   */
  public void modifyNumberOfUnseenMessages(int addTo)
  {
    // Applied even while the count is still -1, which would give a wrong number until the next
    // server refresh.
    numberOfUnseenMessages += addTo;
    notifyConsumers();
  }

  /**
   * Gets number of unseen messages from server if not buffered and updates already for it is needed anyway.
   *
   * @see MessageUtil#getNumberOfNewMessages()
   */
  public int getNumberOfUnseenMessages() throws Exception
  {
    // Only the first call queries the server; later calls return the cached value.
    if (numberOfUnseenMessages == -1) {
      numberOfNewMessagesForCacheing();
    }
    return numberOfUnseenMessages;
  }
}
