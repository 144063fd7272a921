package com.evtator.client.support.exception;

/**
 * User has cancelled a dialog.
 */
public class UserCancelledException extends Exception {

    /**
     * Defaults to false, so the no-argument constructor suppresses the error dialog.
     */
    private boolean showDialog = false;

    public UserCancelledException() {
    }

    /**
     * Creates a {@link UserCancelledException} an user error exception dialog can be shown.
     *
     * @param showDialog true means, that the dialog should be shown, false means, that no dialog is shown
     */
    public UserCancelledException(boolean showDialog) {
        this.showDialog = showDialog;
    }

    /**
     * Get the error dialogue flag
     * @return true if an error dialog is to be displayed otherwise false
     */
    public boolean showDialog() {
        return showDialog;
    }
}
