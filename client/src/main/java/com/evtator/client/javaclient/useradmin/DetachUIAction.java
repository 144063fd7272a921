package com.evtator.client.javaclient.useradmin;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.etreetable.ETreeTable;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.tree.TreePath;

/**
 * Detach user from group based on selection in {@link UserAdministrationComponent partys table}.
 */
public class DetachUIAction extends UIAction {

   private UserAdministrationComponent component;
   /**
    * Kept as a separate field so the inner actions below can reach the window when they build
    * their dialogs and updates.
    */
   private AppWindow window;

   /**
    * Constructor.
    * @param appSession The application session
    * @param window     The window
    * @param xml The action xml
    */
   public DetachUIAction(ApplicationSession appSession, AppWindow window, AXml xml) {
      super(appSession, window, xml);
      this.window = window;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void initPhase2() {
      super.initPhase2();
      component = (UserAdministrationComponent) getComponent();
   }

   /**
    * Show context menu for detach action.
    * {@inheritDoc}
    */
   @Override
   public void uiActionPerformed(ActionEvent event) throws Exception {
      // The submenu is rebuilt on every click, so each item's enabled state reflects the current
      // selection.
      JMenu menu = createMenu();
      Component c = null;
      // Without a component as the event source there is nothing to anchor the popup, so nothing
      // is shown.
      if (event.getSource() instanceof Component) {
         c = (Component) event.getSource();
         // Places the popup just below the source component's lower edge.
         UIUtilities.showPopupMenu(menu.getPopupMenu(), c, 0, c.getHeight());
      }
   }

   private JMenu createMenu() {
      JMenu menu = new JMenu(this);
      menu.add(new DetachFromGroupAction());
      menu.add(new RemoveUserAssetAction());
      return menu;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public JComponent initContextMenuItem2(JMenuItem menuItem, JComponent menu, AXml itemXml, AbstractApplication appManager) {
      // The context-menu entry becomes a submenu holding the same two actions as the popup.
      JMenu subMenu = createMenu();
      menu.add(subMenu);
      return subMenu;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean calculateEnabledState() {
      // Always enabled; whether the actions can run is decided by each submenu item.
      return true;
   }

   @Override
   public boolean hasMenu() {
      return true;
   }

   private class DetachFromGroupAction extends AbstractAction {

      public DetachFromGroupAction() {
         super(ApplicationSession.getSession().getLocalizedString("user-admin-detach-from-group"));
         // Enabled state is computed once at construction, which is fine because the menu is
         // rebuilt each time it opens.
         setEnabled(calculateEnabledState());
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void actionPerformed(ActionEvent event) {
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

         ActionManager.execute(new UserAdministrationComponent.UpdateActionNew(window, "update party rel", false, prepareDataXml(getPrimaryKeysOfRelationsToDelete())));;
      }

      /**
       * Prepares all relations of selected users in the {@link UserAdministrationComponent partys table} which
       * need to be deleted.
       *
       * @return Relations of selected users which shall be deleted
       */
      private List<ParentAndChild> getPrimaryKeysOfRelationsToDelete() {
         ETreeTable<UserAdministrationComponent.NodeInfo> treeTable = component.getTreeTable();
         List<ParentAndChild> pacs = new ArrayList<ParentAndChild>();
         // Uses the tree's selection paths rather than the selected elements, so the parent group
         // of each path is known.
         for (TreePath path : treeTable.getTree().getSelectionPaths()) {
            // Safe only because the enabled check requires a path count of at least 3, so the
            // parent path is a group node and not the root.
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

      /**
       * Enable only if all selected entries are users below a group and the user may edit the relations.
       *
       * @return True if the selected users can be detached from their groups.
       */
      public boolean calculateEnabledState() {
         if (component == null) {
            return false;
         }

         ETreeTable<UserAdministrationComponent.NodeInfo> treeTable = component.getTreeTable();
         TreePath[] selPaths = treeTable.getTree().getSelectionPaths();

         // getSelectionPaths returns null, not an empty array, when nothing is selected.
         if (selPaths == null) {
            return false;
         }
         
         for (TreePath path : selPaths) {
            TreeNode<UserAdministrationComponent.NodeInfo> userNode = treeTable.getNodeForPath(path);
            // A path count below 3 means the node sits directly under the root, so it has no
            // parent group to detach from.
            if (userNode.getInfo().getXml().getAttrInt("isgroup", 0) == 1 || path.getPathCount() < 3) {
               return false;
            } else {
               // The permission check is inside the loop, so an empty selection array still
               // returns true.
               if (!PermissionManager.getPermission(appSession, "party_all") && !PermissionManager.getPermission(appSession, "party_own_groups")) {
                  return false;
               }
            }
         }
         return true;
      }
   }

   private class RemoveUserAssetAction extends AbstractAction {

      public RemoveUserAssetAction() {
         super(ApplicationSession.getSession().getLocalizedString("user-admin-detach-user-asset"));
         // Enabled if at least one selected party has a party asset id of 0 or more, so a negative
         // id means no asset.
         setEnabled(calcIsEnabled());
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void actionPerformed(ActionEvent e) {
         if (component == null) {
            return;
         }
         String title = appSession.getLocalizedString("confirm");
         String message = appSession.getLocalizedString("user-admin-confirm-detach-assets");

         // A forced event skips the confirmation dialog.
         if (isForce(e) || DialogFactory.showConfirmDialog(title, message, window.getWindowComponent())) {

            AXml dataXml = AXml.createElement("data");
            for (TreeNode<UserAdministrationComponent.NodeInfo> node : component.getTreeTable().getSelectedElements()) {
               if (node.getInfo().getPartyAssetID() >= 0) {
                  // A deep mutable clone is sent so the node's cached xml stays untouched until
                  // the update succeeds.
                  AXml partyXml = node.getInfo().getXml().cloneMutableDeep();
                  DXml.attachDXml(partyXml);
                  DXml.setTransactional(partyXml, true);
                  // Dropping the party_asset_id attribute from the transactional copy is what
                  // detaches the asset.
                  partyXml.remove("@party_asset_id");

                  dataXml.appendChild(partyXml);
               }

            }
            // Can happen when the selection changed after the menu was built; no update is sent
            // with empty data.
            if (dataXml.countChildElements() == 0) {
               return;
            }
            ActionManager.execute(new UserAdministrationComponent.UpdateActionNew(window, "update party asset", false, dataXml));
         }
      }

      /**
       * Enable this action only if there's at least one user with user asset selected.
       *
       * @return True if at least one selected user has a user asset.
       */
      private boolean calcIsEnabled() {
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
}
