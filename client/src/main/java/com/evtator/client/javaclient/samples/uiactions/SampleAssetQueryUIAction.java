package com.evtator.client.javaclient.samples.uiactions;

import com.evtator.client.javaclient.samples.SampleAssetQueryComponent;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.dialogs.AssetQueryDialog4;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Shows how to use a <code>QueryExecutor</code> service by creating an <code>XMLAssetQuery</code>, letting the
 * user edit it in the asset query dialog and executing it.
 *
 */
public class SampleAssetQueryUIAction extends UIAction
{

    /**
     * @param appSession the <code>ApplicationSession</code> object for this UIAction
     * @param window the <code>AppWindow</code> which hosts this UIAction, or null if not applicable 
     * @param actionXml the XML element containing this UIAction's definition
     */
    public SampleAssetQueryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        // Stores the session, host window and XML definition of this action in UIAction.
        super(appSession, window, actionXml);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // The executor comes from a service lookup; if none is registered, the action does
        // nothing.
        SampleAssetQueryComponent.QueryExecutor queryExecutor = getService(SampleAssetQueryComponent.QueryExecutor.class);
        if (queryExecutor == null)
            return;

        // create XMLAssetQuery object
        XMLAssetQuery xmlAssetQuery = new XMLAssetQuery();
        // show and prefill assetquery dialog 
        if (!AssetQueryDialog4.showDialog("dialog-asset-search", xmlAssetQuery.getSearchXml(), true, window))
            return;
        // execute query
        queryExecutor.executeQuery(xmlAssetQuery);
    }

}
