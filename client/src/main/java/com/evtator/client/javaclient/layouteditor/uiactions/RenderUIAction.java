/*
 * Commits the pending layout changes. The action is enabled only in a writable window while the
 * service reports uncommitted changes. The constructor registers the action as a
 * LayoutEditorService.ModelListener, so each model change recomputes the enabled state.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class RenderUIAction extends AbstractLayoutEditorUIAction implements LayoutEditorService.ModelListener {

    public RenderUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // Without this registration the enabled state would not follow edits to the model.
        registerService(LayoutEditorService.ModelListener.class, this);
    }

    @Override
    public boolean calculateEnabledState() {
        if (!super.calculateEnabledState()) {
            return false;
        }
        if (window.isReadOnly()) {
            return false;
        }
        return service.hasUncommittedChanges();
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        service.getController().commitChanges();
    }

    @Override
    public void modelChanged(boolean isFullRefresh) {
        // The check runs only with assertions enabled and states that model changes are expected
        // on the event dispatch thread.
        assert SwingUtilities.isEventDispatchThread() : "not called in EDT";
        updateEnabledState();
    }
}
