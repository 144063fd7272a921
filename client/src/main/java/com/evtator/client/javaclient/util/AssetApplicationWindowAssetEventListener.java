package com.evtator.client.javaclient.util;

import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;

/**
 * AssetEventListener which closes an AppWindow when its asset is no longer
 * checked out by the current user.
 */
public class AssetApplicationWindowAssetEventListener implements AssetEventListener {

	private final AppWindow appWindow;
	private final AssetRef assetRef;
	private final boolean isNewAsset;
	private final boolean isReadOnly;


	public AssetApplicationWindowAssetEventListener(AppWindow appWindow, AssetRef assetRef, boolean isNewAsset, boolean isReadOnly) {
		this.appWindow = appWindow;
		this.assetRef = assetRef;
		this.isNewAsset = isNewAsset;
		this.isReadOnly = isReadOnly;
	}

	public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
	}

	/**
	 * Only windows on an existing asset that is being edited are checked; new or read-only windows
	 * ignore asset changes.
	 */
	public void assetsChanged(AssetRef[] assetRefs) {
		// if the window has no ref yet, then we have nothing to check
		if (!isNewAsset && !isReadOnly) {
			ApplicationSession appSession = ApplicationSession.getSession();
			for (int i = 0; i < assetRefs.length; i++) {
				AssetRef ref = assetRefs[i];
				if (assetRef.isEqualCurrVersion(ref)) {
					// check if the checkout state of the assetRef has changed or if the
					// changes are not done by ourselves, then we should close the window
					Asset asset = ref.getAsset();
					// Closes the window when the asset is no longer checked out, or is checked out
					// by another user than the session user.
					if (!asset.isCheckedout() || asset.getCheckedOutBy() != appSession.getUserID()) {
						assetNoLongerCheckedout();
					}
					// we should notify the application window of the change
					handleWindowAssetChanged();
				}
			}
		}
	}

	protected void handleWindowAssetChanged() {
	}

	public void assetsNew(AssetRef[] assetRefs) {
	}

	/**
	 * A removed asset closes a matching editing window the same way as a lost checkout.
	 */
	public void assetsRemoved(AssetRef[] assetRefs) {
		// if the window has no ref yet, then we have nothing to check
		if (!isNewAsset && !isReadOnly) {
			for (int i = 0; i < assetRefs.length; i++) {
				AssetRef ref = assetRefs[i];
				if (assetRef.isEqualCurrVersion(ref)) {
					assetNoLongerCheckedout();
				}
			}
		}
	}

	/**
	 * The error dialog is shown first, then the window is closed with force set so no save prompt
	 * appears.
	 */
	private void assetNoLongerCheckedout() {
		ApplicationSession appSession = ApplicationSession.getSession();
		DialogFactory.showErrorDialog(
				appSession.getLocalizedString("warning"),
				appSession.getLocalizedString("schedule-application-not-checkedout"),
				appWindow.getWindowComponent());
		// and close this window without any further prompt to the user
		AppWindowBase.CloseParameters cp = new AppWindowBase.CloseParameters();
		cp.force = true;
		appWindow.close(cp);
	}

}
