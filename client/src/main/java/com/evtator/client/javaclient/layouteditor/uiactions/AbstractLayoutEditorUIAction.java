/*
 * Base for layout editor actions. refresh fetches the layout editor service from the window and,
 * only when the service exists, the window's box selection. The action is enabled only if both are
 * present and the superclass agrees. Subclasses can therefore use service and getBoxSelection()
 * without null checks once this base check has passed. Both fields are cleared on dispose.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.util.logging.Level;

public abstract class AbstractLayoutEditorUIAction extends AssetUIAction implements LayoutEditorUIAction
{
    private BoxSelection boxSelection;
    protected LayoutEditorService service;

    protected AbstractLayoutEditorUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    @Override
    public void refresh()
    {
        // When the service is missing, boxSelection keeps its old value. The action still stays
        // disabled because service is null.
        service = window.getService(LayoutEditorService.class);
        if (service != null)
        {
            boxSelection = window.getSelections().get(BoxSelection.class);
            if (boxSelection != null && boxSelection.isDisposed()) // just in case..
            {
                // A disposed selection is only logged. It is still kept and still counts as
                // present for the enabled state.
                logger.log(Level.WARNING, "disposed BoxSelection found", new IllegalStateException());
            }
        }
        
        super.refresh();
    }

    @Override
    public boolean calculateEnabledState()
    {
        return service != null && boxSelection != null && super.calculateEnabledState();
    }

    @Override
    protected boolean addSelectionListeners()
    {
        return false;
    }

    protected BoxSelection getBoxSelection()
    {
        return boxSelection;
    }

    @Override
    public void dispose()
    {
        // References are dropped before the superclass disposal runs.
        boxSelection = null;
        service = null;
        super.dispose();
        super.disposeForce(); // force selection listener removal
    }

}
