/*
 * Connects asset handling to XPressApplication: it shares that application's id and turns an
 * integer action code into an AssetAction. Each action built here receives the session, the layout
 * application from the superclass, this instance and the asset reference. Permission for an asset
 * is decided only by the "app_xpress_all" asset permission.
 */
package com.evtator.client.javaclient.layout.xpress;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.layout.LayoutAssetApplication;
import com.evtator.client.javaclient.layout.assetactions.CheckinAsset;
import com.evtator.client.javaclient.layout.assetactions.CheckinNewAsset;
import com.evtator.client.javaclient.layout.assetactions.CheckoutAbortAsset;
import com.evtator.client.javaclient.layout.assetactions.CheckoutAsset;
import com.evtator.client.javaclient.layout.assetactions.CheckoutLocalAsset;
import com.evtator.client.javaclient.layout.assetactions.Detach;
import com.evtator.client.javaclient.layout.assetactions.ExchangeOpi;
import com.evtator.client.javaclient.layout.assetactions.ReplaceStorage;
import com.evtator.client.javaclient.layout.assetactions.UpdateContent;
import com.evtator.client.javaclient.layout.assetactions.UpdateGeometry;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;

public class XPressAssetApplication extends LayoutAssetApplication
{
	public XPressAssetApplication( XPressApplication xpressApplication )
	{
		// Uses the same APPLICATION_ID as the layout application it wraps.
		super( XPressApplication.APPLICATION_ID, xpressApplication );
	}

	public boolean hasPermission(AssetRef assetRef)
	{
		// Every asset is checked against the single permission key "app_xpress_all".
		return AssetPermissionManager.hasAssetPermission("app_xpress_all", assetRef);
	}

	@Override
	public AssetAction createAssetAction( ApplicationSession appSession, AssetRef assetRef, int action, HistoryLogFunction historyLogFunction)
	{
		AssetAction result;
		// Codes 0 to 14 are accepted, and any other code throws. Codes 6, 8, 9 and 11 share
		// DefaultAssetAction, while the rest get their own action classes.
		switch (action)
		{
		case 0:
			result = new CheckinAsset(appSession, getLayoutApplication(), this, assetRef, action, historyLogFunction);
			break;
		case 1:
			result = new CheckinNewAsset(appSession, getLayoutApplication(), this, assetRef, action, historyLogFunction);
			break;
		case 2:
			// Codes 2 and 5 both build CheckoutAsset and differ only in the final flag, false here
			// and true for code 5.
			result = new CheckoutAsset(appSession, getLayoutApplication(), this, assetRef, action, historyLogFunction, false);
			break;
		case 3:
			result = new CheckoutAbortAsset(appSession, getLayoutApplication(), this, assetRef, action, historyLogFunction);
			break;
		case 4:
			// Unlike the other actions, CheckoutLocalAsset receives no historyLogFunction.
			result = new CheckoutLocalAsset(appSession, getLayoutApplication(), this, assetRef, action);
			break;
		case 5:
			result = new CheckoutAsset(appSession, getLayoutApplication(), this, assetRef, action, historyLogFunction, true);
			break;
		case 6:
			result = new DefaultAssetAction(appSession, this, assetRef, action, historyLogFunction);
			break;
		case 7:
			result = new Detach(appSession, getLayoutApplication(), this, assetRef, action, historyLogFunction);
			break;
		case 8:
			result = new DefaultAssetAction(appSession, this, assetRef, action, historyLogFunction);
			break;
		case 9:
			result = new DefaultAssetAction(appSession, this, assetRef, action, historyLogFunction);
			break;
		case 10:
			result = new ReplaceStorage(appSession, getLayoutApplication(), this, assetRef, action, historyLogFunction);
			break;
		case 11:
			result = new DefaultAssetAction(appSession, this, assetRef, action, historyLogFunction);
			break;
		case 12:
		{
			result = new UpdateContent(appSession, getLayoutApplication(), this, assetRef, action, historyLogFunction);
			break;
		}
		case 13:
		{
			result = new UpdateGeometry(appSession, getLayoutApplication(), this, assetRef, action, historyLogFunction);
			break;
		}
		case 14:
		{
			result = new ExchangeOpi(appSession, getLayoutApplication(), this, assetRef, action, historyLogFunction);
			break;
		}
		default:
			// Rejects a code outside 0 to 14 instead of returning null.
			throw new IllegalArgumentException( "unknown actionID " + action );
		}

		return result;
	}

	public boolean isBookAsset(AssetRef assetRef)
	{
		return false;
	}

	@Override
	public boolean canHandleGeometryUpdate()
	{
		// Always reports true, whatever the asset.
		return true;
	}
}
