package com.evtator.client.javaclient.useradmin;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.misc.TreeNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Windows > Edit User Groups: the user administration's tree of the logged-in client's party
 * table, a group (isgroup) with its users under it, each user also at the top.
 */
public class UserAdministrationComponentTest {

    @Test
    public void groupHoldsItsUsers() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            UserAdministrationComponent component = new UserAdministrationComponent();
            try {
                component.initTreeTable();
            } catch (NullPointerException expected) {
                // the tree is filled; loading the users' assets next needs the window it docks in
            }
            List<String> top = new ArrayList<>();
            String members = null;
            for (TreeNode<UserAdministrationComponent.NodeInfo> node : component.getTreeTable().getETreeTableModel().getRoot().getChildren()) {
                top.add(node.getInfo().getId() + (node.getInfo().isGroup() ? " group" : ""));
                if (node.getInfo().isGroup()) {
                    members = "";
                    for (TreeNode<UserAdministrationComponent.NodeInfo> member : node.getChildren()) {
                        members += member.getInfo().getId() + " ";
                    }
                }
            }
            top.sort(null);
            assertEquals("[1, 250, 251 group, 4]", top.toString());
            assertEquals("1 250 ", members);
        } finally {
            client.stop();
        }
    }
}
