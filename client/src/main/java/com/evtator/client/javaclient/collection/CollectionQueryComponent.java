package com.evtator.client.javaclient.collection;

import com.evtator.client.javaclient.assetquery2.AssetQueryComponent;
import com.evtator.client.javaclient.assetquery2.QueryServiceImpl;
import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.javaclient.assettable.AssetViewer;
import com.evtator.client.javaclient.assettable.AssetViewerDropHandler;
import com.evtator.client.javaclient.uiactions.AssetCreateDuplicateUIAction;
import com.evtator.client.javaclient.uiactions.AssetVariantUIAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.collection.CollectionAsset;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionHandler;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.DropMode;

/**
 * A special version of the AssetQueryComponent that allows drag&drop, duplicating and creating variants
 *
 */
public class CollectionQueryComponent extends AssetQueryComponent implements UIActionHandler
{
  /** Property key (value type is AssetRef) of the collection asset in the component context */
  public final static String PROPERTY_COLLECTION_ASSET_REF = "collectionAssetRef";

  /** Optional Boolean property key (default: false). */
  public final static String PROPERTY_READONLY = "readonly";

  /** the widget type */
  private final static String TABLE_WIDGET_TYPE = "table-asset-collection";


  /**
   * Whether the collection is read only.
   * This is the value returned by {@link CollectionQueryService#isCollectionReadOnly()}.
   */
  private boolean readonly;

  /** Delivers the collection content query type */
  @Override
  protected int getQueryType()
  {
    return 5;
  }

  /** Most init stuff is done by {@link AssetQueryComponent} */
  @Override
  public void init(ComponentContext context) throws Exception
  {
    // set widget type to "table-asset-collection"
    context.setLocalProperty("viewType", TABLE_WIDGET_TYPE);

    // The view type has to be in the context before the base init runs, which is when the table
    // widget gets built.
    super.init(context);
    AssetTableModel assetTableModel = getAssetTableModel();

    AssetRef assetRef = (AssetRef) getContext().getProperty(PROPERTY_COLLECTION_ASSET_REF);
    readonly = TypeConversion.toBoolean(getContext().getProperty(PROPERTY_READONLY), false);

    if (assetRef == null)
    {
      // if component has been created due to loading of perspective, we restore the collection
      // asset registration asynchronously, see restoreWindowFromPrefsAsync() call in componentRealized()
      AXml prefXml = context.getInstancePreferences();
      long collectionAssetId = prefXml.getAttrLong("collection-asset-id", -1L);
      readonly = TypeConversion.toBoolean(getContext().getProperty(PROPERTY_READONLY),
         prefXml.getAttrBoolean("readonly", false));
      // Restoring a perspective without a saved positive id fails here; a missing attribute reads
      // as -1 and is rejected.
      Check.isTrue(collectionAssetId > 0L, "no collection asset saved in preferences");
      // create temporary asset for collection, real load is started when its DockableComponent is realized
      assetRef = AssetFactory.createTempAsset(ApplicationSession.getSession().getDatabaseName(), collectionAssetId,
         1, 0);
    }
    else
    {
      // A ref handed in by the caller is registered with the table model, and the context property
      // is replaced with the registered ref.
      assetRef = assetRef.register(assetTableModel, false);
      context.setProperty(PROPERTY_COLLECTION_ASSET_REF, assetRef);
    }

    // set as table child asset container
    assetTableModel.setTargetAssetRef(assetRef);

    // set the asset ref as root so executeQuery() work correctly
    assetTableModel.setRootAssetRef(assetRef);

    // The collection is shown as a flat list of direct members, not as a tree.
    assetTableModel.setFlatQuery(true);

    // The query service was built by createQueryService as a MyCollectionQueryService, so this
    // cast holds.
    context.registerService(CollectionQueryService.class, (CollectionQueryService) getQueryService());

    // Every duplicate and variant action is routed to uiActionPerformed, which can place new
    // assets into the collection.
    context.registerUIActionHandler("asset-createduplicate", this);

    context.registerUIActionHandler("variant-create-manualvariant-noupdateflag", this);
    context.registerUIActionHandler("variant-create-manualvariant", this);
    context.registerUIActionHandler("variant-create-autovariant-client", this);
    context.registerUIActionHandler("variant-create-transformation", this);
    context.registerUIActionHandler("variant-create-autovariant-server", this);

    updateWindowTitle();
  }

  @Override
  protected void configureAssetViewer(AssetViewer assetViewer)
  {
    super.configureAssetViewer(assetViewer);
    assetViewer.setDropMode(DropMode.INSERT_ROWS);
  }

  @Override
  protected QueryServiceImpl createQueryService()
  {
    return new MyCollectionQueryService(this);
  }

  private final class MyCollectionQueryService extends QueryServiceImpl implements CollectionQueryService
  {
    MyCollectionQueryService(CollectionQueryComponent component)
    {
      super(component);
    }

