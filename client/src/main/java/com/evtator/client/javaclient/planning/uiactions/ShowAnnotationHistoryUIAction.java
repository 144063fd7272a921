package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.planning.PlanningPanel;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.planning.ShowHistoryAction;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Show history action for planning.
 */
public class ShowAnnotationHistoryUIAction extends PlanningUIAction
{
  private String fieldName;

  /**
   * Create a new UIAction for planning.
   * 
   * @param appSession the application session
   * @param window the window that this action is used in
   * @param actionXml the xml with the action definition
   */
  public ShowAnnotationHistoryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
  {
    super(appSession, window, actionXml);
    // The history field defaults to "annotation" when the action XML has no field_name.
    fieldName = actionXml.get("@field_name", "annotation");
  }

  @Override
  public boolean calculateEnabledState()
  {
    // The model reference may be unresolved, in which case the action stays disabled.
    PlanningModel planningModel = planningModelRef.getService();
    return
        appSession.isOnline() &&
        planningModel != null &&
        !planningModel.isReadOnlyPlanning() &&       // planning not read-only
        planningModel.isTargetPlanning() &&          // only for target planning
        !planningModel.isUpdateInProgess() &&             // if an update is in progress, the menu is disabled
        tileSelection.size() > 0;                    // only if the selection size is not 0
  }

  @Override
  public void planningUIActionPerformed(ActionEvent event, ActionStateListener stateListener) throws Exception
  {
    logger.finer(getClass().getName()+".uiActionPerformed:"+event);

    PlanningModel planningModel = planningModelRef.getService();
    if (planningModel == null)
      return;
    
    Tile[] selection;
    // When invoked from a tile's own text menu item, that tile is used instead of the current
    // selection.
    if (event.getSource() instanceof PlanningPanel.PlanningTextMenuItem)
    {
      selection = new Tile[] { ((PlanningPanel.PlanningTextMenuItem) event.getSource()).getTile() };
    }
    else
    {
      selection = tileSelection.getTiles();
    }
    // History is shown for exactly one tile; an empty or multiple selection silently does nothing.
    if (selection == null || selection.length != 1)
      return;

    AssetElement element = selection[0].getElement();

    ShowHistoryAction action = new ShowHistoryAction(appSession, element, fieldName);
    action.addStateListener(stateListener);
    // The planning window owns the action, so the progress dialog is attached to it.
    action.setOwner(planningModel.getPlanningComponent().getController().getAppWindow());
    action.setActionController(defaultActionController);
    // Runs through the progress dialog with the default state listener, while the caller's
    // listener is also attached to the action.
    Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(planningModel.getPlanningComponent().getController().getAppWindow(), action.getDescription(), action, false);
    ActionManager.execute(action, progressDialog, defaultActionStateListener);

  }
  
}
