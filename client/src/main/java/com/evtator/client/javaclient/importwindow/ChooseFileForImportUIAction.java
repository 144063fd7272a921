/*
 * Opens a file chooser that allows files only and starts in the folder stored under the local
 * preference import@last-importfolder. It adds the chosen file to the import window's
 * ImportComponent. initPhase2 finds that component only when the window is an ImportWindow;
 * otherwise it stays null and the action stays disabled.
 */
package com.evtator.client.javaclient.importwindow;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.CSFileChooser;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Choose a single file and add it to the import component
 *
 */
public class ChooseFileForImportUIAction extends UIAction {

    /**
     * Null until initPhase2 finds it, and stays null in windows other than ImportWindow;
     * calculateEnabledState depends on this.
     */
    private ImportComponent importComponent;

    /**
     * Create new instance.
     * @param appSession
     * @param abstractWindow
     * @param actionXml
     */
    public ChooseFileForImportUIAction(
        ApplicationSession      appSession,
        AppWindow               abstractWindow,
        AXml                    actionXml
    ) {
        super(appSession, abstractWindow, actionXml);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void uiActionPerformed(ActionEvent ae) throws Exception {
        UserPreferences userPrefs = this.appSession.getUserPreferences();
        // "." is the default when no folder has been stored, which a File resolves against the
        // current working directory.
        String lastSelectedFolder = userPrefs.getLocalPref("import@last-importfolder", ".");
        FileBase currentDir = ClientFileFactory.getInstance().toFileBase(new File(lastSelectedFolder));
        CSFileChooser chooser = new CSFileChooser(currentDir);
        chooser.setDialogTitle(appSession.getLocalizedString("importwindow-select-file"));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setApproveButtonText(appSession.getLocalizedString("importwindow-select-title"));
        int result = chooser.showOpenDialog(window.getWindowComponent());
        // On cancel the stored folder and the import component are left as they were.
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }
        FileBase selectedFile = ClientFileFactory.getInstance().toFileBase(chooser.getSelectedFile());
        if (selectedFile != null) {
            // The selected file's own absolute path is stored under the folder key and becomes the
            // chooser's starting point next time.
            userPrefs.setLocalPref("import@last-importfolder", selectedFile.getAbsolutePath());
        }
        this.importComponent.addFiles(new FileBase[]{ selectedFile });
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#initPhase2()
     */
    @Override
    public void initPhase2() {
        super.initPhase2();

        // The cast is done only after the type check, so other window types leave the component
        // null.
        if (this.getAbstractWindow() instanceof ImportWindow) {
            this.importComponent = ((ImportWindow)this.getAbstractWindow()).
                getDockableComponentsController().getComponentByClass(ImportComponent.class);
        }
        // Called after the lookup so that the enabled state reflects whether a component was
        // found.
        updateEnabledState();
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#calculateEnabledState()
     */
    @Override
    public boolean calculateEnabledState() {
        if (this.importComponent == null) {
            return false;
        }
        return true;
    }

}
