/*
 * Runs the export from the export window: it finds the window's ExportComponent, chooses a target
 * folder, and starts an ExportAction asynchronously with a snapshot of the export preferences. The
 * folder comes first from the component, then from the preferences. If neither gives an existing
 * directory, a directory chooser opens at the last folder the user picked. When the async action
 * completes, the window closes if the snapshot's close-at-finish option is set, which is true by
 * default.
 */
package com.evtator.client.javaclient.export;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.CSFileChooser;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

public class ExportUIAction extends UIAction {

    private ExportComponent exportComponent;

    public ExportUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
        // The component is looked up only in an ExportWindow; in any other window it stays null
        // and uiActionPerformed returns without doing anything.
        if (getAbstractWindow() instanceof ExportWindow) {
            exportComponent = ((ExportWindow) getAbstractWindow()).getDockableComponentsController().getComponentByClass(ExportComponent.class);
        }
        setEnabled(true);
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        logger.finer("uiActionPerformed");
        if (exportComponent == null) return;

        // A copy is taken so that preference changes made while the export runs do not affect this
        // export.
        ExportPreferences prefs = exportComponent.getPreferences().clonePrefs();
        FileBase folder = exportComponent.getExportFolder();
        if (folder == null) folder = prefs.getExportFolder();
        // A folder that does not exist or is not a directory is discarded, which makes the user
        // choose one below.
        if (folder != null && (!folder.exists() || !folder.isDirectory())) {
            folder = null;
        }
        if (folder == null) {
            UserPreferences userPrefs = appSession.getUserPreferences();
            // The chooser starts at the last folder chosen on this machine, or at "." when none
            // has been stored.
            String exportFolder = userPrefs.getLocalPref("export@last-exportfolder", ".");
            FileBase initialFolder = ClientFileFactory.getInstance().toFileBase(new File(exportFolder));
            CSFileChooser fc = new CSFileChooser(initialFolder);
            fc.setDialogTitle(appSession.getLocalizedString("exportwindow-select-targetfolder", new Object[0]));
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setApproveButtonText(appSession.getLocalizedString("exportwindow-select-title", new Object[0]));
            int result = fc.showOpenDialog(window.getWindowComponent());
            if (result == JFileChooser.APPROVE_OPTION) {
                FileBase selectedFile = ClientFileFactory.getInstance().toFileBase(fc.getSelectedFile());
                userPrefs.setLocalPref("export@last-exportfolder", selectedFile.getAbsolutePath());
                folder = selectedFile;
            } else {
                // Cancelling the chooser aborts the export without starting any action.
                return;
            }
        }

        ExportAction exAction = new ExportAction(appSession, exportComponent.getRoot(), exportComponent.getExportGroups(), folder, prefs);
        prepareAsync(exAction).start();
    }

    @Override
    public void doInEventDispatchThread(AsyncUIAction action, Action.ActionState state) {
        ExportAction exAction = (ExportAction) action.getWrappedAction();
        // The snapshot passed to ExportAction is read here, so the option in effect when the
        // export started decides whether the window closes; failed or cancelled runs leave it
        // open.
        if (state == Action.ActionState.COMPLETED && exAction.getExportPreferences().isCloseAtFinish()) {
            getAbstractWindow().close();
        }

    }

}
