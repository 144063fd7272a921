package com.evtator.client.javaclient.basket;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractWindow;

/**
 * Service of a basket window: the window, the key of its basket and the basket asset.
 */
public interface BasketService extends AppService {
    /**
     * The basket window this service belongs to.
     */
    AbstractWindow getWindow();

    /**
     * Key of the basket shown in the window.
     */
    String getBasketKey();

    AssetRef getBasketAsset();
}
