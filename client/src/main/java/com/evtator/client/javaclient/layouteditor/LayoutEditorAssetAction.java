/*
 * Layout editor steps for asset transactions: each cmd method gets a command state from the base
 * action, acts only in the states it handles and ignores the rest. The steps set the asset manager
 * command string, create, write or remove the local asset folder and info file, and open or close
 * the editor window, posting window work to the Swing event thread with invokeLater. On checkin
 * and checkout abort, a text asset checked out by the open editor window is checked in or aborted
 * first through a nested action on the same asset transaction.
 */
package com.evtator.client.javaclient.layouteditor;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.CheckinAction;
import com.evtator.client.support.asset.control.CheckoutAbortAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.LayoutEditorPreferences;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

import javax.swing.SwingUtilities;

/**
 * Asset action for layout editor.
 */
final class LayoutEditorAssetAction extends DefaultAssetAction {

	/**
	 * Creates new instance.
	 */
	public LayoutEditorAssetAction (ApplicationSession appSession, LayoutEditorAssetApplication assetApplication, 
			AssetRef assetRef, int actionID, HistoryLogFunction logFunction) {
		super(appSession, assetApplication, assetRef, actionID, logFunction);
	}
	
	/**
	 * Creates new instance.
	 */
	public LayoutEditorAssetAction (ApplicationSession appSession, LayoutEditorAssetApplication assetApplication, 
			AssetRef assetRef, int actionID) {
		super(appSession, assetApplication, assetRef, actionID);
	}

	@Override
	public LayoutEditorAssetApplication getAssetApplication() {
		return (LayoutEditorAssetApplication) this.assetApplication;
	}

