/*
 * Lists the user's visible stored search definitions in a headerless, single-selection table and
 * runs the selected one through the active asset query service. User selection changes reach
 * doSearch() through a list selection listener. A shared doSearch flag stops that path while the
 * selection is changed by code: when syncing with the service's current query, refreshing, or
 * clearing. A service listener and an active-service listener keep the selected row matched to the
 * current query's id. init must build the table first, because the colors, listeners and initial
 * selection all read storedQueriesTable.
 */
package com.evtator.client.javaclient.storedqueries;

import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.AppServiceUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.AbstractAssetQueryServiceListener;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.AssetQueryInterface.AssetQueryServiceListener;
import com.evtator.client.support.assetquery.AssetQueryInterface.ExecutionParams;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.misc.AssetQuerySupport;
import com.evtator.client.support.misc.AssetQuerySupport.VisibleSearchDefListener;
import com.evtator.client.support.misc.LabelCellData;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.client.uisupport.etable.ColumnDataProviderWrapper;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ETableContextMenuHandler;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * View to display the stored searches and start them.
 */
public class StoredQueriesComponent extends AbstractDockableComponent implements Refreshable {

    private static final Logger logger = Logger.getLogger(StoredQueriesComponent.class.getName());

    private ApplicationSession  appSession    = ApplicationSession.getSession();

    private ETable              storedQueriesTable;

    private ListSelectionListener listSelectionListener;

    private MouseAdapter        mouseListener;

    private KeyListener         keyListener;

    /**
     * When false, selection changes do not execute a query; code that changes the selection itself
     * turns it off and turns it back on in a finally block.
     */
    private boolean             doSearch      = true;

    /**
     * Active colors are copied from the table's defaults at init, inactive ones come from Colors;
     * changeSelectionBackground swaps between the two pairs on focus changes.
     */
    private Color               activeSelectionBackground;

    private Color               activeSelectionForeground;

    private Color               inactiveSelectionBackground;

    private Color               inactiveSelectionForeground;

    /**
     * Kept so dispose can unregister it from AssetQuerySupport.
     */
    private VisibleSearchDefListener visibleSearchDefListener;

    // =================================================================================================================

    /**
     * Constructor
     */
    public StoredQueriesComponent() {
        // BorderLayout holds the table's scroll pane in CENTER and the toolbar in NORTH.
        super(new JPanel(new BorderLayout()));
    }

    // =================================================================================================================

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        // The table must exist before its selection colors are read and before listeners attach to
        // its selection model.
        initStoredQueriesTable();
        activeSelectionBackground = storedQueriesTable.getSelectionBackground();
        activeSelectionForeground = storedQueriesTable.getSelectionForeground();
        inactiveSelectionBackground = Colors.getListSelectionBackgroundInactive();
        inactiveSelectionForeground = Colors.getListSelectionForegroundInactive();

