/*
 * Opens the article editor on a root asset for reading only, driven by the asset transaction
 * through the states 0, 3, 5 and 6 passed to execute; any other state does nothing. State 0 picks
 * the search and dialog transformations, gathers the content items and adds a read-only action for
 * each child asset; state 3 marks the root and children for reading; state 5 binds each content
 * item to its read asset and opens its data; state 6 shows the window on the UI thread. The fields
 * filled in state 0 are read by every later state, so the states must run in that order on one
 * instance.
 */
package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @see als ArticleEditorTACheckout and ArticleEditorTransactionCommand for mor information.
 *
 */
public class ArticleEditorTACheckoutReadonly extends ArticleEditorTACheckout {

	/**
	 * @param assetAction
	 * @param rootAssetRef
	 */
	public ArticleEditorTACheckoutReadonly(AssetAction assetAction, AssetRef rootAssetRef) {
		super(assetAction, rootAssetRef);
	}


	@Override
	public void execute(int cmdState) throws Exception {
		final AssetRef rootAssetRef = getRootAssetRef();
		switch (cmdState) {
		case 0:
			// Transformations
			Collection<ResourceAsset> searchTransformationAssets = getApp().getSearchTransformationResourceAssets(rootAssetRef, inputFormFeatureKey);
			// With exactly one candidate transformation it is taken without asking; any other
			// count, including none, leaves the choice to showSelectResourceAssetDialog.
			if (searchTransformationAssets.size() == 1) {
				searchTransformationAsset = IterableFj.first(searchTransformationAssets);
			}
			else {
				searchTransformationAsset = showSelectResourceAssetDialog(searchTransformationAssets);
			}
			searchTransformationKey = searchTransformationAsset.getKey();
			assert searchTransformationKey != null: "Missing transformation key at asset " + searchTransformationAsset;
			dialogTransformationKey = getApp().getDialogTransformationKey(rootAssetRef, searchTransformationAsset);

			logger.info("Using search transformation \"" + searchTransformationKey + "\" and " +
					"dialog transformation \"" + dialogTransformationKey + "\"");

			// Get the content objects
			contentItems = getContentItemsByTransformation(rootAssetRef, searchTransformationKey, logger);
			logger.info("Found content items: " + contentItems);

			// Collect the child assets of the root asset
			ListSet<AssetRef> insideAssets = new ListSet<>(contentItems.size());
			for (AbstractContent contentItem : contentItems) {
				// The item for the root itself is left out, since the root is already at index 0
				// of tempAssetRefs; every other item adds a temporary ref of its current version.
				if (contentItem.getCurrVersionAsset().getId() != rootAssetRef.getId()) {
					// Child asset, checkout recursive
					insideAssets.add(contentItem.getCurrVersionAsset().createTempAssetRef());
				}
			}

			// Read temp assets
			for (AssetRef childAssetRef : insideAssets) {
				ArticleEditorAssetApplication assetApplication = getApp();
				// Each child gets its own asset action in the same transaction, tagged with the
				// read-only checkout history function and linked to the root as parent, and its
				// ref is appended to tempAssetRefs after the root so states 3 and 5 see it.
				ArticleEditorAssetAction assetAction = assetApplication.createAssetAction(appSession, childAssetRef, 5, Asset.HistoryFunction.CHECKOUT_READONLY);
				assetAction.setParentAssetRef(rootAssetRef);
				getAssetTransaction().add(assetAction);
				tempAssetRefs.add(childAssetRef);
			}

			// Create the dialog XML
			dialogXml = ArticleEditorTACheckout.getDialogXmlByTransformation(rootAssetRef, dialogTransformationKey, logger);
			break;

		case 3:
			rootAssetRef.setAssetManagerCmd("read");

			// Set attributes
			AXml co = rootAssetRef.getAsset().createOrGetCheckedoutInfo(true);
			// The chosen keys are kept in the root's checked-out info, where the local checkout
			// command reads them back as the search and dialog transformation attributes.
			co.setAttr("search-transformation-key", searchTransformationKey);
			co.setAttr("dialog-transformation-key", dialogTransformationKey);

			// Starting at 1 skips the root, which sits at index 0 and was marked above; each child
			// is marked for reading, tied to the root's id as a temporary inside checkout and
			// attributed to the article editor application.
			for (int i=1; i<tempAssetRefs.size();i++) {
				Asset asset = tempAssetRefs.get(i).getAsset();
				asset.setAssetManagerCmd("read");
				asset.setTempCheckoutInsideId(rootAssetRef.getId());
				asset.setCheckedOutApplication("articleeditor");
			}
			break;

		case 5:
			// Every temp ref is matched by id against every content item, so an item takes the ref
			// whose id equals its current version's id; all updates finish before the second loop
			// opens any item's data.
			for (AssetRef assetRef: tempAssetRefs) {
				for (AbstractContent contentItem : contentItems) {
					if (contentItem.getCurrVersionAsset().getId() == assetRef.getId()) {
						contentItem.updateAssetReadonly(assetRef);
					}
				}
			}
			for (AbstractContent contentItem : contentItems) {
				contentItem.openDataReadonly(getAssetTransaction(), contentItem.getCheckedOutAsset());
			}
			break;

		case 6:
			final AssetRef assetRef = rootAssetRef;
			UIUtilities.invokeNoWait(new Runnable() {
				@Override
				public void run() {
					// is there already an Article Editor for the asset ?
					ArticleEditorWindow window = getOpenWindow(assetRef);
					// An open read-only window for this root is only brought to the front;
					// otherwise a new window is built from the state 0 fields plus the read-only
					// flag.
					if (window == null) {
						Map<String, Object> props = new HashMap<>();
						props.put("contents", contentItems);
						props.put("dialogTransformationKey", dialogTransformationKey);
						props.put("dialogXml", dialogXml);
						props.put("isReadonly", new Boolean(true));

						window = new ArticleEditorWindow();
						window.initWindow(props);
					}
					window.showWindow();
				}
			});
			break;
		}
	}

	/**
	 * Returns the first registered article editor window whose component is read-only and shows
	 * this root; editable windows and windows without that component never match, and a null root
	 * always gives null.
	 */
	private ArticleEditorWindow getOpenWindow(AssetRef rootAssetRef) {
		List<ArticleEditorWindow> windows = WindowRegistry.getWindows(ArticleEditorWindow.class);
		for (ArticleEditorWindow articleEditorWindow : windows) {
			ArticleEditorComponent articleEditorComponent = articleEditorWindow.getDockableComponentsController().getComponentByClass(ArticleEditorComponent.class);
			if (   articleEditorComponent != null
				&& articleEditorComponent.isReadonly()
				&& rootAssetRef != null
				&& rootAssetRef.isEqualID(articleEditorComponent.getRootAssetRef())) {

				return articleEditorWindow;
			}
		}
		return null;
	}

}
