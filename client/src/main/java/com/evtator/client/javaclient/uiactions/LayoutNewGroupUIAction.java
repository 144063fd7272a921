/*
 * Creates a new layout group from the currently selected boxes. Enablement requires an online
 * layout application and asset selection, a group permission, and selected boxes that all have
 * group id -1, are valid for a placeholder and share one parent. Clicking schedules an
 * asynchronous task that locks the layout application, checks the enabled state again and then
 * calls GroupUtil to build the group.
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

public class LayoutNewGroupUIAction extends LayoutUIAction {

    public LayoutNewGroupUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super (appSession, window, actionXml, false);
    }

    @Override
    protected boolean calculateEnabledStateSub() {
        if (!layoutApplication.isOnline() || !getAssetSelection().isOnline()) {
            return false;
        }
        if (!PermissionManager.getPermission("all") && !PermissionManager.getPermission("box_group_all")) {
            return false;
        }
        final DocumentSelection selection = layoutApplication.getCurrentDocumentSelection();
        // A selection with no elements, or with elements but no boxes, cannot form a group.
        if (selection == null || selection.countElements() == 0) {
            return false;
        }
        final LayoutElementBox[] boxes = selection.getSelectedBoxes();
        if (boxes.length == 0) {
            return false;
        }

        // sentinel parent uid for boxes placed directly on the page; compared by reference
        String PAGE = "";
        // Holds the parent of the first box, or the PAGE sentinel if that box had none; each later
        // box must match it.
        String parentUid = null;
        for (LayoutElementBox box : selection.getSelectedBoxes()) {
            if (box.getGroupId() != -1) {
                return false;
            }
            if (!box.isValidBoxForPlaceholder()) {
                return false;
            }
            String puid = box.getParentUid();
            if (parentUid == null) {
                parentUid = puid != null ? puid : PAGE;
            } else if (puid == null) {
                if (parentUid != PAGE) {
                    return false;
                }
            } else if (!puid.equals(parentUid)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        scheduleAsync("LayoutNewGroup");
    }

    @Override
    public void doAsync(Action action) throws Throwable {
        action.setIndeterminate (true);
        action.progressLog("layout-action-progress-message", new Object [] {layoutApplication.getName()} );
        // The enabled state is checked again after locking because the selection may have changed
        // since the click scheduled this task.
        layoutApplication.lockApplication (action);
        try {
            if (!calculateEnabledState()) {
                return;
            }
            DocumentSelection selection = layoutApplication.getCurrentDocumentSelection();
            LayoutElementBox[] boxes = selection.getSelectedBoxes();
            GroupUtil.createNewGroup(layoutApplication, selection.getDocument().getUidEx(), Arrays.asList(boxes));
        } finally {
            // Unlocking in finally releases the lock on the early return and on any exception from
            // group creation.
            layoutApplication.unlockApplication (action);
        }
    }
}
