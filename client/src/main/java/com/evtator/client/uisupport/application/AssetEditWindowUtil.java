/*
 * Decides whether an asset edit window may close, asking the user when more than one choice
 * applies, and fires window UI actions. A window whose asset is not checked out may close at once,
 * and one whose close is disabled may not. In all other cases the offered options depend on
 * whether the asset is new, changed or unchanged, on whether the session is online, and on the
 * quit flag. Choosing close allows closing. Cancel or no choice refuses it. Check-in and
 * checkout-abort choices start the matching close action and refuse closing for now.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.DialogOption;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Asset edit window utility functions helper class for generic handling of
 * checkout, checkin, etc.
 */
public class AssetEditWindowUtil {

    /**
     * @param appSession
     *                   the session.
     * @param assetWin
     *                   the asset edit window.
     * @param isQuit
     *                   the 'quit' flag.
     *
     * @return true, if window can be closed
     */
    static public boolean canCloseWindow(ApplicationSession appSession, AssetEditWindow assetWin, boolean isQuit) {
        if (!assetWin.isAssetCheckedOut())
            return true;
        if (!assetWin.isCloseEnabled())
            return false;
        String keyPrefix = "assetwindow-close-option-";
        DialogOption cancelOption = new DialogOption(keyPrefix + "cancel");
        DialogOption closeOption = new DialogOption(keyPrefix + "close");
        DialogOption checkinNewOption = new DialogOption(keyPrefix + "checkin");
        // This option has the same key as checkinNewOption but is a separate object, and the
        // choice is compared by identity further down, so the two map to different action keys.
        DialogOption checkinOption = new DialogOption(keyPrefix + "checkin");
        DialogOption checkoutAbortOption = new DialogOption(keyPrefix + "checkoutabort");

        boolean isOnline = appSession.isOnline();
        // dialog
        String message = "assetwindow-close-option-";
        List<DialogOption> optionList = new ArrayList<>();
        if (assetWin.isNewAsset()) {
            message = appSession.getLocalizedString("assetwindow-close-newasset", new Object[0]);
            if (isOnline)
                optionList.add(checkinNewOption);
            optionList.add(closeOption);
            optionList.add(cancelOption);
        } else if (assetWin.isAssetChanged()) {
            message = appSession.getLocalizedString("assetwindow-close-changed", new Object[0]);
            if (isOnline) {
                optionList.add(checkinOption);
                optionList.add(checkoutAbortOption);
            } else {
                optionList.add(closeOption);
            }
            optionList.add(cancelOption);
        } else { // window not changed
            message = appSession.getLocalizedString("assetwindow-close-unchanged", new Object[0]);
            if (isOnline) {
                optionList.add(checkoutAbortOption);
                // Cancel rules are opposite for the two states: online and unchanged offers cancel
                // only when quitting, while offline and unchanged offers it only when not
                // quitting. Example: online, unchanged, not quitting leaves only checkout-abort,
                // so no dialog appears and the abort runs at once.
                if (isQuit)
                    optionList.add(cancelOption);
            } else {
                optionList.add(closeOption);
                if (!isQuit)
                    optionList.add(cancelOption);
            }
        }

        DialogOption option = null;
        // The dialog is shown only when there is a real choice, and cancel is passed as its
        // default option.
        if (optionList.size() > 1) {
            String title = appSession.getLocalizedString("assetwindow-close-title", new Object[0]);
            option = DialogFactory.showOptionDialog(title, message, optionList, cancelOption,
                    assetWin.getAppWindow().getWindowComponent());
        } else if (optionList.size() == 1) {
            // A single option is taken without asking the user.
            option = optionList.get(0);
        }

        // A null result is treated the same as cancel.
        if (option == cancelOption || option == null)
            return false;
        if (option == closeOption) {
            return true;
        }
        // checkin / checkout
        if (option == checkinNewOption) {
            assetWin.executeCloseAction("asset-checkinnew", false);
            // The close action is started, but false is returned, so the caller does not close the
            // window here.
            return false;
        } else if (option == checkinOption) {
            assetWin.executeCloseAction("asset-checkin", true);
            return false;
        } else if (option == checkoutAbortOption) {
            assetWin.executeCloseAction("asset-checkoutabort", true);
            return false;
        }
        return true;
    }

    /**
     * @param assetWin
     *                     the asset edit window.
     * @param forceUIActionKey
     *                          the UI action key.
     * @param forceUIAction
     *                          true to fire a force event.
     */
    public static void fireUIAction(AssetEditWindow assetWin, String forceUIActionKey, boolean forceUIAction) {
        // Looks the action up by key on the window; the overload below does nothing if the lookup
        // gives null.
        UIAction uiAction = assetWin.getAppWindow().getUIAction(forceUIActionKey);
        fireUIAction(uiAction, assetWin, forceUIAction);
    }

    /**
     * @param uiAction
     *                     the UI action.
     * @param source
     *                     the source.
     * @param forceUIAction
     *                          true to fire a force event.
     */
    public static void fireUIAction(UIAction uiAction, Object source, boolean forceUIAction) {
        if (uiAction != null) {
            // The force flag chooses between a force event and a normal event from the action, and
            // either one is then handed straight to actionPerformed.
            ActionEvent event = (forceUIAction ? uiAction.createForceEvent(source) : uiAction.createEvent(source));
            uiAction.actionPerformed(event);
        }
    }

}