        initListeners();
        registerServices();
        // Listeners are already installed here, so a matching row fires doSearch(); it returns
        // early because the selected id equals the service's current query id.
        initQuerySelection();
    }

    private void initStoredQueriesTable() {

        // The same key names the instance preference element and selects the column definitions in
        // the dialog definition XML.
        String tableKey = "table-stored-queries";
        
        AXml prefElement = getContext().getInstancePreferences().create(tableKey);
        AXml dialogsXML = ApplicationSession.getSession().getDialogDefinitionXml();
        storedQueriesTable = new ETable(dialogsXML, tableKey, new ColumnDataProviderWrapper(new ColumnDataProvider() {

            // Cells are read-only, so edited values are discarded.
            @Override
            public void setValue(Object value, Object element, ColumnDef column) {
            }

            @Override
            public Object getValue(Object element, ColumnDef column) {
                UserParam storedQuery = (UserParam) element;

                // A null column gets an empty string.
                if (column == null)
                    return "";

                // Only a column whose source is "@stored-query" shows content: the "find" icon
                // plus the element's name attribute. Every other column renders blank.
                if (column.source.getValue().equals("@stored-query")) {
                    LabelCellData lcd = new LabelCellData();

                    lcd.setIcon(appSession.getIcon("find"));
                    lcd.setText(storedQuery.xml().getAttr("name"));
                    return lcd;
                } else
                    return "";
            }

        }), prefElement);

        storedQueriesTable.setShowGrid(false);
        storedQueriesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        storedQueriesTable.setTrackViewportHeight(ScrollableComponent.TrackViewportSize.FILL_VIEWPORT);

        // With the header removed, only the rows are shown.
        storedQueriesTable.setTableHeader(null);

        storedQueriesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        EScrollPane scrollPane = new EScrollPane(storedQueriesTable);
        getComponent().add(scrollPane, BorderLayout.CENTER);

        // The visible definitions are copied into a new list before being handed to the table.
        Collection<UserParam> searchDefs = AssetQuerySupport.getVisibleSearchDefs(appSession);
        List<UserParam> storedQueries = new ArrayList<UserParam>(searchDefs);
        storedQueriesTable.setElements(storedQueries, true);

        storedQueriesTable.setContextMenuHandler(new ETableContextMenuHandler() {

            @Override
            public void handleContextMenuWillOpen(JPopupMenu popupMenu, java.awt.event.MouseEvent e) {
                // The menu is rebuilt on every opening, so removeAll keeps earlier items from
                // piling up. Delete and edit are added whichever row was clicked.
                popupMenu.removeAll();

                UIAction delete = getContext().getUIActionController().getUIAction("stored-search-delete-action");
                UIAction edit = getContext().getUIActionController().getUIAction("stored-search-edit-action");

                popupMenu.add(delete);
                popupMenu.add(edit);

                popupMenu.show(getComponent(), e.getX(), e.getY());
            }

        });

        // The toolbar goes into the NORTH slot of the same panel that holds the table.
        getContext().installToolbar(getComponent(), BorderLayout.NORTH);
    }

    private void registerServices() {

        getContext().registerService(AssetQueryServiceListener.class, new AbstractAssetQueryServiceListener() {

            @Override
            public void searchDefinitionChanged(AssetQueryInterface service, AssetQuery query) {
                // Selecting the row that matches the new definition must not execute it again. The
                // flag is forced back to true afterwards, not restored to its earlier value.
                doSearch = false;
                try {
                    if (storedQueriesTable != null) {
                        // Events from any service other than the currently active one are ignored.
                        if (AppServiceUtil.isSameServiceImpl(service, getContext().getService(AssetQueryInterface.class)))
                        {
                            // find stored search id in table and select it if found, clear the selection if there is
                            // no stored search
                            int newQueryId = (query != null) ? query.getId() : -1;
                            // Id -1 clears the selection on the first pass. A matching id selects
                            // that row only. If no row matches, the existing selection is left
                            // unchanged; an empty table skips the loop entirely.
                            for (int i = 0; i < storedQueriesTable.getRowCount(); i++) {
                                UserParam tableUserParam = (UserParam) storedQueriesTable.getETableModel().getElement(i);

                                if (newQueryId == -1) {
                                    clearSelection();
                                    getContext().getUIActionController().updateUIActions();
                                    break;
                                } else if (newQueryId == tableUserParam.getId()) {
                                    storedQueriesTable.getSelectionModel().setSelectionInterval(i, i);
                                    break;
                                }
                            }
                        }
                    }
                } finally {
                    doSearch = true;
                }
            }

        });

        getContext().addServiceListener(AssetQueryInterface.class, new AppServiceListener<AssetQueryInterface>() {

            @Override
            public void activeServiceChanged(AssetQueryInterface previousService,
                    AssetQueryInterface newService)
            {
                // When another query service becomes active, the selection is synced to that
                // service's current query.
                initQuerySelection();
            }

        });

        // register Refreshable service
        getContext().registerService(Refreshable.class, this);
    }

    /**
     * Selects the row whose id equals the active service's current query id. Example: current id 7
     * held in row 2 selects rows 2 to 2 and returns, skipping the color change. With no service,
     * nothing happens.
     */
    private void initQuerySelection() {
        AssetQueryInterface queryService = getContext().getService(AssetQueryInterface.class);
        if (queryService != null) {
            AssetQuery currentSearch = queryService.getCurrentQuery();

            int currentSearchId = -1;
            if (currentSearch != null)
                currentSearchId = currentSearch.getId();

            if (currentSearchId == -1) {
                clearSelection();
            } else {
                for (int i = 0; i < storedQueriesTable.getRowCount(); i++) {
                    UserParam tableUserParam = (UserParam) storedQueriesTable.getETableModel().getElement(i);

                    if (currentSearchId == tableUserParam.getId()) {
                        storedQueriesTable.getSelectionModel().setSelectionInterval(i, i);
                        return;
                    }
                }
            }

            // Reached when there is no current query or no row matches it; the selection colors
            // are set to their inactive pair.
            changeSelectionBackground(false);
        }
    }

    private void initListeners() {

        // Any change to the visible definitions reloads the table through refresh().
        visibleSearchDefListener = new VisibleSearchDefListener() {
            @Override
            public void visibleSearchDefChanged() {
                refresh();
            }
        };
        AssetQuerySupport.addVisibleSearchDefListener(visibleSearchDefListener);

        listSelectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate adjusting events are skipped, so a search starts only after the
                // selection settles.
                if (!e.getValueIsAdjusting()) {
                    if (doSearch)
                        doSearch();
                    // UI actions are updated even when searching is suppressed, so actions such as
                    // delete and edit follow the selection.
                    getContext().getUIActionController().updateUIActions();
                }
            }
        };
        storedQueriesTable.getSelectionModel().addListSelectionListener(listSelectionListener);

        keyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Escape clears the table selection without searching and also clears the
                // service's current query.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    clearSelection();
                    AssetQueryInterface queryService = getContext().getService(AssetQueryInterface.class);
                    if (queryService != null)
                        queryService.clearQuery();
                }
            }
        };
        storedQueriesTable.addKeyListener(keyListener);

        mouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A press outside any row (rowAtPoint returns -1) clears the selection.
                if (storedQueriesTable.rowAtPoint(e.getPoint()) < 0) {
                    clearSelection();
                }
            }
        };
        storedQueriesTable.addMouseListener(mouseListener);
    }

    /**
     * Clear selection without calling doSearch().
     */
    private void clearSelection() {
        // The previous value is restored rather than forced to true. Inside another suppressed
        // section, such as searchDefinitionChanged, searching therefore stays off.
        boolean wasSearch = doSearch;
        doSearch = false;

        try {
            storedQueriesTable.clearSelection();
        } finally {
            doSearch = wasSearch;
        }
    }

    /**
     * Call service to start the search selected in list view.
     */
    protected void doSearch() {

        // Selection events can still arrive after disposal; they are ignored.
        if (getContext().getState().isDisposed()) {
            return;
        }

        // Nothing is executed when no row is selected.
        int currentRow = storedQueriesTable.getSelectedRow();
        if (currentRow == -1)
            return;
        
        UserParam selectedQuery = (UserParam) storedQueriesTable.getETableModel().getElement(currentRow);

        // Is empty defined search.
        if (selectedQuery.getId() == -1)
            return;

        boolean isAssetQuery;
        AXml prefsXml = appSession.getUserPreferences().getXml();
        // Missing preference defaults to false, meaning searches run in the current tab.
        boolean showSearchInNewTab  = prefsXml.getBoolean("application@show-search-in-new-tab", false);
        AssetQueryInterface queryService = getContext().getService(AssetQueryInterface.class);
        
        // check if query was already set 
        int currentId = (queryService != null && queryService.getCurrentQuery() != null) ? queryService.getCurrentQuery().getId() : -1;
        // Re-selecting the query that is already current does not execute it again.
        if (currentId == selectedQuery.getId()){
            return;
        }
        
        // check if the active query service belongs to the asset query component
        if(queryService != null){
            isAssetQuery = ("asset-query".equals(queryService.getComponentKey()));
        }
        else{
            // With no service, it is treated as the asset query component, so only the preference
            // can force a new tab.
            isAssetQuery = true;
        }

        // Example: preference false and component key "asset-query" runs in the current service.
        // Any other key opens a new tab, but only when the window is an AssetQueryWindow4.
        if ((showSearchInNewTab==true || isAssetQuery==false) && getController().getWindow() instanceof AssetQueryWindow4){
            try {
                ((AssetQueryWindow4)getController().getWindow()).openNewQueryTab();  
                // Re-read after opening the tab so the query goes to the service active now. If
                // opening fails, a warning is logged and the earlier service is used.
                queryService = getContext().getService(AssetQueryInterface.class);
            } 
            catch(Exception e) {
                logger.log(Level.WARNING, "Can't open a new AssetQuery: " + e.getMessage());
            }
            
        } 
        
        if (queryService != null && selectedQuery.getId() != currentId) {

            AXml searchXml = selectedQuery.getParams();
            if (searchXml != null) {
                // Only the first child element of the stored params is passed on as the query
                // definition; null params execute nothing.
                searchXml = searchXml.getFirstChildElement();

                XMLAssetQuery query = new XMLAssetQuery(selectedQuery.getId(), selectedQuery.getName(), searchXml);
                // Execution gets the application window and the query window's default action
                // state listener.
                queryService.executeQuery(query, new ExecutionParams(getController().getAppWindow(), queryService.getQueryWindow().getDefaultActionStateListener()));
            }
        }
    }

    @Override
    public void applicationEvent(ApplicationEvent event) {
        // The null check skips events before init. The rebuild removes every child (scroll pane
        // and toolbar), then recreates the table, reattaches listeners and re-syncs the selection,
        // in the same order as init.
        if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey() && storedQueriesTable != null) {
            getComponent().removeAll();
            initStoredQueriesTable();
            initListeners();
            initQuerySelection();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Detaches the listeners that initListeners attached to the table.
        storedQueriesTable.getSelectionModel().removeListSelectionListener(listSelectionListener);
        storedQueriesTable.removeKeyListener(keyListener);
        storedQueriesTable.removeMouseListener(mouseListener);
        
        if (visibleSearchDefListener != null)
            AssetQuerySupport.removeVisibleSearchDefListener(visibleSearchDefListener);
    }

    // ================================================================================================================
    // Refreshable
    // ================================================================================================================

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public void refresh() {
        // Skipped before init and after disposal. Searching is off while the elements are
        // replaced, so selection changes caused by setElements start no query.
        if (storedQueriesTable != null && !getContext().getState().isDisposed()) {

            doSearch = false;
            try {
                Collection<UserParam> searchDefs = AssetQuerySupport.getVisibleSearchDefs(appSession);
                List<UserParam> storedQueries = new ArrayList<UserParam>(searchDefs);
                storedQueriesTable.setElements(storedQueries, true);
                storedQueriesTable.revalidate();
                storedQueriesTable.repaint();
            } finally {
                doSearch = true;
            }
        }
    }

    /**
     * Gets current selected stored query.
     * @return selected stored query
     */
    public UserParam getCurrentSearch(){
        UserParam currentSearch = null;
        
        // Single selection means at most one element; the method returns null when nothing is
        // selected.
        Object[] selectedElements = storedQueriesTable.getSelectedElements();
        if(selectedElements != null && selectedElements.length > 0){
            currentSearch = (UserParam) selectedElements[0];
        }
        
        return currentSearch;
    }

    /**
     * Gets number of selected columns.
     * @return number of selected columns
     */
    public int getSelectedColumnCount() {
        // Delegates directly to the table.
        return storedQueriesTable.getSelectedColumnCount();
    }

    @Override
    public void componentStateChanged(ComponentState oldState, ComponentState newState) {
        super.componentStateChanged(oldState, newState);

        // Colors change only on focus transitions; other state changes leave them as they are.
        if (newState.isFocused() && !oldState.isFocused()) {
            changeSelectionBackground(true);
        } else if (!newState.isFocused() && oldState.isFocused()) {
            changeSelectionBackground(false);
        }
    }

    /**
     * Focused shows the table's original selection colors, unfocused shows the inactive list
     * colors.
     */
    private void changeSelectionBackground(boolean isActive) {
        if (isActive) {
            storedQueriesTable.setSelectionBackground(activeSelectionBackground);
            storedQueriesTable.setSelectionForeground(activeSelectionForeground);
        } else {
            storedQueriesTable.setSelectionBackground(inactiveSelectionBackground);
            storedQueriesTable.setSelectionForeground(inactiveSelectionForeground);
        }
    }

}
