/*
 * Action that asks the window's ContentEditorPreviewComponentInterface service for a preview,
 * passing false as the first argument of showPreview. The service is fetched in initPhase2. Before
 * that, or when no such service is registered, the action follows only the inherited enable rules
 * and performing it does nothing.
 */
package com.evtator.client.javaclient.contenteditor.uiactions;

import com.evtator.client.javaclient.contenteditor.ContentEditorPreviewComponentInterface;
import com.evtator.client.support.applet.util.EDTCallBack;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class ContentEditorPreviewUIAction extends UIAction {

	public ContentEditorPreviewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	/**
	 * getService may return null, so every use of the field checks for that.
	 */
	public void initPhase2() {
		super.initPhase2();
		
		// search, if this action is registered in the application window which uses ContentEditorPreviewComponent
		contentEditorPreviewComponent = getService(ContentEditorPreviewComponentInterface.class);
	}
	
	/**
	 * Uses method showPreview in control and updates enable state
	 */
	public void uiActionPerformed(ActionEvent e) {
		logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
		if (contentEditorPreviewComponent != null) {
			// The action stays disabled while the preview runs. The callback recomputes the
			// enabled state instead of forcing it on, so isPreviewPossible() decides again.
			setEnabled(false);
			contentEditorPreviewComponent.showPreview(false, new EDTCallBack<Void>() {
				public void call(Void arg) {
					updateEnabledState();
				}});
		}
	}

	/**
	 * Calls method isPreviewPossible() and adds super result.
	 */
	public boolean calculateEnabledState() {
		if (contentEditorPreviewComponent != null) {
			return super.calculateEnabledState() && contentEditorPreviewComponent.isPreviewPossible();				
		} else {
			return super.calculateEnabledState();
		}
	}
	
	//
	// private
	private ContentEditorPreviewComponentInterface contentEditorPreviewComponent;
}
