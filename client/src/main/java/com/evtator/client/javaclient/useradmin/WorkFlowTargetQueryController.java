/*
 * Runs an asset query for the workflow target of the single user selected in the tree table, and
 * reports whether that query can run. isEnabled and showAssignedAssets apply the same test:
 * exactly one selected element, and it is not a group. An entry enabled through isEnabled
 * therefore acts, unless the selection changes in between.
 */
package com.evtator.client.javaclient.useradmin;

import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.javaclient.useradmin.UserAdministrationComponent.NodeInfo;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.etreetable.ETreeTable;
import com.evtator.support.util.Check;

import java.util.List;

public final class WorkFlowTargetQueryController implements AppService {

	private AbstractWindow window;
	private ETreeTable<NodeInfo> treeTable;

	public WorkFlowTargetQueryController(AbstractWindow window, ETreeTable<NodeInfo> treeTable) {
		// Null arguments are rejected when the controller is built.
		Check.notNull(window, "window may not be null");
		Check.notNull(treeTable, "treeTable may not be null");
		this.window = window;
		this.treeTable = treeTable;
	}

	public void showAssignedAssets(boolean openInNewWindow) {
		List<TreeNode<NodeInfo>> selectedElements = treeTable.getSelectedElements();
		if (selectedElements.size() != 1) {
			return;
		}
		if (selectedElements.get(0).getInfo().isGroup()) {
			return;
		}

		XMLAssetQuery query = new XMLAssetQuery();
		// For a single selected user with id 7, the query matches assets whose
		// evtator:asset.wf_target is 7, opened in a new window or not according to the flag.
		int wfTarget = selectedElements.get(0).getInfo().getId();
		query.addCondition("evtator:asset.wf_target", wfTarget);
		AssetQueryWindow4.openNewQuery(query, window, openInNewWindow);
	}

	public boolean isEnabled() {
		List<TreeNode<NodeInfo>> selectedElements = treeTable.getSelectedElements();
		if (selectedElements.size() != 1) {
			return false;
		}
		if (selectedElements.get(0).getInfo().isGroup()) {
			return false;
		}
		return true;
	}

}
