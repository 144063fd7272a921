package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.GroupUtil;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Delete all groups in current layout document.
 */
public class LayoutDeleteAllGroupsUIAction extends LayoutUIAction
{
	/**
	 * Creates a new <code>LayoutDeleteAllGroupsUIAction</code> object.
	 *
	 * @param appSession      ApplicationSession
	 * @param appWindow       AppWindow
	 * @param actionXml       AXml
	 */
	public LayoutDeleteAllGroupsUIAction(ApplicationSession appSession, AppWindow appWindow, AXml actionXml)
	{
		// The final false is passed to the LayoutUIAction constructor; the sibling detach actions
		// pass true.
		super(appSession, appWindow, actionXml, false);
	}	// LayoutDeleteAllGroupsUIAction

	/**
	 * Calculate the current state of the action and set "enabled" accordingly.
	 */
	@Override
	protected boolean calculateEnabledStateSub()
	{
		return layoutApplication.isOnline()
					 && getAssetSelection().isOnline()
					 && layoutApplication.getCurrentDocumentSelection() != null
					 && (PermissionManager.getPermission("all")
								 || PermissionManager.getPermission("box_group_all"));
	}	// calculateEnabledStateSub

	/**
	 * Action performer - executes the action.
	 *
	 * @throws Exception  an error occurred
	 */
	@Override
	public void uiActionPerformed(ActionEvent ae) throws Exception
	{
		// The work runs in doAsync; this only schedules it under the given name, so nothing here
		// touches the document directly.
		scheduleAsync("LayoutDeleteAllGroups");
	}	// uiActionPerformed

	/**
	 * Handle async execution.
	 * 				Delete all groups in current layout document.
	 */
	@Override
	public void doAsync(Action owner) throws Throwable
	{
		owner.setIndeterminate(true);
		owner.progressLog("layout-action-progress-message", new Object[]{layoutApplication.getName()});

		// lock application
		layoutApplication.lockApplication(owner);

		try
		{
			// The selection may have changed between scheduling and this run, so the enabled state
			// is checked again under the application lock before deleting anything.
			if (!calculateEnabledState())
			{
				return;
			}

			// Non-null here because calculateEnabledState just required a current document
			// selection.
			DocumentSelection documentSelection = layoutApplication.getCurrentDocumentSelection();

			// delete all groups in the current layout document
			GroupUtil.deleteAllGroups(layoutApplication, documentSelection.getDocument().getUidEx());
		}
		finally
		{
			// unlock application
			layoutApplication.unlockApplication(owner);
		}
	}	// doAsync

}	// LayoutDeleteAllGroupsUIAction