	@Override
	public void cmdCheckout(int cmdState) throws Exception {
		Asset asset = this.assetRef.getAsset();
		switch (cmdState) {
		// State 3 only records the command string on the asset; states 5 to 8 handle the local
		// folder, the info file, cleanup and the window.
		case 3:
			asset.setAssetManagerCmd("checkout");
			break;
		case 5:
			assetManager.createNewLocalAssetFolder(asset);
			// Remembered so that state 7 removes the local folder only if this action created it
			// in state 5.
			this.isLocalFolderUsed = true;
			// Attributes-only assets get no checked-out application here and no editor window in
			// state 8.
			if (! asset.isOnlyAttributes()) {
				assetRef.getAsset().setCheckedOutApplication(getAssetApplication().getID());
			}
			break;
		case 6:
			assetManager.writeLocalInfoFile(assetRef);
			break;
		case 7:
			if (this.isLocalFolderUsed) {
				assetManager.removeLocalAssetFolder(asset);
			}
			closeApplicationWindow();
			break;
		case 8:
			if (! asset.isOnlyAttributes()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							// If opening throws, the window is force-closed and the exception is
							// rethrown on the event thread.
							LayoutEditorWindow.showWindowOnCheckout(LayoutEditorAssetAction.this.assetRef);
						} catch (RuntimeException ex) {
							closeApplicationWindow();
							throw ex;
						}
					}
				});
			}
		default:
			break;
		}
	}
	
	private void openReadonlyApplicationWindow(final AssetRef assetRef) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				LayoutEditorWindow.showReadonlyWindow(assetRef);
			}
		});
	}
	
	private void closeApplicationWindow() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Closes with force set, and does nothing if no window for this asset is open.
				AbstractWindow window = LayoutEditorWindow.findWindow(assetRef, false);
				if (window != null) {
					AppWindowBase.CloseParameters params = new AppWindowBase.CloseParameters();
					params.force = true;
					window.close(params);
				}
			}
		});
	}

	@Override
	public void cmdCheckoutLocal(int cmdState) throws Exception {
		switch (cmdState) {
		case 3:
			// Offline, the local info file must be readable; online, it only has to exist. Either
			// failure throws DetailedException.
			if (!appSession.isOnline()) {
				if (!assetManager.readLocalInfoFile(assetRef)) {
					throw new DetailedException("Can't read local info file of asset " + assetRef);
				}
			} else {
				if (! assetManager.existsLocalInfoFile(assetRef.getAsset())) {
					throw new DetailedException("Local info file of asset " + assetRef + " does not exist");
				}
			}
			break;
		case 6:
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					LayoutEditorWindow.showWindow(assetRef);
				}
			});
			break;
		case 7:
			closeApplicationWindow();
			break;
		default:
			break;
		}
	}

	@Override
	public void cmdCheckoutAbort(int cmdState) throws Exception {
		final Asset asset = this.assetRef.getAsset();
		switch (cmdState) {
		case 2: // must checkout abort text asset!
			// Only assets that are not attributes-only can have a text asset checked out by the
			// editor.
			if (! asset.isOnlyAttributes()) {
				checkoutAbortTextAsset();
			}
			break;
		case 3:
			asset.setAssetManagerCmd("checkout-abort");
			break;
		case 6:
			assetManager.removeLocalAssetFolder(asset);
			if (! asset.isOnlyAttributes()) {
				closeApplicationWindow();
			}
			break;
		default:
			break;
		}
	}
	
	private void checkoutAbortTextAsset() throws UserCancelledException, Exception {
		// findWindow runs on the event thread through invokeAndWait so this caller blocks for the
		// result; no window or no checked-out text asset means nothing to abort.
		LayoutEditorWindow window = UIUtilities.invokeAndWait(new Task<LayoutEditorWindow>() {
			@Override
			public LayoutEditorWindow run() throws Exception {
				return LayoutEditorWindow.findWindow(assetRef, false);
			}
		});
		if (window != null) {
			LayoutEditorService service = window.getService(LayoutEditorService.class);
			AssetRef textAssetRef = service.getCheckedoutTextAsset();
			if (textAssetRef != null) {
				logger.info("must checkout abort text asset: " + textAssetRef.getDisplayName());
				CheckoutAbortAction action = CheckoutAbortAction.createInstance(appSession, new AssetRef[]{textAssetRef}, false, null);
				// The abort runs as the next action in this same transaction.
				assetTransaction.executeNextEx(action);
			}
		}
	}

	@Override
	public void cmdCheckin(int cmdState) throws Exception {
		final Asset asset = this.assetRef.getAsset();
		switch (cmdState) {
		case 1:
			if (! asset.isOnlyAttributes()) {
				// With keep-open set, the text asset stays checked out, but prepareCheckin still
				// runs.
				if (! asset.isKeepOpen()) {
					checkinTextAsset();
				}
				prepareCheckin();
			}
			break;
		case 3:        
			asset.setAssetManagerCmd("checkin");
			break;
		case 6:
			// Keep-open rewrites the info file and leaves the folder and window; otherwise the
			// folder is removed and, unless attributes-only, the window closed.
			if (asset.isKeepOpen()) {
				assetManager.writeLocalInfoFile(assetRef);
			} else {
				assetManager.removeLocalAssetFolder(asset);
			}
			if (! asset.isOnlyAttributes() && ! asset.isKeepOpen()) {
				closeApplicationWindow();
			}
			break;
		default:
			break;
		}
	}
	
	private void checkinTextAsset() throws UserCancelledException, Exception {
		LayoutEditorWindow window = UIUtilities.invokeAndWait(new Task<LayoutEditorWindow>() {
			@Override
			public LayoutEditorWindow run() throws Exception {
				return LayoutEditorWindow.findWindow(assetRef, false);
			}
		});
		if (window != null) {
			LayoutEditorService service = window.getService(LayoutEditorService.class);
			AssetRef textAssetRef = service.getCheckedoutTextAsset();
			if (textAssetRef != null) {
				logger.info("must checkin text asset: " + textAssetRef.getDisplayName());
				CheckinAction action = CheckinAction.createInstance(appSession, 
						new AssetRef[]{textAssetRef}, false, true, false, null);
				assetTransaction.executeNextEx(action);
			}
		}
	}
	
	private void prepareCheckin() throws Exception {
		LayoutEditorWindow window = LayoutEditorWindow.findWindow(assetRef, false);
		final LayoutEditorPreferences prefs;
		// With an open window, the model-based prepareCheckin runs first and the model's
		// preferences are used; without one, preferences are built from null. The asset-based
		// prepareCheckin runs in both cases.
		if (window != null) {
			LayoutEditorServiceImpl service = (LayoutEditorServiceImpl) window.getService(LayoutEditorService.class);
			LayoutEditorModel model = service.getModel();
			prefs = model.getPreferences();
			getAssetApplication().prepareCheckin(this, model);
		} else {
			prefs = new LayoutEditorPreferences(null);
		}
		getAssetApplication().prepareCheckin(this, this.assetRef, prefs);
	}

	@Override
	public void cmdCheckoutReadonly(int cmdState) throws Exception {
		Asset asset = this.assetRef.getAsset();
		switch (cmdState) {
		case 3:
			asset.setAssetManagerCmd("read");
			break;
		case 6:
			// Only a read command is recorded and a read-only window opened; no local folder is
			// created.
			openReadonlyApplicationWindow(this.assetRef);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void cmdUpdate(int cmdState) throws Exception {
		// The base update runs first; then, in state 6, the info file is rewritten only if the
		// current version is -2, the asset is checked out by this session's user and the file
		// already exists.
		super.cmdUpdate(cmdState);
		if (cmdState == 6) {
			Asset asset = this.assetRef.getAsset();
			if (asset.getCurrversion() == -2
					&& asset.getCheckedOutBy() == appSession.getUserID()) {
				if (assetManager.existsLocalInfoFile(asset)) {
					assetManager.writeLocalInfoFile(assetRef);
				}
			}
		}
	}
}
