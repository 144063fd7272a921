package com.evtator.client.javaclient.contenteditor.uiactions;

import com.evtator.client.javaclient.contenteditor.assetplacements.AssetPlacementUIActionDelegate;
import com.evtator.client.javaclient.contenteditor.assetplacements.CentralAssetsPlacementService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetEventListenerAdapter;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Special update content action that uses the central assets placement service.
 */
public class CentralUpdateContentUIAction extends AbstractAssetPlacementUIAction {
	public CentralUpdateContentUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		// The cast requires the window's implementation to be an AbstractWindow; any other type
		// fails here with a ClassCastException.
		abstractWindow = (AbstractWindow) window.getActualImplementation();
		registerService(AssetEventListener.class, new AssetEventListenerAdapter() {
			@Override
			public void assetsChanged(AssetRef[] assetRefs) {
				// The service is looked up on every event, so one registered later is still picked
				// up.
				CentralAssetsPlacementService centralService = abstractWindow.getService(CentralAssetsPlacementService.class);
				if (centralService == null) {
					return;
				}
				AssetRef modelRef = centralService.getModelRef();
				if (modelRef == null) {
					return;
				}
				// Refreshes once per matching ref, so a model listed twice triggers two refreshes.
				for (AssetRef assetRef : assetRefs) {
					if (modelRef.getId() == assetRef.getId()) {
						refresh();
					}
				}
			}
		});
	}

	@Override
	protected AssetPlacementUIActionDelegate delegate() {
		CentralAssetsPlacementService centralService = abstractWindow.getService(CentralAssetsPlacementService.class);
		if (centralService == null) {
			return null;
		}
		return centralService.getDelegate();
	}

	@Override
	public boolean calculateEnabledState() {
		// Need to wait for the asynchronous data update that happens after the save operation.
		// An asset update triggers an enable state update. That can be too early. So we disable
		// the action for a little longer.
		if (temporaryDisabled) {
			return false;
		}
		return super.calculateEnabledState();		
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		AssetPlacementUIActionDelegate d = delegate();
		if (d == null) {
			return;
		}
		d.performAction(isForce());
		// Set after performAction returns, so any enable-state update raised during the call still
		// computes normally.
		temporaryDisabled = true;
		/*
		 * Transaction is done now. Enable again in a second time.
		 * callbacks seem to arrive while the transaction has not completely finished yet.
		 * There is no callback when everything that is done by the transaction has really finished.
		 * That is why we ignore the first state and return not enabled. A bit hacky.
		 */
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refresh();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Only cleared here, without a refresh, so the action stays disabled until
						// the next enable-state update.
						temporaryDisabled = false;
					}
				});
			}
		});
	}
	
	private final AbstractWindow abstractWindow;
	private boolean temporaryDisabled;
}
