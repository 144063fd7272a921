package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.QueryCommandXmlUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class QueryAssetsAction extends Action {

    /** Asset query command. */
    private static final String CMD_NAME = "asset.query";

    private final AssetQuery query;
    /** List of all resulting assets */
    private volatile List<AssetRef> resultAssets;
    /** The result xml */
    private volatile AXml resultXml;
    /** boolean indicating if we should query only the alternate results. */
    private boolean onlyAltResults = false;
    /** boolean indicating if result assets should be read into list. */
    private boolean createResultAssets = true;
    /** Query result sorting */
    private String sortSource;
    private boolean sortAscending = true;

    public QueryAssetsAction(AssetQuery query) {
        super(ApplicationSession.getSession());
        if (query == null) {
            throw new IllegalArgumentException("query is null");
        }
        this.query = query;
    }

    /**
     * Set if we should query only the alternate results.
     * @param onlyAltResults true to query only the alternate results
     */
    public void setOnlyAltResults(boolean onlyAltResults) {
        this.onlyAltResults = onlyAltResults;
    }

    public void setCreateResultAssets(boolean createResultAssets) {
        this.createResultAssets = createResultAssets;
    }

    /**
     * Type of source "<field-name>", "(md:<md-name>)", "(md-custom:<md-name>)" and "(md-extern:<name>)"
     */
    public void setSorting(String source, boolean ascending) {
        this.sortSource = source;
        this.sortAscending = ascending;
    }

    //_____________________________________________________________________________
    // execute

    /**
     * Action's execute - invokes the asset query rmi call, creates the result asset refs.
     */
    @Override
    protected void execute() throws UserCancelledException, Throwable {

        // Alternate results need neither row counting, paging nor sorting, so these are reset on
        // the shared query object and stay reset for later uses of it.
        if (onlyAltResults) {
            query.setCountRows(false);
            query.setStartRow(0);
            query.setRowLimit(0);
            query.clearSorting();
        }

        progressLog("readasset-progress1");

        RMIRequest request = new RMIRequest();

        // The preference acts only to switch SQL mode on; it never turns it off.
        if (appSession.getUserPreferencesXml().getBoolean("application@force-sql-query", false)) {
            query.setSQLMode(true);
        }

        AXml queryXml = query.getSearchXmlForExecute();
        // Sorting is applied to the generated search XML, not to the query object, so it holds for
        // this run only.
        if (sortSource != null) {
            QueryCommandXmlUtil.setupSortingXml(queryXml, sortSource, sortAscending);
        }

        request.setSlot("data", queryXml);

        request.expectResultSlots(new String[]{"result"});
        // The canceler ties the blocking call to this action's cancel state.
        request = appSession.executeSyncRmiCommand(CMD_NAME, request, new CancelerImpl(this)).getRequest();

        AXml resultDataXml = request.getXmlSlot("result");
        // This is set before asset creation, so getResultXml has a value even if building the
        // assets fails afterwards.
        resultXml = resultDataXml;
        if (logger.isLoggable(Level.FINER)) {
            AXml assetsXml = resultDataXml.find("assets");
            AXml altResults = resultDataXml.find("altresults");
            if (assetsXml != null) {
                logger.log(Level.FINER, "result assets", assetsXml);
            }
            if (altResults != null) {
                logger.log(Level.FINER, "altresults", altResults);
            }
        }

        if (createResultAssets) {
            progressLog("readasset-progress2");
            List<AssetRef> resultAssets = new ArrayList<AssetRef>(100);
            String dbName = appSession.getDatabaseName();

            for (AXml assetXml : resultDataXml.findAll("assets.asset")) {
                // Each asset element is detached from the result tree before it is wrapped, so
                // resultXml no longer holds the assets once refs have been created.
                assetXml.remove();
                // This asset ref is only to id and version id
                AssetRef assetRef = AssetFactory.createTempAsset(dbName, assetXml);

                // -2: unversioned asset
                if (assetRef.getCurrversion() == -2 && assetRef.getAsset().getCheckedOutBy() == appSession.getUserID()) {
                    // checked out unversioned asset - try to find local asset data
                    AssetApplicationManager.getInstance().getAssetApplication(assetRef.getAsset().getActualApplication()).addLocalAssetAttributes(appSession, assetRef);
                }

                resultAssets.add(assetRef);
            }
            // Only assets that pass the permission filter are exposed, so the list can be shorter
            // than the reply.
            this.resultAssets = AssetPermissionManager.filter(resultAssets);
        }
    }

    //_____________________________________________________________________________
    // Interface

    /** @return the list of matching asset references - can be null if no query execution was run */
    public final List<AssetRef> getResultAssets() {
        return resultAssets;
    }

    /** @return Result XML - can be null. */
    public final AXml getResultXml() {
        return resultXml;
    }

    /** Get result assets xml without asset reference creation, result might be null. */
    public final AXml getResultAssetsXml() {
        // This returns assets only when refs were not created, because asset creation detaches the
        // asset elements.
        return !createResultAssets && resultXml != null ? resultXml.find("assets") : null;
    }

    /** Get alternateresults xml from result xml. */
    public final AXml getAlternateResultsXml() {
        return (resultXml != null ? resultXml.find("altresults") : null);
    }

    //_____________________________________________________________________________
    // Static methods for LocalCommand convenience

    /**
     * Execute an asset query through a QueryAssetsAction. This can be done from an action to
     * normally add the QueryAssetsAction as a nested action, so progress indication and
     * cancel ability will be available.
     * @param action the action to use in executeNextEx
     * @param query the asset query.
     * @return the result of the query - the list of matching asset refs.
     * @throws UserCancelledException when user cancelled the action
     * @throws Exception on occurred error
     */
    public static List<AssetRef> executeQuery(Action action, AssetQuery query) throws UserCancelledException, Exception {
        return executeQuery(action, query, null, true);
    }

    /**
     * Execute an asset query through a QueryAssetsAction. This can be done from an action to
     * normally add the QueryAssetsAction as a nested action, so progress indication and
     * cancel ability will be available.
     * @param action the action to use in executeNextEx
     * @param query the asset query.
     * @param sortSource the sort order source ("<field-name>", "(md:<md-name>)", "(md-custom:<md-name>)" and "(md-extern:<name>)")
     * @param sortAscending specify if the results are sorted ascending (true) or descending (false)
     * @return the result of the query - the list of matching asset refs.
     * @throws UserCancelledException when user cancelled the action
     * @throws Exception on occurred error
     */
    public static List<AssetRef> executeQuery(Action action, AssetQuery query, String sortSource, boolean sortAscending)
            throws UserCancelledException, Exception {
        QueryAssetsAction queryAction = new QueryAssetsAction(query);
        // Passing a null source leaves the query's sorting unchanged.
        queryAction.setSorting(sortSource, sortAscending);
        action.executeNextEx(queryAction);
        // The list is null if createResultAssets is false, and it is a permission-filtered result.
        return queryAction.getResultAssets();
    }

    /**
     * Execute an asset query returning only the alternate results of the query.
     * @param action the action to use in executeNextEx
     * @param query the asset query.
     * @return the alternate results XML - can be null.
     * @throws UserCancelledException when user cancelled the action
     * @throws Exception on occurred error
     */
    public static AXml getAlternateResults(Action action, AssetQuery query) throws UserCancelledException, Exception {
        QueryAssetsAction queryAction = new QueryAssetsAction(query);
        // Only the alternate results are read back; asset refs are still built from whatever the
        // reply contains.
        queryAction.setOnlyAltResults(true);
        action.executeNextEx(queryAction);
        return queryAction.getAlternateResultsXml();
    }
}
