package com.evtator.client.javaclient.useradmin;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.misc.TreeNode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Windows > Edit User Groups: the user administration's tree of the logged-in client's party
 * table, a group (isgroup) with its users under it, each user also at the top.
 */
public class UserAdministrationComponentTest {

    @Test
    @SuppressWarnings("unchecked")
    public void groupHoldsItsUsers() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            // the tree initTreeTable fills (its next step, loading the users' assets, needs the window it docks in)
            Method treeContent = UserAdministrationComponent.class.getDeclaredMethod("createTreeContent");
            treeContent.setAccessible(true);
            // Each call builds a fresh component, so nothing carries over from the window.
            TreeNode<UserAdministrationComponent.NodeInfo> root = (TreeNode<UserAdministrationComponent.NodeInfo>) treeContent.invoke(new UserAdministrationComponent());
            List<String> top = new ArrayList<>();
            String members = null;
            for (TreeNode<UserAdministrationComponent.NodeInfo> node : root.getChildren()) {
                top.add(node.getInfo().getId() + (node.getInfo().isGroup() ? " group" : ""));
                if (node.getInfo().isGroup()) {
                    members = "";
                    for (TreeNode<UserAdministrationComponent.NodeInfo> member : node.getChildren()) {
                        members += member.getInfo().getId() + " ";
                    }
                }
            }
            // Child order is not asserted. The ids are sorted as strings, which puts "4" last.
            top.sort(null);
            assertEquals("[1, 250, 251 group, 4]", top.toString());
            // The members come from the group node; a second group would replace them.
            assertEquals("1 250 ", members);
        } finally {
            client.stop();
        }
    }
}
