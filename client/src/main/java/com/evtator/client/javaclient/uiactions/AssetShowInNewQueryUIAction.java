/*
 * Opens the selected assets as an id query in an asset query window, either a new one or the
 * current one depending on the action XML's "new-window" attribute (default false). The action is
 * enabled only for a non-empty, enabled, online and unlocked selection in which every selected
 * asset has current version 0. Running it builds a title listing up to four ids and adds an IN
 * condition on evtator:asset.id covering every selected id.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * <p>Shows selected asset(s) with asset query grid in asset basket or in search window</p>
 * 
 */
@SuppressWarnings("serial")
public class AssetShowInNewQueryUIAction extends AssetUIAction
{
    // == Fields ======================================================================================================
    
    /** set true, if result is shown in a new window, if false, show in current window */
    private boolean newWindow;

    
    // == Init ========================================================================================================

    /** Construct a AssetShowInNewQueryUIAction object */
    public AssetShowInNewQueryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
        
        // Read once here and used by every execution.
        newWindow = actionXml.getAttrBoolean("new-window", false);
    }


    // == Methods =====================================================================================================

    @Override
    public boolean calculateEnabledState()
    {
        // The checks short-circuit, so an empty selection disables the action before the version
        // loop runs.
        if (getAssetSelection() == null || !getAssetSelection().isEnabled() || getAssetSelection().getAssets().length == 0 
                || !getAssetSelection().isOnline() || isLocked())
        {
            return false;
        }
       
        // If the current version of any selected record is != 0 return false
        for (AssetRef assetRef : getAssetSelection().getSelectedItems())
        {
            // Any selected asset whose current version is not 0 disables the action.
            if (assetRef.getCurrversion() != 0)
                return false;
        }
        
        return true;
    }


    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // The selection is read again at execution time; if it is empty, nothing happens.
        Iterable<AssetRef> assetRefs = getAssetSelection().getSelectedItems();
        if (MiscUtil.isEmpty(assetRefs))
        {
            return;
        }
        
        // make query title with asset ids
        StringBuilder buf = new StringBuilder("IDs: ");
        int i = 0;
        for (AssetRef assetRef : assetRefs)
        {
            // The fifth id appends "..." instead: for ids 3, 8, 12, 20, 41 the title is "IDs: 3,
            // 8, 12, 20...".
            if (++i == 5)  {
                buf.append("...");
                break;
            }
            if (i > 1)
                buf.append(", ");
            buf.append(assetRef.getId());
        }

        // Construct (named) query
        XMLAssetQuery query = new XMLAssetQuery(buf.toString());

        // The condition gets every selected id, not only those shown in the title, joined with
        // ','.
        Iterable<Long> assetIds = IterableFj.map(assetRefs, new FunctionalJava.F<AssetRef, Long>() { public Long f(AssetRef a) { return a.getId(); }});
        query.addInCondition("evtator:asset.id", assetIds, ',');

        // newWindow decides between a new query window and the current one.
        AssetQueryWindow4.openNewQuery(query, window, newWindow);
    }
}
