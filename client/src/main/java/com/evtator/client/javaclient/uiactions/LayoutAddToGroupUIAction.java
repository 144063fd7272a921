/*
 * Adds the selected ungrouped layout boxes to the one existing group that other selected boxes
 * already belong to. The enabled check enforces the rules, and doAsync runs it again under the
 * application lock before it collects the boxes and hands them to GroupUtil. For example, boxes A
 * in group 5, B and C ungrouped, all without a parent, make the action enabled, and B and C join
 * group 5. If B were in group 7 instead, the action would be disabled.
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
import java.util.ArrayList;

public class LayoutAddToGroupUIAction extends LayoutUIAction {

	public LayoutAddToGroupUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml, false);
	}

	/**
	 * Requires the "all" or "box_group_all" permission and a non-empty box selection. The
	 * selection must satisfy the group and parent rules checked in the loop below.
	 */
	@SuppressWarnings("unused")
	@Override
	protected boolean calculateEnabledStateSub() {
		if (layoutApplication.isOnline() && getAssetSelection().isOnline()) {
			if (PermissionManager.getPermission("all") || PermissionManager.getPermission("box_group_all")) {
				DocumentSelection docSelection = layoutApplication.getCurrentDocumentSelection();
				if (docSelection == null || docSelection.countElements() == 0) {
					return false;
				} else {
					LayoutElementBox[] selectedBoxes = docSelection.getSelectedBoxes();
					if (selectedBoxes.length == 0) {
						return false;
					}

					// -1 means no group has been seen yet. Any second distinct group id disables
					// the action, and each ungrouped box must be valid for a placeholder.
					int groupID = -1;
					boolean hasBoxWithoutGroup = false;
					String PAGE = "";
					String parentUid = null; // must either be null or not null, but never be different
					for (LayoutElementBox box : docSelection.getSelectedBoxes()) {
						if (box.getGroupId() != -1) {
							if (groupID == -1) {
								groupID = box.getGroupId();
							} else if (groupID != box.getGroupId()) {
								return false;
							}
						} else {
							if (!box.isValidBoxForPlaceholder()) {
								return false;
							}
							hasBoxWithoutGroup = true;
						}

						String pUid = box.getParentUid();
						// The first box stores its parent uid, or "" when it has none. Every later
						// box must match it: a null parent is accepted only when the stored value
						// is "", and a non-null parent must equal the stored one.
						if (parentUid == null) {
							parentUid = pUid != null ? pUid : "";
						} else {
							if (pUid == null) {
								if (parentUid != "") {
									return false;
								}
							} else {
								if (!pUid.equals(parentUid)) {
									return false;
								}
							}
						}
					}

					// there are boxes to use for group and selected box should not already belong to the group
					return groupID != -1 && hasBoxWithoutGroup;
				}
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
		scheduleAsync("LayoutAddToGroup");
	}

	@Override
	public void doAsync(Action action) throws Throwable {
		action.setIndeterminate(true);
		action.progressLog("layout-action-progress-message", layoutApplication.getName());
		layoutApplication.lockApplication(action);
		try {
			// Re-checked under the lock, because the selection can differ from the one seen when
			// the menu was enabled. When it no longer qualifies, the job ends without changes.
			if (!calculateEnabledState()) {
				return;
			}

			DocumentSelection docSelection = layoutApplication.getCurrentDocumentSelection();
			int groupID = -1;
			ArrayList<LayoutElementBox> boxesToJoin = new ArrayList<LayoutElementBox>();
			// The enabled check ensures that all grouped boxes share one id, so the last id
			// assigned here is that group.
			for (LayoutElementBox box : docSelection.getSelectedBoxes()) {
				if (box.getGroupId() == -1) {
					boxesToJoin.add(box);
				} else {
					groupID = box.getGroupId();
				}
			}
			assert groupID > 0;
			GroupUtil.addBoxesToGroup(layoutApplication, docSelection.getDocument().getUidEx(), groupID, boxesToJoin);
		} finally {
			layoutApplication.unlockApplication(action);
		}
	}
}
