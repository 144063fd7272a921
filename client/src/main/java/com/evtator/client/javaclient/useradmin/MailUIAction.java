package com.evtator.client.javaclient.useradmin;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.etreetable.ETreeTable;
import com.evtator.client.uisupport.messages.MessageSendWindow;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.Partyrel;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Open message window for all selected users and user group members.
 */
public class MailUIAction extends UIAction {

   private UserAdministrationComponent component;

   /**
    * Constructor.
    * 
    * @param appSession The application session.
    * @param window     The window.
    * @param xml        The action XML.
    */
   public MailUIAction(ApplicationSession appSession, AppWindow window, AXml xml) {
      super(appSession, window, xml);
   }

   /**
    * @see com.evtator.client.uisupport.application.UIAction#initPhase2()
    */
   public void initPhase2() {
      // super.initPhase2 is not called here, unlike in the other actions.
      component = (UserAdministrationComponent) getComponent();
   }

   /**
    * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)  
    */
   public void uiActionPerformed(ActionEvent event) {
      if (component == null) {
         return;
      }

      // A set, so a user that is selected directly and also found through a group gets only one
      // message.
      Set<Integer> userIDs = selectedUserIDs();
      if (userIDs.size() > 0) {
         // create message part of the result xml
         AXml messagesXml = AXml.createElement("messages");
         for (int userID : userIDs) {
            AXml messageXml = AXml.createElement("message");
            messageXml.setAttr("target", userID);

            messagesXml.appendChild(messageXml);
         }
         // The empty string is passed as the second argument of MessageSendWindow.getInstance.
         MessageSendWindow.getInstance(messagesXml, "");
      }
   }

   /**
    * Enable action only if there's at least 1 selected user in the partys tree.
    * {@inheritDoc}
    */
   public boolean calculateEnabledState() {
      if (component == null) {
         return false;
      }
      // Runs the full group expansion on every enabled-state check, so it costs as much as the
      // action itself.
      return selectedUserIDs().size() > 0;
   }

   /**
    * {@inheritDoc}
    */
   public void dispose() {
      super.dispose();
   }

   /**
    * Determine all selected users in the partys tree.
    * If a group is selected the users of the group are taken into account too.
    *
    * @return   The selected user ids.
    */
   private Set<Integer> selectedUserIDs() {
      ETreeTable<UserAdministrationComponent.NodeInfo> treeTable = component.getTreeTable();
      List<TreeNode<UserAdministrationComponent.NodeInfo>> selectedElements = treeTable.getSelectedElements();

      Set<Integer> userIDs = new HashSet<Integer>();
      CachedTable<Party> partyTable = appSession.getCachedTables().getTable(Party.class);
      CachedTable<?> partyRelTable = appSession.getCachedTables().getTable(Partyrel.class);

      for (TreeNode<UserAdministrationComponent.NodeInfo> node : selectedElements) {
         int id = node.getInfo().getId();
         Party party = partyTable.getEntry(Party.newPk(id));
         // Nodes whose id is not in the cached party table are skipped silently.
         if (party != null) {
            // it's a party
            if (party.isGroup()) {
               // it's a group
               addUsers(party, partyTable, partyRelTable, userIDs);
            } else {
               // normal user
               userIDs.add(id);
            }
         }
      }

      return userIDs;
   }

   /**
    * Add all child users within a group into the user ids set. If a subgroup is detected
    * this method is called recursively.
    *
    * @param group          The current group
    * @param partyTable     The party table
    * @param partyRelTable  The partyrel table
    * @param result         The collected user ids
    */
   private void addUsers(Party group, CachedTable<Party> partyTable, CachedTable<?> partyRelTable, Set<Integer> result) {
      // Scans every cached partyrel record once per group visited, so nested groups cost one full
      // scan per level.
      for (Object o : partyRelTable.getRecords()) {
         Partyrel<?> pr = (Partyrel<?>) o;

         if (pr.getParentId() != group.getId()) {
            continue;
         }

         // Assumes every child id of a relation has a cached party entry; a missing one would
         // throw here.
         Party child = partyTable.getEntry(Party.newPk(pr.getChildId()));
         if (child.isGroup()) {
            // it's a subgroup. add all child users
            addUsers(child, partyTable, partyRelTable, result);
         } else {
            // normal user
            result.add(pr.getChildId());
         }
      }
   }

}
