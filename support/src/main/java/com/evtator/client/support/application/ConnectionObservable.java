/*
 * Holds the client's online flag and broadcasts connection changes to registered listeners.
 * setIsOnline checks that the new value matches the session's own online state, stores it, then
 * notifies. fireReconnect notifies with online true and the reconnect flag set, without touching
 * the stored flag. Both paths hand delivery to the application's event dispatch thread through
 * fireStateChanged.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.util.Check;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionObservable {
    private boolean isOnline;
    private ThreadSafeListeners<ConnectionListener> listeners = new ThreadSafeListeners<ConnectionListener>("ConnectionListener");


    public void setIsOnline(final ApplicationSession appSession, boolean isOnline) {
        // Precondition: the session must already report the new state, so it is updated before
        // this observer. A mismatch fails the check before anything is stored or fired.
        Check.isTrue(isOnline == appSession.isOnline(),
                "illegal state: appSession.isOnline=" + appSession.isOnline() + ", isOnline=" + isOnline);

        logger.info("connection state changed: isOnline=" + isOnline);
        this.isOnline = isOnline;
        fireStateChanged(appSession, isOnline, false);
    }


    /**
     * Notifies all connection listeners of a reconnect, reported as online with the reconnect flag set.
     */
    public void fireReconnect(final ApplicationSession appSession) {
        logger.info("connection state changed: reconnect");
        fireStateChanged(appSession, true, true);
    }


    public void addConnectionListener(ConnectionListener listener) {
        listeners.addListener(listener);
    }


    public void removeConnectionListener(ConnectionListener listener) {
        listeners.removeListener(listener);
    }


    private void fireStateChanged(final ApplicationSession appSession, final boolean isOnline, final boolean isReconnect) {
        try {
            AbstractApplication.getInstance().invokeOnEDT(new Task<Void>() {
                @Override
                public Void run() throws Exception {
                    for (ConnectionListener listener : listeners) {
                        listener.connectionStateChanged(appSession, isOnline, isReconnect);
                    }
                    return null;
                }
            });
        }
        catch (Throwable e) {
            logger.log(Level.WARNING, "fireStateChanged", e);
        }
    }


    public boolean getIsOnline() {
        return isOnline;
    }


    private static final Logger logger = Logger.getLogger(ConnectionObservable.class.getName());
}
