/*
 * Quits the application after an optional confirmation. showQuitConfirmDialog asks only when it
 * has a message. An online session with the checked-out warning preference enabled warns about a
 * positive count of locally checked-out assets. Otherwise, callers other than the quit action get
 * a client-type specific message, with a generic fallback. With no message it returns true without
 * asking.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.awt.event.ActionEvent;

public class QuitUIAction extends UIAction {

  public QuitUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
  }

  @Override
  public void uiActionPerformed(ActionEvent e) {
    logger.finer("QuitUIAction.uiActionPerformed:" + e);

    // A forced action skips the confirmation entirely.
    if (this.isForce() ||
      showQuitConfirmDialog(appSession, window.getWindowComponent(), true)
    ) {
      AbstractApplication.getInstance().quitApplication(false, true);
    }
  }

  public static boolean showQuitConfirmDialog(ApplicationSession appSession, Window owner) {
    return showQuitConfirmDialog(appSession, owner, false);
  }

  public static boolean showQuitConfirmDialog(ApplicationSession appSession, Window owner, boolean isQuitAction) {
    String message = null;
    String title = appSession.getLocalizedString("dialog-quit-application-title");

    if (appSession.isOnline()) {
      UserPreferences userPreferences = appSession.getUserPreferences();
      // The preference defaults to false, so the warning appears only when it is enabled.
      boolean showWarning = userPreferences.getXml().getBoolean("application@show-checked-out-assets-warning-at-quit", false);
      if (showWarning) {
        int nCheckedout = AbstractUIApplication.getInstance().getAssetManager().getCountLocalCheckedoutAssets();
        // Example: online, with the warning on and 2 checked-out assets, the checked-out message
        // is shown; with 0, no asset message is built.
        if (nCheckedout > 0) {
          message = appSession.getLocalizedString("dialog-quit-application-checkedout", new Integer(nCheckedout));
        }
      }
    }
    if (message == null) {
      // The quit action gets no generic message, so without an asset warning it quits without
      // asking.
      if (!isQuitAction) {
        message = appSession.getLocalizedString("dialog-quit-application-message-" + AbstractApplication.getInstance().getClientType().getName());
        // Falls back to the generic key when no string exists for this client type.
        if (message == null) {
          message = appSession.getLocalizedString("dialog-quit-application-message");
        }
      }
    }
    if (message != null) {
      return DialogFactory.showConfirmDialog(title, message, owner);
    } else {
      return true;
    }
  }

}
