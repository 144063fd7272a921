package com.evtator.client.javaclient.contenteditor.assetplacements;

/**
 * Delegate for a UI action on an asset placement.
 */
public interface AssetPlacementUIActionDelegate {
    /**
     * Whether the action can currently run, checked before performAction.
     */
    public boolean canPerformAction();
    public void performAction(boolean enable);
}
