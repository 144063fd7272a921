/*
 * Updates the geometry of the selected asset. It does this by running an asset action with history
 * function UPDATE_GEOMETRY inside an AssetTransaction. For InCopy applications, enabling depends
 * on a formular asset: the one recorded as the current document's local formular input. That
 * formular is loaded in the background by LoadFormularAssetAction and then registered for change
 * events, and the action is enabled only while the document's recorded content version differs
 * from the formular's. The shared state is formularAssetRef and loadFormularAction, which are set
 * and cleared by the InCopy enabled check, the load callback, unregisterFormularAssetRef and
 * dispose.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.incopy.InCopyApplication;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.ClientAsset;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * An action to update the geometry of a box from a formular assigned to it.
 */
public class LayoutUpdateGeometryUIAction extends LayoutUIAction implements AssetOwner, AssetEventListener {

	/** the current assetRef of the related formular */
	private AssetRef formularAssetRef;

	/** loading tries (if necessary)*/
	private volatile LoadFormularAssetAction loadFormularAction = null;

	/**
	 * Constructor.
	 */
	public LayoutUpdateGeometryUIAction(ApplicationSession appSession, AppWindow window, AXml xmlActionDef) {
		// Change events are subscribed later in initPhase2Sub rather than here.
		super(appSession, window, xmlActionDef, false);
	}

	@Override
	protected void initPhase2Sub() {
		if (layoutApplication instanceof InCopyApplication) {
			// Only InCopy applications register, so assetsChanged and assetsRemoved are called
			// only in that mode.
			getApplication().getAssetManager().addListener(this);
		}
	}

	@Override
	public void uiActionPerformed(ActionEvent ae) {
		logger.finer("uiActionPerformed");
		if (!calculateEnabledState()) {
			return;
		}
		// Both enabled paths guarantee a non-empty selection, so index 0 exists. The asset ref is
		// handed to doAsync as its user parameter.
		AssetRef assetRef = getAssetSelection().getAssets()[0];
		scheduleAsync("LayoutUpdateGeometry", assetRef);
	}

	@Override
	protected boolean calculateEnabledStateSub() {
		// A missing layout query service or a closing window disables the action in both modes.
		if (layoutQueryService == null) {
			return false;
		}
		if (window.isClosing()) {
			return false;
		}
		if (!(layoutApplication instanceof InCopyApplication)) {
			return calculateEnabledStateNormal();
		}
		return calculateEnabledStateInCopy();
	}

	/**
	 * Enabled state for non InCopy-applications.
	 * @return true if asset can be updated
	 */
	private boolean calculateEnabledStateNormal() {
		if (!(getAssetSelection().isEnabled() && getAssetSelection().isOnline())) {
			return false;
		}
		if (getAssetSelection().isEmpty() || !layoutApplication.isOnline() || isLocked()) {
			return false;
		}
		return permissionManager.isAllowedToUpdateGeometryOfAssets(getAssetSelection());
	}

	/**
	 * Enabled state for InCopy-applications.
	 * @return calculate
	 */
	private boolean calculateEnabledStateInCopy() {
		// calculate newestFormularAssetRef and prepare reloading
		final AssetRef docRef = getCurrentDocumentAssetRef();
		// With no document, -1 is used. Ids of 0 or below are treated as "no formular" just below.
		final long inputFormularAssetId = (docRef != null) ? ClientAsset.wrap(docRef).getLocalFormularInputID() : -1;
		// unregister formular if asset id has changed
		if ((formularAssetRef != null) && (formularAssetRef.getId() != inputFormularAssetId)) {
			unregisterFormularAssetRef();
		}
		if ((docRef == null) || (inputFormularAssetId <= 0)) {
			// nothing to do
			return false;
		}
		if (!(getAssetSelection().isEnabled() && getAssetSelection().isOnline() && getAssetSelection().size() == 1)) {
			return false;
		}
		if (!layoutApplication.isOnline() || isLocked()) {
			return false;
		}
		// Only a top-level node, one without a parent, qualifies.
		if (getAssetSelection().getSelectedNodes()[0].getParent() != null) {
			return false;
		}
		if (formularAssetRef != null) {
			// For example, if the document records content version 4 and the formular is now at 5,
			// the action is enabled; if both are 5, it is disabled.
			return (ClientAsset.wrap(docRef).getLocalFormularInputContentVersion() != formularAssetRef.getAsset().getContentVersion());
		}
		// This stops the enabled check, which can run many times, from starting a second load for
		// the same id. A load for a different id is replaced below, and its completion is ignored
		// by the identity test in doInEventDispatchThread.
		if ((loadFormularAction != null) && (loadFormularAction.formularAssetId == inputFormularAssetId)) {
			// loading in progress
			return false;
		}
		logger.info("must load new formular assetRef: old=" + formularAssetRef + ", newId=" + inputFormularAssetId);
		loadFormularAction = new LoadFormularAssetAction(window, inputFormularAssetId);
		loadFormularAction.start();
		// The action stays disabled until the load completes and formularAssetRef is set.
		return false;
	}

