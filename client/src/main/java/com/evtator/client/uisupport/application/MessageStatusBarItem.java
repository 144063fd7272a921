/*
 * Status-bar label that shows the count of unseen messages and opens the message window when
 * clicked. When the session is online, the constructor sets the icon, reads the current count,
 * registers the label as the window's MessageConsumer service and adds the click listener; offline
 * it stays an empty label with none of these. Count updates arrive through the MessageConsumer
 * callbacks and are applied on the Swing event thread.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.messages.MessageConsumer;
import com.evtator.client.uisupport.messages.MessageEventListenerImpl;
import com.evtator.client.uisupport.messages.MessageWindow;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * This class represents a status-bar item, which shows how many unseen messages
 * exist.
 *
 */
public class MessageStatusBarItem extends JLabel implements StatusBar.StatusBarPlugin, MessageConsumer {

    private static final Logger logger = Logger.getLogger(MessageStatusBarItem.class.getName());

    public MessageStatusBarItem(AbstractWindow window) {
        super("", JLabel.LEFT);

        // Returning early leaves the label blank, unregistered and without a click handler.
        if (!ApplicationSession.getSession().isOnline()) {
            return;// no messages when offline
        }

        Icon mailIcon = AbstractApplication.getInstance().getIcon("message");
        if (mailIcon != null) {
            setIcon(mailIcon);
        }

        refreshMessageLabel();
        
        Logger.getLogger(getClass().getName()).log(Level.INFO, "Registering service for: "+window.getKey());
        // Registered under MessageConsumer so that message events for this window reach
        // onNewMessages and onUnreadCountChanged.
        window.registerService(MessageConsumer.class, this);
                
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                MessageWindow.openMessageWindow();
            }
        });
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public void refresh() {
        refreshMessageLabel();
    }

    /**
     * Any failure while reading the count hides the label instead of showing a count.
     */
    private void refreshMessageLabel() {
        try {
            int numberOfNewMessages = MessageEventListenerImpl.getInstance().getNumberOfUnseenMessages();
            showNewMessageSymbol(true, numberOfNewMessages);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "couldn't initialize mail-label");
            setVisible(false);
        }
    }

    /**
     * Called when new messages recieved or displayed
     *
     * @param showSymbol true if the message label should be shown
     * @param messageCount the number of unseen messages
     */
    public void showNewMessageSymbol(final boolean showSymbol, final int messageCount) {
        // Swing components must be updated on the event dispatch thread, so calls from other
        // threads are queued with invokeLater.
        if (SwingUtilities.isEventDispatchThread()) {
            showNewMessageSymbolIntern(showSymbol, messageCount);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showNewMessageSymbolIntern(showSymbol, messageCount);
                }
            });
        }
    }

    private void showNewMessageSymbolIntern(final boolean showSymbol, int messageCount) {
        if (showSymbol) {
            setVisible(true);
            // Picks the text by count: 0 and 1 use fixed strings, while any other count, e.g. 7,
            // is passed to the status-bar-x-mails string.
            if (messageCount == 0) {
                setText(ApplicationSession.getSession().getLocalizedString("status-bar-no-mails"));
            } else if (messageCount == 1) {
                setText(ApplicationSession.getSession().getLocalizedString("status-bar-one-mail"));
            } else {
                setText(ApplicationSession.getSession().getLocalizedString("status-bar-x-mails", messageCount));
            }
        } else {
            setVisible(false);
        }
    }

    @Override
    public void onNewMessages(int numberOfNewMessages) {
        showNewMessageSymbol(true, numberOfNewMessages);
    }

    @Override
    public void onUnreadCountChanged(int unreadCount) {
        // An unread-count change is shown the same way as new messages, with the count as the
        // label text.
        onNewMessages(unreadCount);
    }

}
