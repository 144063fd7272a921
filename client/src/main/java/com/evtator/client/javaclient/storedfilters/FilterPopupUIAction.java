package com.evtator.client.javaclient.storedfilters;

import com.evtator.client.javaclient.uiactions.AssetSearchPopupUIAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.filter.FilterChangeEvent;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.filter.FilterServiceListener;
import com.evtator.client.support.filter.FilterUtil;
import com.evtator.client.support.filter.QueryFilter;
import com.evtator.client.support.filter.XMLQueryFilter;
import com.evtator.client.uisupport.actions.PopupUIAction;
import com.evtator.client.uisupport.actions.SelectorPopupComponent;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.xml.AXml;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.KeyStroke;

/**
 * UI action to display a popup menu with stored filter definitions.
 */
public class FilterPopupUIAction extends PopupUIAction<FilterPopupUIAction.FilterItem> {

/**
 * The collator used to sort the menu items.
 */
private static final Collator COMPARE = Collator.getInstance();

/**
 * The special item that switches off the filter.
 */
protected FilterItem noFilterItem = new NoFilterItem();

/**
 * Events of the filter service are listened.
 */
protected FilterServiceListener listener = new FilterServiceListener() {

	@Override
	public void filterChanged(FilterChangeEvent e)
	{
		// check if standard filter was changed
		if (!e.isStandardFilter()) {
			return;
		}
		// A null selection means the popup has not been built yet, so it is built regardless of
		// which filter changed.
		Object currentAction = getSelectedItem();
		if (currentAction == null) {
			rebuildPopup();
			updateEnabledState();
			return;
		}

		// get current filter id
		int oldQueryId = -1;
		// The "no filter" item also has id -1, so selecting it compares equal to a cleared filter.
		if (currentAction instanceof FilterItem) {
			oldQueryId = ((FilterItem)currentAction).getId();
		}

		// get query id to set
		int newQueryId = e.getFilter() != null ? e.getFilter().getId() : -1;

		// Rebuild only when the filter actually differs from the shown one; an identical id keeps
		// the current popup as is.
		if (oldQueryId != newQueryId) {
			rebuildPopup();
			updateEnabledState();
		}
	}

};

public FilterPopupUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
	super(appSession, window, actionXml);
	// The listener is registered with the window here and must be deregistered in dispose, or the
	// window keeps calling a disposed action.
	this.getAbstractWindow().registerService(FilterServiceListener.class, listener);
}

@Override
public void dispose() {
	this.getAbstractWindow().deregisterService(FilterServiceListener.class, listener);
	super.dispose();
}

@Override
protected PopupUIAction.PopupComponent<FilterItem> createPopupComponent(
	Collection<FilterItem> items, FilterItem selectedItem) {
	return new SelectorPopupComponent<FilterItem>(this, items, selectedItem);
}

@Override
protected void executeAction(FilterItem selectedItem) {
	// Identity check: the "no filter" item is the single instance created per action, and its
	// equals matches only itself.
	if (selectedItem == noFilterItem) {
		// no filter: switch the filter off
		FilterService filterService = window.getService(FilterService.class);
		if (filterService != null) {
			filterService.setFilter(null);
		}
	}
	else if (selectedItem != null) {
		// otherwise the selected filter object stores the real filter: get the asset pattern to set
		QueryFilter filter = selectedItem.getAssetFilter();
		FilterService filterService = window.getService(FilterService.class);
		if (filterService != null && filter != null) {
			logger.info("set stored filter: id=" + filter.getId() + ": " + filter.getTitle());
			filterService.setFilter(filter);
		}
	}
}

@Override
public void refresh()
{
	if (isInitialized()) {
		FilterService filterService = window.getService(FilterService.class);
		if (filterService != null) {
			int currentFilterId = -1;
			// currentItem is set by getItems; -1 covers the "no filter" item and a popup not built
			// yet.
			if (currentItem != null) {
				currentFilterId = currentItem.getId();
			}
			int filterId = filterService.getFilter() != null ? filterService.getFilter().getId() : -1;
			if (currentFilterId != filterId) {
				rebuildPopup();
			}
		}
	}
	super.refresh();
}

