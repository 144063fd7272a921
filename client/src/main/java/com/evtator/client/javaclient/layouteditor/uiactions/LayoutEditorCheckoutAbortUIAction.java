/*
 * Aborts the checkout of the layout document's asset. It creates a CheckoutAbortAction for that
 * single asset and runs it through the layout editor service. It is enabled under the same
 * conditions as check-in, except that it needs checkout-abort permission.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckoutAbortAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class LayoutEditorCheckoutAbortUIAction extends AbstractLayoutEditorUIAction
{
  public LayoutEditorCheckoutAbortUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
  {
    super(appSession, window, actionXml);
  }

  @Override
  public void uiActionPerformed(ActionEvent ae) throws Exception
  {
    AssetRef assetRef = service.getDocumentAssetRef();
    // Without a local folder the action returns without doing anything.
    if (!((AssetManager) assetManager).existsLocalFolder())
    {
      return;
    }

    UserPreferences userPrefs = appSession.getUserPreferences();
    // A forced run skips the dialog; otherwise the preference shows it when unset.
    boolean showDialog = !isForce() && userPrefs.getXml().getBoolean("application@show-check-out-abort-dialog", true);

    CheckoutAbortAction action = CheckoutAbortAction.createInstance(appSession, new AssetRef[] {assetRef}, showDialog, null);
    service.executeAction(action);
  }
  
  @Override
  public boolean calculateEnabledState()
  {
  	if (!super.calculateEnabledState())
  	{
  		return false;
  	}
  	
    // Enabled only when the window is writable, the session is online, the document asset is not
    // locked and checkout-abort permission is granted.
    if (!window.isReadOnly() && appSession.isOnline())
    {
      AssetRef assetRef = service.getDocumentAssetRef();
      if (lockedObjects.isLocked(assetRef))
      {
        return false;
      }
      
      if (!AssetPermissionManager.getPermissionCheckoutAbort(assetRef))
      {
        return false;
      }
      
      return true;
    }
    return false;
  }
}
