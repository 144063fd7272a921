/*
 * Moves the selected sheet one row up or down inside the planning sheets dialog, with the
 * direction fixed by the mode attribute of the action definition. It registers as a sheet change
 * listener, unregisters in dispose, and recomputes its enabled state on every sheet change. The
 * enabled checks also look at which part of the sheet is selected, so the move offered depends on
 * both row position and part.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningSheetsDialog;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class SheetsDialogRowMoveUIAction extends UIAction implements PlanningSheetsDialog.SheetChangeListener
{
  private static String MODE_UP = "up";
  private static String MODE_DOWN = "down";
  private PlanningSheetsDialog sheetsDialog;
  private String mode;

  /**
   * Create a new UIAction for moving a sheet up or down.
   * 
   * @param appSession the application session
   * @param window the window that this action is used in
   * @param actionXml the xml with the {@link UIAction} definition
   */
  public SheetsDialogRowMoveUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
  {
    super(appSession, window, actionXml);
    
    sheetsDialog = (PlanningSheetsDialog) AbstractWindow.cast(window);
    sheetsDialog.addSheetSelectionListener(this);
    mode = actionXml.get("@mode");
    // Any mode other than "up" or "down", including a missing attribute, makes construction fail.
    if (!MODE_UP.equals(mode) && !MODE_DOWN.equals(mode)) 
      throw new IllegalArgumentException("Illegal action mode '"+mode+"'. Must be either '"+MODE_UP+"' or '"+MODE_DOWN+"'");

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

    if (MODE_UP.equals(mode))
    {
      // Moving up needs a row above, so row 0 disables it, and a selection in the second half also
      // disables it.
      return sheetsDialog.getSelectedRow() > 0 && !"second-half".equals(sheetsDialog.getSelectedSheetPart());
    }
    else
    {
      // Moving down needs at least one row after the selection and a first-half part. With 5 rows,
      // row 3 gives 5 - 3 = 2 and is enabled, while row 4 gives 1 and is not.
      return sheetsDialog.getSelectedRow() > -1 && sheetsDialog.getSheetModel().getSize() - sheetsDialog.getSelectedRow() > 1 && "first-half".equals(sheetsDialog.getSelectedSheetPart());
    }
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

    // Up maps to an offset of -1 and down to +1.
    int offset = MODE_UP.equals(mode) ? -1 : 1;
    sheetsDialog.moveSelectedSheet(offset);
  }

}