@Override
protected Collection<FilterItem> getItems()
{
	final FilterService filterService = window.getService(FilterService.class);
	// Defaults to the "no filter" item; replaced below only when a visible definition matches the
	// active filter id.
	currentItem = noFilterItem;
	List<FilterItem> filterItems = new ArrayList<FilterItem>();

	if (filterService == null) {
		return filterItems;
	}

	boolean onlyFilterMode = filterService.isOnlyFilterMode();

	// In only-filter mode the "no filter" entry is left out, so the user cannot switch filtering
	// off from this popup.
	if (!onlyFilterMode) {
		filterItems.add(noFilterItem);
	}
	int currentFilterId = filterService.getFilter() != null ? filterService.getFilter().getId() : -1;
	UserParam filterDefs[] = FilterUtil.getVisibleFilters(appSession, filterService.getUserParamKey());

	if (filterService.isOnlyFilterMode() && filterDefs.length == 0) {
		logger.log(Level.WARNING, "'only-filter-mode' is true and at the same time no filter definitions were found. Please add filter definitions or switch 'only-filter-mode' off");
	}
	for (UserParam filterDef : filterDefs) {
		String title = filterDef.getName();
		KeyStroke shortcut = AssetSearchPopupUIAction.getShortcut(filterDef);
		if (shortcut != null) {
			title = title + " (" + UIUtilities.getKeyStrokeText(shortcut) + ")";
		}
		FilterItem action = new FilterItem(filterDef.getId(), title);
		filterItems.add(action);
		if (currentFilterId == filterDef.getId()) {
			currentItem = action;
		}
	}

	// Sorting uses the locale collator on the display titles, including any shortcut suffix, so
	// the "no filter" item with its empty title sorts first.
	Collections.sort(
		filterItems
		, new Comparator<FilterItem>() {
			@Override
			public int compare(FilterItem o1, FilterItem o2)
			{
				return COMPARE.compare(o1.toString(), o2.toString());
			}
		}
	);

	return filterItems;
}

@Override
public boolean calculateEnabledState()
{
	// no window service
	//
	FilterService filterService = window.getService(FilterService.class);
	if (filterService == null) {
		return false;
	}

	// check only filter mode
	//
	UserParam filterDefs[] = FilterUtil.getVisibleFilters(appSession, filterService.getUserParamKey());

	// In only-filter mode with no definitions there is nothing to pick and no way to switch off,
	// so the action is disabled.
	if (filterService.isOnlyFilterMode() && filterDefs.length == 0) {
		return false;
	}

	// disable if popup is disabled
	//
	return super.calculateEnabledState();
}

@Override
protected void rebuildPopup()
{
	// get service
	FilterService filterService = window.getService(FilterService.class);
	if (filterService != null) {
		// check existence of filter
		//
		int filterId = filterService.getFilter() != null ? filterService.getFilter().getId() : -1;
		// Ids below zero mean no stored filter; only stored ones are checked against the cache.
		if (filterId >= 0) {
			CachedTables cachedTables = appSession.getCachedTables();
			if (cachedTables == null) {
				return;
			}
			CachedTable<UserParam> table = cachedTables.getTable(UserParam.class);
			// A stored filter deleted from the user_param table is cleared from the service before
			// the popup is rebuilt, so the popup never selects a missing entry.
			if (table.getEntry(UserParam.newPk(filterId)) == null) {
				filterService.setFilter(null);
			}
		}
	}
	super.rebuildPopup();
}

@Override
public void cachedTableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords)
{
	if ("user_param".equals(tableName)) {
		rebuildPopup();
	}
}

/**
 * UI action to reference a stored filter.
 */
protected class FilterItem {

	private final int id;
	private final String title;

	/**
	 * Default constructor to create the special 'NoFilter' item.
	 * The title is an empty string and the ID is -1.
	 */
	protected FilterItem() {
		this.id = -1;
		this.title = "";
	}

	/**
	 * Get an appropriate {@link QueryFilter} object to reference the stored filter of the item.
	 *
	 * @return Get the filter, may be <code>null</code>.
	 */
	public QueryFilter getAssetFilter() {
		// The "no filter" item, id -1, has no stored definition.
		if (this.id < 0) {
			return null;
		}
		UserParam userParam = ApplicationSession.getSession().getCachedTables().getEntry(UserParam.newPk(this.id));
		if (userParam == null) {
			logger.warning("filter with id " + this.id + " does no longer exist");
			return null;
		}
		// The search XML is taken to be the first child element of the params.
		AXml searchXml = userParam.getParams().getFirstChildElement();
		if (searchXml == null) {
			logger.warning("filter with id " + this.id + " has no search XML attached");
			return null;
		}
		return new XMLQueryFilter(this.id, this.title, searchXml);
	}

	/**
	 * Constructor requires the ID of the stored pattern and a title string.
	 *
	 * @param queryId The stored pattern's id.
	 * @param title The title of the item to display.
	 */
	public FilterItem(int queryId, String title) {
		this.id = queryId;
		this.title = title;
	}

	/**
	 * Get the described stored pattern's ID.
	 *
	 * @return The id of the described pattern.
	 */
	public int getId() {
		return this.id;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof FilterItem)) {
			return false;
		}
		// Any item compared with the "no filter" item is unequal, even one whose id is -1.
		if (obj == FilterPopupUIAction.this.noFilterItem) {
			return false;
		}
		else {
			return this.id == ((FilterItem)obj).id;
		}
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals: equal items share an id.
		return this.id;
	}

	@Override
	public String toString()
	{
		return this.title;
	}
};

/**
 * The special item that switches off the filter
 */
protected class NoFilterItem extends FilterItem {

	protected NoFilterItem() {
		super();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this;
	}
};

}
