/*
 * Loads a whole asset tree with one recursive server query that starts at the root asset and
 * follows only the given relation types. The returned asset XML becomes temporary asset
 * references, with the root first. When a filter search is set, assets that come back tagged have
 * their IDs added to the filtered set. Callers may call setExcludedAssetTypes before execution and
 * read both results afterwards. The results stay null if the session is offline or there is no
 * root. The updated-asset refs from the manager are sent with the query, and the manager is reset
 * after the results are stored.
 */
package com.evtator.client.support.planning;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Load all assets that are children of a given asset and all their children recursively.
 */
public class LoadTreeAction extends Action
{
   private static final transient Logger logger = Logger.getLogger(LoadTreeAction.class.getName());
   /** The asset ref. */
   private final AssetRef rootAssetRef;
   /** The element types. */
   private final AssetTyping.AssetRelTypeBase[] elementTypes;
   private final AXml filterSearch;
   private final Set<Long> filteredAssetIDs;
   private final boolean isSubtree;
   private final UpdatedAssetsManager updatedAssetsManager;
   private List<String> excludedAssetTypes;
   // result variables
   private AssetRef[] resultAssetRefTree;
   private Set<Long> resultFilteredAssets;

   /**
    * Constructs the action.
    * 
    * @param appSession The application session.
    * @param assetRef Asset to load the tree of.
    * @param elementType The element type the method traverses on.
    * @param filterSearch Some evtator-XML representing the search
    */
   public LoadTreeAction(ApplicationSession appSession, AssetRef assetRef, AssetTyping.AssetRelType elementType, AXml filterSearch, Set<Long> filteredAssetIDs, boolean isSubtree, UpdatedAssetsManager updatedAssetsManager)
   {
      // Wraps the single relation type in a one-element array and delegates, so both constructors
      // share one setup.
      this(appSession, assetRef, new AssetTyping.AssetRelType[]{elementType}, filterSearch, filteredAssetIDs, isSubtree, updatedAssetsManager);
   }
   
   /**
    * Constructs the action.
    * 
    * @param appSession The application session.
    * @param assetRef Asset to load the tree of.
    * @param elementTypes The element types the method traverses on.
    * @param filterSearch Some evtator-XML representing the search
    */
   public LoadTreeAction(ApplicationSession appSession, AssetRef assetRef, AssetTyping.AssetRelType[] elementTypes, AXml filterSearch, Set<Long> filteredAssetIDs, boolean isSubtree, UpdatedAssetsManager updatedAssetsManager)
   {
      super(appSession);
      this.rootAssetRef = assetRef;
      this.elementTypes = elementTypes;
      this.filterSearch = filterSearch;
      // A null set is replaced by an empty one so handleResultAssetXml can add to it without
      // checks; a set passed in is filled in place and returned as the result.
      this.filteredAssetIDs = filteredAssetIDs == null ? new HashSet<Long>() : filteredAssetIDs;
      this.isSubtree = isSubtree;
      this.updatedAssetsManager = updatedAssetsManager;
      setFetchServerEventsAtEndOfAction(true);
   }

   public AssetRef getRootAssetRef()
   {
      return rootAssetRef;
   }

   public void setExcludedAssetTypes(Collection<String> excludedAssetTypes)
   {
      // Copies the collection, so later changes by the caller have no effect; a null argument
      // makes the ArrayList constructor throw NullPointerException.
      this.excludedAssetTypes = new ArrayList<String>(excludedAssetTypes);
   }