    @Override
    public AssetRef getCollectionAssetRef()
    {
      return getMainAssetRef();
    }

    @Override
    public AssetRef getTargetAssetRef()
    {
      return CollectionQueryComponent.this.getAssetTableModel().getTargetAssetRef();
    }

    @Override
    public boolean isCollectionReadOnly()
    {
      return CollectionQueryComponent.this.readonly;
    }
  }

  /**
   * creates the drop handler configured to recognize target drops
   */
  @Override
  protected AssetViewerDropHandler createDropHandler()
  {
    return new AssetCollectionDropHandler(this);
  }

  /**
   * Executes the asset query when the collection asset has been registered and loaded.
   */
  @Override
  protected void componentRealized()
  {
    AssetRef collectionAssetRef = getAssetTableModel().getRootAssetRef();
    // A ref rebuilt from preferences in init is only a temporary asset, so the collection has to
    // be loaded before any query can run.
    if (collectionAssetRef.isRegistered())
    {
      executeQuery();
    }
    else
    {
      restoreWindowFromPrefsAsync(collectionAssetRef.getId());
    }
  }

  /**
   * Loads the collection asset for the given collectionAssetId asynchronously and updates the UI.
   */
  private void restoreWindowFromPrefsAsync(final long collectionAssetId)
  {
    AsyncUIAction action = new AsyncUIAction(getController().getAppWindow(), "Restoring window")
    {
      private volatile AssetRef collectionAssetRef;

      @Override
      protected void execute() throws UserCancelledException, Throwable
      {
        setIndeterminateProgress(true);
        // note: we cannot use assetTableModel.executeQuery() here because it
        // happens implicitly when component becomes visible; see componentRealized()
        collectionAssetRef = LoadAssetsAction.forceLoadAsset(this, new AssetCacheKey(collectionAssetId, 0, 0));
      }

      @Override
      protected void doInEventDispatchThread()
      {
        // forceLoadAsset returned null, which means the saved id no longer resolves to an asset;
        // the window stays empty and only a warning is logged.
        if (collectionAssetRef == null)
        {
          logger.warning("cannot restore collection window: collection asset with id " + collectionAssetId + " does not exist");
        }
        else
        {
          AssetTableModel assetTableModel = CollectionQueryComponent.this.getAssetTableModel();
          // Registering and updating the model and context must happen on the event thread, in
          // this order, before the query runs against the root ref.
          collectionAssetRef = collectionAssetRef.register(assetTableModel, true);
          assetTableModel.setRootAssetRef(collectionAssetRef);
          assetTableModel.setTargetAssetRef(collectionAssetRef);
          CollectionQueryComponent.this.getContext().setProperty(PROPERTY_COLLECTION_ASSET_REF, collectionAssetRef);
          CollectionQueryComponent.this.executeQuery();
          CollectionQueryComponent.this.updateWindowTitle();
        }
      }
    };
    action.setProgressListener(getController().getAppWindow().getProgressDialog(action));
    action.start();
  }

  /** Executes the asset query. */
  private void executeQuery()
  {
    AppWindow window = getController().getAppWindow();
    AssetRef assetRef = getAssetTableModel().getRootAssetRef();

    XMLAssetQuery query = new XMLAssetQuery();
    XMLAssetQueryBase.TreeQuery treeQuery = query.createChildTreeQuery();
    treeQuery.setRecursive(false);
    // getAsset() is only valid on a loaded ref; callers reach this method only after the root ref
    // is registered.
    treeQuery.addStartAsset(assetRef.getAsset().getId());
    // Only direct TARGET-relation children count as members, since the query is non-recursive.
    treeQuery.addRelFilter(AssetTyping.AssetRelType.TARGET.getDBValue());
    // No row limit, so a large collection is always shown complete.
    query.setRowLimit(Integer.MAX_VALUE);

    getAssetTableModel().executeQuery(query, window, window.getDefaultActionStateListener(), null);
  }

  /** Sets the title to the collection name */
  @Override
  protected void updateWindowTitle()
  {
    AssetRef assetRef = getQueryService().getMainAssetRef();
    // An unregistered ref has no loaded name yet; the title is updated again after the
    // asynchronous restore.
    if (assetRef.isRegistered())
    {
      String titlePrefix = getContext().getDefaultWindowTitle();
      getContext().setWindowTitle(titlePrefix + " \"" + assetRef.getAsset().getName() + '"');
    }
  }

  /** Saves the collection asset_id and the readonly flag. */
  @Override
  public void savePreferences(AXml commonPrefXml, AXml instancePrefXml)
  {
    super.savePreferences(commonPrefXml, instancePrefXml);

    // always ask the TableModel because the RootAssetRef might change
    instancePrefXml.setAttr("collection-asset-id", getAssetTableModel().getRootAssetRef().getId());
    // The readonly flag is written out; init falls back to it when a window is restored without
    // the context property.
    instancePrefXml.setAttr("readonly", readonly);
  }

