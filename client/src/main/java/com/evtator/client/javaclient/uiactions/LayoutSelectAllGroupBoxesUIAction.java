/*
 * Selects every box in the current document that shares a group with at least one selected box.
 * The enabled check needs three things: the application and the asset selection are online, the
 * "all" or "box_group_all" permission is granted, and at least one selected box has a group id
 * other than -1. Triggering only schedules the work. doAsync holds the application lock, checks
 * again under that lock, collects the distinct group ids and passes them to GroupUtil.selectGroups
 * with the document uid, and releases the lock in finally.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.GroupUtil;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Set;

/**
 * UI action to select all boxes of the document that belong to the groups of the selected boxes.
 */
public class LayoutSelectAllGroupBoxesUIAction extends LayoutUIAction {

    public LayoutSelectAllGroupBoxesUIAction(ApplicationSession appSession, AppWindow window, AXml xmlActionDef) {
        super(appSession, window, xmlActionDef, false);
    }

    @Override
    protected boolean calculateEnabledStateSub() {
        if (!(layoutApplication.isOnline() && getAssetSelection().isOnline() && (PermissionManager.getPermission("all") || PermissionManager.getPermission("box_group_all")))) {
            return false;
        }

        DocumentSelection selection = layoutApplication.getCurrentDocumentSelection();
        // A missing document selection and an empty one are treated the same: the action is
        // disabled.
        if (selection == null || selection.countElements() == 0) {
            return false;
        }

        for (LayoutElementBox box : selection.getSelectedBoxes()) {
            // A group id of -1 marks a box with no group, and one grouped box is enough to enable
            // the action.
            if (box.getGroupId() != -1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        scheduleAsync("LayoutSelectAllGroupBoxes");
    }

    @Override
    public void doAsync(Action action) throws Throwable {
        action.setIndeterminate(true);
        action.progressLog("layout-action-progress-message", layoutApplication.getName());

        layoutApplication.lockApplication(action);
        try {
            // The selection can change between scheduling and running, so the check is repeated
            // under the lock. Returning here still runs the finally block that unlocks.
            if (!calculateEnabledState()) {
                return;
            }
            DocumentSelection selection = layoutApplication.getCurrentDocumentSelection();
            // Being a Set, this drops repeats, so three selected boxes in group 7 contribute a
            // single 7.
            Set<Integer> groupIds = new ListSet<Integer>();
            for (LayoutElementBox box : selection.getSelectedBoxes()) {
                if (box.getGroupId() != -1) {
                    groupIds.add(box.getGroupId());
                }
            }
            // The enabled check just passed, so at least one selected box had a group and the set
            // cannot be empty here.
            assert !groupIds.isEmpty();

            GroupUtil.selectGroups(layoutApplication, selection.getDocument().getUidEx(), groupIds);

        } finally {
            layoutApplication.unlockApplication(action);
        }
    }

}
