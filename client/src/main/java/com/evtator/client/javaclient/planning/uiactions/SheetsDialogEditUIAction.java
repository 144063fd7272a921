/*
 * Opens the dialog for adding a new sheet or editing the selected one, depending on the mode read
 * from the action definition. It listens for sheet changes on the owning dialog to recompute its
 * enabled state, and it detaches in dispose. Both modes need an online session, a sheet model and
 * a writable dialog; edit mode also needs a selected row.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningSheetsDialog;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class SheetsDialogEditUIAction extends UIAction implements PlanningSheetsDialog.SheetChangeListener
{
  private static String MODE_NEW = "new";
  private static String MODE_EDIT = "edit";
  PlanningSheetsDialog sheetsDialog;
  private String mode;

  /**
   * Create a new UIAction for creating or editing a sheet.
   * 
   * @param appSession the application session
   * @param window the window that this action is used in
   * @param actionXml the xml with the {@link UIAction} definition
   */
  public SheetsDialogEditUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
  {
    super(appSession, window, actionXml);
    
    sheetsDialog = (PlanningSheetsDialog) AbstractWindow.cast(window);
    sheetsDialog.addSheetSelectionListener(this);
    // The mode comes from the action XML's mode attribute. Any value other than "new" or "edit",
    // including a missing attribute, makes construction fail with IllegalArgumentException.
    mode = actionXml.get("@mode");
    if (!MODE_NEW.equals(mode) && !MODE_EDIT.equals(mode)) 
      throw new IllegalArgumentException("Illegal action mode '"+mode+"'. Must be either '"+MODE_NEW+"' or '"+MODE_EDIT+"'");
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
    // Creating a sheet does not depend on the selection, so new mode skips the row check.
    if (MODE_NEW.equals(mode))
      return true;
    
    return sheetsDialog.getSelectedRow() > -1;
  }

  @Override
  public void sheetChanged()
  {
    setEnabled(calculateEnabledState());
  }

  @Override
  public void uiActionPerformed(ActionEvent e) throws XMLEditorException
  {
    logger.finer(getClass().getName()+".uiActionPerformed:"+e);

    // Passes true in new mode and false in edit mode.
    sheetsDialog.showEditSheetDialog(MODE_NEW.equals(mode));
  }

}
