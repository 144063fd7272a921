/*
 * Changes the template of one page area. The action is enabled only when every selected component
 * lies in the same page area, that area lacks state 3, and it grants the geometry-change
 * permission. The writable, selection and geometry-lock checks also apply. Performing it re-runs
 * all these checks, then passes the area to the controller.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.Pagearea;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class ChangePageareaTemplateUIAction extends AbstractLayoutEditorUIAction
{
    public ChangePageareaTemplateUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState()
    {
        if (!super.calculateEnabledState())
            return false;

        if (window.isReadOnly())
            return false;

        BoxSelection boxSelection = getBoxSelection();
        if (boxSelection == null || !boxSelection.isEnabled() || boxSelection.size() == 0)
            return false;

        if (service.getDocument().isGeometryLocked())
            return false;

        Pagearea pagearea = null;
        for (DocumentComponent component : boxSelection.getComponents())
        {
            Container container = component.getPageareaOrPage();
            // A component whose enclosing container is a page rather than a page area disables the
            // action.
            if (!container.isPageareaBox())
                return false;

            if (pagearea == null)
                pagearea = (Pagearea) container;
            else
                if (pagearea != container)
                    return false;
        }

        // pagearea can be null only for an empty selection, which was already rejected. The else
        // branch therefore covers areas with state 3.
        if (pagearea != null && !pagearea.hasState(3))
        {
            if (!pagearea.hasLayoutEditorPermission("app_layout_editor_pageareas_geometry_change"))
                return false;
        }
        else
        {
            return false;
        }

        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // Re-evaluated when invoked, so a stale enabled state cannot let through a selection that
        // no longer qualifies.
        if (!calculateEnabledState())
            return;

        // The first component is enough, since the check above proved all components share this
        // page area.
        Pagearea pagearea = (Pagearea) getBoxSelection().getComponents()[0].getPageareaOrPage();
        service.getController().changePageareaTemplate(pagearea);
    }
}
