package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.model.DataObject;
import com.evtator.support.util.XPathXmlFilter;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * <p>Shows all child assets of selected asset in asset query grid of basket.</p>
 * <p>Execution of action is enabled based upon selected asset and optionally asset filter XPath expr.</p>
 * 
 */
@SuppressWarnings("serial")
public class AssetShowChildReferencesUIAction extends AssetUIAction
{
    // == Fields ======================================================================================================
    
    /** Feature key which defines reference from parent to child */
    private final String featureKey;
    
    /** Optional logical filter expression to apply to asset in order to get action enabled */
    private final XPathXmlFilter assetFilter;
    
    /** Optional query title message string */
    private final String queryTitleMessageOpt;


    // == Init ========================================================================================================

    /** Construct a AssetShowChildReferencesUIAction object */
    public AssetShowChildReferencesUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
        
        // feature-key is not checked for null here. It is passed unchanged as the condition key of
        // the query.
        featureKey = actionXml.getAttr("feature-key");
        AXml assetFilterXml = actionXml.find("asset-filter");
        if (assetFilterXml != null)
        {
            assetFilter = new XPathXmlFilter(assetFilterXml);
        }
        else
        {
            assetFilter = null;
        }
        
        queryTitleMessageOpt = actionXml.getAttr("query-title");
    }


    // == Methods =====================================================================================================

    @Override
    public boolean calculateEnabledState()
    {
        if (!appSession.isOnline() || getAssetSelection() == null || !getAssetSelection().isEnabled() || !getAssetSelection().isOnline() 
                || getAssetSelection().size() != 1 || isLocked())
        {
            return false;
        }
       
        // Check filter against selected asset
        Asset asset = getAssetSelection().getAssets()[0].getAsset();
        if (assetFilter != null && !assetFilter.accepts((DataObject) asset))
        {
            return false;
        }
        
        return true;
    }


    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // The selection is checked again at run time because it may have changed since the enabled
        // state was calculated.
        if (getAssetSelection() == null || getAssetSelection().size() != 1)
        {
            return;
        }
        Asset asset = getAssetSelection().getAssets()[0].getAsset();

        // Construct (named) query
        XMLAssetQuery query = new XMLAssetQuery();
        query.addCondition(featureKey, Long.valueOf(asset.getId()));
        if (queryTitleMessageOpt != null)
        {
            // The title pattern receives the asset name as argument 0 and the id as a string as
            // argument 1.
            query.setName(MiscUtil.formatNoEx(queryTitleMessageOpt, new Object[] { asset.getName(), String.valueOf(asset.getId())}));
        }
        else
        {
            query.setName(appSession.getLocalizedString("assetquery-searchcaption-ref-child-assets-of", new Object[] { asset.getName(), String.valueOf(asset.getId())}));
        }
        
        // Show result in new query or in current basket query (can be determined in XML command info)
        boolean openInNewWindow = actionXml.getAttrBoolean("new-window", false);
        AssetQueryWindow4.openNewQuery(query, window, openInNewWindow);
    }
}
