/*
 * Builds a menu of asset queries for the user-administration tree, shown as a popup below the
 * clicked control or added as a submenu to a context menu. Each call to createMenu makes fresh
 * entries. One entry hands off to the WorkFlowTargetQueryController service. The other builds an
 * OR query over the asset IDs of the selected nodes. Each entry fixes its enabled state from the
 * selection at the moment the menu is built.
 */
package com.evtator.client.javaclient.useradmin;

import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.javaclient.useradmin.UserAdministrationComponent.NodeInfo;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Xml;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ShowAssetsUIAction extends UIAction {

	private UserAdministrationComponent component;
	/**
	 * Comes from the "new-window" attribute of the action XML and defaults to false; the
	 * associated-asset entry uses it.
	 */
	private boolean openInNewWindow;

	public ShowAssetsUIAction(ApplicationSession appSession, AppWindow window, AXml xml) {
		super(appSession, window, xml);
		openInNewWindow = xml.getAttrBoolean("new-window", false);
	}

	@Override
	public void initPhase2() {
		super.initPhase2();
		// component is null until this phase runs. The associated-asset entry checks for null in
		// both its enabled test and its action, so a menu built earlier is disabled and does
		// nothing.
		component = (UserAdministrationComponent)getComponent();
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
		JMenu menu = createMenu();
		Component c = null;
		// The popup opens at x 0 and y equal to the source's height, so it sits just below the
		// control; a source that is not a Component gets no menu.
		if (e.getSource() instanceof Component) {
			c = (Component)e.getSource();
			UIUtilities.showPopupMenu(menu.getPopupMenu(), c, 0, c.getHeight());
		}
	}

	private JMenu createMenu() {
		JMenu menu = new JMenu(this);

		WorkFlowTargetQueryController wf = getService(WorkFlowTargetQueryController.class);
		menu.add(new QueryTasksAction(wf));
		menu.add(new QueryAssociatedAssetAction());

		return menu;
	}

	@Override
	public JComponent initContextMenuItem2(JMenuItem menuItem, JComponent menuOrPopup, AXml xml, AbstractApplication appSession) {
		JMenu subMenu = createMenu();
		menuOrPopup.add(subMenu);
		return subMenu;
	}

	@Override
	public boolean calculateEnabledState() {
		return true;
	}

	@Override
	public boolean hasMenu() {
		return true;
	}

	private class QueryTasksAction extends AbstractAction {
		private final WorkFlowTargetQueryController wf;
		public QueryTasksAction(WorkFlowTargetQueryController wf) {
			super(ApplicationSession.getSession().getLocalizedString("user-admin-view-associated-assets"));
			this.wf = wf;
			// A null controller leaves the entry disabled, and actionPerformed then ignores
			// clicks.
			setEnabled(wf != null ? wf.isEnabled() : false);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			if (wf != null) {
				boolean openInNewWindow = actionXml.getAttrBoolean("new-window", false);
				wf.showAssignedAssets(openInNewWindow);
			}
		}
	}

	private class QueryAssociatedAssetAction extends AbstractAction {

		public QueryAssociatedAssetAction() {
			super(ApplicationSession.getSession().getLocalizedString("user-admin-view-user-asset"));
			setEnabled(calcIsEnabled());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (component == null) {
				return;
			}
			// Each selected node with a non-negative party asset ID adds one asset.id condition
			// under a shared OR node; for IDs 12, -1 and 40 the query matches asset 12 or asset
			// 40.
			XMLAssetQuery query = new XMLAssetQuery();
			Xml orNode = query.createOr();
			List<TreeNode<NodeInfo>> selectedElements = component.getTreeTable().getSelectedElements();
			for (TreeNode<NodeInfo> node : selectedElements) {
				if (node.getInfo().getPartyAssetID() >= 0l) {
					query.addCondition(orNode, "evtator:asset.id", node.getInfo().getPartyAssetID());
				}
			}

			AssetQueryWindow4.openNewQuery(query, window, openInNewWindow);
		}

		/**
		 * Applies the same non-negative test as actionPerformed, so the entry is enabled only
		 * when, at build time, the query would get at least one condition.
		 */
		private boolean calcIsEnabled() {
			if (component == null) {
				return false;
			}

			List<TreeNode<NodeInfo>> selectedElements = component.getTreeTable().getSelectedElements();
			for (TreeNode<NodeInfo> node : selectedElements) {
				if (node.getInfo().getPartyAssetID() >= 0l){
					return true;
				}
			}
			return false;

		}

	}

}
