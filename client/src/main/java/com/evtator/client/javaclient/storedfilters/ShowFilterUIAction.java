/*
 * Builds a submenu with one entry per visible stored filter for the window's filter-service key;
 * choosing an entry reads that filter's search XML from the cached user-param table and sets it on
 * the filter service. The submenu is created in the constructor, handed to the host menu by
 * initMenuItem, and refilled on each refresh and whenever the user_param cached table changes
 * while the session is online. The action registers itself with the cached-tables manager when
 * constructed and removes itself in dispose.
 */
package com.evtator.client.javaclient.storedfilters;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.CachedTablesManager;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.filter.FilterUtil;
import com.evtator.client.support.filter.QueryFilter;
import com.evtator.client.support.filter.XMLQueryFilter;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The action creates a menu with items for all loaded search definitions.
 */
@SuppressWarnings("serial")
public class ShowFilterUIAction extends AbstractFilterUIAction implements CachedTablesListener
{

/**
 * Single submenu shared by every menu this action is installed in; each reload replaces its items.
 */
JMenu subMenu;

public ShowFilterUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
	super(appSession, window, actionXml);
	subMenu = new JMenu(appSession.getLocalizedString("action-filter-filter"));

	// Registration makes tableChanged fire for cached-table updates; dispose must undo it.
	CachedTablesManager cachedTablesManager = AbstractUIApplication.getInstance().getCachedTablesManager();
	cachedTablesManager.addCachedTablesListener(this);
}

@Override
public void refresh()
{
	// Refilled before the base refresh so the entries match the current filter list.
	loadMenuItems(subMenu);
	super.refresh();
}

@Override
public void uiActionPerformed(ActionEvent e) throws Exception
{
	// never called
}

@Override
public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager)
{
	// The shared submenu is returned instead of a new item, with its tooltip cleared and always
	// enabled.
	subMenu.setText(getMenuText(itemXml, appManager));
	subMenu.setToolTipText(null);
	subMenu.setEnabled(true);
	menu.add(subMenu);
	return subMenu;
}

/**
 * Remove all items from the menu and add items for all search definitions.
 * @param menu The menu.
 */
private void loadMenuItems(JMenu menu)
{

	// Existing items are removed first so repeated loads never duplicate entries; without a filter
	// service the menu stays empty.
	menu.removeAll();
	FilterService filterService = window.getService(FilterService.class);
	if (filterService == null) {
		return;
	}
	UserParam[] searchDefs = FilterUtil.getVisibleFilters(appSession, filterService.getUserParamKey());
	for (int i=0; i<searchDefs.length; i++) {
		UserParam queryDef = searchDefs[i];
		AXml filterXml = queryDef.getParams();
		if (filterXml != null) {
			filterXml = filterXml.getFirstChildElement();
		}
		// Each entry gets its own action XML carrying the stored name and the Windows and Mac
		// shortcut attributes.
		AXml actionXml = AXml.createElement("action");
		actionXml.setAttr("title", queryDef.getName());
		actionXml.setAttr("shortcut-win", queryDef.xml().getAttr("shortcut_win"));
		actionXml.setAttr("shortcut-mac", queryDef.xml().getAttr("shortcut_mac"));
		// The item's action keeps only the record id and name; the filter XML is looked up again
		// when it is chosen.
		JMenuItem menuItem = new JMenuItem(new ApplyStoredFilterUIAction(queryDef.getId(), queryDef.getName(), window, appSession, actionXml));
		menu.add(menuItem);
	}
}

@Override
public void tableChanged(java.lang.String tableName, Collection<CachedTables.RecordEvent> changedRecords)
{
	// Only user_param changes matter, and they are skipped while offline until the next refresh.
	if ( tableName.equals("user_param") ) {
		if (appSession.isOnline()) {
			loadMenuItems(subMenu);
		}
	}
}

@Override
public void tablesChanged()
{
	// not required
}

@Override
public void dispose()
{
	super.dispose();

	// Deregistered after the base disposal so no further table events reach a disposed action.
	CachedTablesManager cachedTablesManager = AbstractUIApplication.getInstance().getCachedTablesManager();
	cachedTablesManager.removeCachedTablesListener(this);
}

/**
 * Menu action for one stored filter, identified by its user-param id.
 */
private static final class ApplyStoredFilterUIAction extends UIAction
{
	private int	id;
	private String title;

	ApplyStoredFilterUIAction(int id, String title, AppWindow window, ApplicationSession appSession, AXml actionXml)
	{
		super(appSession, window, actionXml);

		this.id = id;
		this.title = title;
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception
	{
		FilterService filterService = window.getService(FilterService.class);
		if (filterService != null)
		{
			// A null filter, from a deleted record or one without search XML, leaves the current
			// filter unchanged.
			QueryFilter filter = getAssetFilter();
			if (filter != null) {
				logger.info("set stored filter: id=" + this.id + ": " + this.title);
				filterService.setFilter(filter);
			}
		}
	}

	private QueryFilter getAssetFilter()
	{
		// The cache is read at click time, so a filter deleted after the menu was built only logs
		// a warning.
		UserParam userParam = ApplicationSession.getSession().getCachedTables().getEntry(UserParam.newPk(this.id));
		if (userParam == null) {
			logger.warning("filter with id " + this.id + " does no longer exist");
			return null;
		}
		// The first child element of params holds the search XML, the layout the save action
		// writes.
		AXml filterXml = userParam.getParams().getFirstChildElement();
		if (filterXml == null) {
			logger.warning("filter with id " + this.id + " has no search XML attached");
			return null;
		}
		return new XMLQueryFilter(this.id, this.title, filterXml);
	}
}
}