   @Override
   protected void execute() throws UserCancelledException, Throwable
   {
      logger.finer("doExecute()");
      // Returning here leaves both result fields null and does not reset the updated-assets
      // manager.
      if (!appSession.isOnline())
         return;
      if (rootAssetRef == null)
         return;
      setIndeterminateProgress(true);
      XMLAssetQuery query = new XMLAssetQuery();
      // No practical row limit, so the complete tree arrives in one response.
      query.setRowLimit(Integer.MAX_VALUE);
      XMLAssetQueryBase.TreeQuery q = query.createChildTreeQuery();
      q.setRecursive(true);
      q.addStartAsset(rootAssetRef.getAsset().getId());
      // The root itself is part of the result; handleResultAssetXml relies on finding it to put it
      // first.
      q.setIncludeStartAsset(true);
      // The type conditions are added to an OR created under a NOT node, so each listed type is
      // one alternative of that OR; an empty list adds nothing.
      if (excludedAssetTypes != null && !excludedAssetTypes.isEmpty())
      {
         Xml not = query.createNot();
         Xml or = query.createOr(not);
         for (String type : excludedAssetTypes)
         {
            query.addCondition(or, "evtator:asset.type", type);
         }
      }
      for (AssetTyping.AssetRelTypeBase elementType : elementTypes)
      {
         // Each relation type's DB value becomes one relation filter; an empty array adds none.
         q.addRelFilter(elementType.getDBValue());
      }
      if (filterSearch != null)
      {
         // The filter search is deep-copied into a tag-filter node, so the caller's XML is not
         // attached to this query; isSubtree is passed as the filter-start-asset attribute.
         AXml filterNd = query.getSearchXml().create("tag-filter");
         filterNd.appendChild(filterSearch.cloneMutableDeep());
         filterNd.setAttr("filter-start-asset", isSubtree);
      }
      query.setUpdatedAssetRefs(updatedAssetsManager.getUpdatedAssetRefs());
      {
         progressLog("planning-loadtree-progress1");
         QueryAssetsAction queryAction = new QueryAssetsAction(query);
         // Only the raw result XML is used here; the temporary assets are created in
         // handleResultAssetXml instead.
         queryAction.setCreateResultAssets(false);
         executeNextEx(queryAction);
         progressLog("planning-loadtree-progress2");
         AXml resultXml = queryAction.getResultXml();
         List<AssetRef> assetRefList = new ArrayList<AssetRef>();
         for (AXml assetXml : resultXml.findAll("assets.asset"))
         {
            assetXml.remove();
            // The level check avoids building the log string when FINEST logging is off.
            if (logger.isLoggable(Level.FINEST))
            {
               logger.finest("Found asset: " + assetXml.get("@id") + " --> " + assetXml.get("@name"));
            }
            handleResultAssetXml(rootAssetRef.getId(), assetXml, assetRefList);
         }
         resultAssetRefTree = assetRefList.toArray(new AssetRef[assetRefList.size()]);
         // The filtered result is the same set instance that was given to the constructor, now
         // extended.
         resultFilteredAssets = filteredAssetIDs;
      }
      // This reset is reached only after a successful query; if executeNextEx throws, the manager
      // keeps its updated refs.
      updatedAssetsManager.reset();
   }

   private void handleResultAssetXml(long rootAssetId, AXml assetXml, List<AssetRef> assetRefList)
   {
      AssetRef assetRef = AssetFactory.createTempAsset(appSession.getDatabaseName(), assetXml);
      // The root is inserted at index 0 whatever the server order, e.g. results B, root, C give
      // the list root, B, C.
      if (assetRef.getId() != rootAssetId)
      {
         assetRefList.add(assetRef);
      }
      else
      {
         assetRefList.add(0, assetRef);
      }
      if (filterSearch != null)
      {
         // An asset counts as filtered when its XML carries a corpus:tag attribute; its boxed id
         // is added to the shared set.
         boolean isFiltered = assetXml.getAttrObject("corpus:tag") != null;
         if (isFiltered)
         {
            filteredAssetIDs.add(assetRef.getAsset().getIdO());
         }
      }
   }

   public AssetRef[] getResultAssetRefTree()
   {
      return resultAssetRefTree;
   }

   public Set<Long> getResultFilteredAssets()
   {
      return resultFilteredAssets;
   }
   
   @Override
   public String getDescription()
   {
      return appSession.getLocalizedString("planning-loadtree-description");
   }
}
