/*
 * Carries out an asset change as a sequence of AssetTransactions passed to executeNextEx, with
 * subclasses supplying the change in updateAsset. With performUpdate set, the assets are changed
 * first and sent in one transaction with the "update" command. Otherwise they are checked out,
 * then changed and checked in. A failure in that second step is reported through handleException
 * and followed by a "checkout-abort" transaction for the same assets.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AsyncUIAction;

public abstract class AbstractAssetsUpdateAction extends AsyncUIAction {

  private AssetRef[] array;
  private boolean performUpdate;

  protected AbstractAssetsUpdateAction(AppWindowBase window, String description, AssetRef[] array, boolean performUpdate) {
    super(window, description);
    this.performUpdate = performUpdate;
    this.array = array;
  }
  
  /**
   * Defaults to the checkout, change and checkin path.
   */
  protected AbstractAssetsUpdateAction(AppWindowBase window, String description, AssetRef[] array) {
    this(window, description, array, false);
  }

  @Override
  protected void execute() throws UserCancelledException, Throwable {
    if (performUpdate) {
      for (AssetRef assetRef : array) {
        updateAsset(assetRef);
      }
      AssetTransaction assetTransaction = new AssetTransaction(this, array);
      for (AssetRef assetRef : array) {
        assetRef.getAsset().setAssetManagerCmd("update");
      }
      executeNextEx(assetTransaction);
    } else {
      AssetTransaction assetTransaction = new AssetTransaction(this, array);
      for (AssetRef assetRef :array) {
        assetRef.getAsset().setAssetManagerCmd("checkout");
      }
      executeNextEx(assetTransaction);
      // The try covers both updateAsset and the checkin transaction. Exceptions from the checkout
      // transaction above are not caught here and leave execute.
      try {
        AssetTransaction assetTransaction2 = new AssetTransaction(this, array);
        for (AssetRef assetRef : array) {
          updateAsset(assetRef);
          assetRef.getAsset().setAssetManagerCmd("checkin");
        }
        executeNextEx(assetTransaction2);
      } catch (Exception e) {
        e.printStackTrace();
        handleException(e);
        // A separate transaction gives every asset in the array the checkout-abort command after
        // the failed checkin step.
        AssetTransaction assetTransaction3 = new AssetTransaction(this, array);
        for (AssetRef assetRef : array) {
          assetRef.getAsset().setAssetManagerCmd("checkout-abort");
        }
        executeNextEx(assetTransaction3);
      }
    }
  }

  public abstract void updateAsset(AssetRef assetRef);
  
  public abstract void handleException(Exception e);
}
