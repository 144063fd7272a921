/*
 * Offers a translation-memory update that is enabled only in training mode while the component
 * reports a changed asset. The work itself is handed to the component's handleUpdateTM.
 */
package com.evtator.client.javaclient.translation2.uiactions;

import com.evtator.client.javaclient.translation2.Translation2Component;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class UpdateTranslationMemoryUIAction extends Translation2UIAction {

    /**
     * This is the class's own reference, as the base class's field is private, and it is set in
     * initPhase2.
     */
    private Translation2Component component;

	public UpdateTranslationMemoryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
	    super(appSession, window, actionXml);
	}
	
    @Override
    public void initPhase2() {
        super.initPhase2();
        component=window.getDockableComponentsController().getComponentByClass(Translation2Component.class);
    }

    @Override
    public boolean calculateEnabledState() {
        // This ignores the inherited enabled rule entirely, and a missing component disables the
        // action.
        return component != null && component.isTrainingMode() && component.isAssetChanged();
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {

        component.handleUpdateTM();

    }
	
}
