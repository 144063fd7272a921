/*
 * Reports failed actions: on the ERROR state it shows an exception dialog owned by the given
 * window or, when the environment is headless, logs the action's last exception at SEVERE level.
 * Other states are ignored.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.uisupport.exception.ExceptionDialog;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shows an error dialog (or logs the error when headless) if an action fails.
 */
public class DefaultActionStateListener extends AbstractActionStateListener {

    private AppWindowBase window;
    private Logger logger;

    /**
     * Constructor for DefaultActionStateListener
     */
    @Deprecated
    public DefaultActionStateListener(Logger logger){
        // Passes allowNullOwner as true, making this the only public way to build one without a
        // window.
        this(null, logger, true);
    }

    /**
     * Constructor for DefaultActionStateListener
     */
    public DefaultActionStateListener(AppWindowBase window, Logger logger){
        this(window, logger, false);
    }

    protected DefaultActionStateListener(AppWindowBase window, Logger logger, boolean allowNullOwner){
        super(true, true);  // invokeOnEDT, invokeAndWait
        // The public window constructor and create reject a null window with
        // IllegalArgumentException.
        if (!allowNullOwner && (window == null)) {
            throw new IllegalArgumentException("no owner defined for DefaultActionStateListener");
        }
        this.window = window;
        this.logger = logger;
    }

    @Override
    public void stateChanged(Action action, Action.ActionState newState) {
        if (newState == Action.ActionState.ERROR){
            if(AppEnvironment.isHeadless()){
                // When no logger was supplied, the class's own logger is used.
                Logger log = logger != null ? logger : Logger.getLogger(DefaultActionStateListener.class.getName());
                log.log(Level.SEVERE, "action " + action + " finished with error", action.lastException());
            } else {
                // The logger may be null here and is passed to the dialog as given.
                ExceptionDialog.showDialog(window, action.lastException(), null, logger);
            }
        }
    }

    public static ActionStateListener create(AppWindowBase window){
        // Supplies no logger, so headless errors go to the class logger.
        return new DefaultActionStateListener(window, null);
    }


    @Override
    public String toString() {
        return "DefaultActionStateListener[window=" + window + "]";
    }
}