  // UIActionHandler methods:

  @Override
  public boolean isUIActionEnabled(UIAction action)
  {
    return action.calculateEnabledState();
  }

  @Override
  public void uiActionPerformed(UIAction action, ActionEvent e) throws Exception
  {
    // The selection is captured before the transaction starts, because the callback needs the
    // originals to place the duplicates.
    final AssetRef[] originalAssets = getAssetTableModel().getAssetSelection().getAssets();
    if (originalAssets.length == 0)
    {
      return;
    }

    AssetTransaction.TransactionCallback taCallback = new AssetTransaction.TransactionCallback()
    {
      public void beforeActions(AssetTransaction transaction, int cmdState) throws Exception
      {
        // command state 3: insert the new assets into the collection
        if (cmdState == 3)
        {
          AssetRef[] duplicatedAssetRefs = transaction.getAssetRefArray();
          CollectionQueryComponent.this.insertDuplicatesIntoCollection(transaction, originalAssets, duplicatedAssetRefs);
        }
      }

      public void afterActions(AssetTransaction transaction, int cmdState) throws Exception
      {
        // not in use
      }
    };

    if (action instanceof AssetCreateDuplicateUIAction)
    {
      final AssetCreateDuplicateUIAction duplicateAction = (AssetCreateDuplicateUIAction) action;
      duplicateAction.duplicateAssets(originalAssets, false, taCallback);
    }
    else if (action instanceof AssetVariantUIAction)
    {
      final AssetVariantUIAction variantAction = (AssetVariantUIAction) action;
      if (variantAction.isCreateAction())
      {
        variantAction.executeUIAction(taCallback);
      }
      else
      {
        // Variant actions that do not create assets run without the insertion callback.
        variantAction.executeUIAction(null);
      }
    }
  }

  /**
   * Inserts the given duplicated asset after their respective original asset.
   */
  private void insertDuplicatesIntoCollection(AssetTransaction assetTransaction, AssetRef[] originalAssetRefs, AssetRef[] duplicatedAssetRefs) throws UserCancelledException, Exception
  {
    // Duplicates match originals by array index: duplicatedAssetRefs[i] is the copy of
    // originalAssetRefs[i].
    assert originalAssetRefs.length == duplicatedAssetRefs.length;

    AssetRef collectionAssetRef = getAssetTableModel().getRootAssetRef();
    CollectionAsset collectionAsset = new CollectionAsset(collectionAssetRef);
    collectionAsset.setHierarchical(false);
    collectionAsset.setHideSubCollections(false);
    collectionAsset.loadContent(assetTransaction);
    // A LinkedList is used so that the iterator can insert cheaply in the middle of the list.
    LinkedList<AssetRef> collectionMembers = new LinkedList<AssetRef>(collectionAsset.getChildAssets());

    // insert duplicated assets directly after their corresponding original items:
    ListIterator<AssetRef> iter = collectionMembers.listIterator();
    while (iter.hasNext())
    {
      AssetRef assetRef = iter.next();
      int index = indexOf(assetRef.getId(), originalAssetRefs);
      if (index >= 0)
      {
        // ListIterator.add inserts after the current element and before the next, so the inserted
        // duplicate is never visited by next(). Example: members [A,B] with A selected become
        // [A,A',B].
        iter.add(duplicatedAssetRefs[index]);
      }
    }

    // add to collection ...
    for (AssetRef duplicatedAssetRef : duplicatedAssetRefs)
    {
      // Each duplicate gets its TARGET parent relation here; the sorting pass below only renumbers
      // relations that already exist.
      duplicatedAssetRef.getAsset().struct().createOrGetParentAssetRel(collectionAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET);
    }

    // renumber sorting:
    int sorting = 0;
    for (AssetRef assetRef : collectionMembers)
    {
      // A member reached only through a different relation type gives null and keeps its sorting,
      // but the counter still advances.
      AssetRel<?> parentRel = (AssetRel<?>) assetRef.getAsset().struct().getParentAssetRel(collectionAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET);
      // Sorting numbers start at 1 and follow list order, so [A,A',B] gets 1, 2, 3.
      sorting++;
      if (parentRel != null && parentRel.getSorting() != sorting)
      {
        parentRel.setSorting(sorting);
        // assets without an action in the transaction get a save action (11)
        if (assetTransaction.getActionByAsset(assetRef) == null)
        {
          // Only assets whose sorting actually changed are added, so unchanged members cause no
          // extra saves.
          assetTransaction.add(assetRef, 11);
        }
      }
    }
  }

  /** returns the index of the given id inside the array or -1 if the id is not part of the array. */
  private static int indexOf(long id, AssetRef[] assetRefs)
  {
    // A linear scan is used; with duplicate ids the first match wins.
    for (int i = 0; i < assetRefs.length; i++)
    {
      if (assetRefs[i].getId() == id)
      {
        return i;
      }
    }
    return -1;
  }
}
