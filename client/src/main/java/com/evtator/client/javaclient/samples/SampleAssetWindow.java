/*
 * Stand-alone frame window that shows a single asset. init takes the first reference from the
 * "assetRefs" property and registers it with this window. It wraps that reference in a one-item
 * selection and sets it as the window's selection. It then registers an asset-event listener that
 * fires that selection again when the asset changes. If the property is missing or empty, init
 * returns early and sets no selection and no listener.
 */
package com.evtator.client.javaclient.samples;

import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetEventListenerAdapter;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.util.Collections;
import java.util.Map;

public class SampleAssetWindow extends AbstractWindow {

    private AssetRef assetRef;

    public SampleAssetWindow(String key) {
        super(key);
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    @Override
    protected void init(Map<String, Object> properties) {
        Iterable<AssetRef> selectedAssets = (Iterable<AssetRef>) properties.get("assetRefs");
        // The iterable is asked for an iterator twice, once to test for an element and once to
        // read it, so each call must return a fresh iterator.
        if ((selectedAssets == null) || !selectedAssets.iterator().hasNext()) {
            return;
        }

        // get asset reference
        assetRef = selectedAssets.iterator().next();

        // register the asset reference with this window
        assetRef = assetRef.register(this, false);

        // create selection to show
        final AssetSelectionImpl assetSelection = new AssetSelectionImpl();
        // Only the first asset is used; any further references in the property are ignored.
        assetSelection.setSelection(Collections.singleton(assetRef));
        setSelection(assetSelection);

        // register listener that refreshes the selection if the shown asset has changed
        registerService(AssetEventListener.class, new AssetEventListenerAdapter() {

            @Override
            public void assetsChanged(AssetRef[] assetRefs) {
                for (AssetRef a : assetRefs) {
                    // The comparison is by identity with the registered reference held in
                    // assetRef, so only that exact object triggers the refresh.
                    if (a == assetRef) {
                        assetSelection.fireSelectionChanged();
                        break;
                    }
                }
            }
        });
    }
}
