/*
 * Asks the controller to create a PDF of the edited document. The action is enabled when the base
 * checks pass and the window is writable. It registers itself as a model listener, so every model
 * change recomputes its enabled state on the event dispatch thread.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Create PDF for the layout (current document being edited/viewed by this layout editor window)
 */
public class CreatePdfUIAction extends AbstractLayoutEditorUIAction implements LayoutEditorService.ModelListener
{
    public CreatePdfUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);

        // Registered in the constructor so model changes reach this action from the start.
        registerService(LayoutEditorService.ModelListener.class, this);
    }

    @Override
    public boolean calculateEnabledState()
    {
        if (!super.calculateEnabledState())
            return false;
        return !window.isReadOnly();
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception
    {
        service.getController().createPDF();
    }

    @Override
    public void modelChanged(boolean isFullRefresh)
    {
        // Full and partial refreshes are handled alike. The assertion only runs when assertions
        // are enabled.
        assert SwingUtilities.isEventDispatchThread() : "not called in EDT";
        updateEnabledState();
    }
}
