/*
 * Swing action, labeled with the given title, that switches a planning component to another
 * element type. When fired it rebuilds the planning with the current model's root asset and
 * read-only flag but with this action's element type, then notifies the planning window property
 * listeners.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningComponent;
import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.model.corpus.impl.AssetTyping;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

public class ViewAction extends AbstractAction
{
  String title;
  AssetTyping.AssetRelType elementType;
  private PlanningComponent planningComponent;
  private Logger logger;

  public ViewAction(String title, AssetTyping.AssetRelType elementType, PlanningComponent planningComponent, Logger logger)
  {
    super(title);
    this.title = title;
    this.elementType = elementType;
    this.planningComponent = planningComponent;
    this.logger = logger;
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The logger is used before the null check on the component, so it must not be null.
    logger.finer(getClass().getName()+".actionPerformed: change elementType to: "+elementType);
    if (planningComponent != null)
    {
      PlanningModel model = planningComponent.getModel();
      // The root and read-only flag are read from the model current at firing time, so only the
      // element type changes.
      planningComponent.setNewPlanning(model.getRootAssetRef(), elementType, model.isReadOnlyPlanning(), true);
      planningComponent.notifyPlanningWindowPropertyListeners();
    }
  }
  
}
