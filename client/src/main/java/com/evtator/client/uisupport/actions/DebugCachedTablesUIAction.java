package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.CachedTablesManager;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.logging.XMLLogger;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.support.profiler.ObjectProfileNode;
import com.evtator.support.profiler.ObjectProfiler;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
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
 * UIAction on menu/popup menu to call debug functions on cached tables.
 */
public class DebugCachedTablesUIAction extends UIAction implements CachedTablesListener {

	/** The table items of the menu. */
	private List<TableAction> tableActions = new ArrayList<TableAction>();
	/** The current context item. */
	private JMenu contextSubMenu;
	private JMenu subMenu;


	/**
	 * Creates a new instance.
	 *
	 * @param appSession Application session.
	 * @param window Owner window.
	 * @param actionXml AXml description of this UIAction.
	 */
	public DebugCachedTablesUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);

		// Registers for cached-table change notices so the context submenu can be rebuilt.
		// dispose() removes it again, so every instance has to be disposed to drop the manager's
		// reference to it.
		CachedTablesManager cachedTablesManager = getApplication().getCachedTablesManager();
		cachedTablesManager.addCachedTablesListener(this);

		// Sets the initial enabled state only after the listener is registered.
		updateEnabledState();
	}

	@Override
	public void dispose() {
		super.dispose();
		// Pairs with the registration in the constructor.
		getApplication().getCachedTablesManager().removeCachedTablesListener(this);
	}

	/**
	 * A submenu containing action items to call debug functions on cached tables.
	 *
	 * @param menu The current menu item.
	 * @param itemXml An XML node describing the item (uiaction).
	 *
	 * @return The submenu just built.
	 */
	@Override
	public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
		subMenu = new JMenu(this);
		subMenu.setText(getMenuText(itemXml, appManager));
		subMenu.setToolTipText(null);
		subMenu.setEnabled(isEnabled());
		menu.add(subMenu);
		final JMenu builtSubMenu = subMenu;
		// Only a JMenu parent fires menu events, so this is the only place the submenu's items get
		// filled. For any other parent no listener is added here.
		if (menu instanceof JMenu) {
			((JMenu)menu).addMenuListener(new MenuListener() {
				@Override
				public void menuSelected(MenuEvent e) {
					// Rebuilt on every opening so the list matches the tables cached at that
					// moment. The enabled state is refreshed after the rebuild.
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
		// A ContextSubMenuItem hides itself whenever it is disabled.
		contextSubMenu =  new ContextSubMenuItem(this);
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
		// Items are loaded after initContextMenuItem2 has placed the submenu. Setting the enabled
		// state last makes its visibility follow it.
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
			// Visibility is tied to the enabled state, so a disabled context submenu is not shown
			// at all.
			super.setEnabled(b);
			this.setVisible(b);
		}
	}

	@Override
	public boolean calculateEnabledState() {
		// Both conditions are needed because loadMenuItems and executeAction read the cached
		// tables.
		return appSession.isOnline() && appSession.getCachedTables() != null;
	}

	@Override
	public void tablesChanged() {
		// Only the context submenu is rebuilt on a change. The main submenu is rebuilt the next
		// time its parent opens.
		if(contextSubMenu != null) {
			loadMenuItems(contextSubMenu);
		}
	}

	// handled by tablesChanged()
	@Override
	public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {}

	@Override
	public void uiActionPerformed(ActionEvent e) {
		// Not called in this case.
	}

	/**
	 * Loads the menu with the actions.
	 */
	private void loadMenuItems(JMenu menu) {
		// Cleared first, so an early return when offline or without tables leaves an empty menu
		// rather than stale entries.
		menu.removeAll();
		tableActions.clear();

		if (!appSession.isOnline())
			return;
		CachedTables cachedTables = appSession.getCachedTables();
		if (cachedTables == null)
			return;

		// Sorted by name, so the menu order does not depend on the order getTables returns.
		ArrayList<String> allTables = new ArrayList<String>(cachedTables.getTables().size());
		for (CachedTable<?> table : cachedTables.getTables())
			allTables.add(table.getName());
		Collections.sort(allTables);

		TableAction action;
		// A null table name makes executeAction dump the whole cache. The separator keeps this
		// entry apart from the single tables.
		action = new TableAction("Alle Tabellen", null);
		menu.add(new JMenuItem(action));
		tableActions.add(action);
		menu.addSeparator();
		for (String table : allTables) {
			action = new TableAction(table, table);
			menu.add(new JMenuItem(action));
			tableActions.add(action);
		}
	}

	/**
	 * Executes the specified table action.
	 * @throws Exception exception.
	 */
	private void executeAction(String tableName) throws Exception {
		CachedTable<?> table = null;
		AXml xml;
		if(tableName == null) {
			// normalize works on a deep mutable copy, not on the XML returned by toDebugXml.
			xml = appSession.getCachedTables().toDebugXml().cloneMutableDeep();
		} else {
			table = appSession.getCachedTables().getTable(tableName);
			// The table can disappear between building the menu and the click. In that case
			// nothing is logged.
			if(table == null) {
				return;
			}
			xml = table.toDebugXml().cloneMutableDeep();
		}
		xml.normalize();
		ObjectProfileNode profile = ObjectProfiler.profile(xml);
		System.out.println(xml.toStringPretty());
		if(table == null) {
			// Integer division truncates, e.g. a profile size of 3500 logs "3KB" and anything
			// below 1024 logs "0KB".
			Debug.log("CachedTables - size=" + (profile.size() / 1024) + "KB", xml);
		} else {
			Debug.log(tableName + " - " + table.size() + " records,  size=" + (profile.size() / 1024) + "KB", xml);
		}
		// bring "Logs" window to front
		DockableComponent component = WindowRegistry.getComponentProvidingService(XMLLogger.class);
		if (component != null) {
			DockingUtil.componentToFront(component);
		}
		// The profile reference is dropped before asking for a collection, so the profiling tree
		// can be reclaimed. System.gc is only a request.
		profile = null;
		System.gc();
	}

	/**
	 * Action that logs the debug XML of one table or of all cached tables.
	 */
	private final class TableAction extends AbstractAction {

		/** The action's title. */
		private final String title;
		/** The table for the action, null for all tables. */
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
		 * Logs the debug XML of the table.
		 *
		 * @param e event.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Exceptions are shown in a dialog titled with the entry's title instead of
				// propagating into the Swing event thread.
				doAction(UIAction.isForce(e));
			}catch (Exception ex) {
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
