/*
 * Lets the user detach user assets from the selected users in the user administration tree table.
 * The enabled state is true only when at least one selected node has a party asset ID of zero or
 * more. On action, after confirmation (or immediately when forced), it builds one modified party
 * record per such node and sends them all in a single "update party asset" action. Both methods
 * read the component that initPhase2 stores, so before initPhase2 runs they are disabled or do
 * nothing.
 */
package com.evtator.client.javaclient.useradmin;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.event.ActionEvent;

public class DetachUserAssetUIAction extends UIAction {

   private UserAdministrationComponent component;

   /**
    * @param appSession
    * @param window
    * @param actionXml
    */
   public DetachUserAssetUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
      super(appSession, window, actionXml);
   }

   /**
    * @see com.evtator.client.uisupport.application.UIAction#initPhase2()
    */
   public void initPhase2() {
      super.initPhase2();
      // The cast assumes the component attached to this action is the user administration
      // component.
      this.component = (UserAdministrationComponent) getComponent();
   }

   /**
    * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)
    */
   public void uiActionPerformed(ActionEvent e) throws Exception {
      if (component == null) {
         return;
      }

      String title = appSession.getLocalizedString("confirm");
      String message = appSession.getLocalizedString("user-admin-confirm-detach-assets");

      // isForce(e) is checked first, so a forced event skips the dialog.
      if (isForce(e) || DialogFactory.showConfirmDialog(title, message, window.getWindowComponent())) {

         AXml dataXml = AXml.createElement("data");
         for (TreeNode<UserAdministrationComponent.NodeInfo> node : component.getTreeTable().getSelectedElements()) {
            // A negative party asset ID means the node has no asset, so it is skipped; users
            // without assets and groups in the same selection are ignored rather than blocking the
            // action.
            if (node.getInfo().getPartyAssetID() >= 0) {
               AXml partyXml = node.getInfo().getXml().cloneMutableDeep();
               DXml.attachDXml(partyXml);
               DXml.setTransactional(partyXml, true);
               // Removing the party_asset_id attribute from the transactional record is what tells
               // the update to clear the asset link.
               partyXml.remove("@party_asset_id");

               dataXml.appendChild(partyXml);
            }

         }
         // If no selected node had an asset, nothing is sent to the ActionManager.
         if (dataXml.countChildElements() == 0) {
            return;
         }

         ActionManager.execute(new UserAdministrationComponent.UpdateActionNew(window, "update party asset", false, dataXml));
      }
   }

   /**
    * @see com.evtator.client.uisupport.application.UIAction#calculateEnabledState()
    */
   public boolean calculateEnabledState() {
      if (component == null) {
         return false;
      }

      for (TreeNode<UserAdministrationComponent.NodeInfo> node : component.getTreeTable().getSelectedElements()) {
         if (node.getInfo().getPartyAssetID() >= 0) {
            return true;
         }
      }

      return false;
   }
}
