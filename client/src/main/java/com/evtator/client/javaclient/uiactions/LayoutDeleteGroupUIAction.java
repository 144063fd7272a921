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

/**
 * Deletes a group from selected layout elements.
 */
public class LayoutDeleteGroupUIAction extends LayoutUIAction
{
	public LayoutDeleteGroupUIAction(ApplicationSession appSession, AppWindow appWindow, AXml actionXml)
	{
		super(appSession, appWindow, actionXml, false);
	}	// LayoutDeleteGroupUIAction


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
			int groupIndex = -1;
			for (LayoutElementBox box : documentSelection.getSelectedBoxes())
			{
				if (box.getGroupId() != -1)
				{
					if (groupIndex == -1)
					{
						// A group id of -1 means the box is in no group; the first real id seen
						// becomes the reference.
						groupIndex = box.getGroupId();	// first group found
					}
					else if (groupIndex != box.getGroupId())
					{
						// Boxes from two different groups make the target ambiguous, so the action
						// is disabled.
						return false;	// found group with different id
					}
				}
			}
			// Ungrouped boxes are ignored, so a selection of one grouped box plus ungrouped boxes
			// still enables the action.
			if (groupIndex == -1)
			{
				return false;	// no group found
			}
			return true;
		}
		return false;
	}	// calculateEnabledStateSub


	@Override
	public void uiActionPerformed(ActionEvent ae) throws Exception
	{
		scheduleAsync("LayoutDeleteGroup");
	}	// uiActionPerformed


	/**
	 * Handle async execution.
	 * Delete Group from given selected boxes.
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
			// Rechecked under the lock, since the selection can change after the action was
			// scheduled.
			if (!calculateEnabledState())
			{
				return;
			}
			DocumentSelection documentSelection = layoutApplication.getCurrentDocumentSelection();

			// Takes the first selected box with a group id; the enabled check guarantees all
			// grouped boxes share that id.
			int groupId = -1;
			for (LayoutElementBox box : documentSelection.getSelectedBoxes())
			{
				// get the group id of the first selected box
				groupId = box.getGroupId();
				if (groupId != -1)
				{
					break;
				}
			}
			// at this point at least one group was found due to calculateEnabledState()
			assert groupId > 0;
			// Deletes the whole group by id, not only the selected boxes' membership.
			GroupUtil.deleteGroup(layoutApplication, documentSelection.getDocument().getUidEx(), groupId);
		}
		finally
		{
			// unlock application
			layoutApplication.unlockApplication(owner);
		}
	}	// doAsync

}
