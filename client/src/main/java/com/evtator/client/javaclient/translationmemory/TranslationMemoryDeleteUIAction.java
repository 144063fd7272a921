/*
 * Deletes the selected translation memory entries through the view controller, asking the user to
 * confirm first unless the action is forced.
 */
package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Deletes the selected translation memory entries.
 */
public class TranslationMemoryDeleteUIAction extends TranslationMemoryChangeUIAction {

    public TranslationMemoryDeleteUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        if (!isForce()) {
            String title = appSession.getLocalizedString("confirm");
            // The confirmation message is built from the selection, and declining returns before
            // anything is deleted.
            if (!DialogFactory.showConfirmDialog(title, TranslationMemoryUtil.getConfirmDialogMessage(selected),
                getAbstractWindow().getWindowComponent()))
                return;
        }

        windowDockableComp.getViewController().deleteSelectedEntries(selected);
    }

    @Override
    public boolean calculateEnabledState() {
        // A null or empty selection disables the action, so there must be at least one row to
        // delete.
        return (selected == null) ? false : selected.length > 0;
    }
}
