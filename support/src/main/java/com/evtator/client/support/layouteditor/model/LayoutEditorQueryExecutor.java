/*
 * Answers asset-tree queries for the layout editor. executeAssetQuery runs the model's checked-out
 * query and returns its assets. For each asset id listed under expand-assets in the parameter XML,
 * it also adds an expand-assets-<id>-<version> element holding that asset's children. The children
 * come from the first transformation registered for the layout-editor expand usage, or else from a
 * non-recursive child tree query. executeExpandQuery does the same for a single tree node.
 * checkCanceled runs between steps and stops work once this executor or the model is disposed.
 */
package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryExecutor;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.QueryParameter;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.transformation.TransformationOutput;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.AXml;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LayoutEditorQueryExecutor implements AssetQueryExecutor, AssetOwner {

  private static final Logger logger = Logger.getLogger(LayoutEditorQueryExecutor.class.getName());
  private final LayoutEditorModel model;
  /**
   * Volatile so that a dispose() call on another thread is seen by checkCanceled on the query
   * thread.
   */
  private volatile boolean isDisposed;

  public LayoutEditorQueryExecutor(LayoutEditorModel model) {
    this.model = model;
  }

  @Override
  public void dispose() {
    isDisposed = true;
  }

  @Override
  public boolean isLeafNode(AssetTreeNode node) {
    // The root node is never a leaf. In a flat query every other node is a leaf. A node without an
    // asset ref is a leaf only when it has no children.
    if (node.getParent() == null)
      return false;
    if (node.getAssetQueryModel().isFlatQuery())
      return true;
    AssetRef assetRef = node.getAssetRef();
    if (assetRef == null)
      return node.getChildCount() == 0;
    return isLeafAsset(assetRef);
  }

  @Override
  public boolean updateRegistryWithQueryResult() {
    return true;
  }
  
  public void invalidateCaches() {
  }

  @Override
  public AXml executeAssetQuery(Action action, AssetQuery query, QueryParameter params) throws Exception {
    try {
      checkCanceled();
      logger.info("executeAssetQuery started");
      // Order definition read from the parameter XML; when it is null, child lists keep the order
      // in which they were produced.
      LayoutEditorModel.OrderDef[] orderDef = LayoutEditorModel.OrderDef.getQueryOrderDef(params.getParameterXml());

      List<AssetRef> resultAssetRefs = model.executeCheckedOutQuery(action, orderDef);

      checkCanceled();

      // Keyed by asset id and seeded with the query results plus the document asset, so expanded
      // assets already at hand are not loaded again.
      Map<Long, AssetRef> assetCache = new HashMap<>();
      for (AssetRef assetRef : resultAssetRefs)
        assetCache.put(assetRef.getId(), assetRef);
      assetCache.put(model.getDocumentAssetRef().getId(), model.getDocumentAssetRef());

      AXml resultXml = AXml.createElement("data");
      AXml assetsXml = resultXml.create("assets");

      Set<AssetCacheKey> expandAssetKeys = new ListSet<AssetCacheKey>();
      // Each expand-assets/asset element becomes a key with only its id set, e.g. id="42" gives
      // key (42, 0, 0).
      for (AXml assetXml : params.getParameterXml().findAll("expand-assets.asset")) {
        long id = assetXml.getLongEx("@id");
        expandAssetKeys.add(new AssetCacheKey(id, 0, 0));
      }
      loadOnlyExpandedAssets(action, expandAssetKeys, assetCache);
      checkCanceled();

      Set<AssetCacheKey> expandAssetKeysWithoutTrans = new ListSet<AssetCacheKey>();
      for (AssetCacheKey assetKey : expandAssetKeys) {
        AssetRef node = assetCache.get(assetKey.id);
        // An expand key has no cache entry when its asset could not be loaded, and it is then
        // skipped without output.
        if (node != null) {
          AssetTransformation transformation = IterableFj.first(AssetTransformationUtil.getTransformationsByUsage(node.getAsset(),
              model.getDocumentAssetRef().getAsset(), "evtator:layout-editor-asset-expand-query"));
          if (transformation == null) {
            expandAssetKeysWithoutTrans.add(assetKey);
            continue;
          }
          // A failing transformation is only logged. That asset gets no expand element and is not
          // retried with the tree query, while the other assets continue.
          try {
            resultXml.appendChild(makeExpandTransformation(transformation, action, node, orderDef));
          } catch (Exception e) {
            logger.log(Level.SEVERE, "error by transformation: " + transformation, e);
          }
        }
      }
      expandAssetKeys.clear();

      // Assets without an expand transformation are expanded by a direct child tree query instead.
      if (expandAssetKeysWithoutTrans.size() > 0) {
        for (AssetCacheKey key : expandAssetKeysWithoutTrans) {
          AssetRef expandedAsset = assetCache.get(key.id);
          expandWithTreeQuery(action, expandedAsset, resultXml, orderDef);
        }
        checkCanceled();
      }

      // assetsXml was created before any expand element, so the assets list stays the first child
      // of the result.
      for (AssetRef assetRef : resultAssetRefs) {
        assetsXml.appendChild(assetRef.getAsset().xml().cloneMutableDeep());
      }

      assetCache.clear();
      assetCache = null;
      logger.info("executeAssetQuery finished: #assets=" + resultAssetRefs.size());
      return resultXml;
    } catch (Exception e) {
      // Whatever failed, this executor is marked disposed if it or the model was already disposed,
      // and then the exception is rethrown.
      if (isDisposed || model.isDisposed())
        dispose();
      throw e;
    }
  }

  /**
   * Runs a non-recursive child tree query from the expanded asset as the next step of the action,
   * without creating result assets. It sorts the returned asset elements by orderDef, if one is
   * given. The result is expand-assets-<id>-<currversion>, e.g. expand-assets-42-3, appended to
   * resultXml.
   */
  private void expandWithTreeQuery(Action action, AssetRef expandedAsset, AXml resultXml,
      LayoutEditorModel.OrderDef[] orderDef) throws Exception {
    XMLAssetQuery xmlQuery = new XMLAssetQuery();
    XMLAssetQueryBase.TreeQuery treeQuery = xmlQuery.createChildTreeQuery();
    treeQuery.setRecursive(false);
    treeQuery.addStartAsset(expandedAsset.getId());

    QueryAssetsAction qAction = new QueryAssetsAction(xmlQuery);
    qAction.setCreateResultAssets(false);
    action.executeNextEx(qAction);

    List<AXml> childAssetsXml = IterableFj.toList(qAction.getResultAssetsXml().findAll("asset"));

    if (orderDef != null && !childAssetsXml.isEmpty())
      Collections.sort(childAssetsXml, new LayoutEditorModel.AssetXMLComparator(orderDef));

    AXml expandXml = AXml.createElement("expand-assets-" +
        expandedAsset.getId() + "-" + expandedAsset.getCurrversion());
    for (AXml child : childAssetsXml) {
      // Detached from the query result before being appended, so each child element ends up with
      // one parent.
      child.remove();
      expandXml.appendChild(child);
    }
    resultXml.appendChild(expandXml);
  }

  /**
   * Loads all assets of the given keys which are not yet in the asset cache
   * and adds them to the cache.
   *
   * @param expandAssetKeys all keys of the assets which will be expanded.
   * @param assetCache the cache which already includes the result from the asset query before.
   *                     If a key is not in the cache, the asset will be loaded.
   */
  private void loadOnlyExpandedAssets(Action action,
      Collection<AssetCacheKey> expandAssetKeys, Map<Long, AssetRef>assetCache)
          throws UserCancelledException, Exception {
    // Only keys whose id is missing from the cache are loaded, in a single loadAssetsByKeys call.
    Set<AssetCacheKey> keys = new HashSet<AssetCacheKey>();
    for (AssetCacheKey key : expandAssetKeys) {
      if (!assetCache.containsKey(key.id))
        keys.add(key);
    }

    if (!keys.isEmpty()) {
      AssetRef[] expandedAssets = LoadAssetsAction.loadAssetsByKeys(action, keys);
      for (AssetRef assetRef : expandedAssets) {
        // The loader may return null entries, which are left out of the cache.
        if (assetRef != null)
          assetCache.put(assetRef.getId(), assetRef);
      }
    }
  }

  /**
   * Unlike executeAssetQuery, the tree-query path reloads the node's asset by its cache key first,
   * and no cancellation check runs before the work starts.
   */
  @Override
  public AXml executeExpandQuery(Action action, AssetTreeNode node, AssetQuery query, QueryParameter params) throws Exception {
    try {
      LayoutEditorModel.OrderDef[] orderDef = LayoutEditorModel.OrderDef.getQueryOrderDef(params.getParameterXml());
      AXml resultXml = AXml.createElement("data");
      AssetTransformation transformation = IterableFj.first(AssetTransformationUtil.getTransformationsByUsage(node.getAssetRef().getAsset(),
          model.getDocumentAssetRef().getAsset(), "evtator:layout-editor-asset-expand-query"));
      if (transformation == null) {
        AssetRef expandedAsset = LoadAssetsAction.loadAsset(action, node.getAssetRef().getAsset().getCacheKey());
        expandWithTreeQuery(action, expandedAsset, resultXml, orderDef);
      }
      else {
        resultXml.appendChild(makeExpandTransformation(transformation, action, node.getAssetRef(), orderDef));
      }
      return resultXml;
    } catch (Exception e) {
      if (isDisposed || model.isDisposed())
        dispose();
      throw e;
    }
  }

  /**
   * Converts the node with the document asset ref as transformation input. It moves the output's
   * assets/asset elements, sorted when orderDef is given, into an expand-assets element named from
   * the cache-key id and current version. A cancellation after conversion throws, and the built
   * element is discarded.
   */
  private AXml makeExpandTransformation(AssetTransformation transformation, Action action,
      AssetRef node, LayoutEditorModel.OrderDef[] orderDef) throws UserCancelledException, Exception {
    AXml expandAssets = AXml.createElement("expand-assets-" +
        node.getAsset().getCacheKey().id + "-" + node.getAsset().getCurrversion());
    logger.log(Level.FINE, "Found transformation: {0}", transformation);
    TransformationInput input = new TransformationInput(node,
        model.getDocumentAssetRef());
    TransformationOutput output = transformation.convert(action, input);
    AXml transformXml = output.getRMIResource().getXml();
    logger.log(Level.FINE, "Result of transformation: {0}", transformXml);

    List<AXml> childAssetsXml = IterableFj.toList(transformXml.findAll("assets.asset"));

    if (orderDef != null && !childAssetsXml.isEmpty())
      Collections.sort(childAssetsXml, new LayoutEditorModel.AssetXMLComparator(orderDef));

    for (AXml transformAssetXml : childAssetsXml) {
      transformAssetXml.remove();
      expandAssets.appendChild(transformAssetXml);
    }
    checkCanceled();
    return expandAssets;
  }

  /**
   * Returns false for the document asset itself. All other assets are treated
   * as leaf nodes if they have no child asset relations.
   */
  private boolean isLeafAsset(AssetRef assetRef) {
    // The document asset always has children in the editor tree. Any other asset is a leaf when
    // its structure has no child asset relation.
    if (model.getDocumentAssetRef().isEqualID(assetRef))
      return false;

    return !assetRef.getAsset().struct().getChildAssetRelIter().exists();
  }

 


  /**
   * Disposal of this executor or the model and thread interruption throw here directly. Otherwise
   * the check is delegated to the current thread's Action, if there is one.
   */
  private void checkCanceled() throws UserCancelledException {
    if (isDisposed || model.isDisposed() || Thread.currentThread().isInterrupted())
      throw new UserCancelledException();
    Action action = Action.getCurrentThreadAction();
    if (action != null)
      action.checkCanceled();
  }

  @Override
  public String toString() {
    // Identity is shown by hash code, because the executor has no other distinguishing state.
    return getClass().getSimpleName()+" #"+hashCode();
  }
}
