package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.logging.XMLLogger;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * UIAction on menu/popup menu to call debug functions on a filtered version of cached tables.
 * <ul>
 *   <li>type: user (default), asset</li>
 * </ul>
 *
 * The context menu is reloaded every time it's opened.
 */
public class DebugFilteredCachedTablesUIAction extends AssetUIAction {

	/** The table items of the menu. */
	private List<TableAction> tableActions;
	/** The current context item. */
	private JMenu contextSubMenu;
	private JMenu subMenu;
	/** The filter type (user or asset). */
	private String type;

	/**
	 * Creates a new instance.
	 *
	 * @param appSession application session
	 * @param window the window of the UIAction
	 * @param actionXml uiaction node
	 */
	public DebugFilteredCachedTablesUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		// The type defaults to "user". Only the exact value "asset" switches to selection-based
		// filtering, and any other value behaves as user.
		type = actionXml.getAttr("type", "user");
		tableActions = new ArrayList<TableAction>();
	}

	/**
	 * A submenu containing action items to call debug functions on cached tables.
	 */
	@Override
	public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
		subMenu = new JMenu(this);
		subMenu.setText(getMenuText(itemXml, appManager));
		subMenu.setToolTipText(null);
		// Uses the enabled state as it is now. The listener below refreshes it each time the
		// parent menu opens.
		subMenu.setEnabled(isEnabled());
		menu.add(subMenu);
		final JMenu builtSubMenu = subMenu;
		if (menu instanceof JMenu) {
			((JMenu)menu).addMenuListener(new MenuListener() {
				@Override
				public void menuSelected(MenuEvent e) {
					// Rebuilt on every opening, then the enabled state is refreshed, which for
					// type "asset" depends on the current selection.
					loadMenuItems(builtSubMenu);
					updateEnabledState();
				}

				@Override
				public void menuCanceled(MenuEvent e) {
					// ignore
				}

				@Override
				public void menuDeselected(MenuEvent e) {
					// ignore
				}
			});
		}
		return builtSubMenu;
	}

	/**
	 * A submenu containing action items to call debug functions on cached tables.
	 * <p>
	 * The context menu is reloaded every time it's opened.
	 *
	 * @param menu The current menu item.
	 * @param itemXml An XML node describing the item (uiaction).
	 *
	 * @return The current item (menu).
	 */
	@Override
	public JComponent initContextMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
		// A ContextSubMenuItem hides itself whenever it is disabled, e.g. for type "asset" with
		// nothing selected.
		contextSubMenu = new ContextSubMenuItem(this);
		contextSubMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				loadMenuItems(contextSubMenu);
				updateEnabledState();
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				// ignore
			}
			@Override
			public void menuCanceled(MenuEvent e) {
				// ignore
			}
		});
		JComponent result = initContextMenuItem2(contextSubMenu, menu, itemXml, appManager);
		loadMenuItems(contextSubMenu);
		contextSubMenu.setEnabled(isEnabled());
		return result;
	}

	/**
	 * Inner class to make it possible to hide the context menu from outside if disabled.
	 */
	class ContextSubMenuItem extends JMenu {

		public ContextSubMenuItem(Action a) {
			super(a);
		}

		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			// Visibility is tied to the enabled state.
			this.setVisible(b);
		}
	}

	@Override
	public boolean calculateEnabledState() {
		// Beyond the base checks, type "asset" also needs a non-empty asset selection. This
		// matches getFilteredCachedTables, which returns null without one.
		if(super.calculateEnabledState() && appSession.isOnline() && appSession.getCachedTables() != null) {
			if("asset".equals(this.type)) {
                AssetSelection assetSelection = getSelection(AssetSelection.class);
                if(assetSelection == null || assetSelection.isEmpty()) {
                	return false;
                }
			}
			return true;
		}
		return false;
	}

	@Override
	public void uiActionPerformed(ActionEvent e) {
		// Not called in this case.
	}

	/**
	 * Loads the menu with the actions.
	 */
	private void loadMenuItems(JMenu menu) {
		menu.removeAll();
		tableActions.clear();
		// No cached-tables check is made here because the names come from
		// FilteredCachedTables.getTableNames, not from the session's tables.
		if (!appSession.isOnline()) {
			return;
		}

		// 20 is only the initial capacity. More names are still added.
		ArrayList<String> allTables = new ArrayList<String>(20);
		for (String tableName : FilteredCachedTables.getTableNames()) {
			allTables.add(tableName);
		}
		Collections.sort(allTables);

		TableAction action;
		// There is no "all tables" entry, so every entry dumps exactly one table.
		for (String table : allTables) {
			action = new TableAction(table, table);
			menu.add(new JMenuItem(action));
			tableActions.add(action);
		}
	}

	/**
	 * Gets the {@link FilteredCachedTables} for the domains of the selected assets (type "asset")
	 * or for the user (any other type).
	 *
	 * @return FilteredCachedTables, or null if type is "asset" and no assets are selected
	 */
	private FilteredCachedTables getFilteredCachedTables() {
		if("asset".equals(this.type)) {
			final AssetSelection assetSelection = getSelection(AssetSelection.class);
			if(assetSelection != null && !assetSelection.isEmpty()) {
				// Each domain of the selected assets is passed once, however many selected assets
				// share it.
				DomainAccess[] domains = AssetUtil.getUniqueDomains(assetSelection.getAssets());
				return appSession.getFilteredCachedTableGenerator(domains, true, false);
			}
		} else {
			return appSession.getFilteredCachedTableGenerator(false, true);
		}
		return null;
	}

	/**
	 * Executes the specified table action.
	 * @throws Exception exception.
	 */
	private void executeAction(String tableName) throws Exception {
		// Checked again at click time because the session can go offline after the menu was built.
		if(!appSession.isOnline()) {
			return;
		}
		FilteredCachedTables filteredCachedTables = getFilteredCachedTables();
		// Null when the type is "asset" and the selection became empty after the menu was built.
		if(filteredCachedTables == null) {
			return;
		}

		int count = 0;
		AXml xml;
		Iterable<AXml> records;
		records = filteredCachedTables.getRecordsAsXml(tableName, null, null);
		xml = AXml.createElement("table").setAttr("name", tableName);
		// Records are counted while iterating because the Iterable gives no size, e.g. 12 records
		// yield size="12".
		for (AXml record : records) {
			// Each record is appended as a deep mutable copy.
			xml.appendChild(record.cloneMutableDeep());
			count++;
		}
		xml.setAttr("size", count);
		xml.normalize();
		Debug.log(tableName + " - " + count + " records", xml);
		// bring "Logs" window to front
		DockableComponent component = WindowRegistry.getComponentProvidingService(XMLLogger.class);
		if (component != null) {
			DockingUtil.componentToFront(component);
		}
	}

	/**
	 * Action that logs all records of a filtered table.
	 */
	private final class TableAction extends AbstractAction {

		/** The action's title. */
		private final String title;
		/** The table for the action. */
		private final String tableName;

		/**
		 * Creates a new instance.
		 */
		public TableAction(String title, String tableName) {
			super(title);

			this.title = title;
			this.tableName = tableName;
		}

		/**
		 * Retrieves all records of the current table.
		 *
		 * @param e event.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				doAction(UIAction.isForce(e));
			}catch (Exception ex) {
				// Exceptions are shown in a dialog titled with the table name instead of
				// propagating into the Swing event thread.
				ExceptionDialog.showDialog(window, ex, title, logger);
			}
		}

		/**
		 * Do action.
		 *
		 * @throws Exception exception.
		 */
		private void doAction(boolean force) throws Exception {
			executeAction(tableName);
		}
	}
}
