package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.support.asset.data.AssetRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Collection of asset query related events.
 */
public final class AssetQueryEvents {

    /**
     * Event to signal that the given assets are new to the session and should be
     * displayed in the {@link AssetQueryComponent} if applicable.
     */
    public static class ShowNewAssetsEvent {

        public final Object source;
        public final List<AssetRef> assets;
        /**
         * This may be null. The two-argument constructor leaves it unset.
         */
        public final AssetRef parentAssetOpt;
        private boolean handled;

        public ShowNewAssetsEvent(Object source, Collection<AssetRef> assets) {
            this(source, assets, null);
        }

        public ShowNewAssetsEvent(Object source, Collection<AssetRef> assets, AssetRef parentAssetOpt) {
            this.source = source;
            // The assets are copied into an unmodifiable list, so later changes to the caller's
            // collection do not reach listeners.
            this.assets = Collections.unmodifiableList(new ArrayList<AssetRef>(assets));
            this.parentAssetOpt = parentAssetOpt;
        }

        /**
         * Flag for listeners to signal that they handled this event.
         */
        public final boolean isHandled() {
            return handled;
        }

        /**
         * Set flag for listeners to signal that they handled this event.
         */
        public final void setHandled(boolean b) {
            handled = b;
        }

    }

}
