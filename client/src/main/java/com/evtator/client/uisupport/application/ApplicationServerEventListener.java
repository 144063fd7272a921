/*
 * Reacts to batches of server events by logging this client out and telling the user why. An event
 * the session reports as a shutdown starts an asynchronous logout, and an info dialog is shown
 * once that logout reaches a complete state. An event aimed at the "client" target with method
 * "logout" logs out only when its first parameter equals this client's connection id, and then
 * queues an info dialog whose text depends on the second parameter. The session given at
 * construction is used both for these checks and for the localized dialog texts.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ServerEventListener;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.service.ServerEvent;

import java.awt.Window;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * This listener handles server events for this client application.
 * so far only administrative logout and server shut down are handled.
 */
public final class ApplicationServerEventListener implements ServerEventListener {

    private static final Logger logger = Logger.getLogger(ApplicationServerEventListener.class.getName());

    /**
     * Session supplied at construction, used for the shutdown test, the connection id and all
     * localized strings.
     */
    private ApplicationSession appSession;

    /**
     * Creates a new instance of ApplicationEventListener.
     * This instance is the handler for all server events.
     *
     * @param appSession the client session.
     */
    public ApplicationServerEventListener(ApplicationSession appSession) {
        this.appSession = appSession;
        logger.info("ApplicationEventListener installed");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evtator.client.support.application.ServerEventListener#handleServerEvents(com.evtator.support.service.ServerEvent[])
     */
    @Override
    public void handleServerEvents(ServerEvent[] events) {
        // The single try spans the whole loop, so an exception on one event ends the loop and the
        // later events in the same batch are not handled.
        try {
            for (int i = 0; i < events.length; i++) {
                final ServerEvent serverEvent = events[i];

                // The shutdown test comes first, so an event counted as a shutdown is never also
                // checked against the client target.
                if (appSession.isShutdownEvent(serverEvent)) {
                    logger.info("Logging out from server due to server shutdown: " + serverEvent.getServerName());

                    // do logout, then inform the user
                    GenericLogoutAction.executeLogoutActionAsync(new AbstractActionStateListener(true, false) {

                        /*
                         * (non-Javadoc)
                         * 
                         * @see com.evtator.client.support.action.AbstractActionStateListener#stateChanged(com.evtator.client.support.action.Action, com.evtator.client.support.action.Action.ActionState)
                         */
                        @Override
                        public void stateChanged(Action action, Action.ActionState newState) {
                            // The listener can be called on every state change, but the dialog
                            // appears only once a complete state is reached, that is, after the
                            // logout action has finished.
                            if (newState.isCompleteState()) {
                                List<AppWindowBase> windows = WindowRegistry.getWindows();
                                // The first registered window owns the dialog, or no window does
                                // when the registry is empty.
                                Window ownerWindow = (windows.size() > 0 ? windows.get(0).getWindowComponent() : null);

                                // show info dialog
                                String title = appSession.getLocalizedString("info", new Object[0]);
                                String msg = appSession.getLocalizedString("server-shutdown", new Object[0]);
                                DialogFactory.showInfoDialog(title, msg, ownerWindow);
                            }
                        }
                    });
                }

                else if ("client".equalsIgnoreCase(serverEvent.getTarget())) {
                    // instance shutdown
                    String eventMethod = serverEvent.getMethod();
                    // Any other method sent to the client target is ignored.
                    if (eventMethod.equals("logout")) {
                        // compare the event's connection id with our own
                        String toClose = serverEvent.getParam(0);
                        // The numeric connection id is turned into a string so it can be compared
                        // with the string parameter of the event; for example, id 42 becomes "42".
                        String actual = String.valueOf(appSession.getRMIConnection().getRMIConnection().getConID());

                        if (toClose.equals(actual)) {
                            // The dialog below is queued on the event dispatch thread on its own,
                            // so this code does not order it against the progress of the
                            // asynchronous logout.
                            GenericLogoutAction.executeLogoutActionAsync();

                            // show info dialog
                            SwingUtilities.invokeLater(new Runnable() {

                                /*
                                 * (non-Javadoc)
                                 * 
                                 * @see Runnable#run()
                                 */
                                @Override
                                public void run() {
                                    String title;
                                    String msg;

                                    // A second parameter of "isactive" selects the
                                    // inactive-session message; a missing or different value gives
                                    // the plain admin-shutdown message.
                                    if (serverEvent.getParam(1) != null && serverEvent.getParam(1).equals("isactive")) {
                                        title = appSession.getLocalizedString("info", new Object[0]);
                                        msg = appSession.getLocalizedString("admin-shutdown-inactive", new Object[0]);
                                    } else {
                                        title = appSession.getLocalizedString("info", new Object[0]);
                                        msg = appSession.getLocalizedString("admin-shutdown", new Object[0]);
                                    }
                                    DialogFactory.showInfoDialog(title, msg, null);
                                }
                            });
                        }

                    }
                }
            }
        } catch (Throwable e) {
            // Every failure while handling the batch is logged and not rethrown to the caller.
            logger.log(Level.SEVERE, "Exception in application event handler", e);
        }
    }

}
