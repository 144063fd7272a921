/*
 * Previews the translation dialog's text. When triggered, it stops the XML editor's current edit
 * and then asks the model to generate a text preview. The button is enabled only when the base
 * check passes and the model has both a checked-out text asset and a layout asset. The inherited
 * observer registration recalculates that state on every model change.
 */
package com.evtator.client.javaclient.translation.uiactions;

import com.evtator.client.javaclient.translation.TranslationComponent;
import com.evtator.client.javaclient.translation.TranslationModel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Action for button &quote;Start Preview&quote; in translation dialog.
 */

public class PreviewUIAction extends TranslationUIAction {
	
	protected TranslationComponent component;
	
	/**
	 * CTor.
	 * 
	 * @param appSession
	 * @param window
	 * @param actionXml
	 */
	public PreviewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		
		super(appSession, window, actionXml);
		
	}
	
	public void uiActionPerformed(ActionEvent e) throws Exception {
		
		if (component != null) {
			
			// Editing is stopped before the preview is generated, so the model never builds a
			// preview while an edit in the editor is still open.
			component.getXMLEditor().stopEditing();
			component.getModel().executeGenerateTextPreviewAction();
			
		}
		
	}
	
	/** Init component. */
	public void initPhase2() {
		
		super.initPhase2();
		
		// The component is only looked up here, so it stays null until initPhase2 has run; both
		// methods below then do nothing or report disabled.
		component = this.window.getDockableComponentsController().getComponentByClass(TranslationComponent.class);
		
	}

	public boolean calculateEnabledState() {

		if (!super.calculateEnabledState()) return false;

		if (component != null) {
			
			TranslationModel model = component.getModel();
			
			// Either reference being null disables the action, for example a checked-out text
			// asset with no layout asset.
			return model.getCheckedOutTextAssetRef() != null && model.getLayoutAssetRef() != null;
			
		}
		
		return false;
		
	}
	
}
