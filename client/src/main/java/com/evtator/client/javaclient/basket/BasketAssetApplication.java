/*
 * Plugs basket assets into the default asset action flow. Its action turns both checkout commands
 * into opening a basket window, writable or read only. Only command state 3 does any work there:
 * it sets the asset's manager command to "none", builds the window at once and leaves only showing
 * it to the event dispatch thread.
 */
package com.evtator.client.javaclient.basket;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.model.corpus.api.HistoryLogFunction;

import javax.swing.SwingUtilities;

/**
 * Application of basket assets: opening a basket shows its assets in a basket window; a basket
 * holds no file, so nothing is checked out on the server.
 */
public class BasketAssetApplication extends DefaultAssetApplication {

    /**
     * Identifier returned by getID.
     */
    public static final String APPLICATION_ID = "basket";

    @Override
    public String getID() {
        return APPLICATION_ID;
    }

    /**
     * A basket needs no storage at checkout, because opening it only shows a window.
     */
    public boolean needStorageAtCheckout() {
        return false;
    }

    @Override
    public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction logFunction) {
        // Both checkout commands go to openWindow and differ only in the read-only flag.
        return new DefaultAssetAction(appSession, this, assetRef, actionID, logFunction) {
            @Override
            public void cmdCheckout(int cmdState) throws Exception {
                openWindow(cmdState, false);
            }

            @Override
            public void cmdCheckoutReadonly(int cmdState) throws Exception {
                openWindow(cmdState, true);
            }

            // This is called for every command state, and any state other than 3 passes through
            // with no effect.
            private void openWindow(int cmdState, boolean readOnly) {
                // state 3: before the server command, which is skipped
                if (cmdState == 3) {
                    assetRef.getAsset().setAssetManagerCmd("none");
                    // The window is created here on the calling thread, with a null first
                    // argument.
                    AbstractWindow window = AssetQueryWindow4.openBasketWindow(null, assetRef, readOnly);
                    // Only showing the window is deferred to the event dispatch thread.
                    SwingUtilities.invokeLater(window::showWindow);
                }
            }
        };
    }
}
