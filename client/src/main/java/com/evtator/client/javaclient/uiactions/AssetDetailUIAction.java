/*
 * Toggles the asset detail window for the session and hands keyboard focus back to the component
 * that held it before the toggle.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetdetail.AssetDetailWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class AssetDetailUIAction extends UIAction {

	public AssetDetailUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws XMLEditorException {
		// We remember the focus owner before opening (toggling) the window and give the focus back afterwards:
		final Component focusComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		AssetDetailWindow.openOrClose(appSession);
		if (focusComponent != null) {
			// The focus request is queued on the event thread with invokeLater, so it runs after
			// events already pending from opening or closing the window; when there was no focus
			// owner, nothing is restored.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					focusComponent.requestFocusInWindow();
				}
			});
		}
	}
}
