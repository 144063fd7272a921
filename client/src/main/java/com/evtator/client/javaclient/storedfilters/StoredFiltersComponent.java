/*
 * Shows the user's stored filters in a one-column dockable table and keeps the table selection in
 * step with the active filter of the FilterService, in both directions. Selecting a row builds an
 * XMLQueryFilter from that row's params and sets it on the service. Pressing Escape, clicking
 * below the rows or leaving no row selected clears the filter. When the change comes from the
 * service side (filter changed, active service switched, window realized), the selection is moved
 * instead, with the doFilter flag switched off so the selection listener does not push the change
 * back. Rows are loaded only while a FilterService is present, and are reloaded when the cached
 * "user_param" table changes.
 */
package com.evtator.client.javaclient.storedfilters;

import com.evtator.client.javaclient.uiactions.AssetSearchPopupUIAction;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.application.AppServiceAvailable;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.filter.FilterChangeEvent;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.filter.FilterServiceListener;
import com.evtator.client.support.filter.FilterUtil;
import com.evtator.client.support.filter.QueryFilter;
import com.evtator.client.support.filter.XMLQueryFilter;
import com.evtator.client.support.misc.LabelCellData;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.client.uisupport.etable.ColumnDataProviderWrapper;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ETableContextMenuHandler;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class StoredFiltersComponent extends AbstractDockableComponent implements Refreshable {

    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Built in initStoredFilterTable and replaced with a new instance when window definitions
     * change.
     */
    private ETable storedFiltersTable;

    private EScrollPane scrollPane;

    /**
     * The three listener fields are kept so dispose can detach them from the table.
     */
    private ListSelectionListener listSelectionListener;

    private KeyListener keyListener;

    private MouseAdapter mouseListener;

    private ApplicationSession appSession = ApplicationSession.getSession();

    /**
     * Guard for the selection listener: while false, selection changes do not reach the filter
     * service. Code that moves the selection itself (initFilterSelection, filterChanged, refresh)
     * turns it off for the duration.
     */
    private boolean doFilter = true;

    public StoredFiltersComponent() {
        // Layout regions: the toolbar goes NORTH and the table's scroll pane goes CENTER.
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        // The table must exist before the listeners are attached and the selection is set. The
        // listeners are in place before initFilterSelection runs, which is why that method
        // suppresses doFilter.
        initStoredFilterTable();

        context.installToolbar(getComponent(), BorderLayout.NORTH);

        registerServices();
        initListeners();
        initFilterSelection();
    }

    private void initStoredFilterTable() {
        String tableKey = "table-stored-filters";
        // Column layout preferences are stored per component instance under the table key.
        AXml prefElement = getContext().getInstancePreferences().create(tableKey);
        AXml dialogsXML = appSession.getDialogDefinitionXml();
        storedFiltersTable = new ETable(dialogsXML,
            tableKey, new ColumnDataProviderWrapper(new ColumnDataProvider() {

            // No-op: the table only displays stored filters and never writes cell edits back.
            @Override
            public void setValue(Object value, Object element, ColumnDef column) {
            }

            @Override
            public Object getValue(Object element, ColumnDef column) {
                UserParam storedFilter = (UserParam) element;
                if (column == null) {
                    return "";
                }
                // Only a column whose source is "@stored-filter" shows content: the filter icon
                // with the "name" attribute of the param's XML. Any other column, like a null
                // column, renders as an empty string.
                if (column.source.getValue().equals("@stored-filter")) {
                    LabelCellData lcd = new LabelCellData();
                    lcd.setIcon(appSession.getIcon("filter"));
                    lcd.setText(storedFilter.xml().getAttr("name"));
                    return lcd;

                } else {
                    return "";
                }
            }
        }), prefElement);

        storedFiltersTable.setTrackViewportHeight(ScrollableComponent.TrackViewportSize.FILL_VIEWPORT);
        storedFiltersTable.setShowGrid(false);
        storedFiltersTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // No header row is shown.
        storedFiltersTable.setTableHeader(null);
        storedFiltersTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        scrollPane = new EScrollPane(storedFiltersTable);
        getComponent().add(scrollPane, BorderLayout.CENTER);
        storedFiltersTable.setContextMenuHandler(new ETableContextMenuHandler() {

            @Override
            public void handleContextMenuWillOpen(JPopupMenu popupMenu, MouseEvent event) {
                // The menu is emptied on each opening so the delete and edit actions are not added
                // again every time it opens.
                popupMenu.removeAll();
                UIAction delete = getContext().getUIActionController().getUIAction("filter-delete");
                UIAction edit = getContext().getUIActionController().getUIAction("filter-edit");
                popupMenu.add(delete);
                popupMenu.add(edit);
                popupMenu.show(getComponent(), event.getX(), event.getY());
            }

        });

    }

    /**
     * Does nothing when no FilterService is present, since the visible filters are looked up by
     * that service's user param key.
     */
    private void initTableData() {
        FilterService filterService = getContext().getService(FilterService.class);
        if (filterService != null) {

            UserParam[] filterDefs = FilterUtil.getVisibleFilters(appSession, filterService.getUserParamKey());
            ArrayList<UserParam> storedFilters = new ArrayList();
            for (UserParam userParam : filterDefs) {
                storedFilters.add(userParam);
            }

            this.storedFiltersTable.setElements(storedFilters, true);
        }
    }

    private void initFilterSelection() {
        // The previous flag value is restored in the finally block rather than set to true, so a
        // caller that has already switched filtering off keeps it off, even if an exception is
        // thrown.
        boolean doFilterOrg = doFilter;
        doFilter = false;
        try {
            FilterService filterService = getContext().getService(FilterService.class);
            if (filterService != null) {
                QueryFilter expandFilter = filterService.getFilter();
                // -1 means "no active filter", the same sentinel used throughout this class.
                int currentFilterId = -1;
                if (expandFilter != null) {
                    currentFilterId = expandFilter.getId();
                }
                if (currentFilterId == -1) {
                    storedFiltersTable.getSelectionModel().clearSelection();
                }
                // Selects the first row whose id matches. For example, with active filter id 7 and
                // rows with ids 3 and 7, row 1 is selected. If a non -1 id matches no row, the
                // current selection is left unchanged.
                for (int i = 0; i < storedFiltersTable.getRowCount(); i++) {
                    UserParam tableUserParam = (UserParam) storedFiltersTable.getETableModel().getElement(i);
                    if (currentFilterId == tableUserParam.getId()) {
                        storedFiltersTable.getSelectionModel().setSelectionInterval(i, i);
                        break;
                    }
                }
            }
        } finally {
            doFilter = doFilterOrg;
        }
    }

    private void initListeners() {

        listSelectionListener = new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events, for example during a mouse drag, are ignored, so only the
                // final selection applies a filter.
                if (!e.getValueIsAdjusting() && doFilter) {
                    doFilter();
                }
            }
        };
        storedFiltersTable.getSelectionModel().addListSelectionListener(listSelectionListener);

        keyListener = new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // The filter is also cleared explicitly, because clearing an already empty
                    // selection fires no selection event and so would not reach doFilter.
                    storedFiltersTable.clearSelection();
                    FilterService filterService = getContext().getService(FilterService.class);
                    if (filterService != null) {
                        filterService.setFilter(null);
                    }

                }
            }
        };
        storedFiltersTable.addKeyListener(keyListener);

        mouseListener = new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // A negative row means the press landed on empty table area below the rows. The
                // table fills the viewport, so such presses reach it.
                if (storedFiltersTable.rowAtPoint(e.getPoint()) < 0) {
                    storedFiltersTable.clearSelection();
                    FilterService filterService = getContext().getService(FilterService.class);
                    if (filterService != null) {
                        filterService.setFilter(null);
                    }
                }
            }
        };
        storedFiltersTable.addMouseListener(mouseListener);
    }

    private void registerServices() {

        CachedTablesListener cachedTablesListener = new CachedTablesListener() {

            @Override
            public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
                // Only changes to the "user_param" table reload the rows. The bulk tablesChanged
                // callback is ignored.
                if ("user_param".equals(tableName)) {
                    refresh();
                }
            }

            @Override
            public void tablesChanged() {
            }
        };

        getContext().registerService(CachedTablesListener.class, cachedTablesListener);

        getContext().registerService(FilterServiceListener.class, new FilterServiceListener() {

            @Override
            public void filterChanged(FilterChangeEvent e) {

                // Only standard filter changes move the selection. Other kinds of filter change
                // leave the table as it is.
                if (!e.isStandardFilter()) {
                    return;
                }

                boolean doFilterOrg = doFilter;
                StoredFiltersComponent.this.doFilter = false;
                try {
                    if (storedFiltersTable != null) {
                        // A null filter in the event maps to -1. In that case the selection is
                        // cleared and the UI actions are updated, and no row is matched unless one
                        // has id -1.
                        int newQueryId = e.getFilter() != null ? e.getFilter().getId() : -1;
                        for (int i = 0; i < storedFiltersTable.getRowCount(); i++) {
                            UserParam tableUserParam = (UserParam) storedFiltersTable.getETableModel().getElement(i);
                            if (newQueryId == -1) {
                                storedFiltersTable.clearSelection();
                                getContext().getUIActionController().updateUIActions();
                            }
                            // Stops at the first row with the new id. If there is no match, the
                            // existing selection stays.
                            if (newQueryId == tableUserParam.getId()) {
                                storedFiltersTable.getSelectionModel().setSelectionInterval(i, i);
                                break;
                            }

                        }
                    }
                } finally {
                    StoredFiltersComponent.this.doFilter = doFilterOrg;
                }
            }
        });

        // Rows are first loaded through this callback rather than in init, because the
        // FilterService may not be present yet.
        getContext().whenServiceAvailable(FilterService.class, new AppServiceAvailable<FilterService>() {

            @Override
            public void serviceAvailable(FilterService service) {
                StoredFiltersComponent.this.initTableData();
            }
        });

        getContext().addServiceListener(FilterService.class, new AppServiceListener<FilterService>() {

            @Override
            public void activeServiceChanged(FilterService previousService, FilterService newService) {
                // A newly active service may hold a different filter, so the selection is matched
                // again. The rows themselves are not reloaded here.
                if (newService != null) {
                    StoredFiltersComponent.this.initFilterSelection();
                }
            }
        });

        // Registering this instance as Refreshable lets other components trigger refresh().
        getContext().registerService(Refreshable.class, this);
    }

    /**
     * Applies the filter of the selected row to the filter service.
     */
    protected void doFilter() {
        // After disposal, selection events are ignored so no filter is set on a closed context.
        if (getContext().getState().isDisposed()) {
            return;
        }

        FilterService filterService = getContext().getService(FilterService.class);

        int currentRow = storedFiltersTable.getSelectedRow();
        if (currentRow > -1) {
            if (filterService != null) {
                UserParam selectedFilter = (UserParam) storedFiltersTable.getETableModel().getElement(currentRow);
                // Compared with the selected row's id to tell a real user choice from a selection
                // that already matches the active filter.
                int currentFilterId = filterService.getFilter() != null ? filterService.getFilter().getId() : -1;

                // reset?
                if (selectedFilter.getId() == -1) {
                    filterService.setFilter(null);
                    return;
                    // Programmatic selection from search bar : need not set filter
                } else if (currentFilterId != selectedFilter.getId()) {

                    // Get the filter XML from the params structure
                    AXml filterXml = selectedFilter.getParams();
                    if (filterXml != null) {
                        // The filter XML is the first child element of the params root. Missing
                        // params or a root with no child element both end in the filter being
                        // cleared.
                        filterXml = filterXml.getFirstChildElement();
                    }

                    // Don't apply empty filter
                    if (filterXml == null) {
                        filterService.setFilter(null);
                        // Apply new search
                    } else {
                        // Combine Name and Shortcut into a string for the title:
                        // "Name (Shortcut)" if shortcut is set "Name" if not.
                        String title = selectedFilter.getName();
                        // For example, a filter named "Open" with a shortcut gets the title "Open
                        // (<key text>)". Without a shortcut, the title stays "Open".
                        KeyStroke shortcut = AssetSearchPopupUIAction.getShortcut(selectedFilter);
                        if (shortcut != null) {
                            title += " (" + UIUtilities.getKeyStrokeText(shortcut) + ")";
                        }
                        logger.info("Set filter \"" + title + "\": id=" + selectedFilter);
                        filterService.setFilter(new XMLQueryFilter(selectedFilter.getId(), title, filterXml));
                    }
                }
            }
        } else if (filterService != null) {
            filterService.setFilter(null);
        }

        getContext().getUIActionController().updateUIActions();
    }

    @Override
    public void applicationEvent(ApplicationEvent event) {
        // Column definitions come from the dialog definitions XML, so the whole table is rebuilt.
        // The old scroll pane is removed, and new listeners are attached to the new table.
        if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey() && storedFiltersTable != null) {
            getComponent().remove(scrollPane);
            initStoredFilterTable();
            initListeners();
            // The selection is matched before the rows are loaded and again afterwards. The second
            // call is the one that can select a row among the freshly loaded elements.
            initFilterSelection();
            initTableData();
            initFilterSelection();
        }
    }

    @Override
    public void dispose() {
        // Only the current table's listeners are detached. The listeners registered with the
        // context are not removed here.
        super.dispose();
        if (storedFiltersTable != null) {
            storedFiltersTable.getSelectionModel().removeListSelectionListener(listSelectionListener);
            storedFiltersTable.removeKeyListener(keyListener);
            storedFiltersTable.removeMouseListener(mouseListener);
        }
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public void refresh() {
        // Skipped before the table is built and after disposal.
        if (storedFiltersTable != null && !getContext().getState().isDisposed()) {
            // Replacing the rows may change the selection, and that must not apply or clear a
            // filter. The finally block sets the flag to true, including on the early return
            // below.
            doFilter = false;
            try {
                FilterService filterService = getContext().getService(FilterService.class);
                // Without a filter service there is no user param key, so the rows are left as
                // they are, like in initTableData.
                if (filterService == null) {
                    return;
                }
                UserParam[] filterDefs = FilterUtil.getVisibleFilters(appSession, filterService.getUserParamKey());
                ArrayList<UserParam> storedFilters = new ArrayList<>();
                for (UserParam userParam : filterDefs) {
                    storedFilters.add(userParam);
                }
                storedFiltersTable.setElements(storedFilters, true);
                // Forces layout and painting after the element list is replaced.
                storedFiltersTable.revalidate();
                storedFiltersTable.repaint();
            } finally {
                doFilter = true;
            }
        }
    }

    @Override
    public void windowRealized() {
        super.windowRealized();
        // Matches the selection to the current filter again once the window is realized.
        initFilterSelection();
    }

}
