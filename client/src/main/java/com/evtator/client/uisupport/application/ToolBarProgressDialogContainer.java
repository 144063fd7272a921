package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;

import javax.swing.JPanel;

/**
 * Interface to the progress bar dialog to enable a separation of the
 * the window class and the window management.
 */
public interface ToolBarProgressDialogContainer {
    /**
     * Enables or disables the window for user input.
     *
     * @param enabled Enable flag
     */
    void setProgressEnabled(boolean enabled);
    
    /**
     * Returns the container for the progress bar dialog.
     *
     * @return Parent pane
     */
    JPanel getParentPane();
    
    /**
     * Shows the progress bar dialog.
     */
    void showProgressBar();
    
    /**
     * Hides the progress bar dialog.
     */
    void hideProgressBar();

    /**
     * Returns a progress dialog for the specified action.
     *
     * @param action GUI action
     * @return Progress dialog
     */
    Progress getProgressDialog(Action action);
}
