package com.evtator.client.uisupport.dialogs;

import java.awt.Dialog;

/**
 * Allows to create a dialog in a different way.
 *
 */
public interface DialogFactory {

  /**
   * This is called to create a dialog.
   *
   * @param dialogSetup an object to setup the dialog
   * @return a new instance of a {@linkplain Dialog}
   * @throws Exception in case of any problem
   */
  Dialog createDialog(Object dialogSetup) throws Exception;

  /**
   * This is called to return a dialog result of a dialog created via {@linkplain #createDialog(Object)}
   *
   * @param dialog the dialog in a closed state
   * @return the result - NEVER null!
   */
  DialogResult getResult(Dialog dialog);

}
