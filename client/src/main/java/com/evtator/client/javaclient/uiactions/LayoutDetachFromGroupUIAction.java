/*
 * Removes the group membership of the currently selected layout boxes. The action is enabled only
 * when several things hold: the layout application and the asset selection are online, the user
 * holds the "all" or "box_group_all" permission, the document selection is non-empty, and at least
 * one selected box has a group id other than -1. uiActionPerformed only schedules the named async
 * task. doAsync locks the layout application, checks the enabled state again under the lock, and
 * hands the selected boxes to GroupUtil. It unlocks in finally.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.GroupUtil;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;

/**
 * Detach selected boxes from groups (remove Groupindex).
 */
public class LayoutDetachFromGroupUIAction extends LayoutUIAction
{
	public LayoutDetachFromGroupUIAction(ApplicationSession appSession, AppWindow appWindow, AXml actionXml)
	{
		super(appSession, appWindow, actionXml, false);
	}	// LayoutDetachFromGroupUIAction


	@Override
	protected boolean calculateEnabledStateSub()
	{
		if (layoutApplication.isOnline()
			&& getAssetSelection().isOnline()
			&& (PermissionManager.getPermission("all")
					|| PermissionManager.getPermission("box_group_all")))
		{
			DocumentSelection documentSelection = layoutApplication.getCurrentDocumentSelection();
			if (documentSelection == null || documentSelection.countElements() == 0)
			{
				return false;
			}
			// A group id of -1 marks an ungrouped box, so the first grouped box is enough to
			// enable the action. Example: ids -1, -1, 7 enable it, while ids that are all -1 fall
			// through to false.
			for (LayoutElementBox box : documentSelection.getSelectedBoxes())
			{
				if (box.getGroupId() != -1)
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}	// calculateEnabledStateSub


	@Override
	public void uiActionPerformed(ActionEvent ae) throws Exception
	{
		scheduleAsync("LayoutDetachFromGroup");
	}	// uiActionPerformed


	/**
	 * Handle async execution.
	 * Detach the selected boxes from their groups.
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
			// The check runs again here because the selection may have changed since the task was
			// scheduled. Returning early still passes through the finally block, so the lock is
			// released.
			if (!calculateEnabledState())
			{
				return;
			}
			DocumentSelection documentSelection = layoutApplication.getCurrentDocumentSelection();
			LayoutElementBox[] selectedBoxes = documentSelection.getSelectedBoxes();
			// Every selected box is passed, including ungrouped ones, since the enabled check only
			// guarantees that at least one box is grouped.
			GroupUtil.detachBoxesFromGroup(layoutApplication, documentSelection.getDocument().getUidEx(), Arrays.asList(selectedBoxes));
		}
		finally
		{
			// unlock application
			layoutApplication.unlockApplication(owner);
		}
	}	// doAsync

}
