/*
 * Changes the document template through the controller. The action is enabled when the base checks
 * pass, the window is writable, the box selection is enabled and the geometry is not locked. The
 * selection's contents are not examined.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class ChangeTemplateUIAction extends AbstractLayoutEditorUIAction
{
    public ChangeTemplateUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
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

        // getBoxSelection() is non-null here because the base check requires it.
        if (!getBoxSelection().isEnabled())
            return false;

        if (service.getDocument().isGeometryLocked())
            return false;

        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        service.getController().changeTemplate();
    }
}
