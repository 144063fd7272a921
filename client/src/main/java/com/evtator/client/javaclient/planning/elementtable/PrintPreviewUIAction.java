/*
 * Swing action behind the element list's print preview entry, labelled by a localized string and
 * an icon. When triggered, it runs a PrintPreviewAction on the element table through
 * ActionManager. Progress shows in a dialog over the element list component, and state changes go
 * to the app window's default action state listener.
 */
package com.evtator.client.javaclient.planning.elementtable;

import com.evtator.client.javaclient.planning.ElementListPlanningComponent;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.actions.PrintPreviewAction;
import com.evtator.client.uisupport.application.DefaultProgressDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * UI action to show a print preview of the element list.
 */
public class PrintPreviewUIAction extends AbstractAction {

	private ElementListPlanningComponent elementListPlanningComponent;
	private PlanningElementTable elementTable;

	public PrintPreviewUIAction(ElementListPlanningComponent elementListPlanningComponent) {
		super(getName(ApplicationSession.getSession()), getIcon());
		this.elementListPlanningComponent = elementListPlanningComponent;
		// The table is fetched once here, and actionPerformed previews this reference.
		elementTable = elementListPlanningComponent.getPlanningElementTable();
	}
	
	private static String getName(ApplicationSession appSession) {
		return appSession.getLocalizedString("planning-elementtable-action-printpreview");
	}
	
	private static Icon getIcon() {
		return AbstractApplication.getInstance().getIcon("print-preview");
	}

    @Override
	public void actionPerformed(ActionEvent e) {
		PrintPreviewAction action = new PrintPreviewAction(elementListPlanningComponent.getController().getAppWindow(), elementTable);
		DefaultProgressDialog progressListener = new DefaultProgressDialog(
				ApplicationSession.getSession(), elementListPlanningComponent.getComponent(), action.getDescription(),
				null, action);
		// The progress dialog is shown without a cancel control.
		progressListener.setShowCancelProgress(false);
		ActionManager.execute(action, progressListener, 
			elementListPlanningComponent.getController().getAppWindow().getDefaultActionStateListener());
	}
	
}
