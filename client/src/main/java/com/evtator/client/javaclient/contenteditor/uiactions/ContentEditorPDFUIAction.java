/*
 * Action that asks the window's ContentEditorPreviewComponent for a preview, passing true as the
 * first argument of showPreview. The component is looked up in initPhase2. Before that, or when
 * the window has no such component, the action follows only the inherited enable rules and
 * performing it does nothing.
 */
package com.evtator.client.javaclient.contenteditor.uiactions;

import com.evtator.client.javaclient.contenteditor.ContentEditorPreviewComponent;
import com.evtator.client.support.applet.util.EDTCallBack;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class ContentEditorPDFUIAction extends UIAction {

	public ContentEditorPDFUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	/**
	 * The lookup may yield null, so every use of the field checks for that.
	 */
	public void initPhase2() {
		super.initPhase2();

		// search, if this action is registered in the application window which uses ContentEditorPreviewComponent
		contentAppPreviewComponent = getAbstractWindow().getDockableComponentsController().getComponentByClass(ContentEditorPreviewComponent.class);
	}

	/**
	 * Uses method showPreview in control and updates enable state
	 */
	public void uiActionPerformed(ActionEvent event) throws Exception {
		logger.finer(getClass().getName() + ".uiActionPerformed:" + event);
		if (contentAppPreviewComponent != null) {
			// The action stays disabled while the preview runs. The callback recomputes the
			// enabled state rather than just re-enabling, so isPreviewPossible() is consulted
			// again.
			setEnabled(false);
			contentAppPreviewComponent.showPreview(true, new EDTCallBack<Void>() {
				public void call(Void arg) {
					updateEnabledState();
				}
			});
		}
	}
	
	/**
	 * Calls method isPreviewPossible() and adds super result.
	 */
	public boolean calculateEnabledState() {
		if (contentAppPreviewComponent != null) {
			return super.calculateEnabledState() && contentAppPreviewComponent.isPreviewPossible();				
		} else {
			return super.calculateEnabledState();
		}
	}
	
	//
	// private
	private ContentEditorPreviewComponent contentAppPreviewComponent;
}
