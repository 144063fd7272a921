package com.evtator.client.javaclient.useradmin;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Open window for the creation of a new group.
 */
public class AddGroupUIAction extends UIAction {

   /**
    * Constructor.
    * 
    * @param appSession The application session.
    * @param window     The window.
    * @param actionXml  The action XML.
    */
   public AddGroupUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
      super(appSession, window, actionXml);
   }

   /**
    * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)  
    */
   public void uiActionPerformed(ActionEvent event) throws Exception {
      // Reuse an already registered new-group window so repeated clicks bring the same window
      // forward instead of opening duplicates.
      UserAdministrationNewGroupWindow win = WindowRegistry.getWindow(UserAdministrationNewGroupWindow.class);
      if (win == null) {
         win = new UserAdministrationNewGroupWindow(window);
         // initWindow runs only for a freshly created window; a registered one is already
         // initialised.
         win.initWindow();
      }
      win.showWindow();
   }

   /**
    * Only allowed if the "party_all" permission is set.
    *
    * @return True if user has "party_all" permission.  
    */
   public boolean calculateEnabledState() {
      // Creating groups needs "party_all"; "party_own_groups" alone, which the detach actions
      // accept, is not enough here.
      if (!PermissionManager.getPermission(appSession, "party_all")) {
         return false;
      }
      return true;
   }
}
