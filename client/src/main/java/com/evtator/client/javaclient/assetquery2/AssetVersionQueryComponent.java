/*
 * Asset-query component that lists the history of one asset. It forces the table-asset-version
 * view and requires an AssetRef in the context property PROPERTY_ASSET_REF. Once realized, it runs
 * a HISTORY-mode query filtered by that asset's id through the inherited query service.
 */
package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.support.util.Check;
import com.evtator.support.util.XMLAssetQueryBase;

public class AssetVersionQueryComponent extends AssetQueryComponent
{
	public static final String PROPERTY_ASSET_REF = "assetVersionWindowAssetRef";

    public static final String TABLE_WIDGET_TYPE = "table-asset-version";

	@Override
	protected int getQueryType()
	{
		return 3;
	}

	@Override
    public void init(ComponentContext context) throws Exception
	{
        // Set as a local property before super.init, so the view type is already in place when the
        // base component initialises.
        context.setLocalProperty("viewType", TABLE_WIDGET_TYPE);

        super.init(context);
        final AssetRef assetRef = (AssetRef)getContext().getProperty(PROPERTY_ASSET_REF);
        // A missing asset fails initialisation here; componentRealized guards again and only logs
        // if the property is gone.
        Check.notNull(assetRef, "attempt to create AssetVersionQueryComponent without asset");
    }
    
    @Override
    protected void componentRealized()
    {
    	final AssetRef assetRef = (AssetRef)getContext().getProperty(PROPERTY_ASSET_REF);
        if (assetRef == null)
        {
            logger.severe("No assetRef given for AssetVersionQueryComponent");
        }
        else
        {
            XMLAssetQuery query = new XMLAssetQuery();
            // Restricts the history query to one asset; for example, asset id 42 becomes the
            // condition evtator:asset.id = 42L.
            query.setQueryMode(XMLAssetQueryBase.QueryMode.HISTORY);
            query.addCondition("evtator:asset.id", Long.valueOf(assetRef.getId()));
            getQueryService().executeQuery(query, new AssetQueryInterface.ExecutionParams(getContext().getProgressWindow(), getContext().getDefaultActionStateListener()));
        }
    }

}
