/*
 * Checks in the layout document's asset by creating a CheckinAction for it and running that action
 * through the layout editor service. The keepOpen flag is passed to the check-in action and is
 * false here. A subclass can set it to true.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckinAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class LayoutEditorCheckinUIAction extends AbstractLayoutEditorUIAction
{
  protected boolean keepOpen = false;

  public LayoutEditorCheckinUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
  {
    super(appSession, window, actionXml);
  }

  @Override
  public void uiActionPerformed(ActionEvent e) throws Exception
  {
    AssetRef assetRef = service.getDocumentAssetRef();
    // Without a local folder the action returns without doing anything.
    if (!((AssetManager) assetManager).existsLocalFolder())
    {
      return;
    }
    
    UserPreferences userPrefs = appSession.getUserPreferences();
    // A forced run suppresses both dialogs. Otherwise each preference shows its dialog when it is
    // unset.
    boolean showSaveAndCloseDialog = !isForce() && userPrefs.getXml().getBoolean("application@show-check-in-dialog", true);
    boolean showSaveVersionDialog = !isForce() && userPrefs.getXml().getBoolean("application@show-save-version-dialog", true);
    
    CheckinAction checkinAction = CheckinAction.createInstance(appSession, new AssetRef[] {assetRef}, keepOpen, showSaveAndCloseDialog, showSaveVersionDialog, null);
    service.executeAction(checkinAction);
  }
  
  @Override
  public boolean calculateEnabledState()
  {
  	if (!super.calculateEnabledState())
  	{
  		return false;
  	}
  	
    // Enabled only when the window is writable, the session is online, the document asset is not
    // locked and check-in permission is granted.
    if (!window.isReadOnly() && appSession.isOnline())
    {
      AssetRef assetRef = service.getDocumentAssetRef();
      if (lockedObjects.isLocked(assetRef))
      {
        return false;
      }
      
      if (!AssetPermissionManager.getPermissionCheckin(assetRef))
      {
        return false;
      }
      
      return true;
    }
    return false;
  }
}
