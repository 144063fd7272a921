package com.evtator.client.javaclient.assettable;

import com.evtator.client.javaclient.assetquery2.AssetQueryComponent;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.DirectedAssetRelType;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AppWindow;

import java.awt.datatransfer.Transferable;

/**
 * A drop handle can be registered for an asset viewer,
 * in order to handle drop operations over that viewer.
 *
 */
public abstract class AssetViewerDropHandler {

    /**
     * Where dropped items go relative to the target index.
     */
    public enum InsertPosition {
        ABOVE,
        BELOW
    }

	/** The drop component / window */
	protected AppWindow dropWindow;

	protected AssetQueryComponent queryComponent;

	/**
	 * Leaves the window and query component null; they can be assigned later, and the window
	 * through setDropWindow.
	 */
	protected AssetViewerDropHandler() {
	}

	/**
	 * Constructs a Drophandler
	 * @param dropWindow
	 * @param queryComponent
	 */
	protected AssetViewerDropHandler(AppWindow dropWindow, AssetQueryComponent queryComponent) {
		this.dropWindow = dropWindow;
		this.queryComponent = queryComponent;
	}

	/**
	 * Sets the window this handler handles drops for
	 * @param dropWindow
	 */
	public final void setDropWindow(AppWindow dropWindow) {
		this.dropWindow = dropWindow;
	}

	/**
	 * Returns the drophandler window
	 * @return
	 */
	public final AppWindow getDropWindow() {
		return dropWindow;
	}


	/**
	 * Invokes a dropevent on this component
	 *
	 * @param transferable the Transferable
	 * @param targetAssetRef asset to drop on - may be null if not applicable
	 * @param relType
	 * @param targetIndex
	 * @param fromCopyAction copy action or a regular move action
	 * @param insertPosition
	 *
	 */
	public abstract void handleDrop(Transferable transferable, AssetRef targetAssetRef,
			DirectedAssetRelType relType, int targetIndex, boolean fromCopyAction, InsertPosition insertPosition) throws UserCancelledException;

}
