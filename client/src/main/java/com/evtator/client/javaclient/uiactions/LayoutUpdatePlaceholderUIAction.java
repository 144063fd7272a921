/*
 * Updates the placeholders of the layout application's current document as a background task. The
 * enabled check requires a current document, the UI handler only schedules the task, and the task
 * shows an indeterminate progress message while it holds the application lock around the update.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class LayoutUpdatePlaceholderUIAction extends LayoutUIAction
{

    public LayoutUpdatePlaceholderUIAction(ApplicationSession appSession, AppWindow window, AXml xmlActionDef)
    {
        super(appSession, window, xmlActionDef, false);
    }

    @Override
    protected boolean calculateEnabledStateSub()
    {
        // Requires both sides to be online and a current document asset to exist.
        return this.layoutApplication.isOnline() && getAssetSelection().isOnline() && this.layoutApplication.getCurrentDocumentAssetRef() != null;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception
    {
        // The string passed here names the scheduled task.
        scheduleAsync("LayoutUpdatePlaceholder");
    }
    
    @Override
    public void doAsync(Action action) throws Throwable
    {
        // Indeterminate progress is used because the update reports no step count.
        action.setIndeterminate(true);
        // The message key is filled with the layout application's name.
        action.progressLog("layout-action-progress-message", this.layoutApplication.getName());
        
        // The placeholder update runs under the application lock, and the finally block always
        // releases the lock.
        this.layoutApplication.lockApplication(action);
        try
        {
            this.layoutApplication.updatePlaceholdersOfCurrentDocument();
        }
        finally
        {
            this.layoutApplication.unlockApplication(action);
        }
    }

}
