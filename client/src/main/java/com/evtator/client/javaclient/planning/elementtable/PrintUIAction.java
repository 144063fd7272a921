/*
 * Swing action behind the element list's print entry, labelled by a localized string and an icon.
 * actionPerformed runs an inner Action through ActionManager with a progress dialog that has no
 * cancel control. That action does not print in its own execute: it queues a call to the print
 * method of the uisupport PrintUIAction on the event dispatch thread and returns right away.
 */
package com.evtator.client.javaclient.planning.elementtable;

import com.evtator.client.javaclient.planning.ElementListPlanningComponent;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.DefaultProgressDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * UI action to print the element list.
 */
public class PrintUIAction extends AbstractAction {

	private ElementListPlanningComponent elementListPlanningComponent;
	private PlanningElementTable elementTable;

	public PrintUIAction(ElementListPlanningComponent elementListPlanningComponent) {
		super(getName(ApplicationSession.getSession()), getIcon());
		this.elementListPlanningComponent = elementListPlanningComponent;
		elementTable = elementListPlanningComponent.getPlanningElementTable();
	}
	
	private static String getName(ApplicationSession appSession) {
		return appSession.getLocalizedString("planning-elementtable-action-print");
	}
	
	private static Icon getIcon() {
		return AbstractApplication.getInstance().getIcon("print");
	}

    @Override
	public void actionPerformed(ActionEvent e) {

    	// A new action is built on every click, so each print request has its own state and
    	// progress dialog.
    	ActionImpl action = new ActionImpl(ApplicationSession.getSession());
		DefaultProgressDialog progressListener = new DefaultProgressDialog(
				ApplicationSession.getSession(), elementListPlanningComponent.getComponent(), action.getDescription(),
				null, action);
		progressListener.setShowCancelProgress(false);
        ActionManager.execute(action, progressListener);
	}
    
    /**
     * Action whose description is the progress dialog's text and whose execute only queues the
     * print.
     */
    private class ActionImpl extends Action {

    	public ActionImpl(ApplicationSession appSession) {
			super(appSession);
		}

		@Override
		protected void execute() throws UserCancelledException, Throwable {
			// If the action was cancelled before it ran, nothing is queued.
			if (isCanceled()) {
				return;
			}
			// invokeLater runs the print call, which works with the app window and the table, on
			// the event dispatch thread whatever thread execute runs on, and execute returns
			// before printing starts.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Named in full because this class has the same simple name, PrintUIAction.
					com.evtator.client.uisupport.actions.PrintUIAction.print(
							elementListPlanningComponent.getController().getAppWindow(), elementTable, null, null);
				}
			});
		}

       @Override
		public String getDescription() {
		    return appSession.getLocalizedString("planning-elementtable-prepare-pages");
		}

    }

}
