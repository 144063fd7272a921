/*
 * A dockable component that edits the criteria of the active AssetQueryFilterService in an
 * XMLEditor bound to the search XML of a FilterQuery. Changes travel both ways: edits in the
 * editor build a new QueryFilterImpl from that XML and set it on the service, while filter events
 * from the service replace filterQuery and reload the editor. The contentChangeListenerDisabled
 * flag is raised around editor rebuilds, widget updates and setFilter calls, so that neither
 * direction echoes back into the other. Alternative results carried by the filter are shown
 * through the editor's "altresults" slot, and a query refresh is requested when they are older
 * than two minutes. init must run first, since it creates the editor every other method uses.
 */
package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.AppServiceRef;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.data.CachedTableGenerator;
import com.evtator.client.support.filter.AssetQueryFilter;
import com.evtator.client.support.filter.AssetQueryFilterService;
import com.evtator.client.support.filter.FilterChangeEvent;
import com.evtator.client.support.filter.FilterServiceListener;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.xmleditor2.AbstractXMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * Component showing the criteria of the filter.
 * <p>
 * The {@link AssetQueryFilterService} is used to set/get the current filter, i.e. criteria.
 */
public class AssetQueryFilterComponent extends AbstractDockableComponent {

    /**
     * Used when the component's config XML has no dialog-key attribute.
     */
    private static final String DIALOG_KEY = "dialog-asset-search-filter";
    
    private XMLEditor xmlEditor;
    /**
     * Its search XML is the content the editor works on; it is replaced whenever the service
     * supplies another filter.
     */
    private FilterQuery filterQuery = new FilterQuery();
    /**
     * Flag indicating that update of {@link #xmlEditor} is ongoing. Can be used so prevent synchronization
     * back into {@link #filterQuery} from XMLEditor. Main reason is of course event ping pong. 
     */
    private boolean contentChangeListenerDisabled;
    
    /**
     * Replaced in init and in filterServiceHasChanged; filter events from any other service are
     * ignored by comparing against it.
     */
    private AppServiceRef<AssetQueryFilterService> activeFilterService = new AppServiceRef<AssetQueryFilterService>();


    public AssetQueryFilterComponent() {
        super(new TransparentPanel(new BorderLayout()));
    }

    /**
     * {@link XMLAssetQuery} holding the filter conditions, convertible to an {@link AssetQueryFilter}
     */
    private static final class FilterQuery extends XMLAssetQuery {

        public FilterQuery() {
            // A bare filter element with no conditions, which isEmptyFilter treats as empty.
            super(AXml.createElement("filter"));
        }

        public FilterQuery(AXml filterXml) {
            super(filterXml);
        }

        /**
         * Makes this filter an empty filter by clearing its conditions
         */
        void clearCondition() {
            // The "was dirty" result of the recursive clear is not used here.
            QueryFilterImpl.clearConditionsRecursive(getSearchXml());
        }

        /**
         * @return a corresponding {@link AssetQueryFilter} instance
         */
        AssetQueryFilter newFilter() {
            return new QueryFilterImpl(getSearchXml().cloneMutableDeep());
        }

    }

    /**
     * Wraps the xmlquery in the xmleditor of this class
     */
    private static final class QueryFilterImpl implements AssetQueryFilter {

        private final AXml filterXml;
        private boolean isEmptyFilter;
        /**
         * volatile makes writes from updateAltResults visible to readers on other threads without
         * locking.
         */
        private volatile AXml altResultXml;
        private volatile long altResultTimestamp;
        
        public QueryFilterImpl(AXml filterXml) {
            if (filterXml == null) {
                throw new IllegalArgumentException("Attempt to create filter without query XML");
            }
            this.filterXml = filterXml;
            // Emptiness is computed once here; later edits to filterXml do not change it, and only
            // clearFilter sets it again.
            this.isEmptyFilter = isEmptyFilter(filterXml);
        }

