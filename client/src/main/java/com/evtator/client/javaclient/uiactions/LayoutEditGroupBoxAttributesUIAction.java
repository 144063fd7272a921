/*
 * Edits group attributes for the selected layout boxes. The action is enabled only when the layout
 * application and the asset selection are online, the user holds the "all" or "box_group_all"
 * permission, and there is at least one selected box with every selected box belonging to a group.
 * uiActionPerformed only schedules the named async task. doAsync locks the layout application,
 * repeats the enabled check under the lock, and passes all selected boxes together with the
 * document uid to GroupUtil. It always unlocks in finally.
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
 * Edits attributes of a group for a set of selected boxes.
 */
public class LayoutEditGroupBoxAttributesUIAction extends LayoutUIAction
{
	public LayoutEditGroupBoxAttributesUIAction(ApplicationSession appSession, AppWindow appWindow, AXml actionXml)
	{
		super(appSession, appWindow, actionXml, false);
	}	// LayoutEditGroupBoxAttributesUIAction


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
			LayoutElementBox[] selectedBoxes = documentSelection.getSelectedBoxes();
			// A selection can pass the element count check yet return no boxes. Without this
			// guard, the loop below would see an empty array and the method would return true.
			if (selectedBoxes.length == 0)
			{
				return false;
			}
			// allow only boxes which belong to a group
			for (LayoutElementBox box : documentSelection.getSelectedBoxes())
			{
				// Every selected box must be grouped, but the boxes may belong to different
				// groups. Example: ids 3, 3, 5 enable the action, while ids 3, -1 disable it.
				if (box.getGroupId() == -1)
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}	// calculateEnabledStateSub


	@Override
	public void uiActionPerformed(ActionEvent ae) throws Exception
	{
		scheduleAsync("LayoutEditGroupBoxAttributes");
	}	// uiActionPerformed


	/**
	 * Handle async execution.
	 * Edit the group attributes for the selected boxes.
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
			// The state is checked again after taking the lock because the selection may have
			// changed meanwhile. Returning early still runs the finally unlock.
			if (!calculateEnabledState())
			{
				return;
			}
			DocumentSelection documentSelection = layoutApplication.getCurrentDocumentSelection();
			LayoutElementBox[] selectedBoxes = documentSelection.getSelectedBoxes();
			GroupUtil.editGroupAttributesOfBoxes(layoutApplication, documentSelection.getDocument().getUidEx(), Arrays.asList(selectedBoxes));
		}
		finally
		{
			// unlock application
			layoutApplication.unlockApplication(owner);
		}
	}	// doAsync

}
