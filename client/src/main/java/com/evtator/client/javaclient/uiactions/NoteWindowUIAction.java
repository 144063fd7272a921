/*
 * A UI action that opens the notes window for the current asset selection. It is enabled only when
 * the user has note permission and every selected asset has an actual child sequence. The window
 * is created on the Swing event dispatch thread, either directly or through a queued task.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.notes.core.NotesCore;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/** Action class for displaying the notes window
 */
public class NoteWindowUIAction extends AssetUIAction {

	public NoteWindowUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		setEnabled(calculateEnabledState());
	}

	@Override
	public boolean calculateEnabledState() {
		// The permission check runs first, so without note permission the selection is never
		// examined.
		if (NotesHelper.hasNoNotePermission(appSession)) {
			return false;
		}
		// A null or empty selection disables the action.
		if (getAssetSelection() != null && !getAssetSelection().isEmpty()) {
			AssetRef[] assets = getAssetSelection().getAssets();
			for (AssetRef assetRef : assets) {
				// A single asset without an actual child sequence disables the action for the
				// whole selection.
				if (!assetRef.getAsset().struct().getActualChildSequenceIter().exists()) {
					return false;
				}
			}
		} else {
			return false;
		}		
		return true;
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		// NotesCore.createInstance must run on the event dispatch thread, so calls from other
		// threads are queued with invokeLater and return before the window exists.
		if (SwingUtilities.isEventDispatchThread()) {
			NotesCore.createInstance(appSession, getAssetSelection());
		} else {
			try {
				Runnable ra = new Runnable() {
					@Override
					public void run() {
						// The selection is read when the task runs, not when it is queued.
						NotesCore.createInstance(appSession, getAssetSelection());
					}};
				SwingUtilities.invokeLater(ra);
			} catch (Exception e) {
			}
		}	
	}
}