        @Override
        public int getId() {
            return -1;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public AXml getFilterXml() {
            return filterXml;
        }

        @Override
        public AXml getAltResults() {
            return altResultXml;
        }

        @Override
        public boolean isAltResultUpToDate() {
            //If no result has been returned yet, assume it is always up to date. However, if timestamp is
            //outdated, result is assumed outdated
            return altResultTimestamp == 0 || System.currentTimeMillis() - altResultTimestamp < 120000;
        }
        
        @Override
        public void updateAltResults(AXml altResultXml) {
            this.altResultXml = altResultXml;
            this.altResultTimestamp = System.currentTimeMillis();
        }

        @Override
        public boolean clearFilter() {
            // Reports whether anything was actually cleared, while the filter is marked empty in
            // either case.
            boolean wasDirty = clearConditionsRecursive(filterXml);
            isEmptyFilter = true;
            return wasDirty;
        }

        /**
         * Walks the whole subtree. On each condition element it removes values and operators,
         * keeps expanded-nodes only as "root." if the root was expanded, and drops it otherwise.
         * Returns true if any condition in the subtree had a non-empty condition or any
         * expanded-nodes attribute.
         */
        public static boolean clearConditionsRecursive(AXml queryNodeXml) {
            boolean wasDirty = false;
            
            if ("condition".equals(queryNodeXml.getNodeName())) {
                String expandedNodes = queryNodeXml.getAttr("expanded-nodes");
                // E.g. an empty condition with expanded-nodes="root." still counts as dirty,
                // although it keeps "root." after clearing.
                wasDirty = wasDirty || (!XMLAssetQuery.isEmptyCondition(queryNodeXml) || 
                        !(expandedNodes == null));
                queryNodeXml.setAttr("value", null);
                queryNodeXml.setAttr("value2", null);
                queryNodeXml.setAttr("op1", null);
                queryNodeXml.setAttr("op2", null);
                
                boolean rootExpanded = false;  
                if (expandedNodes != null) {
                    // E.g. "root.a.|root." yields two paths, and finding "root." keeps the root
                    // expanded.
                    String[] paths = expandedNodes.split("\\|");  // must use backslash before char '|', because split(String regex)
                    for (String path : paths) {
                        if (path.equals("root.")) {
                            rootExpanded = true;
                            break;
                        }
                    }
                }
                queryNodeXml.setAttr("expanded-nodes", rootExpanded ? "root." : null);
            }

            // Children are visited for every element, conditions included, so nested conditions
            // are cleared too.
            for (AXml child : queryNodeXml.findAll()) {
                if (clearConditionsRecursive(child)) {
                    wasDirty = true;
                }
            }
            
            return wasDirty;
        }

        public boolean isEmptyFilter() {
            return isEmptyFilter;
        }
        
        /**
         * The tree is empty when every condition in it is empty; a non-condition element without
         * children counts as empty.
         */
        private static boolean isEmptyFilter(AXml queryNodeXml) {
            if ("condition".equals(queryNodeXml.getNodeName())) {
                return XMLAssetQuery.isEmptyCondition(queryNodeXml);
            } 
            else {
                for (AXml child : queryNodeXml.findAll()) {
                    if (!isEmptyFilter(child)) {
                        //Bail out: If one child in hierarchy detected as not being empty, filter is not empty	
                        return false;
                    }
                }
            }
            //If we reached that point, filter is empty
            return true;
        }
    }
    
    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);
        JComponent myPanel = getComponent();
        
        //Install a toolbar
        context.installToolbar(myPanel, BorderLayout.NORTH);

        // The editor must exist before filterServiceHasChanged below, which writes into it.
        xmlEditor = createXmlEditor(context);
        myPanel.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
        
        AssetQueryFilterService filterService = context.getService(AssetQueryFilterService.class);
        if (filterService != null) {
            activeFilterService = new AppServiceRef<AssetQueryFilterService>(filterService);
            // Initial load: adopts the service's filter, or installs an empty one if the service
            // has none.
            filterServiceHasChanged(filterService); //Emulate change event with current configuration
        }

        
        xmlEditor.addXMLContentChangeListener(new AbstractXMLContentChangeListener() {
            @Override
            public void endModelUpdate(XMLEditor editor) {
                // Events that arrive while the component is closing or disposed are ignored.
                if (AssetQueryFilterComponent.this.getContext().getState().isClosing() || 
                        AssetQueryFilterComponent.this.getContext().getState().isDisposed()) {
                    return;
                }
                // Only user edits are pushed to the service: updates made by this component raise
                // the flag, and updates made by the editor itself are skipped through
                // isContentUpdateActive.
                if (!contentChangeListenerDisabled && !editor.isContentUpdateActive()) {
                    //We clearly listen to changes made to our XMLEditor - so the following call
                    //to update hoy "filterQuery" will trigger changes. To avoid handling this, 
                    //set above flag
                    contentChangeListenerDisabled = true;
                    AssetQueryFilterService activeService = getContext().getService(AssetQueryFilterService.class);
                    if (activeService != null) {
                        // The editor's content is filterQuery's search XML, so newFilter captures
                        // the edit just made.
                        setFilter(activeService, filterQuery.newFilter());
                    }
		            contentChangeListenerDisabled = false;
                }
            }
        });
        
