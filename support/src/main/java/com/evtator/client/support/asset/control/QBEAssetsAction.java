package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Deprecated
public class QBEAssetsAction extends Action {

    /**
     * Despite its name, this action sends its QBE query through the read-attributes command.
     */
    private static final String CMD_READ_FULL = "asset.read-attributes";
    
    private AXml qbeXml = null;
    private AXml resultXml = null;
    private AssetRef[] resultAssetRefs = null;
    
    private boolean filterDuplicates = true;

    /**
     * Constructs action for the given QBE xml.
     * @param appSession the application session (not used)
     * @param qbeXml the QBE query xml
     */
    public QBEAssetsAction(ApplicationSession appSession, AXml qbeXml) {
        this.qbeXml = qbeXml;
    }

    /** 
     * Flag if duplicates should be filtered from query result.
     * @param filter true if duplicates should be filtered
     */
    public void setFilterDuplicates(boolean filter) {
        this.filterDuplicates = filter;
    }
    
    @Override
    public void execute() throws Exception {
        logger.fine("read asset attributes - execute");

        // Offline, or with no query, execute returns quietly and resultAssetRefs stays null, so
        // the log line below is never reached with a null result.
        if (!appSession.isOnline()) {
            return;
        }
        if (qbeXml == null) {
            return;
        }

        setIndeterminateProgress(true);

        progressLog("readasset-progress0");

        // create RMIRequest and send it
        rmiCommand = appSession.createRmiCommand(CMD_READ_FULL);
        try {
            // Duplicate filtering is the default and is only switched off explicitly in the
            // command's root slot.
            if (!filterDuplicates) {
                AXml cmdXml = rmiCommand.getDataSlotXml("");
                if (!filterDuplicates) {
                    cmdXml.put("xmlquery@qbe-filter-duplicates", false);
                }
                rmiCommand.setDataSlotXml("", cmdXml);
            }
    
            // get xml from rmi command
            AXml dataXml = rmiCommand.getDataSlotXml("data");
            if (dataXml == null) {
                dataXml = AXml.createElement("data");
                DXml.addNamespaceDecl(dataXml);
            }
            resultAssetRefs = executeQBEQuery(dataXml);
        } finally {
            // The command is released even when the query throws.
            rmiCommand.release();
        }

        // This line is reached only after a successful query, so resultAssetRefs is set here.
        logger.info("asset query finished: #assets=" + resultAssetRefs.length);
    }

    private AssetRef[] executeQBEQuery(AXml dataXml) throws Exception {        
        logger.info("execute asset QBE query");
        // add asset search criteria and resultslot into rmi command
        // to retrieve assets info
        dataXml.appendChild(qbeXml.cloneMutableDeep());
        
        progressLog("readasset-progress1");

        rmiCommand.setDataSlotXml("data", dataXml);
        rmiCommand.executeSync();

        // get result
        dataXml = rmiCommand.getDataSlotXml("data");

        progressLog("readasset-progress2");
        
        resultXml = dataXml.find("assets");
        List<AssetRef> resultList = new ArrayList<AssetRef>();
        // This assumes the reply always holds an "assets" element; if it is missing, resultXml is
        // null and this line throws.
        AXml assetXml = resultXml.find("asset");
        while (assetXml != null) {
            // create assets from rmi result
            String dbName = appSession.getDatabaseName();

            // Temp_AssetRef stores id and versionID given in the result xml
            // they are needed for merge with local asset data to find a local
            // file (id/versionID) to an asset (asset object)
            AssetRef assetRef = AssetFactory.createTempAsset(dbName, assetXml);
            resultList.add(assetRef);            
            assetXml = assetXml.findNext("asset");
        }

        // check result against local assets to merge local data (if exists)
        Iterator<AssetRef> iter = resultList.iterator();
        while (iter.hasNext()) {
            AssetRef assetRef = iter.next();
            Asset asset = assetRef.getAsset();            
            // -2: unversioned asset
            if (asset.getCurrversion() == -2 
                    && asset.getCheckedOutBy() == appSession.getUserID()) {
                // checked out unversioned asset - try to find local asset data
                AssetApplicationManager.getInstance().getAssetApplication(
                        asset.getActualApplication()).addLocalAssetAttributes(
                                appSession, assetRef);
            }
        }
        
        return resultList.toArray(new AssetRef[resultList.size()]);
    }
    
    /** 
     * Gets the result xml
     * @return the xml.
     */
    public AXml getResultXml() {
        return this.resultXml;
    }

    /** 
     * Gets the result assets.
     * @return the result assets
     */
    public AssetRef[] getResultAssetRefs() {
        return resultAssetRefs;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("readasset-description"); 
    }

    /**
     * Execute the action with the given QBE and return the resulting assets.
     * @param action calling action needed for progress reporting
     * @param queryXml the query xml
     * @return the resulting assets - may be null
     * @throws UserCancelledException when execution was cancelled by user
     * @throws Throwable on other errors
     */
    public static AssetRef[] executeAssetQuery(Action action, AXml queryXml)
            throws UserCancelledException, Throwable {
        QBEAssetsAction queryAction = new QBEAssetsAction(action.getSession(), queryXml);
        action.executeNextEx(queryAction);
        
        // This is null when the session is offline, because execute then returns before the query
        // runs.
        return queryAction.getResultAssetRefs();
    }
}
