/*
 * Reacts to asset notifications for the Translation2 editor. Only assetsChanged does any work; the
 * new, assigned and removed callbacks ignore their input. For each changed reference it first
 * checks whether it is the model's layout asset, which schedules a reload of the previews.
 * Otherwise, if the model holds the reference, it runs the component's checkout-abort or
 * asset-changed handling and stops the loop.
 */
package com.evtator.client.javaclient.translation2;

import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetRef;

/**
 * Listeners' implementation for Translation2 Editor
 *
 */
public class Translation2AssetEventListener implements AssetEventListener {

    private Translation2Component component;

    public Translation2AssetEventListener(Translation2Component component) {
        this.component = component;
    }

    public void assetsNew(AssetRef[] newRefs) {
        // ignore
    }

    public void assetsAssigned(long[] ids, int[] type) {
        // ignore
    }

    public void assetsChanged(AssetRef[] modifiedRefs) {
        for (int i = 0; i < modifiedRefs.length; i++) {
            // check if layout has changed
            AssetRef layoutAssetRef = component.getModel().getLayoutAssetRef();
            // A layout match does not end the loop, so several layout matches can schedule several
            // reloads, and a later model asset in the same array can still trigger a handler.
            if (layoutAssetRef != null && layoutAssetRef.isEqualID(modifiedRefs[i])) {
                component.scheduleReloadPreviewsTask();
            } else if (component.getModel().contains(modifiedRefs[i])) {
                // This branch is taken when the asset is no longer checked out but the model still
                // names it as the checked-out text asset, which means the edit was ended from
                // elsewhere. Either branch breaks, so at most one of these handlers runs per call.
                if (!modifiedRefs[i].getAsset().isCheckedout() && modifiedRefs[i].isEqualID(component.getModel().getCheckedOutTextAssetRef())) {
                    component.handleTextAssetCheckoutAbort();
                    break;
                } else {
                    component.handleAssetChanged();
                    break;
                }
            }
        }
    }

    public void assetsRemoved(AssetRef[] removedRefs) {
        // ignore
    }
}
