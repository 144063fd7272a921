package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Checkout transaction for stand-alone Article Editor: Editing asset as tree of assets.
 * <p>
 * Object models used:
 * <ul>
 * <li>Asset
 * <li>AssetRef
 * <li>DataObect, proxied by DomainAccessResolver (by ArticleEditorAssetApplication)
 * <li>AssetTransaction
 * <li>Client: Only Asset / AssetRef, via proxy
 * <ul>
 *
 */
public class ArticleEditorTACheckoutLocal extends ArticleEditorTransactionCommand {

	/**
	 * Transformation key used for component-shredding.
	 */
	private String searchTransformationKey;

	/**
	 * Transformation key selected by user to create the dialog XML.
	 */
	private String dialogTransformationKey;

	/**
	 * List with AbstractContent objects in the next higher level of the asset tree.
	 */
	private List<AbstractContent> contentItems;

	/**
	 * The XML structure for the dialogs.
	 */
	private AXml dialogXml;

	/**
	 * Prevent from running XML transformation twice.
	 */
	private boolean done;


	/**
	 * @param assetAction identifier for one editor instance.
	 * @param rootAssetRef the root asset that is open in the editor.
	 */
	public ArticleEditorTACheckoutLocal(AssetAction assetAction, AssetRef rootAssetRef) {
		// The list holds only the root asset, so getRootAssetRef() returns it as element 0; it is
		// mutable, so further refs can be appended.
		super(assetAction, new ArrayList<>(Collections.singleton(rootAssetRef)));
	}


	@Override
	public void execute(int cmdState) throws Exception {
		// Once state 3 has found an open window or run the transformations, later states do
		// nothing, so no second window is opened.
		if (done) {
			return;
		}

		final AssetRef rootAssetRef = getRootAssetRef();
		switch (cmdState) {
		case 3:
			// Bring an already open window to front
			done = showWindowIfOpen(rootAssetRef);
			if (done) {
				return;
			}

			// Get attributes (all asset attributes are present)
			AXml co = rootAssetRef.getAsset().createOrGetCheckedoutInfo(true);
			// These keys were written into the checked-out info by the read-only checkout in state
			// 3; here they are read back rather than asked of the user.
			searchTransformationKey = co.getEx("@search-transformation-key");
			dialogTransformationKey = co.getEx("@dialog-transformation-key");

			final AssetManager assetManager = (AssetManager) AbstractApplication.getInstance().getAssetManager();
			AssetRef[] insideAssets = assetManager.getCheckedoutInsideAssetRefs(Action.getCurrentThreadActionEx(), rootAssetRef);

			// Get the content objects
			contentItems = new ArrayList<>();
			for (AbstractContent contentItem : ArticleEditorTACheckout.getContentItemsByTransformation(rootAssetRef, searchTransformationKey, logger)) {

				// Only items that are the root itself or are checked out inside the root are kept;
				// all other items from the transformation are dropped.
				if (contentItem.getCurrVersionAsset().getId() == rootAssetRef.getId()) {
					contentItem.updateAsset(rootAssetRef);
					contentItems.add(contentItem);
				}
				else if (contentItem.getCurrVersionAsset().getAsset().getCheckedOutInsideId() == rootAssetRef.getId()) {
					// Checked out inside asset revisited
					AssetRef checkedOutAsset = AssetUtil.findById(insideAssets, contentItem.getCurrVersionAsset().getId());
					// Fails when the asset manager lists no inside asset with that ID even though
					// the item claims to be checked out inside the root.
					Check.notNull(checkedOutAsset, "Asset asset " + contentItem.getCurrVersionAsset() + " is not checked out inside");
					contentItem.updateAsset(checkedOutAsset);
					contentItems.add(contentItem);
				}
			}
			logger.info("Found content items: " + contentItems);

			// Create the dialog XML
			dialogXml = ArticleEditorTACheckout.getDialogXmlByTransformation(rootAssetRef, dialogTransformationKey, logger);
			break;

		case 5:
			// Relies on state 3 having filled contentItems; if state 3 returned early, done is
			// true and execute() never gets here.
			for (AbstractContent contentItem : contentItems) {
				contentItem.readData(getAssetTransaction(), contentItem.getCheckedOutAsset());
			}
			break;

		case 6:
			Map<String, Object> props = new HashMap<>();
			props.put("contents", contentItems);
			props.put("dialogTransformationKey", dialogTransformationKey);
			props.put("dialogXml", dialogXml);

			// The window is built on the UI thread without blocking the transaction thread.
			UIUtilities.invokeNoWait(new Runnable() {
				@Override
				public void run() {
					ArticleEditorWindow window = new ArticleEditorWindow();
					window.initWindow(props);
					window.showWindow();
				}
			});
			break;
		}
	}

	private boolean showWindowIfOpen(final AssetRef assetRef) {
		// The AtomicReference carries the result out of the UI-thread runnable, which cannot
		// assign a local variable.
		final AtomicReference<ArticleEditorWindow> windowRef = new AtomicReference<>();

		// Blocks until the lookup on the UI thread has finished, so the result below is complete.
		UIUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				ArticleEditorWindow window = ArticleEditorWindow.findOpenInstance(assetRef);
				if (window != null) {
					windowRef.set(window);
				}
			}
		});

		if (windowRef.get() != null) {
			UIUtilities.invokeNoWait(new Runnable() {
				@Override
				public void run() {
					windowRef.get().showWindow();
				}
			});
		}
		return windowRef.get() != null;
	}
}
