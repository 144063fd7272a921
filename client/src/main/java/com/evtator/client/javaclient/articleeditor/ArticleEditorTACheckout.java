/*
 * Checks out an article for the article editor, together with the assets its search transformation
 * names, and opens the editor window on success. execute is called with step numbers. Step 0 picks
 * the input form, runs the search and dialog transformations and adds one inside-checkout action
 * per related asset to the transaction. Steps 3 and 5 mark the assets as checked out, bind content
 * items to the checked-out refs and create local folders. Step 6 writes local info files and opens
 * the window, and step 7 removes the local folders. The fields filled in step 0 are read by the
 * later steps, so step 0 must run first.
 */
package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class ArticleEditorTACheckout extends ArticleEditorTransactionCommand {
    
    /**
     * The input form resource chosen in step 0; its key becomes the search transformation key, and
     * its asset id is stored on the root asset's input form feature in step 5.
     */
    protected ResourceAsset searchTransformationAsset;
    protected String searchTransformationKey;
    protected String dialogTransformationKey;
    protected AXml xmlContentTransformation;
    /**
     * Root metadata first, then metadata for each distinct related asset, then XML slot contents,
     * as built by getContentItemsByTransformation.
     */
    protected List<AbstractContent> contentItems;
    protected AXml dialogXml;
    /**
     * Names both the feature used to look up input forms and the asset feature written on the root
     * in step 5.
     */
    protected final String inputFormFeatureKey;

    public ArticleEditorTACheckout(AssetAction assetAction, AssetRef assetRef) {
        // The root asset ref is the first element of tempAssetRefs; step 3 relies on it being at
        // index 0.
        super(assetAction, new ArrayList<>(Collections.singleton(assetRef)));
        // Prefers the "evtator:article-asset-search" feature when the cached tables hold it;
        // otherwise it falls back to "evtator:input-form".
        if (appSession.getCachedTablesEx().getEntry(Feature.newPk("evtator:article-asset-search")) != null) {
            inputFormFeatureKey = "evtator:article-asset-search";
        } else {
            inputFormFeatureKey = "evtator:input-form";
            logger.info("Feature 'evtator:article-asset-search' does not exist - fallback to 'evtator:input-form'");
        }
    }

    @Override
    public void execute(int cmdState) throws Exception {
        AssetRef rootAssetRef = getRootAssetRef();
        switch (cmdState) {
        case 0:
            Collection<ResourceAsset> inputForms = getApp().getSearchTransformationResourceAssets(rootAssetRef, inputFormFeatureKey);
            // Exactly one input form is used without asking; zero or several open the selection
            // dialog, which throws UserCancelledException when nothing is chosen.
            if (inputForms.size() == 1) {
                searchTransformationAsset = IterableFj.first(inputForms);
            } else {
                searchTransformationAsset = showSelectResourceAssetDialog(inputForms);
            }
            searchTransformationKey = searchTransformationAsset.getKey();
            // Only checked when assertions are enabled.
            assert (searchTransformationKey != null) : "Missing transformation key at asset " + searchTransformationAsset;
            dialogTransformationKey = getApp().getDialogTransformationKey(rootAssetRef, searchTransformationAsset);
            logger.info("Using search transformation \"" + searchTransformationKey + "\" and dialog transformation \"" + dialogTransformationKey + "\"");
            xmlContentTransformation = getApp().getXmlContentTransformation(rootAssetRef, searchTransformationAsset);
            contentItems = getContentItemsByTransformation(rootAssetRef, searchTransformationKey, logger);
            logger.info("Found content items: " + contentItems);
            ListSet<AssetRef> insideAssets = new ListSet<>(contentItems.size());
            for (AbstractContent contentItem : contentItems) {
                // The root's own content item is skipped, so only other assets get inside-checkout
                // actions.
                if (contentItem.getCurrVersionAsset().getId() != rootAssetRef.getId()) {
                    insideAssets.add(contentItem.getCurrVersionAsset().createTempAssetRef());
                }
            }
            for (AssetRef assetRef : insideAssets) {
                ArticleEditorAssetApplication app = getApp();
                // Each related asset gets its own asset action, added to the running transaction
                // with the root as parent, and its ref is appended to tempAssetRefs after the
                // root.
                ArticleEditorAssetAction assetAction = app.createAssetAction(appSession, assetRef, 2, Asset.HistoryFunction.CHECKOUT_INSIDE);
                assetAction.setParentAssetRef(rootAssetRef);
                getAssetTransaction().add(assetAction);
                tempAssetRefs.add(assetRef);
            }
            // Runs last in step 0, after tempAssetRefs is complete; a result without xe:part fails
            // the step.
            dialogXml = getDialogXmlByTransformation(rootAssetRef, dialogTransformationKey, logger);
            break;
        case 3:
            rootAssetRef.setAssetManagerCmd("checkout");
            AXml checkedoutInfo = rootAssetRef.getAsset().createOrGetCheckedoutInfo(true);
            checkedoutInfo.setAttr("search-transformation-key", searchTransformationKey);
            checkedoutInfo.setAttr("dialog-transformation-key", dialogTransformationKey);
            // Starts at 1 to skip the root, whose command and checkout info were set just above;
            // each inside asset records the root id and the articleeditor application.
            for (int i=1; i<tempAssetRefs.size(); i++) {
                Asset inst = tempAssetRefs.get(i).getAsset();
                inst.setAssetManagerCmd("checkout");
                inst.setTempCheckoutInsideId(rootAssetRef.getId());
                inst.setCheckedOutApplication("articleeditor");
            }
            break;
        case 5:
            // Rebinds each content item whose current-version asset id matches a checked-out ref
            // before checkOutData below reads getCheckedOutAsset.
            for (AssetRef assetRef : tempAssetRefs) {
                for (AbstractContent contentItem : contentItems) {
                    if (contentItem.getCurrVersionAsset().getId() == assetRef.getId()) {
                        contentItem.updateAsset(assetRef);
                    }
                }
            }
            for (AbstractContent contentItem : contentItems) {
                contentItem.checkOutData(getAssetTransaction(), contentItem.getCheckedOutAsset());
            }
            for (AssetRef assetRef : tempAssetRefs) {
                // Creates each local folder and checks that its info file is writable before step
                // 6 writes it.
                assetManager.createNewLocalAssetFolder(assetRef.getAsset());
                assetManager.checkWriteAccessToLocalInfoFile(assetRef);
            }
            if (!rootAssetRef.getAsset().getApplication().equals("articleeditor")) {
                rootAssetRef.getAsset().setCheckedOutApplication("articleeditor");
            }
            long templateId = searchTransformationAsset.getAssetId();
            AssetFeature inputFormFeature = rootAssetRef.struct().getAssetFeature(inputFormFeatureKey);
            // The input form feature is replaced when it is missing or points at another asset: a
            // feature holding 42 with template 57 is deleted and recreated with 57, while one
            // already holding 57 is kept.
            if (inputFormFeature == null || inputFormFeature.getValueAssetId() != templateId) {
                if (inputFormFeature != null) {
                    inputFormFeature.delete();
                }
                inputFormFeature = rootAssetRef.struct().createAssetFeature(inputFormFeatureKey);
                inputFormFeature.setValueAssetId(templateId);
            }
            break;
        case 6:
            for (AssetRef assetRef : tempAssetRefs) {
                assetManager.writeLocalInfoFile(assetRef);
            }
            // The window is built and shown through UIUtilities.invokeNoWait with the content
            // items, dialog key, dialog XML and content transformation collected in step 0.
            UIUtilities.invokeNoWait(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> props = new HashMap<>();
                    props.put("contents", contentItems);
                    props.put("dialogTransformationKey", dialogTransformationKey);
                    props.put("dialogXml", dialogXml);
                    props.put("xmlContentTransformation", xmlContentTransformation);
                    ArticleEditorWindow articleEditor = new ArticleEditorWindow();
                    articleEditor.initWindow(props);
                    articleEditor.showWindow();
                }
            });
            break;
        case 7:
            // Removes the local folders of all temporary refs, the root included.
            for (AssetRef assetRef : tempAssetRefs) {
                assetManager.removeLocalAssetFolder(assetRef.getAsset());
            }
            break;
        }
    } 
    
    /**
     * Lists the forms labelled "display name (ID: n)", sorted with an ICU collator for the session
     * locale, so "Brief (ID: 7)" comes before "Report (ID: 3)". A null selection becomes
     * UserCancelledException.
     */
    protected ResourceAsset showSelectResourceAssetDialog(Collection<ResourceAsset> resources) throws UserCancelledException {
        Locale locale = appSession.getLocale();
        List<LabeledResourceAsset> resourceList = new ArrayList<>(resources.size());
        for (ResourceAsset ra : resources) {
            resourceList.add(new LabeledResourceAsset(ra, ra.getDisplayName(locale) + " (ID: " + ra.getAssetId() + ")"));
        }
        Collections.sort(resourceList, new Comparator<LabeledResourceAsset>() {
            private final Collator collator = Collator.getInstance(locale);
            @Override
            public int compare(LabeledResourceAsset r1, LabeledResourceAsset r2) {
                return collator.compare(r1.label, r2.label);
            }
        });
        String title = appSession.getLocalizedString("selection");
        String message = appSession.getLocalizedString("select-input-form");
        LabeledResourceAsset selResource = (LabeledResourceAsset) DialogFactory.showSelectDialog(
            title, message, resourceList, Action.getCurrentThreadActionEx().getOwnerWindowComponent());
        if (selResource == null) {
            throw new UserCancelledException();
        }
        return selResource.ra;
    }
    
    /**
     * Pairs a resource with its dialog label; toString returns the label.
     */
    private static final class LabeledResourceAsset {
        public final ResourceAsset ra;
        public final String label;
        public LabeledResourceAsset(ResourceAsset ra, String label) {
            this.ra = ra;
            this.label = label;
        }
        @Override
        public String toString() {
            return label;
        }
    }
    
    /**
     * Builds content items from the search transformation's result: first the root's metadata
     * content, then one metadata content per asset under assets.asset whose id is not yet seen,
     * then one XMLContent per contents.content. For example, root 5 with result assets 10, 10 and
     * 5 gives metadata items asset-5 and asset-10 only.
     */
    static List<AbstractContent> getContentItemsByTransformation(AssetRef rootAsset, String transformationKey, Logger logger) throws Exception {
        // A root with current version -2 is first replaced by its loaded current version.
        if (rootAsset.getCurrversion() == -2) {
            rootAsset = LoadAssetsAction.loadAssetCurrVersion(Action.getCurrentThreadActionEx(), rootAsset.getId(), 0);
        }
        try {
            logger.info("Calling transformation \"" + transformationKey + "\" on asset " + rootAsset + " (searching for related assets)");
            TransformationInput trfIn = new TransformationInput(rootAsset);
            AXml searchResult = AssetTransformationUtil.callTransformation(transformationKey, trfIn);
            List<AbstractContent> result = new ArrayList<>();
            List<AssetRef> assets = new ArrayList<>();
            Set<Long> assetIds = new ListSet<>();
            // From here the root is a temporary ref, and that ref is the one stored in the first
            // content item.
            rootAsset = rootAsset.createTempAssetRef();
            result.add(new MetaDataContent("asset-" + rootAsset.getId(), rootAsset));
            assets.add(rootAsset);
            assetIds.add(rootAsset.getId());
            for (AXml assetXml : searchResult.findAll("assets.asset")) {
                // Detaches each asset element from the search result before createTempAsset
                // receives it.
                assetXml.remove();
                AssetRef tempAssetRef = AssetFactory.createTempAsset(ApplicationSession.getSession().getDatabaseName(), assetXml);
                if (assetIds.add(tempAssetRef.getId())) {
                    assets.add(tempAssetRef);
                    result.add(new MetaDataContent("asset-" + tempAssetRef.getId(), tempAssetRef));
                }
            }
            for (AXml contentXml : searchResult.findAll("contents.content")) {
                AXml storageItem = contentXml.findEx("storage_item");
                String slotName = contentXml.getEx("@slot-name");
                long assetId = storageItem.getLongEx("@asset_id");
                String key = storageItem.getEx("@key");
                int elementIdx = storageItem.getIntEx("@element_idx");
                // The storage item must name an asset collected above; otherwise Check.notNull
                // fails and the catch below reports it as a failed search.
                AssetRef tempAssetRef = AssetUtil.findById(assets, assetId);
                Check.notNull(tempAssetRef, "Asset with ID {0} referenced in storage item, but not contained in asset list", assetId);
                result.add(new XMLContent(slotName, tempAssetRef, key, elementIdx));
            }
            return result;
        } catch (Exception e) {
            throw new Exception("Asset search transformation (\"" + transformationKey + "\") failed:\n" + e.getMessage(), e);
        }
    }

    /**
     * Runs the dialog transformation on the root asset and accepts the result only if its root is
     * xe:part or find("xe:part") returns an element.
     */
    static AXml getDialogXmlByTransformation(AssetRef rootAsset, String transformationKey, Logger logger) throws Exception {
        AXml dialogXml;
        try {
            logger.info("Calling transformation \"" + transformationKey + "\" on asset " + rootAsset + " (creating dialog)");
            TransformationInput trfIn = new TransformationInput(rootAsset);
            dialogXml = AssetTransformationUtil.callTransformation(transformationKey, trfIn);
        } catch (Exception e) {
            throw new Exception("Dialog transformation (\"" + transformationKey + "\") failed:\n" + e.getMessage(), e);
        }
        // Checked outside the try, so this message is not wrapped a second time.
        if (!dialogXml.getNodeName().equals("xe:part") && dialogXml.find("xe:part") == null) {
            throw new Exception("Dialog transformation (\"" + transformationKey + "\") failed: No \"xe:part\" element found in result");
        }
        return dialogXml;
    }

}
