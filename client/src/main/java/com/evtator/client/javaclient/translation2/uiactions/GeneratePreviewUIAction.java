/*
 * Offers a text-preview action that is enabled only while the translation component has a
 * checked-out text asset with a layout asset, is not plain text and is not in training mode.
 * Triggering it commits the component's content and then schedules the preview task.
 */
package com.evtator.client.javaclient.translation2.uiactions;

import com.evtator.client.javaclient.translation2.Translation2Component;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.translation2.Translation2Model;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * UI Action to generate the text preview
 */
public class GeneratePreviewUIAction extends Translation2UIAction {

    /**
     * This is the class's own reference because the base class's field is private. It is null when
     * the window has no Translation2Component; then the enabled state falls back to the inherited
     * rule and triggering does nothing.
     */
    private Translation2Component component;

    public GeneratePreviewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
        component=window.getDockableComponentsController().getComponentByClass(Translation2Component.class);
    }

    @Override
    public boolean calculateEnabledState() {
        if (component != null) {
            if (component.isTrainingMode()) {
                return false;
            }
            if (!super.calculateEnabledState()) {
                return false;
            }
            Translation2Model model = component.getModel();
            return model.getCheckedOutTextAssetRef() != null && model.getLayoutAssetRef() != null && !model.isPlainText();
        }
        return super.calculateEnabledState();
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception{
        if (component != null) {
            component.commitContent();
            component.scheduleGenerateTextPreviewTask();
        }
    }

}
