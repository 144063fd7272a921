/*
 * Provides a toolbar button that pops up a menu of layout group actions, showing only the ones
 * enabled at click time. The constructor looks up nine sibling actions from the window by key.
 * Enablement requires an online layout application and asset selection, a current document
 * selection, a process interface version new enough for group creation, a group permission and at
 * least one enabled sibling. On click the enabled state is checked again, the actions list is
 * rebuilt in a fixed order, and each entry becomes a menu item anchored under the button.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class LayoutGroupMenuUIAction extends LayoutUIAction {

    /**
     * Sibling actions are resolved once in the constructor, and every use checks for null before
     * asking one for its enabled state.
     */
    private UIAction ACTION_NEW_GROUP;
    private UIAction ACTION_ADD_TO_GROUP;
    private UIAction ACTION_DETACH_FROM_GROUP;
    private UIAction ACTION_DELETE_GROUP;
    private UIAction ACTION_SELECT_ALL_GROUP_BOXES;
    private UIAction ACTION_DELETE_ALL_GROUPS;
    private UIAction ACTION_EDIT_GROUP_BOX_ATTRIBUTES;
    private UIAction ACTION_UPDATE_DYNAMIC_LAYOUT;
    private UIAction ACTION_CHANGE_PAGE_SIZE;

    /**
     * Holds the enabled siblings for the popup being built; loadActions clears and refills it on
     * each click, so it is scratch state rather than a fixed registry.
     */
    private List<UIAction> actions = new ArrayList<UIAction>(7);

    public LayoutGroupMenuUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super (appSession, window, actionXml, true);

        // direct references to group actions
        ACTION_NEW_GROUP = window.getUIAction("layout-new-group");
        ACTION_ADD_TO_GROUP = window.getUIAction("layout-add-to-group");
        ACTION_DETACH_FROM_GROUP = window.getUIAction("layout-detach-from-group");
        ACTION_DELETE_GROUP = window.getUIAction("layout-delete-group");
        ACTION_SELECT_ALL_GROUP_BOXES = window.getUIAction("layout-select-all-group-boxes");
        ACTION_DELETE_ALL_GROUPS = window.getUIAction("layout-delete-all-groups");
        ACTION_EDIT_GROUP_BOX_ATTRIBUTES = window.getUIAction("layout-edit-group-box-attributes");
        ACTION_UPDATE_DYNAMIC_LAYOUT = window.getUIAction("layout-update-dynamic-layout");
        ACTION_CHANGE_PAGE_SIZE = window.getUIAction("layout-change-page-size");
    }

    @Override
    protected boolean calculateEnabledStateSub() {
        // All three online and selection conditions must hold before the version, permission and
        // sibling checks are tried; failing any of them returns false.
        if (layoutApplication.isOnline() && getAssetSelection().isOnline() && layoutApplication.getCurrentDocumentSelection() != null) {
            if (!groupsSupported()) {
                return false;
            }
            if (!PermissionManager.getPermission("all") && !PermissionManager.getPermission("box_group_all")) {
                return false;
            }
            return isAnyActionEnabled();
        }
        return false;
    }

    /**
     * Compares the current process's interface version with the version the application requires
     * for the create_group command. For example, with a required version of 2.1, a process at 2.3
     * passes and one at 1.9 does not. No process, a negative major version or no known requirement
     * all yield false.
     */
    private boolean groupsSupported() {
        LayoutProcessId processId = layoutApplication.getCurrentProcessId();
        if (processId != null && processId.getInterfaceVersion().major >= 0) {
            VersionNumber required = layoutApplication.getRequiredInterfaceVersionForCommand("create_group", processId);
            return (required != null && processId.getInterfaceVersion().isGreaterOrEqual(required));
        }
        return false;
    }

    /**
     * Stops at the first enabled sibling and checks in the same order loadActions uses, so the
     * button is enabled exactly when the popup would have at least one entry at that moment.
     */
    private boolean isAnyActionEnabled() {
        if (ACTION_NEW_GROUP != null && ACTION_NEW_GROUP.calculateEnabledState()) {
            return true;
        }
        if (ACTION_ADD_TO_GROUP != null && ACTION_ADD_TO_GROUP.calculateEnabledState()) {
            return true;
        }
        if (ACTION_DETACH_FROM_GROUP != null && ACTION_DETACH_FROM_GROUP.calculateEnabledState()) {
            return true;
        }
        if (ACTION_EDIT_GROUP_BOX_ATTRIBUTES != null && ACTION_EDIT_GROUP_BOX_ATTRIBUTES.calculateEnabledState()) {
            return true;
        }
        if (ACTION_SELECT_ALL_GROUP_BOXES != null && ACTION_SELECT_ALL_GROUP_BOXES.calculateEnabledState()) {
            return true;
        }
        if (ACTION_DELETE_GROUP != null && ACTION_DELETE_GROUP.calculateEnabledState()) {
            return true;
        }
        if (ACTION_DELETE_ALL_GROUPS != null && ACTION_DELETE_ALL_GROUPS.calculateEnabledState()) {
            return true;
       }
        if (ACTION_UPDATE_DYNAMIC_LAYOUT != null && ACTION_UPDATE_DYNAMIC_LAYOUT.calculateEnabledState()) {
            return true;
        }
        if (ACTION_CHANGE_PAGE_SIZE != null && ACTION_CHANGE_PAGE_SIZE.calculateEnabledState()) {
            return true;
        }
        return false;
     }

    @Override
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
        // A PopupButton wrapping this action replaces the default toolbar component, and
        // initToolBarItem2 finishes setting it up in the toolbar.
        PopupButton button = new PopupButton(this);
        return initToolBarItem2(button, toolBar, itemXml, appManager);
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        logger.finer("uiActionPerformed");
        // The state is checked again at click time because the selection or the siblings may have
        // changed since the toolbar last computed it.
        if (!calculateEnabledState()) {
            return;
        }
        loadActions();

        // The event source is cast to the toolbar component. The popup is shown at its left edge,
        // just below its bottom (x 0, y equal to its height).
        JComponent newButton = (JComponent)e.getSource();
        JPopupMenu popup = new JPopupMenu();

        for (UIAction action : actions) {
            popup.add(new JMenuItem(action));
        }

        UIUtilities.showPopupMenu(popup, newButton, 0, newButton.getHeight());
    }

    private void loadActions() {
        // Clearing first keeps entries from an earlier click out of the new popup; the order of
        // insertion here is the menu order.
        actions.clear();
        if (ACTION_NEW_GROUP != null && ACTION_NEW_GROUP.calculateEnabledState()) {
            actions.add(ACTION_NEW_GROUP);
        }
        if (ACTION_ADD_TO_GROUP != null && ACTION_ADD_TO_GROUP.calculateEnabledState()) {
            actions.add(ACTION_ADD_TO_GROUP);
        }
        if (ACTION_DETACH_FROM_GROUP != null && ACTION_DETACH_FROM_GROUP.calculateEnabledState()) {
            actions.add(ACTION_DETACH_FROM_GROUP);
        }
        if (ACTION_EDIT_GROUP_BOX_ATTRIBUTES != null && ACTION_EDIT_GROUP_BOX_ATTRIBUTES.calculateEnabledState()) {
            actions.add(ACTION_EDIT_GROUP_BOX_ATTRIBUTES);
        }
        if (ACTION_SELECT_ALL_GROUP_BOXES != null && ACTION_SELECT_ALL_GROUP_BOXES.calculateEnabledState()) {
            actions.add(ACTION_SELECT_ALL_GROUP_BOXES);
        }
        if (ACTION_DELETE_GROUP != null && ACTION_DELETE_GROUP.calculateEnabledState()) {
            actions.add(ACTION_DELETE_GROUP);
        }
        if (ACTION_DELETE_ALL_GROUPS != null && ACTION_DELETE_ALL_GROUPS.calculateEnabledState()) {
            actions.add(ACTION_DELETE_ALL_GROUPS);
       }
        if (ACTION_UPDATE_DYNAMIC_LAYOUT != null && ACTION_UPDATE_DYNAMIC_LAYOUT.calculateEnabledState()) {
            actions.add(ACTION_UPDATE_DYNAMIC_LAYOUT);
        }
        if (ACTION_CHANGE_PAGE_SIZE != null && ACTION_CHANGE_PAGE_SIZE.calculateEnabledState()) {
            actions.add(ACTION_CHANGE_PAGE_SIZE);
        }
     }

    @Override
    public boolean hasMenu() {
        return true;
    }
}
