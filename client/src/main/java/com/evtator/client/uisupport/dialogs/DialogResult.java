package com.evtator.client.uisupport.dialogs;

/**
 * An object representing a dialog result to see if the dialog was cancelled or not and offering access to different results.
 *
 */
public interface DialogResult {

  /**
   * The result: cancel or not.
   *
   * @return cancel, if the dialog was cancelled instead of completed
   */
  boolean isCancel();

  /**
   * If there is an integer result, see {@linkplain #getResultObject()} instead.
   *
   * @return an integer result, if there is one. If there is none, returns 0
   */
  int getIntResult();

  /**
   * If there's an integer or boolean result; see also {@linkplain #isCancel()}.
   *
   * @return a result object, if there is one - NULL, if there is none
   * @see #isCancel()
   */
  Object getResultObject();

}
