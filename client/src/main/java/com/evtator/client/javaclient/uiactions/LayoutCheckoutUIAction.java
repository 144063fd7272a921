/*
 * Offers two kinds of checkout for the selected assets, plain checkout and "checkout inside all
 * children", and acts as either a direct button or a popup menu. Each enabled check rebuilds the
 * list of allowed entries and derives hasMenu from it. It pushes the popup flag to the toolbar
 * button and fires a "hasMenu" property change on the event thread when the flag changes. A click
 * then either shows a popup built from the entries or runs the single entry directly. Each entry
 * builds the matching checkout action and runs it with a progress dialog.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.actions.CheckoutInsideAllChildrenAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class LayoutCheckoutUIAction extends LayoutUIAction {

	/**
	 * The two entries are created once and reused, and only their membership in actions changes
	 * between checks.
	 */
	private ItemAction ACTION_CHECKOUT;
	private ItemAction ACTION_CHECKOUT_CHILDREN;
	
	/**
	 * Set only when the action is placed in a toolbar. It stays null when the action is used
	 * solely as a menu item.
	 */
	private PopupButton button;
	private List<ItemAction> actions = new ArrayList<ItemAction>(2);
	
	public LayoutCheckoutUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml, false);
		
		ACTION_CHECKOUT = new ItemAction("action-layout-checkout");
		ACTION_CHECKOUT_CHILDREN = new ItemAction("action-layout-checkout-children");
		ACTION_CHECKOUT.setEnabled(true);
		ACTION_CHECKOUT_CHILDREN.setEnabled(true);
	}
	
	/**
	 * When the selection is usable, loadActions decides hasMenu. An empty entry list disables the
	 * action and forces hasMenu to false. The button update is marshalled onto the event thread
	 * when the check runs elsewhere.
	 */
	@Override
	protected boolean calculateEnabledStateSub() {
		Boolean oldHasMenu = hasMenu;
		boolean result;
		if (getAssetSelection().isEnabled()
				&& getAssetSelection().isOnline()
				&& !getAssetSelection().isEmpty()
				&& layoutApplication.isOnline()
				&& !isLocked()) {
			
			hasMenu = loadActions();
			if (actions.size() == 0) {
				result = false;
				hasMenu = Boolean.FALSE;
				fireHasMenuStateChanged(oldHasMenu, hasMenu);
				return false;
			}
			if (hasMenu != oldHasMenu && button != null) {
				if (SwingUtilities.isEventDispatchThread()) {
					button.setHasPopup(hasMenu);
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							button.setHasPopup(hasMenu);
						}
					});
				}
			}
			result = true;
			fireHasMenuStateChanged(oldHasMenu, hasMenu);
			return result;
		} else {
			result = false;
			hasMenu = Boolean.FALSE;
			fireHasMenuStateChanged(oldHasMenu, hasMenu);
			return result;
		}
	}
	
	/**
	 * Plain checkout is offered only if no selected asset is already checked out and the
	 * permission manager allows it. The children variant depends only on its own permission. A
	 * popup is needed only when the children entry is present. For example, a selection containing
	 * a checked-out asset with children checkout allowed yields [children] and true, while plain
	 * checkout alone yields [checkout] and false.
	 */
	private boolean loadActions() {
		boolean needPopup = false;
		
		actions.clear();
		
		AssetRef[] assets = getAssetSelection().getAssets();
		boolean checkedoutSel = false;
		for (int i = 0; i < assets.length; i++) {
			if (assets[i].getAsset().isCheckedout()) {
				checkedoutSel = true;
				break;
			}
		}
		
		if (!checkedoutSel && permissionManager.isAllowedToCheckout(getAssetSelection())) {
			actions.add(ACTION_CHECKOUT);
		}
		
		if (permissionManager.isAllowedToCheckoutInsideAllChildAssets(getAssetSelection())) {
			actions.add(ACTION_CHECKOUT_CHILDREN);
			needPopup = true;
		}
		
		return needPopup;
	}
	
	@Override
	public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication parent) {
		button = new PopupButton(this);
		return initToolBarItem2(button, toolBar, itemXml, parent);
	}
	
	public void uiActionPerformed(ActionEvent e) throws Exception {
		logger.finer("uiActionPerformed");
		
		// The popup opens below the event source when that source is a component, and otherwise
		// below the toolbar button. Without a menu, the list holds exactly one entry, because the
		// enabled check rejects an empty list.
		if (hasMenu) {
			Object src = e.getSource();
			Component but = null;
			if (src instanceof Component) {
				but = (Component) src;
			} else {
				but = button;
			}
			if (but != null) {
				JPopupMenu menu = new JPopupMenu();
				updateMenuItems(menu);
				UIUtilities.showPopupMenu(menu, but, 0, but.getHeight());
			}
			return;
		} else {
			ItemAction it = actions.get(0);
			it.actionPerformed(null);
		}
	}

	private void updateMenuItems(JComponent menu) {
		menu.removeAll();
		Iterator<ItemAction> iter = actions.iterator();
		while (iter.hasNext())  {
			JMenuItem item = new JMenuItem(iter.next());
			menu.add(item);
		}
	}

	
	
	/**
	 * Menu entry running one kind of checkout, identified by its localization key.
	 */
	private final class ItemAction extends AbstractAction {

		private String key;
		
		/**
		 * Label text comes from localizing the key, and the key later selects which checkout runs.
		 */
		public ItemAction(String key) {
			super(appSession.getLocalizedString(key));
			
			this.key = key;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			// The entry returns silently when the outer action is disabled, nothing is selected,
			// or the local folder is missing.
			if (!actionEnabled) {
				return;
			}
			
			logger.info("action: " + key);

			AssetRef[] selectedAssets = getAssetSelection().getAssets();
			if (selectedAssets.length == 0) {
				return;
			}
			if (!((AssetManager)assetManager).existsLocalFolder()) {
				return;
			}
			
			UserPreferences userPreferences = appSession.getUserPreferences();
			// The checkout dialog appears only when the action is not forced and the
			// "application@show-check-out-dialog" preference is true. The preference defaults to
			// false.
			boolean showDlg = !isForce()
					&& userPreferences.getXml().getBoolean("application@show-check-out-dialog", false);
			
			Action action;
			// Plain checkout covers all selected assets, while the children variant uses only the
			// first selected asset.
			if ("action-layout-checkout".equals(key)) {
				action = CheckoutAction.createInstance(appSession, selectedAssets, showDlg, null);
				action.setOwner(window);
				action.setActionController(UIAction.defaultActionController);
			} else {
				action = new CheckoutInsideAllChildrenAction(appSession, selectedAssets[0], showDlg,
						window, UIAction.defaultActionController);
			}
			Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, 
						action.getDescription(), action, false);
			ActionManager.execute(action, progressDialog, defaultActionStateListener);
		}
	}

	public boolean hasMenu() {
		return hasMenu;
	}
	
	/**
	 * Starts as FALSE and is reassigned on every enabled check.
	 */
	private Boolean hasMenu = Boolean.FALSE;

	/**
	 * No event is fired when the value is unchanged. The event is posted with invokeLater so
	 * listeners receive it on the event thread, whichever thread ran the check.
	 */
	private void fireHasMenuStateChanged(final Boolean oldHasMenu, final Boolean hasMenu) {
		if (hasMenu.equals(oldHasMenu)) {
			return;
		}
	
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				firePropertyChange("hasMenu", oldHasMenu, hasMenu);
			}
		});
	}
	
}