	/**
	 * Returns the assetRef of the current document.
	 * @return assetRef or null
	 */
	public AssetRef getCurrentDocumentAssetRef() {
		final DocumentSelection docSelection = layoutApplication.getCurrentDocumentSelection();
		if (docSelection == null) {
			return null;
		}
		final LayoutDocument doc = docSelection.getDocument();
		if (doc == null) {
			return null;
		}
		final long docAssetId = doc.getAssetID();
		// Non-positive document ids produce null, which callers treat as "no document".
		if (docAssetId <= 0) {
			return null;
		}
		return appSession.getAssetRegistry().getCheckedoutVersion(docAssetId);
	}

	@Override
	public void dispose() {
		// Clearing the pending load first means its completion fails the identity test and does
		// nothing.
		loadFormularAction = null;
		unregisterFormularAssetRef();
		getApplication().getAssetManager().removeListener(this);
	}

	/**
	 * Unregister asssetRef of formular.
	 */
	private void unregisterFormularAssetRef() {
		if (formularAssetRef != null) {
			// Unregistering also clears any pending load, so a completion for the old formular is
			// ignored.
			formularAssetRef.unregister(this);
			formularAssetRef = null;
			loadFormularAction = null;
		}
	}

	/**
	 * Updates the selected asset's geometry from its attached formular asset.
	 */
	public void doAsync(Action action) throws Throwable {
		action.setIndeterminate(true);

		AssetRef assetRef = ((AssetRef)action.getUserParam()).createTempAssetRef(); // force newest version
		// The newest version is loaded in this background action before the update transaction is
		// built.
		LoadAssetsAction.loadAsset(action, assetRef);

		// update geometry
		AssetTransaction at = new AssetTransaction(appSession);
		AssetApplication asApp = AssetApplicationManager.getInstance().getAssetApplication(assetRef.getAsset().getActualApplication());
		AssetAction as = asApp.createAssetAction(appSession, assetRef, 13, Asset.HistoryFunction.UPDATE_GEOMETRY);
		at.add(as);
		// The transaction runs as the next step of this action rather than independently.
		action.executeNextEx(at);
	}

	//*******************************************************************
	// InCopy AssetEventListener implementations - only register when incopy
	//*******************************************************************

	/* (non-Javadoc)
	 * @see com.evtator.client.support.asset.control.AssetEventListener#assetsAssigned(long[], int[])
	 */
	public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
	}

	/* (non-Javadoc)
	 * @see com.evtator.client.support.asset.control.AssetEventListener#assetsNew(com.evtator.client.support.asset.data.AssetRef[])
	 */
	public void assetsNew(AssetRef[] assetRefs) {
	}

	/* (non-Javadoc)
	 * @see com.evtator.client.support.asset.control.AssetEventListener#assetsChanged(com.evtator.client.support.asset.data.AssetRef[])
	 */
	public void assetsChanged(AssetRef[] assetRefs) {
		// Matching at 511 is by reference, so only the exact ref object stored at registration
		// triggers doUpdate.
		if (formularAssetRef == null) {
			return;
		}
		for (AssetRef ref : assetRefs) {
			if (ref == formularAssetRef) {
				doUpdate();
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.evtator.client.support.asset.control.AssetEventListener#assetsRemoved(com.evtator.client.support.asset.data.AssetRef[])
	 */
	public void assetsRemoved(AssetRef[] assetRefs) {
		// A removed formular is matched by reference in the same way, and that also calls
		// doUpdate.
		if (formularAssetRef == null) {
			return;
		}
		for (AssetRef ref : assetRefs) {
			if (ref == formularAssetRef) {
				doUpdate();
				break;
			}
		}
	}


	/**
	 * Loads the formular asset in the background. Its result is only used if this instance is
	 * still the pending load when it completes.
	 */
	private final class LoadFormularAssetAction extends AsyncUIAction {

		/**
		 * Compared with the current input id, so that a load for the same formular is not started
		 * twice.
		 */
		public final long formularAssetId;

		/** result - NOT VALID UNTIL COMPLETED IS CALLED!*/
		private volatile AssetRef resultAssetRef;

		LoadFormularAssetAction(AppWindowBase owner, long formularAssetId) {
			super(owner, "Loading formular asset");
			this.formularAssetId = formularAssetId;
		}


		/**
		 * Loads the current version of the formular asset.
		 */
		protected void execute() throws UserCancelledException, Throwable {
			resultAssetRef =LoadAssetsAction.loadAssetCurrVersion(this, formularAssetId, 0); // intentionally load again
		}

		/**
		 * Registers the loaded formular asset in the UI thread and triggers an update.
		 */
		@Override
		protected void doInEventDispatchThread(Action.ActionState state) {
			// A load that has been superseded or dropped by dispose or unregister returns without
			// touching state.
			if (LayoutUpdateGeometryUIAction.this.loadFormularAction == this) {
				LayoutUpdateGeometryUIAction.this.loadFormularAction = null;
			} else {
				return;
			}
			// Failed or cancelled loads, null results and closing windows leave formularAssetRef
			// empty. The next enabled check then starts a new load.
			if ((state != Action.ActionState.COMPLETED) || (resultAssetRef == null) || LayoutUpdateGeometryUIAction.this.window.isClosing()) {
				return;
			}
			// The ref returned by register is the object stored, and it is the one assetsChanged
			// and assetsRemoved compare against.
			LayoutUpdateGeometryUIAction.this.formularAssetRef = resultAssetRef.register(LayoutUpdateGeometryUIAction.this, true); // register for new versions
			LayoutUpdateGeometryUIAction.this.doUpdate();
		}
	}

}
