package com.evtator.client.support.webeditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebEditorUtil {
	private static final Logger logger = MiscUtil.getLogger();

	public enum WebCMSMessage {
		userSelection, moduleId, locale
	};

	/**
	 * <p>Get all content module assets (with respect to given contentAsset) including module assets only.</p>
	 *
	 * <p><b>Important</b>: It might happen, there are multiple modules with the same name in this result.</p>
	 *
	 * @param outputChannel denotes an output channel used to filter against {@literal evtator:output-channel} (of module asset)
	 * @param action needed for query progress etc.
	 * @param contentAsset the web content asset for which we want to have all context module assets for
	 * @param moduleNames list of module names
	 */
	public static List<AssetRef> getContentModules(String outputChannel, Action action, Asset contentAsset, String... moduleNames) throws UserCancelledException, Throwable {
	    // A null output channel gives an empty list without running a query; the overload without
	    // an action has no such check.
	    if (outputChannel == null) {
	        return Collections.emptyList();
	    }
		XMLAssetQuery query = createQuery(contentAsset, moduleNames, outputChannel);
		return QueryAssetsAction.executeQuery(action, query);
	}

	/**
	 * <p>Get all content module assets (with respect to given contentAsset) including module assets only.</p>
	 *
	 * <p><b>Important</b>: It might happen, there are multiple modules with the same name in this result.</p>
	 *
	 * @param outputChannel denotes an output channel used to filter against {@literal evtator:output-channel} (of module asset)
	 * @param contentAsset the web content asset for which we want to have all context module assets for
	 * @param moduleNames list of module names
	 */
	public static List<AssetRef> getContentModules(String outputChannel, Asset contentAsset, String... moduleNames) throws UserCancelledException, Throwable {
		XMLAssetQuery query = createQuery(contentAsset, moduleNames, outputChannel);
		QueryAssetsAction queryAction = new QueryAssetsAction(query);
		queryAction.startExecution();
		return queryAction.getResultAssets();
	}

	/**
	 * <p>Create query to get all content modules regarding to given content asset.</p>
	 *
	 * @param contentAsset content asset whose domains are used
	 * @param moduleNames module names to match
	 * @param outputChannel output channel prefix to match
	 */
	private static XMLAssetQuery createQuery(Asset contentAsset, String[] moduleNames, String outputChannel) {
		// select * from asset where
		// asset.module in <moduleNames>
		// and evtator:output-channel like 'outputChannel*'
		// and evtator:asset-flag:is-output-template
		// and evtator:asset.domain is any path prefix of the asset's domain
		// and evtator:asset.domain2 is any path prefix of the asset's domain2
		// order by evtator:asset.module, evtator:asset.name

		XMLAssetQuery query = new XMLAssetQuery();
		// No row limit, so every matching module is returned.
		query.setRowLimit(Integer.MAX_VALUE);
		query.addInCondition("evtator:asset.module", Arrays.asList(moduleNames), ',');
		// The output channel is matched as a prefix, so "web" also matches "web.mobile".
		query.addCondition("evtator:output-channel", "LIKE", outputChannel + "*");
		query.addCondition("evtator:asset-flag", "is-output-template");
		DomainAccess domainAccess = contentAsset.getDomainAccess();

		// Each domain path prefix is an OR alternative, so modules in any parent domain of the
		// content asset match. The domain and domain2 groups are separate ORs.
		Xml orCond = query.createOr();
		for (String path : MiscUtilities.getHierarchicalPathPrefixes(domainAccess.getDomainID())) {
			query.addCondition(orCond, "evtator:asset.domain", path);
		}
		orCond = query.createOr();
		for (String path : MiscUtilities.getHierarchicalPathPrefixes(domainAccess.getDomain2ID())) {
			query.addCondition(orCond, "evtator:asset.domain2", path);
		}
		query.addSorting("evtator:asset.module", true);
		query.addSorting("evtator:asset.name", true);

		return query;
	}

	/**
	 * Get all web channels from the 'webcms.web-channels' user preference.
	 */
	public static List<WebChannel> getWebChannels(ExprParseErrorHandler epeh) {
		AXml userPrefsXml = ApplicationSession.getSession().getUserPreferences().getXml();
		AXml webChannelsXml = userPrefsXml.find("webcms.web-channels");
		// A missing preference element gives an immutable empty list.
		if (webChannelsXml == null) {
			return Collections.emptyList();
		}

		List<WebChannel> result = new ArrayList<WebChannel>();
		for (AXml webChannelXml : webChannelsXml.findAll("web-channel")) {
			String key = webChannelXml.get("@key");
			String name = webChannelXml.get("@name");
			String outputChannel = webChannelXml.get("@output-channel");
			boolean debug = webChannelXml.getBoolean("@debug", false);
			BaseURL baseURL = BaseURL.create(webChannelXml.get("@url"), webChannelXml.getBoolean("@is-external-webcms", false),
					webChannelXml.get("@update-event-method-name", ""), webChannelXml.getInt("@page-reload-delay-sec", -1), epeh);

			result.add(new WebChannel(key, name, outputChannel, baseURL, debug));
		}
		return result;
	}

	public static ListItemOption<WebChannel> createOutputChannelOption(String key, ExprParseErrorHandler epeh) {
		List<WebChannel> webChannels = WebEditorUtil.getWebChannels(epeh);
		ListItemOption.ItemList<WebChannel> webChannelItemList = new ListItemOption.ItemList<WebChannel>();
		WebChannel lastWebChannel = null;
		for (WebChannel wc : webChannels) {
			webChannelItemList.addValue(wc, wc.name);
			// When several channels share the key, the last match becomes the selection; with no
			// match, null is passed.
			if ((MiscUtil.isEqual(key, wc.key))) {
				lastWebChannel = wc;
			}
		}
    	ListItemOption<WebChannel> webChannelOption = webChannelItemList.createOption(lastWebChannel);
    	return webChannelOption;
	}

	public static boolean isWebContentAsset(AssetRef contentAssetRef) {
    	List<WebChannel> webChannels = WebEditorUtil.getWebChannels(new ExprParseErrorHandler() {

			@Override
			public void handleExprParseError(String exprText, Exception e) {
				logger.log(Level.WARNING, "Error when parsing expression '" + exprText + "'", e);	//$NON-NLS-1$//$NON-NLS-2$
			}
		});
        for (AssetFeature f : contentAssetRef.getAsset().struct().getAssetFeatureIter("evtator:output-channel")) { //$NON-NLS-1$
        	// check whether feature value matches any web channel name
        	String name = f.getValueKey();
        	for (WebChannel wc : webChannels) {
        		// Matches the feature value against the channel name, not its key or output
        		// channel.
        		if (MiscUtil.isEqual(name, wc.name)) {
        			return true;
        		}
        	}
        }
        return false;
	}
}
