/*
 * Checkout interceptor that, once the checkout dialog has closed, swaps selected assets for newly
 * created variants before the checkout goes on. For each asset at version 0, not checked out and
 * placed in the model's document, findCheckXSLTAsset runs matching module-transformation XSL
 * resources against the asset XML. The first one that yields true marks the asset as needing a
 * variant. The marked assets and their child transformation resources go to
 * CreateAndPlaceVariantsAction. Each original ref then has its asset replaced by a deep clone of
 * its variant, so the rest of the checkout works on the variants.
 */
package com.evtator.client.support.layouteditor;

import com.evtator.client.support.action.AbstractActionInterceptor;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.actions.CreateAndPlaceVariantsAction;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.util.FileCache2;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.fj.Tuple;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XslExprImpl;
import com.evtator.support.xml.xpath.XslParser;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LayoutEditorCheckoutInterceptor extends AbstractActionInterceptor<CheckoutAction> {

    private static final Logger logger = Logger.getLogger(LayoutEditorCheckoutInterceptor.class.getName());
    private final LayoutEditorModel model;

    public LayoutEditorCheckoutInterceptor(LayoutEditorModel model) {
        super();
        this.model = model;
    }

    @Override
    public boolean isInterceptorFor(Class<? extends Action> clazz) {
        return CheckoutAction.class.isAssignableFrom(clazz);
    }

    @Override
    public void interceptorPoint(CheckoutAction action, Object interceptorPoint) throws Exception
    {
        ApplicationSession appSession = ApplicationSession.getSession();
        if (interceptorPoint == "afterCheckoutDialog") {
            // must only check placed assets in document
            Document document = model.getDocument();

            List<AssetRef> masterAssets = new ArrayList<AssetRef>();
            List<ResourceAsset> resourceAssets = new ArrayList<ResourceAsset>();

            for (AssetRef assetRef : action.getAssetRefs()) {
                // An asset qualifies only when all three hold: version 0, not yet checked out, and
                // placed in the current document; the other refs pass through untouched.
                if (assetRef.getCurrversion() == 0 && !assetRef.getAsset().isCheckedout()
                        && document.isPlaced(assetRef)) {

                    // A registered asset that qualifies aborts the whole interception with an
                    // exception before any variant is created.
                    if (assetRef.isRegistered()) {
                        throw new IllegalStateException("Asset is registered: "+assetRef);
                    }

                    AssetRef xslAsset = findCheckXSLTAsset(action, assetRef);
                    if (xslAsset != null) {
                        logger.info("Must create new variant for " + assetRef);

                        // optionally ask user
                        if (appSession.getUserPreferencesXml().getBoolean("application@show-create-variant-on-open-confirm-dialog", true)) {
                            ActionData data = new ActionData();
                            String title = appSession.getLocalizedString("confirm");
                            String message = appSession.getLocalizedString("create-variant-on-open-confirm-message", assetRef.getDisplayName());
                            data.setConfirmDialog(title, message);
                            data = action.pauseAction(data);
                            if (data.isCanceled())
                                throw new UserCancelledException();
                        }

                        // The result may be null; it is added anyway so that masterAssets and
                        // resourceAssets stay parallel lists with matching indexes.
                        ResourceAsset transformationRA = findChildResourceAsset(xslAsset);

                        masterAssets.add(assetRef);
                        resourceAssets.add(transformationRA);
                    }
                }
            }

            // anything to do?
            if (masterAssets.isEmpty())
                return;

            // create and place variants in the document
            CreateAndPlaceVariantsAction placeAction = new CreateAndPlaceVariantsAction(appSession, model, masterAssets, resourceAssets);
            // Runs the variant creation as a nested action through the checkout action, so it
            // shares its execution context before the results are read back.
            action.executeNextEx(placeAction);
            List<AssetRef> variantAssets = placeAction.getVariantAssets();
            assert variantAssets.size() == masterAssets.size();

            // modify the original checkout list:
            // replace master asset by the created variant
            for (int i = 0; i < masterAssets.size(); i++) {
                AssetRef oldAssetRef = masterAssets.get(i);
                AssetRef newAssetRef = variantAssets.get(i);
                // The existing ref object is mutated rather than replaced, so the checkout
                // action's own list of refs now points at the variant's asset.
                oldAssetRef.setAsset(newAssetRef.getAsset().cloneDeep());
            }
        }
    }

    /**
     * Returns the first transformation resource linked from this asset to the document asset, with
     * usage create-variant-on-open-check, whose XSL evaluates to a true value. Load or evaluation
     * errors are logged and the next candidate is tried; null means no check applies.
     */
    private AssetRef findCheckXSLTAsset(Action action,
            AssetRef assetRef) throws UserCancelledException, Exception {
        AssetRef documentAssetRef = model.getDocumentAssetRef();

        ResourceAsset.ResourceAssetFilter<ResourceAsset> filter = ResourceAsset.createFilter();
        filter.setSourceAsset(assetRef.getAsset());
        filter.setTargetAsset(documentAssetRef.getAsset());
        filter.setCheckDomainOnSourceAsset(true);
        filter.setType(Asset.AssetSubtype.MODULE_TRANSFORMATION.getDBValue());
        filter.setResourceUsage("evtator:create-variant-on-open-check");
        FilteredCachedTables tables = ApplicationSession.getSession().getFilteredCachedTableGenerator(false, true);
        for (ResourceAsset ra : filter.filter(tables.getRecords(ResourceAsset.class))) {
            logger.info("Found XSL resource asset to check: " + ra);
            AssetRef xslAsset = LoadAssetsAction.loadAsset(action, new AssetCacheKey(ra.getAssetId()));
            if (xslAsset != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Tuple.P2<String,Object>[] variables = Tuple.p2s("layout-asset", documentAssetRef.xml());
                    Object result = resolveValue(evalXSLT(xslAsset, assetRef.xml(), variables));
                    // Values that cannot be read as boolean count as false, as does a null result
                    // from a missing master storage item.
                    if (TypeConversion.toBoolean(result, false))
                        return xslAsset;
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "Cannot evaluate XSLT asset " + xslAsset, e);
                }
            }
        }
        return null;
    }

    /**
     * Reduces an XPath node result to trimmed text; any other value, such as a Boolean, is
     * returned as is.
     */
    private Object resolveValue(Object value) {
        if (value instanceof Node) {
            // resolve node value; node types 4 and 3 are CDATA and text nodes
            Node node = ((Node)value).getNodeImpl();
            // For an element the first child is used, so a result like an element holding " true "
            // becomes the string "true"; a node without children resolves to null.
            if (node.getNodeType() != 4 && node.getNodeType() != 3)
                node = node.getFirstChild();
            value = ((node != null) ? node.getNodeValue() : null);
            if (value instanceof String)
                value = ((String)value).trim();
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private Object evalXSLT(AssetRef xslAsset, AXml inputXml, Tuple.P2<String,Object> ... variables) throws Exception {
        // Only the storage item named master holds the stylesheet; without it evaluation yields
        // null.
        StorageItem storage = xslAsset.struct().getStorageItem("master");
        if (storage == null)
            return null;
        FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2();
        // The stylesheet file is fetched synchronously and parsed and compiled on every call, with
        // no caching of the compiled form.
        FileBase file = fileCache.getFileSyncEx(storage);
        AXml xsl = CXmlUtil.parse(file);
        XslExprImpl.XslStylesheet expr = new XslParser().parse(xsl);
        XPathContext context = new XPathContext(inputXml);
        // Variables are set in the given order, so a later pair with the same name overwrites an
        // earlier one.
        for (Tuple.P2<String, Object> var : variables) {
            context.setVariable(var._1(), var._2());
        }
        context.setLoggingMessageWriter(logger);

        logger.info("Evaluate XSLT asset " + xslAsset);
        return expr.eval(context);
    }

    /**
     * Collects the ids of the USER-type children of the XSL asset and returns the first module
     * transformation resource whose asset id is among them, or null when none matches.
     */
    private ResourceAsset findChildResourceAsset(AssetRef parentAsset) {
        List<Long> childIds = new ArrayList<Long>();
        for (ChildAssetRel rel : parentAsset.struct().getChildAssetRelIter(AssetTyping.AssetRelType.USER)) {
            childIds.add(rel.getChildAssetO());
        }
        ResourceAsset.ResourceAssetFilter<ResourceAsset> filter = ResourceAsset.createFilter();
        filter.setType(Asset.AssetSubtype.MODULE_TRANSFORMATION.getDBValue());
        FilteredCachedTables tables = ApplicationSession.getSession().getFilteredCachedTableGenerator(false, true);
        for (ResourceAsset ra : filter.filter(tables.getRecords(ResourceAsset.class))) {
            // Matching uses Long equality on boxed ids, so a null id on either side never matches
            // a real id.
            if (childIds.contains(ra.getAssetIdO())) {
                return ra;
            }
        }
        return null;
    }
}
