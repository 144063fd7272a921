/*
 * Swing action that tells the given planning component to notify its planning window property
 * listeners when fired, and does nothing when the component is null. The session argument is not
 * stored.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningComponent;
import com.evtator.client.support.application.ApplicationSession;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TableViewAction extends AbstractAction
{
  private PlanningComponent planningComponent;

  public TableViewAction(ApplicationSession appSession, PlanningComponent planningComponent)
  {
    this.planningComponent = planningComponent;
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    if (planningComponent != null)
    {
      planningComponent.notifyPlanningWindowPropertyListeners();
    }
  }
  
}
