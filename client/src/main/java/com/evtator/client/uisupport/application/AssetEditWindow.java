package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AppService;

/**
 * Asset edit window interface.
 */
public interface AssetEditWindow extends AppService {

    /**
     * @return True, if asset checkin/out or X button is enabled - else false.
     */
    public boolean isCloseEnabled();

    /**
     * @return True, if asset is checked out.
     */
    public boolean isAssetCheckedOut();

    /**
     * @return True, if asset is changed - else false.
     */
    public boolean isAssetChanged();

    /**
     * @return True, if asset is new or was never checked in - else false.
     */
    public boolean isNewAsset();

    /**
     * @return the app window of the asset edit window
     */
    public AppWindow getAppWindow();

    /**
     * Executes close action given by actionKey, e.g. "asset-checkin" or "asset-checkoutabort"
     *
     * @param actionKey
     *            action key.
     * @param forceUIAction
     *            action is forced.
     */
    public void executeCloseAction(String actionKey, boolean forceUIAction);

}
