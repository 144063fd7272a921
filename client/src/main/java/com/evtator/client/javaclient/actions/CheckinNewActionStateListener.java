/*
 * Reacts when an action reaches a complete state. It first forwards the state to an optional
 * wrapped listener, then refreshes the window's asset query, but only when the state is COMPLETED.
 * The AssetQueryInterface service is looked up from the window on every call, and queries of type
 * 2 are left alone. stateChanged never calls the superclass, so DefaultActionStateListener's
 * handling of states is replaced, not extended.
 */
package com.evtator.client.javaclient.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.DefaultActionStateListener;

import java.util.logging.Logger;

/**
 * This ActionStateListener does a refresh of the appWindow if
 * the action ended successfully otherwise it will not do it.
 *
 */
public class CheckinNewActionStateListener extends DefaultActionStateListener {

    /**
     * Optional delegate; it stays null when the two-argument constructor is used.
     */
    private ActionStateListener actionStateListener;
    private AppWindow appWindow;

    public CheckinNewActionStateListener(AppWindow appWindow, Logger logger) {
        super(appWindow, logger);
        this.appWindow = appWindow;
    }

    public CheckinNewActionStateListener(ActionStateListener actionStateListener, AppWindow appWindow, Logger logger) {
        super(appWindow, logger);
        this.actionStateListener = actionStateListener;
        this.appWindow = appWindow;
    }

    @Override
    public void stateChanged(Action action, Action.ActionState newState) {
        // States that are not complete are ignored entirely.
        if (newState.isCompleteState()) {
            // The delegate hears every complete state, failures included, before the COMPLETED
            // filter below.
            if (this.actionStateListener != null) {
                this.actionStateListener.stateChanged(action, newState);
            }

            if (newState != Action.ActionState.COMPLETED) {
                return;
            }

            if (appWindow != null) {
                AssetQueryInterface queryWindow = appWindow.getService(AssetQueryInterface.class);
                if (queryWindow != null) {
                    // query windows of type 2 are not refreshed
                    if (queryWindow.getQueryType() != 2) {
                        // The refresh runs with the window's own default state listener, not with
                        // this listener.
                        queryWindow.refreshQuery(new AssetQueryInterface.ExecutionParams(appWindow, appWindow.getDefaultActionStateListener()));
                    }
                }
           }
        }
    }

}
