/*
 * Finds the assets the current user modified within a configurable number of days and hours.
 * doAsync runs a HISTORY-mode query on modifier and modification date, collects the distinct ids
 * of the hits and builds a second query restricted to those ids, which it stores as the action's
 * user parameter. doInEventDispatchThread then hands that query to the active query service, or
 * clears the current query when nothing was found. The enabled state depends on an available query
 * service, an enabled window and permission for generic queries. It is recomputed whenever the
 * active query service changes.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.List;

/**
 * This action implements a query for assets modified by the current user.
 */
@SuppressWarnings("serial")
public class ModifiedByMeQueryUIAction extends UIAction
{

    /** number of hours to go back into the past */
    private int hours;
    /** number of days to go back into the past */
    private int days;

    
    
    public ModifiedByMeQueryUIAction(UIActionController uiActionController, AXml xmlActionDef, AXml xmlMenuItem)
    {
        super(uiActionController, xmlActionDef, xmlMenuItem);
        // time range arguments from the xml action (if any)
        this.hours = xmlActionDef.getAttrInt("hours", 0);
        this.days =  xmlActionDef.getAttrInt("days", 0);
        
        // Without this listener the enabled state would not follow a query service being added,
        // removed or replaced.
        addServiceListener(AssetQueryInterface.class, new AppServiceListener<AssetQueryInterface>()
        {
            @Override
            public void activeServiceChanged(AssetQueryInterface previousService, AssetQueryInterface newService)
            {
                updateEnabledState();
            }
        });
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        scheduleAsync(getText());
    }

    @Override
    public boolean calculateEnabledState()
    {
        AssetQueryInterface aqs = getService(AssetQueryInterface.class);
        return aqs != null && window.isWindowEnabled() && aqs.isGenericQueryAllowed();
    }

    @Override
    public void doAsync(Action action) throws Throwable
    {
        AssetQueryInterface aqs = getService(AssetQueryInterface.class);
        // With no service, nothing is queried and the user parameter stays unset.
        if (aqs == null)
        {
            return;
        }
        XMLAssetQuery query = new XMLAssetQuery();
        query.setQueryMode(XMLAssetQueryBase.QueryMode.HISTORY);
        DecimalFormat formatter = new DecimalFormat("00");
        query.addCondition("evtator:asset.modified_by", appSession.getUserID());
        // Each number is padded to two digits. days=2 and hours=5 give "n-02.00.0000-05:00:00",
        // while larger values such as 123 days keep all their digits.
        query.addCondition("evtator:asset.modified_date", ">", "n-" + formatter.format(days) + ".00.0000-" + formatter.format(hours) + ":00:00");
        List<AssetRef> result = QueryAssetsAction.executeQuery(action, query);
        // Being a Set, this lists an asset that appears in several hits only once.
        List<Long> ids = new ListSet<Long>(result.size());
        if (!result.isEmpty())
        {
            for (AssetRef assetRef: result)
            {
                ids.add(assetRef.getId());
            }
            query = new XMLAssetQuery();
            // The ids are joined with commas into a single IN condition.
            query.addInCondition("evtator:asset.id", ids, ',');
            query.setName("Recently modified by me");
            // When there are no hits, the user parameter stays null, and the dispatch-thread step
            // then clears the query instead.
            action.setUserParam(query);
        }
    }

    @Override
    public void doInEventDispatchThread(AsyncUIAction action, Action.ActionState state)
    {
        // Failed or cancelled runs leave the currently shown query unchanged.
        if (state == Action.ActionState.COMPLETED)
        {
            AssetQueryInterface aqs = getService(AssetQueryInterface.class);
            if (aqs != null)
            {
                XMLAssetQuery query = (XMLAssetQuery)action.getUserParam();
                if (query != null)
                {
                    // The query goes to whichever service is active now, which is looked up again
                    // rather than reusing the one from doAsync.
                    aqs.executeQuery(query, new AssetQueryInterface.ExecutionParams(window, getActionStateListener()));
                }
                else
                {
                    aqs.clearQuery();
                }
            }
        }
    }

}
