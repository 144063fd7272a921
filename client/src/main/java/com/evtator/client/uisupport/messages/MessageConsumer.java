package com.evtator.client.uisupport.messages;

import com.evtator.client.support.application.AppService;

/**
 * Interface for client components that receive information about messages.
 */
public interface MessageConsumer extends AppService
{
  /**
   * Called when new messages have received.
   * @param unreadMessages The number of unread messages.
   */
  void onNewMessages(int unreadMessages);

  /**
   * Called when the number of unread messages has changed (but not because of new messages).
   * @param unreadMessages The number of unread messages.
   */
  void onUnreadCountChanged(int unreadMessages);
}
