/*
 * Deletes the selected sheet of the planning sheets dialog after the user confirms. It registers
 * as a sheet change listener in the constructor and unregisters in dispose. Each change
 * notification recomputes whether the action is enabled: the session must be online, and the
 * dialog must have a sheet model, must not be read-only and must have a selected row.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningSheetsDialog;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class SheetsDialogDelUIAction extends UIAction implements PlanningSheetsDialog.SheetChangeListener
{
  private PlanningSheetsDialog sheetsDialog;

  /**
   * Create a new UIAction for sheets delete.
   * 
   * @param appSession the application session
   * @param window the window that this action is used in
   * @param actionXml the xml with the {@link UIAction} definition
   */
  public SheetsDialogDelUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
  {
    super(appSession, window, actionXml);
    
    // The window must be a sheets dialog, or the cast fails. The listener added here is removed
    // again in dispose, so the dialog stops calling back into a disposed action.
    sheetsDialog = (PlanningSheetsDialog) AbstractWindow.cast(window);
    sheetsDialog.addSheetSelectionListener(this);
    // Starts enabled; sheet change notifications later replace this with the computed state.
    setEnabled(true);
  }

  @Override
  public void dispose()
  {
    sheetsDialog.removeSheetSelectionListener(this);
    super.dispose();
  }

  @Override
  public boolean calculateEnabledState()
  {
    if (!appSession.isOnline() || sheetsDialog.getSheetModel() == null)
      return false;
    if (sheetsDialog.isReadOnly())
      return false;
    
    // A row index of -1 means no selection, so the action stays disabled.
    return sheetsDialog.getSelectedRow() > -1;
  }

  @Override
  public void sheetChanged()
  {
    setEnabled(calculateEnabledState());
  }

  @Override
  public void uiActionPerformed(ActionEvent e)
  {
    logger.finer(getClass().getName()+".uiActionPerformed:"+e);

    String message = sheetsDialog.getSession().getLocalizedString("planning-sheetsdialog-del-msg", new Object[0]);
    String title = sheetsDialog.getSession().getLocalizedString("planning-sheetsdialog-del-title", new Object[0]);
    boolean confirm = DialogFactory.showConfirmDialog(title, message, sheetsDialog.getWindowComponent());
    // Declining the dialog leaves the sheets untouched.
    if (confirm)
    {
      sheetsDialog.removeSelectedSheet();
    }
  }

}
