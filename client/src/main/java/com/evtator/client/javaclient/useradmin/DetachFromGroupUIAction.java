package com.evtator.client.javaclient.useradmin;

import com.evtator.client.support.action.ActionManager;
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
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * Detach user from group based on selection in {@link UserAdministrationComponent partys table}.
 */
public class DetachFromGroupUIAction extends UIAction {

   private UserAdministrationComponent component;

   /**
    * Constructor.
    *
    * @param appSession The application session
    * @param window     The window
    * @param actionXml  The action xml
    */
   public DetachFromGroupUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
      super(appSession, window, actionXml);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void initPhase2() {
      super.initPhase2();
      // The component is only available after phase two of initialisation; until then it stays
      // null and every method below bails out.
      component = (UserAdministrationComponent) getComponent();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void uiActionPerformed(ActionEvent event) throws Exception {
      if (component == null) {
         logger.warning("Component is null. No action possible.");
         return;
      }

      // ask if relations should really be deleted
      boolean confirm = DialogFactory.showConfirmDialog(
            appSession.getLocalizedString("user-admin-title"),
            appSession.getLocalizedString("user-admin-message"),
            window.getWindowComponent());
      if (!confirm) {
         return;
      }

      // Each selected user becomes one partyrel record marked deleted; the boolean passed is false
      // here, while group removal passes true.
      ActionManager.execute(new UserAdministrationComponent.UpdateActionNew(window, "update party rel", false, prepareDataXml(getPrimaryKeysOfRelationsToDelete())));;
   }

   /**
    * Enable action if:
    * <pre>
    * 1. User has permission to edit all party or party with "member of group" relations
    * 2. There is at least 1 party selected
    * 3. The selected party are only users (and no groups)
    * 4. The selected users have parent groups
    * </pre>
    * {@inheritDoc}
    */
   @Override
   public boolean calculateEnabledState() {
      if (component == null) {
         return false;
      }

      ETreeTable<UserAdministrationComponent.NodeInfo> treeTable = component.getTreeTable();
      List<TreeNode<UserAdministrationComponent.NodeInfo>> selectedElements = treeTable.getSelectedElements();

      // Either "party_all" or "party_own_groups" is enough to detach users from groups.
      if (!PermissionManager.getPermission(appSession, "party_all") && 
          !PermissionManager.getPermission(appSession, "party_own_groups")) {
         return false;
      } else if (selectedElements.size() == 0) {
         return false;
      } else {
         // One selected group or one user without a group parent disables the whole action, even
         // if every other node qualifies.
         for (TreeNode<UserAdministrationComponent.NodeInfo> userNode : selectedElements) {
            // is there a selected group?
            if (userNode.getInfo().isGroup()) {
               return false;
            } else {
               // if a user doesn't belong to a group it can not be detached so we disable the action
               TreeNode<UserAdministrationComponent.NodeInfo> parent = userNode.getParent();
               // A user at the top level has no group parent, or a parent without info, and so has
               // no relation to remove.
               boolean hasGroup = (parent != null && parent.getInfo() != null ? parent.getInfo().isGroup() : false);
               if (!hasGroup) {
                  return false;
               }
            }
         }
      }

      return true;
   }

   /**
    * Prepares all relations of selected users in the {@link UserAdministrationComponent partys table} which
    * need to be deleted.
    *
    * @return Relations of selected users which shall be deleted
    */
   private List<ParentAndChild> getPrimaryKeysOfRelationsToDelete() {
      // This relies on the enabled-state check: every selected path is a user whose parent path is
      // a group node.
      ETreeTable<UserAdministrationComponent.NodeInfo> treeTable = component.getTreeTable();
      List<ParentAndChild> pacs = new ArrayList<ParentAndChild>();
      for (TreePath path : treeTable.getTree().getSelectionPaths()) {
         // The parent path gives the group the user is listed under, so a user shown under two
         // groups is detached only from the one selected.
         TreeNode<UserAdministrationComponent.NodeInfo> groupNode = treeTable.getNodeForPath(path.getParentPath());
         TreeNode<UserAdministrationComponent.NodeInfo> userNode = treeTable.getNodeForPath(path);
         pacs.add(new ParentAndChild(groupNode.getInfo().getXml(), userNode.getInfo().getXml()));

      }
      return pacs;
   }

   /**
    * Prepare action data for deleting relations of selected users.
    *
    * @param parentsAndChilds Relations of selected users which shall be deleted
    *
    * @return Prepared action xml data
    */
   private AXml prepareDataXml(List<ParentAndChild> parentsAndChilds) {
      AXml dataXml = AXml.createElement("data");
      for (ParentAndChild pac : parentsAndChilds) {
         AXml pacXml = AXml.createElement("partyrel");
         // Only the two ids identify the relation; the rest of the party records is not sent.
         pacXml.setAttr("child_id", pac.child.getAttrInt("id"));
         pacXml.setAttr("parent_id", pac.parent.getAttrInt("id"));
         DXml.setDeleted(pacXml, true);
         dataXml.appendChild(pacXml);

      }
      return dataXml;
   }

   /**
    * Data object to hold parent xml record and child xml record for easier access
    */
   private class ParentAndChild {

      AXml parent;
      AXml child;

      /**
       * Constructor.
       */
      public ParentAndChild(AXml parent, AXml child) {
         this.parent = parent;
         this.child = child;
      }
   }

}
