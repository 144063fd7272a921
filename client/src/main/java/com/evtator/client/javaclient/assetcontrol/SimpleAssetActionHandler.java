/*
 * Declares the six UI hooks, one per asset command, that SimpleAssetAction runs before each
 * command state; throwing UserCancelledException from a hook cancels that command.
 */
package com.evtator.client.javaclient.assetcontrol;

import com.evtator.client.support.exception.UserCancelledException;

public interface SimpleAssetActionHandler {
	
    public void handleCheckinUI(int cmdState) throws UserCancelledException;

    public void handleCheckinNewUI(int cmdState) throws UserCancelledException;

    public void handleCheckoutUI(int cmdState) throws UserCancelledException;

    public void handleCheckoutLocalUI(int cmdState) throws UserCancelledException;

    public void handleCheckoutReadOnlyUI(int cmdState) throws UserCancelledException;

    public void handleCheckoutAbortUI(int cmdState) throws UserCancelledException;
}
