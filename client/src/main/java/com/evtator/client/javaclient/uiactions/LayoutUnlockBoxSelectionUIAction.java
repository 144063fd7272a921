/*
 * An admin-only action that either unlocks the current box selection or clears its slugs. The
 * choice comes from the "command" attribute of its XML definition, which defaults to "unlock". It
 * is enabled when the application and the asset selection are online, a document selection with a
 * selected box exists, and, if a permission key is configured, the session holds that permission.
 * The chosen operation runs asynchronously while the application lock is held.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class LayoutUnlockBoxSelectionUIAction extends LayoutUIAction
{
    protected String permissionKey;

    private final String command;

    public LayoutUnlockBoxSelectionUIAction(ApplicationSession appSession, AppWindow window, AXml xmlActionDef)
    {
        super(appSession, window, xmlActionDef, false);
        // An empty key, which is also the default, switches the permission check off entirely.
        this.permissionKey = xmlActionDef.get("@permission-key", "");
        // Any value other than "clear-slugs", including a misspelled one, falls through to the
        // unlock branch.
        this.command = xmlActionDef.getAttr("command", "unlock");
    }

    @Override
    protected boolean calculateEnabledStateSub()
    {
        DocumentSelection sel = this.layoutApplication.getCurrentDocumentSelection();
        // The && order matters. sel is tested for null before isBoxSelected is called, and the
        // permission is consulted only when a key is set. In that case check receives the message
        // to use when permission is denied.
        return this.layoutApplication.isOnline() && getAssetSelection().isOnline() && sel != null
                && sel.isBoxSelected()
                && (this.permissionKey.length() == 0 || check(PermissionManager.getPermission(this.appSession, this.permissionKey), "no permission for layout unlock box selection"));
    }
    
    @Override
    public boolean isForAdminModeOnly()
    {
        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception
    {
        scheduleAsync("LayoutUnlockBoxSelection");
    }

    @Override
    public void doAsync(Action action) throws Throwable
    {
        action.setIndeterminate(true);
        action.progressLog("layout-action-progress-message", this.layoutApplication.getName());

        // The lock covers both branches, and the finally block releases it even if the layout call
        // throws.
        this.layoutApplication.lockApplication(action);
        try
        {
            if ("clear-slugs".equals(this.command))
            {
                this.layoutApplication.clearSlugsOfCurrentBoxSelection();
            }
            else
            {
                this.layoutApplication.unlockCurrentBoxSelection();
            }
        }
        finally
        {
            this.layoutApplication.unlockApplication(action);
        }
    }

}
