/*
 * Switches host while online: after the quit confirmation it logs out asynchronously and, once the
 * logout completes, starts a new login through doLogin inherited from LogInOutUIAction. The
 * enabled state depends on the online state alone and is recomputed on each connection state
 * change.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.GenericLogoutAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class ChangeHostUIAction extends LogInOutUIAction implements LoginDialog.LoginDialogListener {

    public ChangeHostUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState() {
        // Does not consult the inherited enabled rules; being online is the only condition.
        return appSession.isOnline();
    }

    @Override
    protected void connectionStateChanged() {
        this.refresh();
    }

    @Override
    public String getText() {
        return getDefaultText();
    }

    @Override
    public void uiActionPerformed(ActionEvent e) {
        if (!appSession.isOnline()) {
            return;
        }

        // If the user declines the confirmation, nothing is logged out.
        if (!QuitUIAction.showQuitConfirmDialog(appSession, this.window.getWindowComponent(), true)) {
            return;
        }

        // log in again once the logout has completed
        GenericLogoutAction.executeLogoutActionAsync(new AbstractActionStateListener(true, false) {
            @Override
            public void stateChanged(Action action, Action.ActionState newState) {
                // The login is started only after the logout reports a complete state, so it does
                // not overlap the session being closed.
                if (newState.isCompleteState()) {
                    ChangeHostUIAction.this.doLogin();
                }
            }
        });
    }

}
