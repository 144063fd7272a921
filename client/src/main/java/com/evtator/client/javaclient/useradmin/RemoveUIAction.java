/*
 * Deletes the groups selected in the user administration tree table. Each group is sent as a
 * record marked deleted in one update action, after confirmation unless the event is forced. The
 * enabled state requires the "party_all" permission and a non-empty selection made up only of
 * groups. uiActionPerformed re-checks the selection and sends nothing if it finds any user.
 * initPhase2 must run first, because both methods read the component it stores.
 */
package com.evtator.client.javaclient.useradmin;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.etreetable.ETreeTable;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Remove groups (update delete).
 * Users are not removed by this action.
 */
public class RemoveUIAction extends UIAction {

   /**
    * Set in the constructor to the window passed to super. It is the parent of the confirmation
    * dialog and the target of the update action.
    */
   private AppWindow window;
   private UserAdministrationComponent component;

   /**
    * Constructor.
    * 
    * @param appSession The application session.
    * @param window     The window.
    * @param actionXml  The action xml.
    */
   public RemoveUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
      super(appSession, window, actionXml);
      this.window = window;
   }

   /**
    * @see com.evtator.client.uisupport.application.UIAction#initPhase2()
    */
   public void initPhase2() {
      component = (UserAdministrationComponent) getComponent();
   }

   /**
    * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)  
    */
   public void uiActionPerformed(ActionEvent event) throws Exception {
      ETreeTable<UserAdministrationComponent.NodeInfo> treeTable = component.getTreeTable();
      List<TreeNode<UserAdministrationComponent.NodeInfo>> selectedElements = treeTable.getSelectedElements();

      List<UserAdministrationComponent.NodeInfo> groupsToDelete = MiscUtil.newArrayList();
      boolean usersSelected = false;

      // One selected user cancels the whole deletion. For example, selecting groups A and B
      // collects both. Selecting group A and user U sets usersSelected, and no data is sent,
      // whatever the order of the selection.
      for (TreeNode<UserAdministrationComponent.NodeInfo> node : selectedElements) {
         if (!node.getInfo().isGroup()) {
            // there are users selected. abort.
            usersSelected = true;
            break;
         } else {
            // collect all selected groups
            groupsToDelete.add(node.getInfo());
         }
      }
      // The size check also makes an empty selection do nothing.
      if (!usersSelected && groupsToDelete.size() != 0) {
         // no users selected
         String title = appSession.getLocalizedString("confirm");
         String message = appSession.getLocalizedString("user-admin-confirm-delete-group");

         if (isForce(event) || DialogFactory.showConfirmDialog(title, message, window.getWindowComponent())) {
            AXml xmlData = AXml.createElement("data");
            for (UserAdministrationComponent.NodeInfo group : groupsToDelete) {
               // Only the result of cloneMutableDeep is flagged as deleted; the node's own XML is
               // left as it is.
               AXml groupXml = group.getXml().cloneMutableDeep();
               DXml.setDeleted(groupXml, true);
               xmlData.appendChild(groupXml);
            }

            String descr = appSession.getLocalizedString("tableconfig-replace-record");

            // The description comes from the "tableconfig-replace-record" string. This is the only
            // action here that passes true as the third argument.
            ActionManager.execute(new UserAdministrationComponent.UpdateActionNew(window, descr, true, xmlData));
         }
      }
   }

   /**
    * Only allow deletion of groups. Disallow deletion of normal users.
    * {@inheritDoc}
    */
   @Override
   public boolean calculateEnabledState() {
      if (component == null) {
         return false;
      }

      if (!PermissionManager.getPermission(appSession, "party_all")) {
         return false;
      }

      ETreeTable<UserAdministrationComponent.NodeInfo> treeTable = component.getTreeTable();
      List<TreeNode<UserAdministrationComponent.NodeInfo>> selectedElements = treeTable.getSelectedElements();
      // An empty selection disables the action. So does any user node, which keeps users from
      // being deleted by this action.
      if (selectedElements.size() == 0) {
         return false;
      } else {
         for (TreeNode<UserAdministrationComponent.NodeInfo> node : selectedElements) {
            if (!node.getInfo().isGroup()) {
               return false;
            }
         }
      }

      return true;
   }
}
