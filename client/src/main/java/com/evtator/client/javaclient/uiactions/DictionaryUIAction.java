/*
 * Opens the dictionary window, with the action enabled only for sessions that hold the
 * app_dictionary_all permission.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.dictionary.DictionaryWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class DictionaryUIAction extends AssetUIAction
{
   
   public DictionaryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
   {
      super(appSession, window, actionXml);
   }
   
   @Override
   public boolean calculateEnabledState()
   {
      return PermissionManager.getPermission(appSession, "app_dictionary_all");
   }

   @Override
   public void uiActionPerformed(ActionEvent event) throws Exception
   {
      // Reuses a dictionary window already in the registry; only a newly created one is
      // initialized, so a second window is never created while one is registered.
      DictionaryWindow dictionaryWindow = WindowRegistry.getWindow(DictionaryWindow.class);
      if(dictionaryWindow == null)
      {
         dictionaryWindow = new DictionaryWindow();
         dictionaryWindow.initWindow();
      }
      dictionaryWindow.showWindow();
   }
}
