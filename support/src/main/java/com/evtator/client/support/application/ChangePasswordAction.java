package com.evtator.client.support.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.support.xml.AXml;

/**
 * Action to allow user to enter a new password (and request it to be changed to
 * the server).
 *
 */
public class ChangePasswordAction extends Action {

  private boolean showInfoDialog = true;
  private char[] newPassword;

  /**
   * Instances of this class should not be instantiated directly.
   * Use {@link #createInstance(ApplicationSession)} instead.
   * @param appSession The current ApplicationSession
   * @param data initialData (currently unused)
   */
  public ChangePasswordAction(ApplicationSession appSession, ActionData data) {
    super(appSession);
  }

  public static ChangePasswordAction createInstance(final ApplicationSession appSession) {
    ActionData data = new ActionData();
    return new ChangePasswordAction(appSession, data);
  }

  /**
   * Returns the new password. This password is only set after
   * the server has successfully saved the password.
   *
   * @return the new password (may only be null if this changePassword action
   * has not been successfully run by the server yet)
   */
  public char[] getNewPassword() {
    return newPassword;
  }

  public void setShowInfoDialog(boolean b) {
    showInfoDialog = b;
  }

  protected void execute() throws UserCancelledException {
    setIndeterminateProgress(false);
    // Repeats the dialog after each error until the password change succeeds or the user cancels.
    while (true) {
      try {
        showDialog();
        break;
      } catch (UserCancelledException e) {
        throw e;
      } catch (Throwable t) {
        // show error message, then retry
        ActionData data = new ActionData();
        data.setErrorDialog(appSession.getLocalizedString("error"), t.getMessage());
        data = pauseAction(data);
        if (data.isCanceled()) {
          throw new UserCancelledException();
        }
      }
    }
  }

  /**
   * Null-safe comparison: two nulls are equal, a single null is not.
   */
  private boolean equals(Object o1, Object o2) {
    if (o1 == null) {
      return o2 == null;
    }
    if (o2 == null) {
      return false;
    }
    return o1.equals(o2);
  }

  private void showDialog() throws Exception {
    // first let user enter old and new password
    AXml pwXml = AXml.createElement("xml");
    ActionData data = new ActionData();
    data.setXmlEditorDialog("dialog-change-password");
    data.setContentXml(new AXml[] {pwXml});
    data = pauseAction(data);
    if (data.isCanceled()) {
      throw new UserCancelledException();
    }
    AXml dataXml = data.getContentXml()[0];
    String oldPw = dataXml.get("@old-password", null);
    String newPw = dataXml.get("@new-password", null);
    String newPw2 = dataXml.get("@new-password2", null);
    // Rejects an unchanged password; two absent values also count as equal here.
    if (equals(oldPw, newPw)) {
      throw new IllegalArgumentException(appSession.getLocalizedString("changepassword-passwords-old-equals-new"));
    }
    if (!equals(newPw, newPw2)) {
      throw new IllegalArgumentException(appSession.getLocalizedString("changepassword-passwords-not-identical"));
    }

    // change password on the server
    appSession.getRMIConnection().changePassword(oldPw, newPw);
    newPassword = (newPw != null ? newPw.toCharArray() : null);

    // show result
    if (showInfoDialog) {
      data = new ActionData();
      data.setInfoDialog(appSession.getLocalizedString("change-password"), appSession.getLocalizedString("password-successfully-changed"));
      data = pauseAction(data);
    }
  }

  public String getDescription() {
    return appSession.getLocalizedString("action-changepassword-description");
  }
}
