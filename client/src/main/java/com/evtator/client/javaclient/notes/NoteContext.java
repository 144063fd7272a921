package com.evtator.client.javaclient.notes;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;

/**
 * NoteContext class for shared information (session and asset) used by the notes components.
 */
public class NoteContext {

	/**
	 * Set before any notes component reads it; getAppSession returns null until then, and callers
	 * dereference it without a check.
	 */
	private ApplicationSession appSession;

	private AssetRef asset;

	public void setAppSession(ApplicationSession appSession) {
		this.appSession = appSession;
	}

	/**
	 * The asset whose notes are shown; menu and enable checks read its checked-out state through
	 * this reference.
	 */
	public AssetRef getAssetRef() {
		return asset;
	}

	public void setAsset(AssetRef asset) {
		this.asset = asset;
	}

	public ApplicationSession getAppSession() {
		return appSession;
	}

}