        context.addServiceListener(AssetQueryFilterService.class, new AppServiceListener<AssetQueryFilterService>() {

            @Override
            public void activeServiceChanged(AssetQueryFilterService previousService, AssetQueryFilterService newService) {
                if (getContext().getState().isClosing() || getContext().getState().isDisposed()) {
                    return;
                }
                // Nothing to reload when the new service is already the active one, e.g. the
                // service that init adopted.
                if (activeFilterService.getService() == newService) {
                    return;
                }
                filterServiceHasChanged(newService);
            }
        });

        FilterServiceListener filterServiceListener = new FilterServiceListener() {
            
            @Override
            public void filterChanged(FilterChangeEvent event) {
                if (AssetQueryFilterComponent.this.getContext().getState().isClosing() || 
                        AssetQueryFilterComponent.this.getContext().getState().isDisposed()) {
                    return;
                }
                // Only events from the active filter service are applied.
                if (activeFilterService.getService() != event.getFilterService()) {
                    return;
                }
                
                AssetQueryFilter filter = (AssetQueryFilter)event.getFilter();
                // An alt-results event touches only the slot and leaves the criteria as they are;
                // missing results are shown as an empty altresults element.
                if ("alt-results-changed".equals(event.getEventKey())) {
                    
                    AXml altResultsXml = filter.getAltResults();
                    if (altResultsXml == null) {
                        altResultsXml = AXml.createElement("altresults");
                    }
                    xmlEditor.putSlot("altresults", new AXml[] {altResultsXml});
                    
                    // While the component is hidden the widget refresh is skipped;
                    // componentStateChanged catches up when it becomes visible again.
                    if (getContext().getState().isVisible()) {
                        updateXMLEditor();
                    }
                }
                else {
                    // An event that arrives while the flag is raised, such as one fired during
                    // this component's own setFilter call, is dropped.
                    if (contentChangeListenerDisabled) 
                        return;
                    
                    if (filter == null) {
                        // A null filter empties the form without writing anything back to the
                        // service.
                        clearFilter(false);	
                    }
                    else {
                        filterQuery = new FilterQuery(filter.getFilterXml());		                            
                        filterHasChanged(filterQuery, filter);                        
                    }                    
                }
            }
            
        };
        context.registerService(FilterServiceListener.class, filterServiceListener);
    }
    
    /**
     * Clear all the fields on the form ..
     * @param informMainFilterService whether to set the new (empty) filter at the active filter service.    
     */
    void clearFilter(boolean informMainFilterService) {
        // The flag spans the whole model update, so the endModelUpdate listener does not push the
        // filter; the push happens explicitly below, and only when requested.
        contentChangeListenerDisabled = true;
        xmlEditor.startModelUpdate();
        filterQuery.clearCondition();  // Clear values
        updateXMLEditor();
        xmlEditor.endModelUpdate();
		contentChangeListenerDisabled = false;
        
        AssetQueryFilterService s = activeFilterService.getService();
        if (informMainFilterService && s != null) {
            setFilter(s, filterQuery.newFilter());
        }
    }

    /**
     * Create the editor showing the filter
     */
    protected XMLEditor createXmlEditor(ComponentContext context) {
        ApplicationSession appSession = ApplicationSession.getSession();
        // A dialog-key attribute in the component config overrides DIALOG_KEY.
        String dialogKey = context.getConfig().getConfigXml().getAttr("dialog-key", DIALOG_KEY);
        CachedTableGenerator tables = appSession.getCachedTableGenerator();
        XMLEditor result = AbstractUIApplication.getInstance().createXMLEditor(
                null, dialogKey, appSession.getDialogDefinitionXml(), 
                new AXml[] {filterQuery.getSearchXml()}, tables, null, null, false);
        
        // The slot holds an empty altresults element from the start; filterHasChanged and
        // alt-results events replace it later.
        result.putSlot("altresults", new AXml[] {AXml.createElement("altresults")});
        result.init();
        return result;
    }

    @Override
    public void applicationEvent(ApplicationEvent event) {
        // When window definitions change, the editor definition is reloaded and the current
        // criteria are pushed to the active service as a new filter.
        if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey()) {
            if (AssetQueryFilterComponent.this.getContext().getState().isClosing() || 
                    AssetQueryFilterComponent.this.getContext().getState().isDisposed()) {
                return;
            }
            AbstractUIApplication.getInstance().updateXMLEditorDef(xmlEditor);
            AssetQueryFilterService activeService = getContext().getService(AssetQueryFilterService.class);
            if (activeService != null) {
                setFilter(activeService, filterQuery.newFilter());
            }
        }  
    }

    private void updateXMLEditor() {
		// Restores the previous flag value rather than clearing it, so a caller that had already
		// raised the flag, such as clearFilter, keeps it raised.
		boolean b = contentChangeListenerDisabled;
        try {
            contentChangeListenerDisabled = true;
            xmlEditor.updateContentOfAllWidgets();
        }
        finally {
            contentChangeListenerDisabled = b;
        }
    }
    
    @Override
    public void componentStateChanged(ComponentState was, ComponentState is) {
        // On disposal, if the window stays open and no AssetQueryFilterComponent is found any
        // more, every filter service in the context gets a null filter.
        if (is.isDisposed() && !was.isDisposed()) {
            //If the last filter component is closed while the window stays open, reset the filters
            if (!getController().getWindow().isClosing() && 
                getController().getComponentByClass(AssetQueryFilterComponent.class) == null) {
                for (AssetQueryFilterService filterService : getContext().getServices(AssetQueryFilterService.class)) {
                    setFilter(filterService, null);
                }
            }
            return;
        }
            
        // Refreshes the widgets whose update was skipped while the component was hidden.
        if (is.isVisible() && !was.isVisible()) {
            updateXMLEditor();
        }
        
    }

    private void filterServiceHasChanged(AssetQueryFilterService filterService) {
        // The reference is stored even for null, so later events are compared against null.
        activeFilterService = new AppServiceRef<AssetQueryFilterService>(filterService);
        if (filterService == null) 
            return;
        
        AssetQueryFilter filter = filterService.getFilter();
        if (filter == null) {
            // With no filter on the service, the current XML is reused with its conditions cleared
            // and set as the service's filter, so service and editor start from the same empty
            // criteria.
            filterQuery = new FilterQuery(filterQuery.getSearchXml());
            filterQuery.clearCondition();
            filter = filterQuery.newFilter();
            setFilter(filterService, filter);
        } else {
            filterQuery = new FilterQuery(filter.getFilterXml());
        }
        
        filterHasChanged(filterQuery, filter);
    }    
    
    private void filterHasChanged(FilterQuery filterQuery, AssetQueryFilter filter) {
        // The editor takes the new query's XML as its content, and user edits later change that
        // XML directly.
        xmlEditor.setContentXml(filterQuery.getSearchXml());
        AXml altResultsXml = filter.getAltResults();
        // The previous slot content stays when the filter carries no alt results.
        if (altResultsXml != null) {
            xmlEditor.putSlot("altresults", new AXml[] {altResultsXml});
        }
		boolean b = contentChangeListenerDisabled;
        try {
            contentChangeListenerDisabled = true;
            xmlEditor.rebuildAll();
        }
        finally {
            contentChangeListenerDisabled = b;
        }
        // E.g. results received three minutes ago fail isAltResultUpToDate and cause
        // refreshQuery(false) on the active service.
        if (!filter.isAltResultUpToDate()) {
            //Timestamp of the alt results determined to be "too old": Force an update
            AssetQueryFilterService s = activeFilterService.getService();
            if (s != null) {
                s.refreshQuery(false);
            }
        }
    }    

    private void setFilter(AssetQueryFilterService filterService, AssetQueryFilter filter) {
		// Raising the flag lets filterChanged drop any notification about this component's own
		// change that arrives during the call.
		boolean b = contentChangeListenerDisabled;
        try {
            contentChangeListenerDisabled = true;
            filterService.setFilter(filter);
        }
        finally {
            contentChangeListenerDisabled = b;
        }
    }
    
}
