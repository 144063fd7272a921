package com.evtator.client.javaclient.planning;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.ParsableValues;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetElementSelection;
import com.evtator.client.support.application.ServiceResolver;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.data.PersistenceManagerClient;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.filter.DefaultFilterServiceImpl;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.planning.LoadTreeAction;
import com.evtator.client.support.planning.PlanningCanvas;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.planning.UpdatedAssetsManager;
import com.evtator.client.support.planning.pagination.PaginationUtil;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.support.util.Timing;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.DefaultActionStateListener;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogExprParseErrorHandler;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.generated.AssetElementBase;
import com.evtator.model.corpus.generated.AssetRelBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.Sheet;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.Units;
import com.evtator.support.util.planning.PlanningUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Core model of planning view which represents the planning tree.
 */
public class PlanningModel implements ActionStateListener, AssetOwner, AppService {
	private static final transient Logger logger = Logger.getLogger(PlanningModel.class.getName());

	private ApplicationSession appSession;
	private PlanningComponent component;
    private PlanningCanvas planningCanvas;

	/** May only contain temp asset refs! (key = ID of asset) */
	private Map<Long, AssetRef> assetRefTreeMap = new HashMap<Long, AssetRef>();

	/** Whether the planning is read only (set by parent component) */ 
	private boolean isReadOnlyPlanning;

	private boolean permitMultiplePlacements;
	private boolean isElementAnnotationVersioned;
	private boolean isElementDescriptionVersioned;
	private float verticalDistanceMm;
	private boolean filterCancellations;
	private boolean updateAssetsInProgress = false;
	private long lastUpdateAssets;

    private AssetEventListener assetListener;
    private ThreadSafeListeners<PlanningTreeChangeListener> planningTreeChangeListeners
            = new ThreadSafeListeners<PlanningTreeChangeListener>("PlanningTreeChangeListener");

	private UserPreferencesObserver userPreferencesObserver = new UserPreferencesObserver();

	/** Original asset refs of the tree. */
	private AssetRef[] origAssetRefTree;
	private AssetRef[] changedAssets;
	private List<AssetRef> removedChangedAssets;

    private AppWindow appWindow;

	private DefaultFilterServiceImpl filterService;
    private final UpdatedAssetsManager updatedAssetsManager = new UpdatedAssetsManager();

	private ConcurrentLinkedQueue<LoadActionInfo> producedLoadActions = new ConcurrentLinkedQueue<LoadActionInfo>();
	private LoadTreeAction currentAction = null;
	
	private boolean checkCoupons;
	private boolean checkMutiplePlacements;
	private boolean checkOverlappingElements;
	private boolean checkPlacementRules;
	private boolean checkCancelledElements;

	public PlanningModel(ServiceResolver serviceResolver, ApplicationSession appSession, PlanningComponent component) {
		this.appSession = appSession;
		this.component = component;
        // create canvas
        this.planningCanvas = new PlanningCanvas(appSession);
		initPlanningCanvas(planningCanvas, false, false);

		planningCanvas.prefShowWorkflowsOption.addChangeListener(new PlanningCanvasOptionChangeListener("@view-workflow"));
		planningCanvas.prefShowGuidesOption.addChangeListener(new PlanningCanvasOptionChangeListener("@view-guide"));
		planningCanvas.prefShowPreviewsOption.addChangeListener(new PlanningCanvasOptionChangeListener("@view-preview"));
		planningCanvas.prefMainSelectionModeOption.addChangeListener(new PlanningCanvasOptionChangeListener("@selection-mode"));

		appWindow = component.getController().getAppWindow();

		// create filterSupport to show asset filter function
		filterService = new DefaultFilterServiceImpl(serviceResolver, "assetfilter",
				"query", "dialog-asset-expand-filter", false) {

			@Override
			public void refreshQuery() {
				PlanningModel.this.reload();
			}
		};

		appSession.getApplication().addUserPreferencesListener(userPreferencesObserver);
        assetListener = new AssetEventListenerImpl();
        JavaClientApplication.getInstance().getAssetManager().addListener(assetListener);
	}

	public FilterService getFilterService() {
		return filterService;
	}

	public PlanningCanvas getPlanningCanvas() {
		return planningCanvas;
	}

	/**
	 * Returns the (temp) asset ref tree of the canvas.
	 */
	public AssetRef[] getAssetRefTree() {
		return planningCanvas.getAssetRefTree();
	}

	/**
	 * Returns the asset tree map (key = ID of asset).
	 */
	public Map<Long, AssetRef> getAssetRefTreeMap() {
		return assetRefTreeMap;
	}

	/**
	 * Initializes the model by setting the (sub) tree.
	 * @param assetRefTree = asset ref tree collection
	 */
	public void setAssetRefTree(AssetRef[] assetRefTree) {
		// All registrations of this owner are dropped before the new refs are registered. The refs
		// held by the registry then match the tree exactly.
		unregisterAssetRefTree();
		registerAssetRefs(assetRefTree);
		setAssetRefTree2(assetRefTree);
    }

	/**
	 * Initializes the model by setting the (sub) tree (without registering assets).
	 * @param assetRefTree = asset ref tree collection
	 */
	private void setAssetRefTree2(AssetRef[] assetRefTree) {
		logger.fine("setAssetRefTree");
		// The original refs are kept. The canvas and the map get temp copies only, so edits can be
		// thrown away by rebuilding from the originals.
		origAssetRefTree = assetRefTree;
        // The map is cleared and refilled by createTempAsset, so it only holds IDs of the current
        // tree.
        assetRefTreeMap.clear();
		AssetRef[] tempAssetRefTree = null;
        if (assetRefTree != null) {
            tempAssetRefTree = new AssetRef[assetRefTree.length];
            for (int i = 0; i < assetRefTree.length; i++) {
			    tempAssetRefTree[i] = createTempAsset(assetRefTree[i]);
            }
        }
        planningCanvas.setAssetRefTree(tempAssetRefTree);
        fireAssetRefTreeSet();
    }

    public synchronized void addSubTree(AssetRef[] subTree) {
	    logger.finer("addSubTree: #" + subTree.length);
	    AssetRef[] assetRefTree = planningCanvas.getAssetRefTree();
        if (assetRefTree == null || assetRefTree.length == 0) {
            setAssetRefTree(subTree);
        } else {
	        List<AssetRef> subTreeList = new ArrayList<AssetRef>();
            // only add assets which are not already in our tree
            for (int ii = 0; ii < subTree.length; ii++) {
                Long key = subTree[ii].getAsset().getIdO();
                if (!assetRefTreeMap.containsKey(key)) {
                    subTreeList.add(subTree[ii]);
                }
            }
            subTree = subTreeList.toArray(new AssetRef[subTreeList.size()]);
            // combine new with existing tree
            AssetRef[] newTree = new AssetRef[assetRefTree.length + subTree.length];
            System.arraycopy(assetRefTree, 0, newTree, 0, assetRefTree.length);
            System.arraycopy(subTree, 0, newTree, assetRefTree.length, subTree.length);
            registerAssetRefs(subTree);
            setAssetRefTree2(newTree);
            AssetRef[] newAssets = subTree;
            // Only the newly added assets are reported; listeners were already told of the full
            // tree by setAssetRefTree2.
            CSSwingUtilities.invokeOnEDT(new Runnable() {    // early fire event to update model & canvas in sync
                @Override
                public void run() {
                    for (int ii = 0; ii < newAssets.length; ii++) {
                        fireAddedAssetInTree(newAssets[ii]);
                    }
                }
            });
        }
    }
    
    public synchronized void removeAssetRef(AssetRef rmAssetRef) {
	    logger.finer("removeAssetRef: " + rmAssetRef);
	    AssetRef[] assetRefTree = planningCanvas.getAssetRefTree();
        // keep all assets except the removed one
        List<AssetRef> newTreeList = new ArrayList<AssetRef>(assetRefTree.length);
        for (int ii = 0; ii < assetRefTree.length; ii++) {
            if (!assetRefTree[ii].equals(rmAssetRef)) {
                newTreeList.add(assetRefTree[ii]);
            }
        }
        AssetRef[] newTree = newTreeList.toArray(new AssetRef[newTreeList.size()]);
        // Rebuilding the tree without the ref re-registers the rest and throws away unsaved temp
        // edits.
        setAssetRefTree(newTree);
        // If an update is running, the removed ref is remembered so commitAssets will not put it
        // back.
        if (this.changedAssets != null) {
            if (removedChangedAssets == null) {
                removedChangedAssets = new ArrayList<AssetRef>();
            }
            removedChangedAssets.add(rmAssetRef);
        }
    }
    
	public AssetTyping.AssetRelType getElementType() {
		return planningCanvas.getElementType();
	}

	public AssetTyping.AssetRelType getRelType() {
		return AssetTyping.AssetRelType.dbValueOf(getElementType().getDBValue());
	}

	public AssetTyping.AssetRelType getElementRelType() {
		return AssetTyping.AssetRelType.dbValueOf(getElementType().getDBValue());
	}

    /**
     * Set planning type (target or actual). If changed, the planning must be reloaded!
     * @param elementType = planning type
     */
	protected void setElementType(AssetTyping.AssetRelType elementType) {
        // Only target and actual planning are allowed; anything else falls back to target with a
        // warning.
        if (elementType != AssetTyping.AssetRelType.TARGET && elementType != AssetTyping.AssetRelType.ACTUAL) {
            logger.warning("Illegal relation type '" + elementType + "' , use 'target'");
            elementType = AssetTyping.AssetRelType.TARGET;
        }
        if (planningCanvas.getElementType() != elementType) {
            planningCanvas.setElementType(elementType);
		    AXml userPrefs = appSession.getUserPreferences().getXml();
		    AXml planningPrefs = userPrefs.create("planning");
		    // The chosen type is written straight into the user preferences.
		    planningPrefs.put("@reltype", elementType.getDBValue());
        }
    }

	/**
	 * Returns the rootAssetRef of the asset tree.
	 * @return root asset ref (or null)
	 */
	public AssetRef getRootAssetRef() {
        return planningCanvas.getRootAssetRef();
    }

	/**
	 * Set the rootAssetRef of the canvas and of the model (associates them internally).
	 * @param rootAssetRef = root asset ref
	 */
	protected void setRootAssetRef(AssetRef rootAssetRef) {
        setAssetRefTree(new AssetRef[] { rootAssetRef});
	}

	public ApplicationSession getApplicationSession() {
		return appSession;
	}

    /**
     * Stores the filtered asset in the planning canvas.
     * @param filteredAssets = filtered asset ID set
     */
    public void setFilteredAssets(Set<Long> filteredAssets) {
        planningCanvas.setFilteredAssets(filteredAssets);
    }

    public Set<Long> getFilteredAssets() {
        return planningCanvas.getFilteredAssets();
    }

	public Tile[] getPageTiles() {
		return planningCanvas.getTiles();
	}

	public Tile[] getAllTiles() {
		List<Tile> allTiles = new ArrayList<Tile>();
		Tile[] pageTiles = planningCanvas.getTiles();
		for (Tile pageTile : pageTiles) {
			collectSubTilesRec(allTiles, pageTile, true);
		}
		return allTiles.toArray(new Tile[allTiles.size()]);
	}

	public Tile[] getSubTiles() {
		List<Tile> allTiles = new ArrayList<Tile>();
		Tile[] pageTiles = planningCanvas.getTiles();
		for (Tile pageTile : pageTiles) {
			collectSubTilesRec(allTiles, pageTile, false);
		}
		return allTiles.toArray(new Tile[allTiles.size()]);
	}

	private void collectSubTilesRec(List<Tile> subTiles, Tile tile, boolean includePageTiles) {
		if (!tile.isPageTile() || includePageTiles) {
			subTiles.add(tile);
		}
		if (tile.getSubTiles() != null) {
			for (Tile subTile : tile.getSubTiles()) {
				collectSubTilesRec(subTiles, subTile, includePageTiles);
			}
		}
	}

	/**
	 * Reloads the complete asset tree.
	 */
	public void reload() {
		reload(getRootAssetRef());
	}

	/**
	 * Reloads the asset tree with the given root asset.
	 * @param rootAssetRef = root asset ref
	 */
	public void reload(AssetRef rootAssetRef) {
		if (rootAssetRef == null) {
			return; // nothing to load
		}

		logger.info("reload");

		// clear selection (will be reset afterwards, see LoadTreeActionStateListener)
        planningCanvas.setSelectedExternalTarget(null);
		planningCanvas.setSelectedInternalTarget(null);

		// Create and execute LoadTreeAction.
		AXml filterXml = null;
		if (filterService.getFilter() != null) {
			filterXml = filterService.getFilter().getFilterXml();
		}

        LoadTreeAction action = new LoadTreeAction(appSession, rootAssetRef, getElementType(), filterXml, null, false, updatedAssetsManager);
        action.setExcludedAssetTypes(getExcludedAssetTypes());
		Progress progressDialog = component.getContext().getProgressWindow().getProgressListener(action, true);
    
		// The component is told the model is ready only on the first load, when no root is set
		// yet.
		boolean notifyComponent = getRootAssetRef() == null;  // notify only if initial load
		ActionManager.execute(action, progressDialog,
                new LoadTreeActionStateListener(action).setNotifyComponent(notifyComponent));
    }

	private class LoadActionInfo {
		LoadTreeAction action;

		Progress progressDialog;

		ActionStateListener stateListener;

		LoadActionInfo(LoadTreeAction action, Progress progressDialog, ActionStateListener stateListener) {
			this.action = action;
			this.progressDialog = progressDialog;
			this.stateListener = stateListener;
		}
	}

	/**
	 * Applies the result of a completed LoadTreeAction to the model and starts the next queued action.
	 */
    class LoadTreeActionStateListener extends DefaultActionStateListener {
        private LoadTreeAction loadTreeAction;
		private boolean isSubtree;
		private boolean notifyComponent;

		public LoadTreeActionStateListener(LoadTreeAction loadTreeAction) {
			super(appWindow, logger);
			this.loadTreeAction = loadTreeAction;
		}

		public LoadTreeActionStateListener setNotifyComponent(boolean notify){
			this.notifyComponent=notify;
			return this;
		}
		public LoadTreeActionStateListener setIsSubtree(boolean isSubtree){
			this.isSubtree=isSubtree;
			return this;
		}
        @Override
		public void stateChanged(Action action, Action.ActionState newState) {
			if (!newState.isCompleteState()) {
				return;
			}
			if (appWindow.isClosing()) {
				return;
			}
			super.stateChanged(action, newState); // error handling if state == error

			currentAction = null;

			// On error or cancel, the result is dropped but the queue still moves on, so one
			// failed subtree load does not stall the later ones.
			if (newState != Action.ActionState.COMPLETED) {
				// action is stopped, call next queued action
				if (producedLoadActions != null && producedLoadActions.size() > 0) {
					LoadActionInfo actionInfo = producedLoadActions.remove();
					currentAction = actionInfo.action;
					ActionManager.execute(currentAction, actionInfo.progressDialog, actionInfo.stateListener);
				}
				return;
			}

			if (filterService.getFilter() != null) {
				setFilteredAssets(this.loadTreeAction.getResultFilteredAssets());
			}
			else {
				setFilteredAssets(null);
			}
			// A full load replaces the whole tree; a subtree load only adds assets not yet
			// present.
			if (!this.isSubtree) {
				setAssetRefTree(this.loadTreeAction.getResultAssetRefTree());
			}
			else {
				addSubTree(this.loadTreeAction.getResultAssetRefTree());
			}
			
			if(notifyComponent) {
				component.modelInitialized();
			}
			// reset selection
			component.reset();

			if (producedLoadActions != null && producedLoadActions.size() > 0) {
				LoadActionInfo actionInfo = producedLoadActions.remove();
				currentAction = actionInfo.action;
				ActionManager.execute(currentAction, actionInfo.progressDialog, actionInfo.stateListener);
			}
		}
	}
    
	public boolean isReadOnlyPlanning() {
		return isReadOnlyPlanning;
	}

	/**
	 * Sets the read only planning (may not be changed). Used internally by parent component.
	 * @param isReadOnlyPlanning = read only planning?
	 */
	public void setReadOnlyPlanning(boolean isReadOnlyPlanning) {
		this.isReadOnlyPlanning = isReadOnlyPlanning;
	}

    /**
     * Returns true if the current user has the planning permission on the selected tiles.
     * @return true if the current user has the planning permission on the selected tiles
     */
    public boolean hasPermissionPlanningElement() {
		// check permission
		if (getRootAssetRef() == null) {
			return false;
		}
		// The root asset needs the element planning permission. Other assets need the ad or non-ad
		// planning permission, depending on their type.
		long rootAssetId = getRootAssetRef().getId();
        for (Tile tile : component.getSelectedTiles()) {
			// Any selected placeholder denies permission for the whole selection.
			if (tile.isPlaceHolderElement()) {
				return false; // must not move place holders
			}
            if (tile.getAsset() != null) {
                AssetRef assetRef = getAssetRefTreeMap().get(tile.getAsset().getIdO());
				if (assetRef.getId() == rootAssetId) {
					if (!AssetPermissionManager.getPermissionAssetPlanningElement(assetRef)) {
						return false;
					}
				}
				else {
					if (Asset.AssetType.AD.hasMainType(assetRef.getType())) {
						if (!AssetPermissionManager.getPermissionAssetPlanningAds(assetRef)) {
							return false;
						}
					}
					else {
						if (!AssetPermissionManager.getPermissionAssetPlanningNotAds(assetRef)) {
							return false;
						}
					}
				}
            }
        }
		return true;
    }
    
	/**
	 * Returns true if the given asset is allowed for planning on the given tile.
	 * @param assetType = asset type
	 * @param targetTile = target tile
	 */
	public boolean hasPlanningPermissionOnTarget(String assetType, Tile targetTile) {
		if (targetTile.getAsset() == null) {
			return false; // parent must be an asset
		}
        if (targetTile.isPlaceHolderElement()) {
			return false; // must not move place holders
		}
		AssetRef assetRef = getAssetRefTreeMap().get(targetTile.getAsset().getIdO());
		return Asset.AssetType.AD.hasMainType(assetType) ?
			AssetPermissionManager.getPermissionAssetPlanningAds(assetRef) :
			AssetPermissionManager.getPermissionAssetPlanningNotAds(assetRef); 
    }

    /**
     * Returns true if the current user has the planning description permission on the selected tiles.
     * @return true if the current user has the planning description permission on the selected tiles
     */
    public boolean hasPermissionPlanningDescription() {
		// check permission
        for (Tile tile : component.getSelectedTiles()) {
            if (tile.getAsset() != null) {
                AssetRef assetRef = getAssetRefTreeMap().get(tile.getAsset().getIdO());
				if (!AssetPermissionManager.getPermissionAssetPlanningDescription(assetRef)) {
					return false;
				}
            }
        }
		return true;
	}

	public boolean isPermitMultiplePlacements() {
		return permitMultiplePlacements;
	}

	public boolean isElementAnnotationVersioned() {
		return isElementAnnotationVersioned;
    }

	public boolean isElementDescriptionVersioned() {
		return isElementDescriptionVersioned;
    }

	public boolean isCheckCoupons() {
		return checkCoupons;
    }
    
	public boolean isCheckMutiplePlacements() {
		return checkMutiplePlacements;
    }
    
	public boolean isCheckOverlappingElements() {
		return checkOverlappingElements;
    }
    
	public boolean isCheckPlacementRules() {
		return checkPlacementRules;
    }
    
	public boolean isCheckCancelledElements() {
		return checkCancelledElements;
    }
    
	public float getVerticalDistanceMm() {
		return verticalDistanceMm;
	}

	public boolean filterCancellations() {
		return  filterCancellations;
    }
    
	public boolean isTargetPlanning() {
		return getElementType() == AssetTyping.AssetRelType.TARGET;
	}

	/**
	 * Returns a list of all unregistered (!) placed elements for the given asset element.
	 * @param assetElement = asset element
	 * @return list of all unregistered (!) placed elements
	 */
	public List<Tile> getPlannedElements(AssetElement assetElement) {
		List<Tile> results = new ArrayList<Tile>();
		if (assetElement.getAssetDTO().isCancellation()) {
			return results; // no refs for cancellation article
		}
		Asset rootAsset = getRootAssetRef().getAsset();
		AssetElement rootElement = rootAsset.struct().getRootAssetElement(getElementType());
		if (rootElement == null) {
			return results; // planning not started
		}
		AssetTyping.AssetRelType relType = getRelType();
		// The root's asset rel to the element's asset is looked up once and shared by all tiles
		// built below.
		AssetRel<?> orderRel = (AssetRel<?>) rootAsset.struct().getChildAssetRel(assetElement.getAssetId(), 0, relType);
		for (ChildAssetElementRel orderElementRel : rootElement.struct().getChildAssetElementRelIter(assetElement)) {
			if (orderElementRel.isCancellation()) {
				continue;
			}
			// These tiles are built without being registered on the canvas.
			Tile unregTile = new Tile(assetElement, assetElement.getAssetDTO(), (AssetRel<?>)orderRel, orderElementRel, planningCanvas);
			results.add(unregTile);
		}
		return results;
	}
    
	/**
     * Returns a list of all existing model tiles for the given asset element.
     * @param assetElement = asset element
     * @return list of all existing model tiles
     */
	public List<Tile> getExistTilesForElement(AssetElement assetElement) {
		List<Tile> results = new ArrayList<Tile>();
		if (assetElement.getAssetDTO().isCancellation()) {
			return results; // no refs for cancellation article
		}
		Asset rootAsset = getRootAssetRef().getAsset();
		DataObjectIterable<AssetElement> allElementsForType = rootAsset.struct().getAssetElementIter(getElementType());
		if (allElementsForType == null) {
			return results; // planning not started
		}
		AssetTyping.AssetRelType relType = getRelType();
		for (AssetElement currentElement : allElementsForType) {
			AssetRel<?> orderRel = (AssetRel<?>) rootAsset.struct().getChildAssetRel(assetElement.getAssetId(), 0, relType);
			for (ChildAssetElementRel orderElementRel : currentElement.struct().getChildAssetElementRelIter(assetElement)) {
				if (orderElementRel.isCancellation()) {
					continue;
				}
				// Only canvas tiles whose element, asset, element rel and asset rel all match are
				// returned.
				for (Tile tile : getAllTiles()) {
					if (assetElement.equals(tile.getElement())
							&& assetElement.getAssetDTO().getId() == tile.getAsset().getId() 
							&& orderElementRel.equals(tile.getElementRel())
							&& orderRel.equals(tile.getAssetRel())) {
						results.add(tile);
					}
				}
			}
		}
		return results;
	}

	/**
	 * Returns the place count for the given asset element.
	 * @param assetElement = asset element
	 * @return place count
	 */
	public int getPlannedElementCount(AssetElement assetElement) {
		return getPlannedElements(assetElement).size();
	}

	/**
	 * Returns the place count for the given asset.
	 * @param asset = asset
	 * @return place count
	 */
	public int getPlannedElementCount(Asset asset) {
		if (asset == null) {
			return 0;
		}
		int result = 0;
		for (AssetElement element : asset.struct().getTargetChildSequenceIter()) {
			result += getPlannedElementCount(element);
		}
		return result;
	}

	/**
	 * Returns true if the given placements can be placed (considers the 'permit multiple placements' flag).
	 * @param elements = element placements
	 * @return true if the given placements can be placed
	 */
	public boolean checkMultiplePlacements(AssetElement[] elements) {
		if (permitMultiplePlacements) {
			return true;
		}
		for (int ii = 0; ii < elements.length; ii++) {
			if (elements[ii].getAssetDTO() != null
					&& PaginationUtil.isHeader(elements[ii].getAssetDTO())) {
				continue; // headers are not checked
			}
			int placeCount = PlanningUtil.getPlacementCount(getPlanningCanvas(), elements[ii].getAssetDTO(), elements[ii], getElementType());
			// The first element already placed stops the check with a dialog.
			if (placeCount > 0) {
                DialogFactory.showErrorDialog(
                        appSession.getLocalizedString("planning-error-multiplacement-title"),
                        appSession.getLocalizedString("planning-error-multiplacement-desc", elements[ii].getAssetDTO().getDisplayName()),
                        appWindow.getWindowComponent());
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the current planning and collects all errors.
	 * @return planning check results
	 */
	public PlanningCheckResults checkPlanning() {
		PlanningChecking checking = new PlanningChecking(this, appSession);
		return checking.checkPlanning();
	}

	/**
	 * Stores the given tile changes.
	 * @param tileList = tile list
	 */
	public void storeTileChanges(Collection<Tile> tileList) {
		storeTileChanges(tileList, new HashSet<AssetRef>(), null);
	}

	/**
 	 * Stores the given tile changes (with optional refresh of other asset refs).
	 * @param tileList = tile list
	 * @param assetSet = asset refs to update beside the asset refs of the tiles
 	 * @param stateListener
 	 */
    public void storeTileChanges(Collection<Tile> tileList, Set<AssetRef> assetSet, final ActionStateListener stateListener) {
		if (tileList == null || tileList.size() == 0) {
			return; // have nothing to do
		}
        storeTileChanges(tileList.toArray(new Tile[tileList.size()]), assetSet, stateListener);
    }
    
	/**
	 * Stores the given tile changes (with optional refresh of other asset refs). The assets of the tiles
	 * are updated together with the given asset refs, including the layout paging.
	 * @param tiles = tiles to be changed
	 * @param assetSet = asset refs to update beside the asset refs of the tiles
	 * @param stateListener
	 */
    public void storeTileChanges(Tile[] tiles, Set<AssetRef> assetSet, final ActionStateListener stateListener) {
		if (tiles == null) {
			return; // have nothing to store
		}
		// Each tile's asset is added to the caller's set, so the caller's set is changed too.
		logger.log(Level.INFO, "storeTileChanges: #" + tiles.length);
        for (int ii = 0; ii < tiles.length; ii++) {
            Asset tileAsset = tiles[ii].getAsset();
            if (tileAsset != null) {
                AssetRef tileAssetRef = (AssetRef) tileAsset.getRef();
                assetSet.add(tileAssetRef);
            }
        }
        AssetRef[] assetRefs = assetSet.toArray(new AssetRef[assetSet.size()]);
		updateAssets(assetRefs, true, stateListener);
    }
    
	private void updateLayoutPaging(Set<AssetRef> assetSet) {
		Tile[] pageTiles = getPageTiles();
		if (pageTiles != null) {
			// update layout paging (issue only, recursively for sub layout issues)
			for (int i = pageTiles.length-1; i >= 0; i--) {
				Tile pageTile = pageTiles[i];
				AssetElement pageElement = pageTile.getElement();
                if (pageElement != null) {
                    assetSet.addAll(checkLayoutPaging(pageElement, pageElement.getPaging(), pageElement.getPagingPrefix(),  pageElement.getPagingFormat(), assetSet));
                }
			}
		}
	}

	/**
	 * Update the given asset refs and commits or restores the changes.
	 * @param assetCollection = asset ref collection
	 * @param updateLayoutPaging = paging must be updated?
	 * @param stateListener 
	 */
	public void updateAssets(Collection<AssetRef> assetCollection, boolean updateLayoutPaging, ActionStateListener stateListener) {
		if (assetCollection == null || assetCollection.size() == 0) {
			return;
		}
        updateAssets(assetCollection.toArray(new AssetRef[assetCollection.size()]), updateLayoutPaging, stateListener);
    }
    
	/**
	 * Update the given asset refs and commits or restores the changes.
	 * @param assetRefs = asset ref array
	 * @param updateLayoutPaging = paging must be updated?
	 * @param stateListener 
	 */
    public void updateAssets(AssetRef[] assetRefs, boolean updateLayoutPaging, ActionStateListener stateListener) {
		if (assetRefs == null) {
			return;
		}
        Set<AssetRef> assetSet = MiscUtil.newHashSet();
        for (AssetRef assetRef : assetRefs) {
            assetSet.add(assetRef);
        }
        if (updateLayoutPaging) {
            updateLayoutPaging(assetSet);
        }
        assetRefs = assetSet.toArray(new AssetRef[assetSet.size()]);
		if (!SwingUtilities.isEventDispatchThread()) {
			logger.severe("updateAssets: not on EDT!");
		}
		long currTime = System.currentTimeMillis();
		// safety, just in case...
		if (lastUpdateAssets > 0 && currTime - lastUpdateAssets > 100000L) {
			logger.warning("Stale updateAssets process is still running?");
			updateAssetsInProgress = false;
		}
		// A second update while one is running is refused. The requested refs are recorded only so
		// that restoreAssets can roll the tree back, followed by an error dialog.
		if (updateAssetsInProgress) {
			// don't update assets
			changedAssets = assetRefs;
			restoreAssets();
            DialogFactory.showErrorDialog(appSession.getLocalizedString("planning-error-title"),
                    appSession.getLocalizedString("planning-error-already-updating"),
                    appWindow.getWindowComponent());
			return;
		}
		updateAssetsInProgress = true;
		lastUpdateAssets = System.currentTimeMillis();

		// Remember the changed asset refs (will be restored if the action fails).
		assetRefs = assetRefs.clone();
		for (int i=0; i < assetRefs.length; i++) {
			assetRefs[i] = assetRefs[i].createTempAssetRef();
		}
		changedAssets = assetRefs;

		List<AssetRef> newAssetRefs = new ArrayList<AssetRef>();
		for (AssetRef assetRef : assetRefs) {
			if (assetRef.getAsset().isNew()) {
				newAssetRefs.add(assetRef);
			}
		}

		try {
			Action action;
			// New assets must be checked in first. Updates of the existing assets run inside the
			// same check-in transaction, so both succeed or fail together.
			if (!newAssetRefs.isEmpty()) {
                // Only the first new asset is checked for an origin ID other than -1; the result
                // is applied to the whole check-in.
                final boolean isFromTemplate = newAssetRefs.get(0).getAsset().getIdOrg() != -1;
                final AssetRef[] updateAssetRefs = assetRefs;
				CheckinNewAction checkinNewAction = new CheckinNewAction(newAssetRefs) {
					@Override
					protected void executeAssetTransaction(AssetTransaction assetTransaction) throws Exception {
						addUpdateAssetActions(assetTransaction, updateAssetRefs);
						executeNextEx(assetTransaction);
					}
				};
                checkinNewAction.setShowDialog(CheckinNewAction.ShowDialogFor.NONE);
                if (isFromTemplate) {
                    checkinNewAction.setOption(21, Boolean.FALSE);
                }
				action = checkinNewAction;
			} else {
				AssetTransaction assetTransaction = new AssetTransaction(appSession);
				addUpdateAssetActions(assetTransaction, assetRefs);
				action = assetTransaction;
			}
			
			action.addStateListener(stateListener);
			Progress progressDialog = component.getContext().getProgressWindow().getProgressListener(action, false);

			// This model is the state listener, so stateChanged commits or restores when the
			// action ends.
			ActionManager.execute(action, progressDialog, this);
		}
		catch (Throwable ex) {
			// show message about optimistic locking
			if (ex instanceof RMIServerException && "am.outdatedAssetTCN".equals(((RMIServerException)ex).getKey())) {
				DialogFactory.showErrorDialog(
						appSession.getLocalizedString("error"),
						appSession.getLocalizedString("planning-error-updating-assets"),
						appWindow.getWindowComponent());
			}
			else {
				ExceptionDialog.showDialog(appWindow, ex, null, logger);
			}
			restoreAssets();
			updateAssetsInProgress = false;
		}
	}

	private void addUpdateAssetActions(AssetTransaction ta, AssetRef[] assetRefs) {
		for (AssetRef assetRef : assetRefs) {
			// New assets are skipped here because the check-in transaction stores them.
			if (assetRef.getAsset().isNew()) {
				continue; // new assets are checked in by checkinNewAction before
			}
			AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(assetRef);
			AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRef, 11, null);
			ta.add(assetAction);
		}
	}

	/**
	 * Restores/commits the original (referenced) asset trees.
	 */
    @Override
    public void stateChanged(Action action, Action.ActionState newState) {
		if (newState.isCompleteState()) {
			if (!SwingUtilities.isEventDispatchThread()) {
				logger.severe("stateChanged: not on EDT!");
			}
			// The flag is cleared on every complete state (error, cancel or success) before the
			// changes are applied or rolled back.
			updateAssetsInProgress = false;
			if (newState == Action.ActionState.ERROR) {
				// restore changes
				restoreAssets();
				showErrorDialog(action.lastException());
			}
			else if (newState == Action.ActionState.CANCELED) {
				// restore changes
				restoreAssets();
				// A user cancel may ask for no dialog. Any other cancel shows a generic cancel
				// dialog.
				if (action.lastException() instanceof UserCancelledException) {
					UserCancelledException ex = (UserCancelledException) action.lastException();
					if (!ex.showDialog()) {
						return; // no dialog required
					}
				}
                ExceptionDialog.showDialog(appWindow, new UserCancelledException(), null, logger);
			}
			else if (newState == Action.ActionState.COMPLETED) {
				// commit changes
				commitAssets();
			}
        }
    }
    
    public boolean isUpdateInProgess() {
		if (!SwingUtilities.isEventDispatchThread()) {
			logger.severe("isUpdateInProgress: not on EDT!");
		}
		return updateAssetsInProgress;
	}

	// makes sure that stateChanged is called on EDT
	@Override
	public boolean invokeOnEDT() {
		return true;
	}

    @Override
    public boolean invokeAndWait() {
		return false;
	}

	/**
	 * Restores the original assets (called on error).
	 */
	private void restoreAssets() {
		// Each changed asset is matched by ID against the original tree, and its temp ref is
		// rebuilt from the stored original. This throws away unsaved edits at the same array
		// position.
		if (changedAssets == null || origAssetRefTree == null) {
			return;
		}
		for (int i = 0; i < changedAssets.length; i++) {
			long assetId = changedAssets[i].getAsset().getId();
			for (int j = 0; j < origAssetRefTree.length; j++) {
				if (origAssetRefTree[j].getAsset().getId() == assetId) {
					// recreate temp asset ref with orig asset
					AssetRef tempAssetRef = createTempAsset(origAssetRefTree[j]);
					// put temp asset ref in asset ref tree and notify update
                    planningCanvas.getAssetRefTree()[j] = tempAssetRef;
					break;
				}
			}
        }
		changedAssets = null;
		fireModelChanged(false);
    }
    
	/**
	 * Updates the original assets with the new (temp) asset refs (called after successful update).
	 */
    private void commitAssets() {
		if (changedAssets == null || origAssetRefTree == null) {
			return;
		}
		for (int i =0; i < changedAssets.length; i++) {
			AssetRef tempAssetRef = changedAssets[i];
			// Assets removed from the tree while the update was running are not committed, so they
			// do not come back into the canvas.
			if (removedChangedAssets == null || !removedChangedAssets.contains(tempAssetRef)) {
				commitAsset(tempAssetRef);
			}
		}
		changedAssets = null;
		removedChangedAssets = null;
		fireModelChanged(false);
    }
    
	/**
	 * Updates the original asset of the given temp asset ref.
	 * @param assetRef = temp asset ref
	 */
	private void commitAsset(AssetRef assetRef) {
		long assetId = assetRef.getAsset().getId();
		for (int i =0; i < origAssetRefTree.length; i++) {
			if (origAssetRefTree[i].getAsset().getId() != assetId) {
				continue;
			}
			// set new orig asset of asset ref, create temp asset ref and put in tree
			origAssetRefTree[i] = assetRef;
			AssetRef tempAssetRef = createTempAsset(assetRef);
			planningCanvas.getAssetRefTree()[i] = tempAssetRef;
			registerAssetRef(assetRef, true);
			break;
		}
    }

	/**
     * Creates a temp asset ref for the given original asset ref and puts it into the asset ref tree map.
     */
	private AssetRef createTempAsset(AssetRef origAssetRef) {
		// The map always points to the newest temp ref for an asset ID; the original stays only in
		// origAssetRefTree.
		AssetRef tempAssetRef = origAssetRef.createTempAssetRef();
		assetRefTreeMap.put(origAssetRef.getAsset().getIdO(), tempAssetRef);
		return tempAssetRef;
    }
    
	/**
	 * Recreate temp assets from original assets (restores the original structure).
	 */
	public void restoreAssetTree() {
		logger.info("Restoring asset tree");
		for (int ii = 0; ii < origAssetRefTree.length; ii++) {
			AssetRef tempAssetRef = createTempAsset(origAssetRefTree[ii]);
			planningCanvas.getAssetRefTree()[ii] = tempAssetRef;
        }
		fireModelChanged(false);
    }

	/**
	 * Sets 'show workflows'.
	 * @param newState = show workflows?
	 */
	public void setPrefShowWorkflows(boolean newState) {
		PlanningUtil.getPlanningPreferences(appSession).put("@view-workflow", newState);
		planningCanvas.setPrefShowWorkflows(newState);
		fireModelChanged(false);
	}

	/**
	 * Sets 'show workflows' view mode.
	 * @param mode = view mode
	 */
	public void setPrefsWorkFlowViewMode(String mode) {
		PlanningUtil.getPlanningPreferences(appSession).put("@workflow-view-mode", mode);
		planningCanvas.setPrefWorkFlowViewMode(mode);
		fireModelChanged(false);
	}
	/**
	 * Sets 'show previews'.
	 * @param newState
	 */
	public void setPrefShowPreviews(boolean newState) {
		PlanningUtil.getPlanningPreferences(appSession).put("@view-preview", newState);
		planningCanvas.setPrefShowPreviews(newState);
		fireModelChanged(false);
	}

	/**
	 * Sets 'show guides'.
	 * @param newState = show guides?
	 */
	public void setPrefShowGuides(boolean newState) {
		PlanningUtil.getPlanningPreferences(appSession).put("@view-guide", newState);
		planningCanvas.setPrefShowGuides(newState);
		fireModelChanged(false);
	}

	/**
	 * Sets the main selection mode.
	 * @param newState = main selection mode?
	 */
	public void setPrefMainSelectionMode(boolean newState) {
		// The preference stores 0 for main selection mode and 1 otherwise.
		PlanningUtil.getPlanningPreferences(appSession).put("@selection-mode", newState ? 0 : 1);
		planningCanvas.setPrefMainSelectionMode(newState);
		component.clearSelection();
		fireModelChanged(false);
	}

	/**
	 * Sets 'pages per row'.
	 * @param newState = select page count
	 */
	public void setPagesPerRow(int newState) {
		PlanningUtil.getPlanningPreferences(appSession).put("@pages-per-row-value", newState);
		planningCanvas.setPagesPerRow(newState);
		fireModelChanged(false);
	}

	/**
	 * Gets the selected page regional variant.
	 */
	public String getSelectedRegionalVariant() {
		return PlanningUtil.getPlanningPreferences(planningCanvas.getAppSession()).get("@regional-variant-key", "");
	}

	/**
	 * Sets the selected page regional variant.
	 * @param selectedRegionalVariant = regional variant name
	 */
	public void setSelectedRegionalVariant(String selectedRegionalVariant) {
		PlanningUtil.getPlanningPreferences(appSession).put("@regional-variant-key", selectedRegionalVariant);
		planningCanvas.setSelectedRegionalVariant(selectedRegionalVariant);
		fireModelChanged(false);
	}

    /**
     * Store the local canvas layer properties in user prefs.
     * @param isDetailWindow = is detail window?
     */
	public void saveViewPrefs(boolean isDetailWindow) {
		PlanningUtil.getPlanningPreferences(appSession).put("@selection-mode", planningCanvas.isPrefMainSelectionMode() ? 0 : 1);
		if (!isDetailWindow) {
			PlanningUtil.getPlanningPreferences(appSession).put("@pages-per-row-value", planningCanvas.getPagesPerRow());
		}
		PlanningUtil.getPlanningPreferences(appSession).put("@view-guide", planningCanvas.isPrefShowGuides());
		PlanningUtil.getPlanningPreferences(appSession).put("@view-preview", planningCanvas.isPrefShowPreviews());
		PlanningUtil.getPlanningPreferences(appSession).put("@view-workflow", planningCanvas.isPrefShowWorkflows());
	}

	/**
	 * Gets the current view scale.
     * @return view scale from the canvas
     */
	public double getViewScale() {
        // The canvas scale is turned from pixels into mm for display; setViewScale turns mm into
        // points. The two directions use different units.
        return Units.pixel2mm(planningCanvas.getSetScale());
    }

	/**
	 * Sets the current view scale.
     * @param newScaleValue = view scale for the canvas
     */
	public void setViewScale(double newScaleValue) {
		PlanningUtil.getPlanningPreferences(appSession).put("@view-scale-value", newScaleValue);
        planningCanvas.setScale(Units.mm2point(newScaleValue));
		fireModelChanged(false);
	}

	/**
	 * Returns the pages per row list (from prefs).
     * @return pages per row list
     */
	public String[] getPagesPerRowList() {
		// The list is read from preferences, with 2,4,6,8,16 as the default.
		String pagePerRowList = PlanningUtil.getPlanningPreferences(appSession).get("@pages-per-row-list", "2,4,6,8,16");
		List<String> rowList = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(pagePerRowList, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			rowList.add(token);
		}
		return rowList.toArray(new String[rowList.size()]);
	}

	/**
	 * Returns the view scale list.
     * @return view scale list
     */
	public String[] getViewScaleList() {
		String viewScaleList = PlanningUtil.getPlanningPreferences(appSession).get("@view-scale-list", "50,100,200");
		List<String> scaleList = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(viewScaleList, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			scaleList.add(token);
		}
		return scaleList.toArray(new String[scaleList.size()]);
    }
    
    /**
     * Loads all preferences from user pref category 'planning' into the given planning canvas.
     * @param planningCanvas = planning canvas
     * @param isPrinting = printing mode with different (zero) inset?
     * @param isFromPrefUpdate - called on preference update
     */
	public void initPlanningCanvas(PlanningCanvas planningCanvas, boolean isPrinting, boolean isFromPrefUpdate) {
       
        // Printing uses synchronous rendering and no inset, so the output is complete and starts
        // at the edge.
        if (!isPrinting) {
            planningCanvas.setSyncRenderMode(false);
            planningCanvas.setInset(10);
        } else {
            planningCanvas.setSyncRenderMode(true);
            planningCanvas.setInset(0);
        }
        planningCanvas.setLeaveRoomForTextInfos(true);
        
		// load all preferences
		PlanningUtil.loadPreferences(planningCanvas, appSession, isFromPrefUpdate);
	
		AXml planningPreferences = PlanningUtil.getPlanningPreferences(appSession);

		// element text formula
		planningCanvas.setPrefTextInfoFormula(
                planningPreferences.get("@element-text-formula", null),
                new DialogExprParseErrorHandler(appWindow));
	
		// element text above layer formula
		planningCanvas.setPrefTextAboveFormula(
                planningPreferences.get("@element-text-above-formula", null),
                new DialogExprParseErrorHandler(appWindow));

		// element text below layer formula
		planningCanvas.setPrefTextBelowFormula(
                planningPreferences.get("@element-text-below-formula", null),
                new DialogExprParseErrorHandler(appWindow));
	
		// tool tip formula
		planningCanvas.setPrefTooltipFormula(
                planningPreferences.get("@tooltip-formula", null),
                new DialogExprParseErrorHandler(appWindow));
	
		// sheet info text formula
		planningCanvas.setPrefSheetInfoFormula(
                planningPreferences.get("@sheet-info-text-formula", null),
                new DialogExprParseErrorHandler(appWindow));
	
		// max thumbnail scale factor
		float maxThumbnailScaleFactor = ParsableValues.getFactor(
                	planningPreferences.get("@max-thumbnail-scale-factor"),
                	1.5F, "max-thumbnail-scale-factor", logger);
		planningCanvas.setPrefMaxThumbnailScaleFactor(maxThumbnailScaleFactor);

		// magnetic pixel
		int magneticPixel = PlanningUtil.getPlanningProperty(appSession, "@snap-distance-pixel", 5);
		// Snap distance is kept in 0..100. Negative values are flipped and large ones capped, and
		// the fixed value is written back. Example: -7 becomes 7, 250 becomes 100.
		if (magneticPixel < 0 || magneticPixel > 100) {
			magneticPixel = Math.min(100, Math.abs(magneticPixel));
			planningPreferences.put("@snap-distance-pixel", magneticPixel);
		}
		planningCanvas.setPrefMagneticPixel(magneticPixel);
        
        // permit multiple placements
		permitMultiplePlacements = PlanningUtil.getPlanningProperty(appSession, "@permit-multiple-placements", true);

        // annotation versioning
		isElementAnnotationVersioned = PlanningUtil.getPlanningProperty(appSession, "@annotation-versioning", true);

        // description versioning
		isElementDescriptionVersioned = PlanningUtil.getPlanningProperty(appSession, "@description-versioning", true);

        // vertical distance
		verticalDistanceMm = PlanningUtil.getPlanningProperty(appSession, "@vertical-distance-mm", 3);

        // filter cancellation and unplaced assets
		filterCancellations = PlanningUtil.getPlanningProperty(appSession, "@filter-cancelled-and-unplaced-assets", false);

        // check coupons
		checkCoupons = PlanningUtil.getPlanningProperty(appSession, "@check-coupons", true);
        
        // check multiple placements
		checkMutiplePlacements = PlanningUtil.getPlanningProperty(appSession, "@check-multiple-placements", true);
        
        // check overlapping elements
		checkOverlappingElements = PlanningUtil.getPlanningProperty(appSession, "@check-overlapping-elements", true);
        
        // check placement rules
		checkPlacementRules = PlanningUtil.getPlanningProperty(appSession, "@check-placement-rules", true);
        
        // check cancelled elements
		checkCancelledElements = PlanningUtil.getPlanningProperty(appSession, "@check-cancelled-elements", true);
	
		// pass the planning properties to the component
		component.initPlanningProperties(planningCanvas);
	}

	/**
	 * Place new target elements on the given target tile. Child asset refs must be added separately (NOT STORED).
	 * @param targetTile = target tile (parent for element rels)
	 * @param elements = new elements to place
	 * @param positions = positions on target tile (for these elements)
	 * @param useLayerRules = move placed elements according to the layer rules?
	 * @param updAssetSet = update temp assets
	 * @throws PlanningException = thrown if move is impossible
	 */
	public void placeTargetElementsNoStore(Tile targetTile, AssetElement[] elements, Point2D.Double[] positions, boolean useLayerRules, Set<AssetRef> updAssetSet) throws PlanningException {
        Map<Asset, AssetRef> usedChildAssets = new HashMap<Asset, AssetRef>();
        for (int i = 0; i < elements.length; i++) {
            AssetElement element = elements[i];
            // check loops
            checkAssetLoops(targetTile, element.getAssetId());
            Point2D.Double position = positions[i];

            AssetElement targetElement = targetTile.getElement();
            // Several elements of the same asset share one child ref and one asset rel. The
            // history function and geometry flag are set only the first time the asset is seen.
            AssetRef childAssetRef = usedChildAssets.get(element.getAssetDTO());
            if (childAssetRef == null) {
                childAssetRef = (AssetRef) element.getAssetDTO().getRef();
                usedChildAssets.put(element.getAssetDTO(), childAssetRef);
                updAssetSet.add(childAssetRef);
                // update child rel version
                ChildAssetRel childRel = targetElement.getAssetDTO().struct().getChildAssetRel(childAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET);
                // The history function shows whether this is the first placement of the asset
                // under this parent or a further element of an asset already placed there.
                if (childRel == null) {
                    childAssetRef.setFunction(Asset.HistoryFunction.PLACE_TARGET);
                } else {
                    childAssetRef.setFunction(Asset.HistoryFunction.PLACE_TARGET_ELEMENT);
                }
                childAssetRef.getAsset().setModified(true);
                childRel = targetElement.getAssetDTO().struct().createOrGetChildAssetRel(childAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET);
                // force update of geometry for the child asset rel
                childRel.setHasUpdateGeometry();
            }
            // create element ref
            AssetElementRel<?> elementRel = (AssetElementRel<?>) targetElement.getAssetDTO().struct().createChildAssetElementRel(
                    targetElement.getIdx(), childAssetRef.getAsset(), element.getIdx(), AssetTyping.AssetRelType.TARGET);
            setElementRelOffset(position, (AssetElementRel<?>) elementRel);
            
            // keep format/property of old target element
            if (LayoutSupport.isLayoutAsset(element.getAssetDTO())) {
                boolean isElementChanged = false;
                if (AssetUtil.getAssetFormat(targetElement) != null) {
                    element.setAssetFormat(targetElement.getAssetFormat());
                    isElementChanged = true;
                }
                // A paging of -1 means no paging is set, so it is not copied.
                if (targetElement.getPaging() != -1) {
                    element.setPaging(targetElement.getPaging());
                    isElementChanged = true;
                }
                if (targetElement.getPagingPrefix() != null) {
                    element.setPagingPrefix(targetElement.getPagingPrefix());
                    isElementChanged = true;
                }
                if (isElementChanged == true) {
                    element.increaseVersion();
                }
            }                                

            if (useLayerRules) {
                moveRuledPlacedElements(targetElement, element, (AssetElementRel<?>) elementRel);
            }
        }
        // update target asset
        AssetRef parentAssetRef = getAssetRefTreeMap().get(targetTile.getAsset().getIdO());
        updAssetSet.add(parentAssetRef);
    }

	/**
	 * Place new target elements on the given target tile. Child asset refs must be added separately.
	 * @param targetTile - target tile
	 * @param elements - new elements to place
	 * @param elementAssetRefs - new element asset ref
	 * @param mmDropLoc - initial drop location (relative to target element, except for gallery in target planning!)
	 * @param additionalUpdateAssets - additional assets which will be added to the update set
	 * @throws PlanningException 
	 */
	public void placeTargetElements(Tile targetTile, AssetElement[] elements, AssetRef[] elementAssetRefs, Point2D mmDropLoc, Collection<AssetRef> additionalUpdateAssets) throws PlanningException {
		logger.finer("placeTargetElements(): mmDropLoc: " + mmDropLoc);
		Set<AssetRef> updAssetSet = new HashSet<AssetRef>();
        Map<Asset, AssetRef> usedChildAssets = new HashMap<Asset, AssetRef>();
		AssetRef parentAssetRef = getAssetRefTreeMap().get(targetTile.getAsset().getIdO());
		AssetElement targetElement = parentAssetRef.struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.TARGET, targetTile.getElement().getIdx());
		
		String regionalKey = PlanningUtil.getPlanningPreferences(planningCanvas.getAppSession())
        	.get("@regional-variant-key", "Original");

        for (int i = 0; i < elements.length; i++) {
			if (elements[i] == null) {
				continue;
			}
			AssetElement element = elements[i];
			AssetRef elementAssetRef = elementAssetRefs != null ? elementAssetRefs[i] : null;
			// check loops
			checkAssetLoops(targetTile, element.getAssetId());
			Point2D position;
			// An explicit drop location is used only for a single element. Several elements are
			// laid out one after another by searching for free space.
			if (mmDropLoc != null && elements.length <= 1) {
				position = mmDropLoc; // use explicit position
			}
			else {
				// determine next position
				position = getFreeDropPosition(targetElement, element, elementAssetRef, null);
				// When the current page is full, the search moves on to the following pages in
				// sequence. If none remain, all unsaved changes in the tree are rolled back and
				// nothing is stored.
				while (position == null) {
					// search next free position
					targetElement = targetElement.struct().getNextInSequence();
					if (targetElement == null) {
                        DialogFactory.showErrorDialog(
                                appSession.getLocalizedString("planning-error-title"),
                                appSession.getLocalizedString("planning-error-no-space-for-elements"),
                                appWindow.getWindowComponent());
						restoreAssetTree();
						return;
					}
					position = getFreeDropPosition(targetElement, element, elementAssetRef, null);
				}
			}
            AssetRef childAssetRef = usedChildAssets.get(element.getAssetDTO());
            if (childAssetRef == null) {
                childAssetRef = (AssetRef) element.getAssetDTO().getRef();
                usedChildAssets.put(element.getAssetDTO(), childAssetRef);
                updAssetSet.add(childAssetRef);
                ChildAssetRel childRel = parentAssetRef.struct().getChildAssetRel(childAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET); 
                if (childRel == null) {
                    childAssetRef.setFunction(Asset.HistoryFunction.PLACE_TARGET);
                }
                else {
                    childAssetRef.setFunction(Asset.HistoryFunction.PLACE_TARGET_ELEMENT);
                }
                childAssetRef.getAsset().setModified(true);
                childRel = parentAssetRef.struct().createOrGetChildAssetRel(childAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET);
                // force update of geometry for the child asset rel
                childRel.setHasUpdateGeometry();
            }
        	
			// create element ref
			AssetElementRel<?> elementRel = (AssetElementRel<?>) parentAssetRef.struct().createChildAssetElementRel(targetElement.getIdx(), childAssetRef.getAsset(), element.getIdx(), AssetTyping.AssetRelType.TARGET);
			setElementRelOffset(position, (AssetElementRel<?>) elementRel);
	
			// set regional variant for the element
			if (PlanningUtil.isRegionExistOnAssetElement(targetElement, regionalKey)) {
				elementRel.setPrintRegion(regionalKey);
			}
			
			// keep format/property of old target element
            if (LayoutSupport.isLayoutAsset(element.getAssetDTO())) {
                boolean isElementChanged = false;
                if (AssetUtil.getAssetFormat(targetElement) != null) {
                    element.setAssetFormat(targetElement.getAssetFormat());
                    isElementChanged = true;
                }
                if (targetElement.getPaging() != -1) {
                    element.setPaging(targetElement.getPaging());
                    isElementChanged = true;
                }
                if (targetElement.getPagingPrefix() != null) {
                    element.setPagingPrefix(targetElement.getPagingPrefix());
                    isElementChanged = true;
                }
                if (isElementChanged == true) {
                    element.increaseVersion();
                }
            }                                

			moveRuledPlacedElements(targetElement, element, (AssetElementRel<?>) elementRel);
		}

		// update element ref tree map
        List<AssetRef> addSubTreeList = new ArrayList<AssetRef>();
        // Placed assets that are not yet in the tree, and are not new, are added as a subtree so
        // the canvas can draw them. New assets are left out, as they have no stored state to load.
        for (AssetRef childAssetRef : usedChildAssets.values()) {
            if (assetRefTreeMap.get(childAssetRef.getAsset().getIdO()) == null) {
                if (!childAssetRef.getAsset().isNew()) {
                    addSubTreeList.add(childAssetRef); // unplanned asset ?
                }
            }
		}
        if (addSubTreeList.size() > 0) {
            addSubTree(addSubTreeList.toArray(new AssetRef[addSubTreeList.size()]));
        }
		// update target asset
		updAssetSet.add(parentAssetRef);
        if (additionalUpdateAssets != null && !additionalUpdateAssets.isEmpty()) {
			updAssetSet.addAll(additionalUpdateAssets);
        }
		// Everything is stored in one call: the children, the target page asset and any extra
		// assets, with layout paging refreshed.
		updateAssets(updAssetSet.toArray(new AssetRef[updAssetSet.size()]), true, null);
	}
	
	/**
	 * Find the next available drop position for the next child element ('mmDropLoc' == null) or return null if there is no
	 * left space for a new child element. If the 'mmDropLoc' is specified, the search starts at the column containing it.
	 * @param parentAssetElement - parent asset element
	 * @param childAssetElement - child asset element 
	 * @param childElementAssetRef - child asset ref
	 * @param mmDropLoc - requested target position (MM relative to the parent element!)
	 * @return free drop position (or null if there is no empty space)
	 */
	private Point2D getFreeDropPosition(AssetElement parentAssetElement, AssetElement childAssetElement,
					AssetRef childElementAssetRef, Point2D mmDropLoc) {

		// get parent element rectangle
		Rectangle2D parentRectangle = new Rectangle2D.Double(0, 0, parentAssetElement.getWidthMm(), parentAssetElement.getHeightMm());

		// get column rectangles (with respect to the left or right page of the parent element)
		List<Rectangle2D> columnRectangles = new ArrayList<Rectangle2D>();
		// A type area gives one rectangle per column for the left or right page. Without one, the
		// whole parent is a single column.
		AssetFormat typearea = AssetUtil.getAssetFormat(parentAssetElement);
		if (typearea != null) {
			boolean isLeftPage = typearea.isLeftPage(parentAssetElement.getPagingO());
			columnRectangles = typearea.getColumnRectangles(isLeftPage);
		}
		else {
			columnRectangles.add(parentRectangle.getBounds2D());
		}

		// get child element rectangles (which are in the parent element) - include rectangle only if it fits to the parent element layer
		// get the regional key for split page planning
		String regionalKey = PlanningUtil.getPlanningPreferences(planningCanvas.getAppSession())
        			.get("@regional-variant-key", "Original");

		// whether the parent element has the print region
		boolean isRegionOnParentElem = PlanningUtil.isRegionExistOnAssetElement(parentAssetElement, regionalKey);

		// split page planning needs a valid regional key and the region on the parent element
		boolean isSplitPagePlacing = !"Original".equals(regionalKey) && regionalKey != null && !"".equals(regionalKey.trim()) && isRegionOnParentElem ;
		List<Rectangle2D> childRectangles = new ArrayList<Rectangle2D>();
		for (AssetElementRel<?> childAssetElementRel : parentAssetElement.struct().getChildAssetElementRelIter()) {
		    AssetRef childAssetRef;
            // The child being placed is taken from the given ref, not from the registry, so its
            // unsaved state is used. Any other child missing from the registry makes the whole
            // search return null.
            if (childElementAssetRef !=null && childAssetElementRel.getChildAsset()==childElementAssetRef.getAsset().getId()) {
                childAssetRef = childElementAssetRef;
		    }
		    else {
		        childAssetRef = AssetRegistry.getInstance(
						appSession.getDatabaseName()).getRegAsset(childAssetElementRel.getChildAsset(), 0);
		    }
		    
			if (childAssetRef == null) {
				logger.warning("No child asset ref available for: " + childAssetElement);
				return null;
			}

			// ignore existing children which belong to a lower layer of the new element
			if (existsParentChildLayer(childAssetElement.getAssetDTO().getType(), childAssetRef.getAsset().getType())) {
				continue;
			}
			// skip if the placed child element does not exist
			AssetElement placedChildAssetElement = childAssetRef.getAsset().struct().getAssetElementByIndex(getElementType(), childAssetElementRel.getChildIdx());
			if (placedChildAssetElement == null) {
				continue;
			}
			// Without split placing but with a regional key set, children bound to any print
			// region are ignored. Otherwise every placed child is an obstacle.
			if (!isSplitPagePlacing) {
				// with a valid regional key only elements without print region are considered
				if (!"Original".equals(regionalKey) && regionalKey != null && !"".equals(regionalKey.trim())) {
					if (childAssetElementRel.getPrintRegion() != null) {
						continue;
					} else {
							childRectangles.add(new Rectangle2D.Double(childAssetElementRel.getXoffsmm(), childAssetElementRel.getYoffsmm(),
																	placedChildAssetElement.getWidthMm(),
																	placedChildAssetElement.getHeightMm()));
					}
				}
				else {
					childRectangles.add(new Rectangle2D.Double(childAssetElementRel.getXoffsmm(), childAssetElementRel.getYoffsmm(),
					placedChildAssetElement.getWidthMm(),
					placedChildAssetElement.getHeightMm()));
				}
			} else { //isSplitPagePlacing true
				if (regionalKey.equals(childAssetElementRel.getPrintRegion())) {
					childRectangles.add(new Rectangle2D.Double(childAssetElementRel.getXoffsmm(), childAssetElementRel.getYoffsmm(),
																placedChildAssetElement.getWidthMm(),
																placedChildAssetElement.getHeightMm()));
				}
			}

		}

		// determine start column (if expected position is available use it to localize start column, otherwise use the first column)
		int startColumnIndex = 0;
		// With a drop location, the search starts at the column that contains it, or column 0 if
		// none does.
		if (mmDropLoc != null) {
			for (int ii = 0; ii < columnRectangles.size(); ii++) {
				if (columnRectangles.get(ii).contains(mmDropLoc)) {
					startColumnIndex = ii; break;
				}
			}
		}
		
		// define first child rectangle position of 0 for x and y if the element size is larger than the page
        double xMm, yMm;
		// An element wider or taller than the type area is anchored at 0 on that axis, not at the
		// column origin, so it is not pushed off the page.
		if (typearea != null) {
            if (childAssetElement.getWidthMm() > typearea.getWidth()) {
                xMm = 0;
            } else {
                xMm = columnRectangles.get(startColumnIndex).getX(); 
            }
            if (childAssetElement.getHeightMm() > typearea.getHeight()) {
                yMm = 0;
            } else {
                yMm = columnRectangles.get(startColumnIndex).getY(); 
            }
		} else {
            xMm = 0;
            yMm = 0;
        }

		// create child element rectangle
		Rectangle2D childRectangle = new Rectangle2D.Double(
			xMm, 
			yMm, 
			childAssetElement.getWidthMm(), 
			childAssetElement.getHeightMm());

		// if the column rectangles have been found, try to find a free position for the element
		//
		// process all columns on the page:
		// 1. Check whether there is a free position in the column.
		// 2. Go over all placed elements in the column from top to bottom.
		// 3. If an element overlaps the requested drop position, modify the requested drop position
		//    and go over all placed elements again.
		
		// get and prepare last column (in which the element really fits)
		// Default if there are no columns: 0
		int lastColumnIndex = 0;
		// Gutters count only when there are several columns and a type area.
		double gutterMm = 0;
		if (columnRectangles.size() > 1 && typearea != null) {
			gutterMm = typearea.getColumnGutterMm();
			// check from last column onwards
			int widthColumns = (int)Math.ceil(childRectangle.getWidth() / (typearea.getColumnWidthMm() + gutterMm));
			// The last start column leaves room for the span and is clamped to 0..columnCount-1.
			// Example: 4 columns and a span of 2 give start columns 0..2.
			lastColumnIndex = Math.min(Math.max(columnRectangles.size() - widthColumns, 0), typearea.getColumnCount()-1);
		}
		// The start y is reset here, so only the x worked out above carries into the loop; the
		// drop y is applied below for the first column only.
		yMm = 0;
		for (int ii = startColumnIndex; ii <= lastColumnIndex; ii++) {
			// Each later column moves the candidate right by one column width plus gutter. It
			// keeps the y of the last candidate, because getFreeColumnPosition changes only a
			// bounds copy.
			if (ii > startColumnIndex) { // set next column
				if (typearea != null) {
					childRectangle.setRect(
						childRectangle.getX() + typearea.getColumnWidthMm() + gutterMm, 
						childRectangle.getY(), 
						childRectangle.getWidth(), 
						childRectangle.getHeight());
				}
			}
			Rectangle2D sourceRect = childRectangle.getBounds2D();
			// possible correct to expected position
			if (mmDropLoc != null && ii == startColumnIndex && sourceRect.getY() < mmDropLoc.getY()) {
				sourceRect.setRect(sourceRect.getX(), mmDropLoc.getY(), sourceRect.getWidth(), sourceRect.getHeight());
			}
			Point2D childPosition = getFreeColumnPosition(sourceRect, columnRectangles.get(ii), childRectangles);
			if (childPosition != null) {
				return childPosition;
			}
		}
		return null; // no further space
	}
	
	/**
	 * Check whether there is a free position in a column for a child element before the bottom of the column.
	 * @param sourceRect - source rectangle for the child element
	 * @param columnRect - column rectangle
	 * @param existingRects - rectangles already in the column
	 * @return free column position
	 */
	private Point2D getFreeColumnPosition(Rectangle2D sourceRect, Rectangle2D columnRect, List<Rectangle2D> existingRects) {
		
		boolean isOverlapping;
		do {
			 isOverlapping = false;
			// search intersecting rectangle and correct the Y position until no intersecting element can be found
			for (Rectangle2D existingRect : existingRects) {
				// Each overlap pushes the candidate just below the overlapping rectangle plus the
				// vertical distance, then rescans the whole list from the start, because the new
				// position may hit a rectangle already checked. Example: an existing rect at y=10
				// with height 40 and a distance of 3 moves the candidate to y=53.
				if (existingRect.intersects(sourceRect)) {
					double y = existingRect.getY() + existingRect.getHeight() + getVerticalDistanceMm();
					// The candidate must still end inside the column. With a column from y=0 of
					// height 280, a 60 mm element at y=230 fails (230+60 > 280), so this column
					// gives null.
					if (y + sourceRect.getHeight() <= columnRect.getY() + columnRect.getHeight()) {
						sourceRect.setRect(sourceRect.getX(), y, sourceRect.getWidth(), sourceRect.getHeight());
						isOverlapping = true;
						break; // start search loop again
					}
					return null; // not enough space in this column
				}
			}
		} while (isOverlapping);
		return new Point2D.Double(sourceRect.getX(), sourceRect.getY());
	}

	/**
	 * Move the given page tile(s) before the given target tile. If the target is null the moved pages
	 * are placed behind the last page.
	 * @param fromTiles = tiles to move
	 * @param toTile = target tile
	 * @throws PlanningException = thrown if a tile is no page tile
	 */
	public void movePageTileTo(Tile[] fromTiles, Tile toTile) throws PlanningException {
		logger.finer("movePageTileTo()");
        if (fromTiles == null || fromTiles.length == 0) {
            return;
        }
		AssetRef fromAssetRef = getAssetRefTreeMap().get(fromTiles[0].getAsset().getId());
		if (fromAssetRef == null) {
			return;
		}
		
		// sort fromTiles by sequence
		List<Tile> unSortedTiles = new ArrayList<Tile>(Arrays.asList(fromTiles));
		List<Tile> sortedTiles = new ArrayList<Tile>();

		AssetElement rootElement = fromAssetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.TARGET);

		// Going through the page sequence and inserting at the front leaves sortedTiles in reverse
		// sequence order. The loop below walks it backwards, so pages are moved in forward order
		// and keep their relative order.
		for (AssetElement pageElement : rootElement.struct().getChildSequenceIter()) {
			for (int jj = 0; jj < unSortedTiles.size(); jj++) {
				Tile fromTile = unSortedTiles.get(jj);
				if(pageElement.equals(fromTile.getElement())) {
					sortedTiles.add(0, fromTile);
					unSortedTiles.remove(fromTile);
					break;
				}
			}
		}
		
		fromTiles = sortedTiles.toArray(new Tile[sortedTiles.size()]);

        // Page properties are taken before the move and put back after paging is recomputed,
        // because moving pages changes paging.
        PlanningUtilities.InvariantPageProperties[] pageProperties = PlanningUtilities.getPageProperties(fromAssetRef.getAsset());

		// Sequence-locked pages are recorded before the move. Pages moved on purpose are dropped
		// from the record so their new place is kept, and the others are put back afterwards.
		AssetElement[] sequenceLockedElements = getSequenceLockedElements();
		for (int ii = fromTiles.length-1; ii >= 0; ii--) {
			Tile fromTile = fromTiles[ii];
			if (!fromTile.isPageTile() || (toTile != null && !toTile.isPageTile())) {
				String errMsg = appSession.getLocalizedString("planning-error-only-move-pagetiles");
				throw new PlanningException(errMsg);
			}
			AssetElement fromElement = fromTile.getElement();
			fromElement = fromAssetRef.getAsset().struct().getAssetElementByIndex(fromElement.getType(), fromElement.getIdx());
			if (fromElement == null) {
				continue;
			}
			AssetElement toElement = ((toTile != null) ? toTile.getElement() : null);
			toElement = (toElement != null) ? fromAssetRef.getAsset().struct().getAssetElementByIndex(toElement.getType(), toElement.getIdx()) : null;
			if (fromElement.equals(toElement)) {
				continue; // ignore change
			}
			if (toElement != null) {
				fromElement.struct().moveInSequenceBefore(toElement);
			}
			else { // move behind the last page target
				fromElement.struct().moveToEndOfSequence();
			}
			if (fromElement.isSequenceLocked()) {
				removeSequenceLockedElement(sequenceLockedElements, fromElement);
			}
		}

		restoreSequenceLockedElements(getRootAssetRef(), sequenceLockedElements, AssetTyping.AssetRelType.TARGET);

		// update paging information and store changes
		Set<AssetRef> updAssets = new HashSet<AssetRef>();
		checkPaging(fromAssetRef, updAssets);
		PlanningUtilities.applyPageProperties(fromAssetRef.getAsset(), pageProperties);
		Tile[] subTiles = getFirstNotNullSubtiles(fromTiles);
		
		if (subTiles != null) {
			for (Tile subTile : subTiles) {
				Asset subAsset = subTile.getAsset();
				// Only layout and ad children get a geometry refresh, because their element rels
				// depend on page positions.
				if (subAsset == null || (!Asset.AssetType.LAYOUT.hasMainType(subAsset.getType()) && !Asset.AssetType.AD.hasMainType(subAsset.getType()))) {
					continue;
				}
				ChildAssetRel assetRel = fromAssetRef.getAsset().struct().getChildAssetRel(subAsset.getId(), 0, AssetTyping.AssetRelType.TARGET);
				if (assetRel != null) {
					// force complete update of all child element rels
					assetRel.setHasUpdateGeometry();
				}
			}
		}
		AssetRef assetRef = fromAssetRef;
		updAssets.add(assetRef);
		updateAssets(updAssets, true, null);
    }

    private Tile[] getFirstNotNullSubtiles(Tile[] fromTiles){
        Tile[] subTiles = null ;
        for (int i = 0; i < fromTiles.length; i++) {
            Tile fromTile = fromTiles[i];
            subTiles = fromTile.getSubTiles();
            if(subTiles != null && subTiles.length > 0) {
                return subTiles;
            }
        }
        return subTiles;
    }

    /**
     * Return the child elements of the root asset, where elements which are not sequence locked are null.
     * @return child elements with null for non sequence locked elements
     */
    public AssetElement[] getSequenceLockedElements() {
		AssetElement[] childElements = PlanningUtilities.getChildElements(getRootAssetRef().getAsset(), getElementType());
		for (int i = 0; i < childElements.length; i++) {
			// Array positions match sequence positions; null marks a page that may move.
			if (!childElements[i].isSequenceLocked()) {
				childElements[i] = null;
			}
		}
		return childElements;        
    }

	/**
	 * Move tiles onto the given target tile and update element rel offsets (via element rect).
	 * @param targetTile = target tile (for rel or mmRect)
	 * @param moveTiles = tiles to move
	 * @param mmRects = relative rectangles in mm
	 * @throws PlanningException = thrown if asset refs may not be changed
	 */
	public void moveTileTo(Tile targetTile, List<Tile> moveTiles, List<? extends Rectangle2D> mmRects) throws PlanningException {
		Set<Tile> changedTiles = new HashSet<Tile>();
        Set<AssetRef> changedAssets = new HashSet<AssetRef>();
		moveTileToIntern(targetTile, moveTiles, mmRects, changedTiles, changedAssets);
		storeTileChanges(changedTiles, changedAssets, null);
	}
    
	/**
	 * Move tiles onto the given target tile and update element rel offsets (via element rect), no storing.
	 * @param targetTile = target tile (for rel or mmRect)
	 * @param moveTiles = tiles to move
	 * @param mmRects = relative rectangles in mm
	 * @throws PlanningException = thrown if asset refs may not be changed
	 */
	public void moveTileToWithoutSave(Tile targetTile, List<Tile> moveTiles, List<? extends Rectangle2D> mmRects, Set<Tile> changedTiles, Set<AssetRef> changedAssets) throws PlanningException {
		moveTileToIntern(targetTile, moveTiles, mmRects, changedTiles, changedAssets);
	}

	/**
	 * Move a tile onto the given target tile and update element rel offsets (via element rect), no storing.
	 * @param targetTile = target tile (for rel or mmRect)
	 * @param moveTile = tile to move
	 * @param mmRect = relative rectangle in mm
	 * @throws PlanningException = thrown if asset refs may not be changed
	 */
	public void moveTileToWithoutSave(Tile targetTile, Tile moveTile, Rectangle2D mmRect, Set<Tile> changedTiles, Set<AssetRef> changedAssets) throws PlanningException {
		moveTileToIntern(targetTile, Collections.singletonList(moveTile), Collections.singletonList(mmRect), changedTiles, changedAssets);
	}
	
	/**
	 * Move tiles onto the given target tile and update element rel offsets (via element rect, without storing).
	 * @param targetTile = target tile (for rel or mmRect)
	 * @param moveTiles = tiles to move
	 * @param mmRects = relative rectangles in mm
	 * @param changedTiles = modified tiles (for following save)
	 * @param changedAssets = modified asset refs (for following save)
	 * @throws PlanningException = thrown if asset refs may not be changed
	 */
	private void moveTileToIntern(Tile targetTile, List<Tile> moveTiles, List<? extends Rectangle2D> mmRects, Set<Tile> changedTiles, Set<AssetRef> changedAssets) throws PlanningException {
		logger.finer("moveTileTo(): moveTiles: " + moveTiles + ", targetTile: " + targetTile + ", mmRects: " + mmRects);
		if (moveTiles == null || moveTiles.size() == 0 || targetTile == null) {
			return; // have nothing to move
		}

        for (int ii = 0; ii < moveTiles.size(); ii++) {
            Tile moveTile = moveTiles.get(ii);
            Rectangle2D mmRect = mmRects.get(ii);

            // check loops
            checkAssetLoops(targetTile, moveTile.getAsset().getId());

            // update rel position
            ChildAssetElementRel elementRel = null;

            AssetRef moveTileAssetRef = getAssetRefTreeMap().get(moveTile.getAsset().getId());
            Tile moveParentTile = moveTile.getParentTile();
            if (moveParentTile == null) {
                return; // no parent to move from
            }
            
            ChildAssetRel assetRel;
    		String regionalKey = PlanningUtil.getPlanningPreferences(planningCanvas.getAppSession()).
            	get("@regional-variant-key", "Original");

            // Moving to another tile of the same asset only swaps the element rel. Moving to a
            // different asset also deletes the asset rel, if it has no element rels left, and
            // creates one on the target.
            if (!moveParentTile.equals(targetTile)) {
                if (moveParentTile.getAsset().equals(targetTile.getAsset())) {  // on same parent
                    // moves to overlapping layer without remove/add child asset rel
                    if (moveTile.getElementRel() != null) {
                        moveTile.getElementRel().delete();
                    }
                    assetRel = moveParentTile.getAsset().struct().getChildAssetRel(moveTileAssetRef.getAsset().getId(), 0, AssetTyping.AssetRelType.TARGET);
                    elementRel =  moveParentTile.getAsset().struct().createChildAssetElementRel(targetTile.getElement().getIdx(), moveTileAssetRef.getAsset(), moveTile.getElement().getIdx(), AssetTyping.AssetRelType.TARGET);
                } else {  // move to another asset
                    if (moveTile.getElementRel() != null) {
                        AssetUtil.deleteWithAssetRel(moveTile.getElementRel());
                    }
                    assetRel = targetTile.getAsset().struct().createOrGetChildAssetRel(moveTileAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET);
                    elementRel = targetTile.getAsset().struct().createChildAssetElementRel(targetTile.getElement().getIdx(), moveTileAssetRef.getAsset(), moveTile.getElement().getIdx(), AssetTyping.AssetRelType.TARGET);
                    changedTiles.add(targetTile);
                }
                
                if (PlanningUtil.isRegionExistOnAssetElement(targetTile.getElement(), regionalKey)) {
                	elementRel.setPrintRegion(regionalKey);
                }
                
                Tile pageTile = targetTile;
                while (!pageTile.isPageTile()) {
                    pageTile = pageTile.getParentTile();
                }
            }
            else {
                // A move within the same parent that keeps the position is skipped, so nothing is
                // versioned or stored.
                if (mmRect.getX() != moveTile.getElementXOffset() || mmRect.getY() != moveTile.getElementYOffset()) {
                    // use existing element rel
                    elementRel = moveTile.getElementRel();
                    AssetRef moveTileRegionAssetRef = getAssetRefTreeMap().get(moveTile.getAsset().getId());
                    assetRel = moveParentTile.getAsset().struct().getChildAssetRel(moveTileRegionAssetRef.getAsset().getId(), 0, AssetTyping.AssetRelType.TARGET);
                }
                else {
                    continue;
                }
            }
            
            // update target geometry AFTER moving to new asset
            changedTiles.add(moveParentTile);
    		Point2D mmLoc = new Point2D.Double(mmRect.getX(), mmRect.getY());
    		setElementRelOffset(mmLoc, (AssetElementRel<?>) elementRel);
            // force complete update of all child element rels
            assetRel.setHasUpdateGeometry();
    
            // move child rels within parent element
            if (moveRuledPlacedElements(targetTile.getElement(), moveTile.getElement(), (AssetElementRel<?>) elementRel)) {
                changedTiles.add(targetTile);
                changedTiles.add(moveTile);
            }
        }
		// Bounds are refreshed once after all moves, and listeners get an immediate feedback
		// event.
		targetTile.init();  // refreshes bounds
        fireModelChanged(true);
	}
	
	/**
	 * Move tiles within their parent to the given rectangles and store the changes.
	 * @param targetTile = target tile (for rel or mmRect)
	 * @param moveTiles = tiles to move
	 * @param mmRects = relative rectangles in mm (must NOT be null)
	 * @throws PlanningException = thrown if asset refs may not be changed
	 */
	public void moveTileUpDown(Tile targetTile, List<Tile> moveTiles, List<Rectangle2D> mmRects) throws PlanningException {
		logger.finer("moveTileTo(): moveTiles: " + moveTiles + ", targetTile: " + targetTile + ", mmRects: " + mmRects);
		if (moveTiles == null || moveTiles.size() == 0 || targetTile == null) {
			return; // have nothing to move
		}

        Set<Tile> changedTiles = new HashSet<Tile>();
        Set<AssetRef> changedAssets = new HashSet<AssetRef>();

        // The loop stops at the shorter list, so a missing rectangle ends it rather than throwing.
        for (int ii = 0; ii < moveTiles.size() && ii < mmRects.size(); ii++) {
            Tile moveTile = moveTiles.get(ii);
            Rectangle2D mmRect = mmRects.get(ii);

            // check loops
            checkAssetLoops(targetTile, moveTile.getAsset().getId());

            // update rel position
            ChildAssetElementRel elementRel;
            AssetRef moveTileAssetRef = getAssetRefTreeMap().get(moveTile.getAsset().getId());
            
            Tile moveParentTile = moveTile.getParentTile();
            if (moveParentTile == null) {
                return; // no parent to move in
            }
            
            elementRel = moveTile.getElementRel();
            ChildAssetRel assetRel = moveParentTile.getAsset().struct().getChildAssetRel(moveTileAssetRef.getAsset().getId(), 0, AssetTyping.AssetRelType.TARGET);
            
            changedTiles.add(moveParentTile);
    		Point2D mmLoc = new Point2D.Double(mmRect.getX(), mmRect.getY());
    		setElementRelOffset(mmLoc, (AssetElementRel<?>) elementRel);
            // force complete update of all child element rels
            assetRel.setHasUpdateGeometry();
    
            // move child rels within parent element
            if (moveRuledPlacedElements(targetTile.getElement(), moveTile.getElement(), (AssetElementRel<?>) elementRel)) {
                changedTiles.add(targetTile);
                changedTiles.add(moveTile);
            }
        }
		targetTile.init();  // refreshes bounds
		storeTileChanges(changedTiles, changedAssets, null);
	}

	/**
	 * Move all child elements of the source element which intersect the target element and belong to a lower layer
	 * into the target element. The old child element rel is removed and a similar one is created in the target element.
	 * @param sourceAssetElement - source asset element
	 * @param targetAssetElement - target asset element
	 * @param exceptSourceChildElementRel - element rel for sourceAssetElement which must not be moved (already moved)
	 * @return true if rels were moved
	 * @throws PlanningException - if no child asset ref was found
	 */
	private boolean moveRuledPlacedElements(AssetElement sourceAssetElement, AssetElement targetAssetElement, AssetElementRel<?> exceptSourceChildElementRel) throws PlanningException {
        boolean assetChange = false;
		Rectangle2D targetRect = new Rectangle2D.Double(
			exceptSourceChildElementRel.getXoffsmm(), 
			exceptSourceChildElementRel.getYoffsmm(), 
			targetAssetElement.getWidthMm(), 
			targetAssetElement.getHeightMm());
		// go over all child rels of the source element
		for (ChildAssetElementRel sourceChildElementRel : sourceAssetElement.struct().getChildAssetElementRelIter()) {
            // The rel that was just placed is skipped, or it would be moved into itself.
            if (sourceChildElementRel.equals(exceptSourceChildElementRel)) {
                continue; // already done
            }
		    // A child not in the tree is loaded from the registry as a temp copy, so the
		    // registered instance is never modified.
		    AssetRef childAssetRef = getAssetRefTreeMap().get(sourceChildElementRel.getChildAsset());
		    if (childAssetRef == null) {
		        AssetRegistry assetRegistry = AssetRegistry.getInstance(appSession.getDatabaseName());
		        childAssetRef = assetRegistry.getCurrentVersion(sourceChildElementRel.getChildAsset());
		        if (childAssetRef != null) {
		            childAssetRef = childAssetRef.createTempAssetRef();
		        }
		    }
            if (childAssetRef == null) {
                throw new PlanningException("No child asset ref found for id " + sourceChildElementRel.getChildAsset());
            }
			AssetElement childElement = childAssetRef.getAsset().struct().getAssetElementByIndex(getElementType(), sourceChildElementRel.getChildIdx());
			if(childElement == null) {
				logger.warning("Did not find child element for element rel: childIndex=" + sourceChildElementRel.getChildIdx() + ", elementType: " + getElementType());
				continue;
			}
            Rectangle2D childRect = new Rectangle2D.Double(
                sourceChildElementRel.getXoffsmm(), 
                sourceChildElementRel.getYoffsmm(), 
                childElement.getWidthMm(), 
                childElement.getHeightMm());
            
            // move if intersecting
			if (targetRect.intersects(childRect)) {
				// Only children on a lower layer than the target are carried along; children on
				// other layers stay on the source element.
				if (existsParentChildLayer(targetAssetElement.getAssetDTO().getType(), childAssetRef.getAsset().getType())) {
					// An element is never moved into its own asset. The loop ends here, leaving
					// the rels already moved in place.
					if (childAssetRef.getAsset().getId() == targetAssetElement.getAssetDTO().getId()) {
						logger.warning("attempt to create relation to myself: " + childAssetRef.getAsset().getName());
						return assetChange;
					}
                    // create new rel            
					targetAssetElement.getAssetDTO().struct().createOrGetChildAssetRel(childAssetRef.getAsset(), getRelType());
					AssetElementRel<?> targetChildElementRel =(AssetElementRel<?>)  targetAssetElement.getAssetDTO().struct().createChildAssetElementRel(targetAssetElement.getIdx(), childAssetRef.getAsset(), sourceChildElementRel.getChildIdx(), getElementRelType());
					// The new offsets are relative to the moved element. Example: a child at
					// (50,80) under an element placed at (40,60) gets (10,20).
					float xOffs = PlanningUtil.roundMm(sourceChildElementRel.getXoffsmm() - exceptSourceChildElementRel.getXoffsmm());
					float yOffs = PlanningUtil.roundMm(sourceChildElementRel.getYoffsmm() - exceptSourceChildElementRel.getYoffsmm());
					targetChildElementRel.setXoffsmm(xOffs);
					targetChildElementRel.setYoffsmm(yOffs);
					// remove existing one
                    AssetUtil.deleteWithAssetRel(sourceChildElementRel);
                    assetChange = true;
				}
			}
		}
        return assetChange;
	}

	/**
	 * Returns true if the two given asset types are on same layer according to the 'layer-rules'
	 * of the planning preferences.
	 * @param parentAssetType = parent asset type
	 * @param childAssetType = child asset type
	 * @return true if the two given assets are on same layer
     */
	private boolean existsSameLayer(String parentAssetType, String childAssetType) {
	    AXml prefs = PlanningUtil.getPlanningPreferences(appSession);
	    for(AXml layerRule = prefs.find("layer-rules.layer-rule"); layerRule!=null; layerRule = layerRule.findNext("layer-rule")) {
	        String parent = layerRule.get("@parent-asset-type");
	        String child = layerRule.get("@child-asset-type");
	        boolean isSameLayer = layerRule.getBoolean("@is-same-layer", false);
			// A same-layer rule matches in either direction, so parent and child types may be
			// swapped.
			if (isSameLayer && (matchesTypeFilter(parentAssetType, parent) && matchesTypeFilter(childAssetType, child)
					|| matchesTypeFilter(childAssetType, parent) && matchesTypeFilter(parentAssetType, child))) {
	           return true; 
	        }
	    }
	    return false; 
    }

	/*
	 * Uses startsWith() and so recognizes sub types; a layout filter does not match snippet types.
	 */
	private static boolean matchesTypeFilter(String assetType, String match) {
		// Matching is by prefix, so a rule for a main type covers all its sub types. The only
		// exception is that the layout filter never matches snippet types.
		if (match == null || !assetType.startsWith(match)) {
			return false;
		}
		if (match.equals(Asset.AssetType.LAYOUT.getDBValue()) && assetType.startsWith(Asset.AssetType.SNIPPET.getDBValue())) {
			return false; // layout is no snippet/*
		}
		return true;
	}

	/**
	 * Returns true if the given asset types are in a parent/child layer relation according to the 'layer-rules'
	 * of the planning preferences.
	 * @param parentAssetType = parent asset type
	 * @param childAssetType = child asset type
	 * @return true if a matching parent/child layer rule exists
	 */
	private boolean existsParentChildLayer(String parentAssetType, String childAssetType) {
	    AXml prefs = PlanningUtil.getPlanningPreferences(appSession);
	    for(AXml layerRule = prefs.find("layer-rules.layer-rule"); layerRule!=null; layerRule = layerRule.findNext("layer-rule")) {
			String parent = layerRule.get("@parent-asset-type");
			String child = layerRule.get("@child-asset-type");
			boolean isSameLayer = layerRule.getBoolean("@is-same-layer", false);
			// Parent/child rules are directional and ignore same-layer rules.
			if (!isSameLayer && matchesTypeFilter(parentAssetType, parent) && matchesTypeFilter(childAssetType, child)) {
				return true; 
	        }
	    }
	    return false; 
    }

	/**
	 * Generates an exception if the given asset appears in the tile parent hierarchy.
	 * @param parentTile = parent tile
	 * @param assetId = asset ID
	 * @throws PlanningException = thrown if asset loops were found
	 */
	private void checkAssetLoops(Tile parentTile, long assetId) throws PlanningException {
        // Walks the tile's ancestors, so placing an asset inside itself at any depth is refused
        // before any structure changes.
        while (parentTile != null) {
			if (parentTile.getAsset().getId() == assetId) {
				String errMsg = appSession.getLocalizedString("planning-error-asset-loop");
				throw new PlanningException(errMsg);
			}
			parentTile = parentTile.getParentTile();
		}
	}
	
	/**
	 * Returns the correct drop tile for the given drag tile. If the drag asset is on the same or an invalid layer above the target tile,
	 * the drop target is moved upwards, if no valid drop parent is found, an error dialog is shown and null is returned.
	 * @param targetTile = target tile
	 * @param dragAsset = dragged asset
	 * @return correct drop tile which is a parent of the given target tile
	 */
    public Tile getDropTargetElement(Tile targetTile, Asset dragAsset) {
        Tile newTargetTile = targetTile;
        // The drop target goes up past every tile whose asset is on the same layer as, or a lower
        // layer than, the dragged asset. If none is left, an error is shown.
        while(newTargetTile != null && (existsParentChildLayer(dragAsset.getType(), newTargetTile.getAsset().getType()) 
        	|| existsSameLayer(dragAsset.getType(), newTargetTile.getAsset().getType()))) {
            newTargetTile = newTargetTile.getParentTile();
        }
        
        if(newTargetTile == null) {
			String title = "";
        	String message = appSession.getLocalizedString("planning-error-illegal-layer",
				targetTile.getAsset().getType(), dragAsset.getType());
            DialogFactory.showErrorDialog(
					title,
					message,
					appWindow.getWindowComponent());
            return null;
        }
        return newTargetTile;
    }
	
	/**
	 * Restore the order of the given sequence locked elements in the asset struct of the given asset ref. Sequence locked
	 * elements which still exist in the asset struct are moved back to their previous position.
	 * @param assetRef = asset ref with updated asset struct
	 * @param sequenceLockedElements = previous structure where non sequence locked elements are null
	 * @param elementType = element type (actual or target)
	 * @throws PlanningException = thrown if a sequence locked element can't keep its position
	 */
	public static void restoreSequenceLockedElements(AssetRef assetRef, AssetElement[] sequenceLockedElements, AssetTyping.AssetRelType elementType) throws PlanningException {
		AssetElement[] oldAssetElements = PlanningUtilities.getChildElements(assetRef.getAsset(), elementType);
        List<AssetElement> newAssetElements = new ArrayList<AssetElement>();
        for (int i = 0; i < oldAssetElements.length; i++) {
			newAssetElements.add(oldAssetElements[i]);
		}
		boolean existsSequenceLockedElements = false;
		Set<AssetElement> elementObjectSet = new HashSet<AssetElement>();
		for (int i = 0; i < sequenceLockedElements.length; i++) {
			if (sequenceLockedElements[i] != null) {
				elementObjectSet.add(sequenceLockedElements[i]);
				existsSequenceLockedElements = true;
            }
        }
		if (!existsSequenceLockedElements) {
			return; // there were no sequence locked elements
		}
		Set<AssetElement> existingElementSet = new HashSet<AssetElement>();
		// exclude existing elements which are sequence locked
		for (int i = newAssetElements.size()-1; i >= 0; i--) {
			existingElementSet.add(newAssetElements.get(i));
			if (elementObjectSet.contains(newAssetElements.get(i))) {
				newAssetElements.remove(i);
	        }
		}
		// insert all sequence locked elements which are in the new struct
		for (int i = 0; i < sequenceLockedElements.length; i++) {
			if (sequenceLockedElements[i] != null) {
				int sequenceIndex = i;
				AssetElement assetElement = sequenceLockedElements[i];
				if (existingElementSet.contains(assetElement)) {
					// A locked element can go back only if its old index still fits in the shorter
					// list. Example: with 3 free elements left, index 4 is too far and throws.
					if (newAssetElements.size()+1 <= sequenceIndex) {
						String errMsg = ApplicationSession.getSession().getLocalizedString("planning-error-hold-sequence-locked-element",
							assetElement.getDisplayName());
						throw new PlanningException(errMsg);
					}
					newAssetElements.add(sequenceIndex, assetElement);
				}
			}
		}
		
		// change the sequence index for the elements which are no more at the specified position
		for (int i = 0; i < newAssetElements.size(); i++) {
			// Only elements whose place changed get a new sequence index, so unchanged pages are
			// not modified.
			if (oldAssetElements.length < i || newAssetElements.get(i) != oldAssetElements[i]) {
				newAssetElements.get(i).struct().moveToSequenceIndex(i);
			}
        }
    }

	/**
	 * Removes the element from sequence locked array otherwise it hold a reference to a non
	 * existing asset.
     * @param sequenceLockedElements e.g. output of {@link #getSequenceLockedElements()}
     * @param element a {@link AssetElement} to remove from {@code sequenceLockedElements}.
	 */
	private void removeSequenceLockedElement(AssetElement[] sequenceLockedElements, AssetElement element) {
		for (int i = 0; i < sequenceLockedElements.length; i++) {
            // This compares by identity, so only the exact element object found in the locked
            // snapshot is cleared.
            if (sequenceLockedElements[i] != null && sequenceLockedElements[i] == element) {
                sequenceLockedElements[i] = null;
            }
        }
    }

	/**
	 * Resizes the given tile to the given rectangle.
	 * @param tile = tile to resize
	 * @param mmRect = mm rectangle (in parent)
	 */
	public void resizeTile(Tile tile, Rectangle2D mmRect) {
		if (tile == null || mmRect == null) {
			return;
		}
		Point2D offsetToRequestedLoc = null;
		// compare compensated offset
		if (mmRect.getX() != tile.getElementXOffset() || mmRect.getY() != tile.getElementYOffset()) {
			// Offsets are updated only when the position changed. The correction from
			// setElementRelOffset is then added to the size, so the far edges stay where they were
			// requested.
			AssetElementRel<?> elementRel = (AssetElementRel<?>) tile.getElementRel();
			if (elementRel != null) {
				Point2D mmLoc = new Point2D.Double(mmRect.getX(), mmRect.getY());
				offsetToRequestedLoc = setElementRelOffset(mmLoc, elementRel);
			}
		}
		double width = mmRect.getWidth();
		double height = mmRect.getHeight();
		if (offsetToRequestedLoc != null) {
			width += offsetToRequestedLoc.getX();
			height += offsetToRequestedLoc.getY();
		}
		if (width != tile.getElementWidth() || height != tile.getElementHeight()) {
			AssetElement element = tile.getElement();
			element.setWidthMm(PlanningUtil.roundMm(width));
			element.setHeightMm(PlanningUtil.roundMm(height));
			element.increaseVersion();
			setGeometryUpdateFlag(element);
		}
		tile.init(); // refresh tile geometry
	}

	/**
	 * Updates geometry flags (set 'hasUpdateGeometry' on parent assets).
	 * @param elements = elements which were changed
	 */
	public void setGeometryUpdateFlag(List<AssetElement> elements) {
		for (AssetElement element : elements) {
			setGeometryUpdateFlag(element);
		}
	}

	/**
	 * Updates geometry flag (set 'hasUpdateGeometry' on the asset rels of the parent assets) if the size was modified.
	 * @param element = element which was changed
	 */
	private void setGeometryUpdateFlag(AssetElement element) {
		// Geometry flags are set only when width or height is actually modified in the element
		// data.
		boolean sizeChanged = DXml.UpdateValue.isModified(element.xml().getDataAttr("width_mm"))
				|| DXml.UpdateValue.isModified(element.xml().getDataAttr("height_mm"));
		if (!sizeChanged) {
			return;
		}
		// flag the rel of each parent asset once
		List<Long> parentAssetIDs = new ArrayList<Long>();
	    for (ParentAssetElementRel targetParentElementRel : element.struct().getParentAssetElementRelIter()) {
			// Rels to parent index 0 are skipped, and each parent asset is flagged at most once
			// even with many element rels.
			if (targetParentElementRel.getParentIdx() != 0) {
				Long parentAssetID = targetParentElementRel.getParentAsset();
				if (!parentAssetIDs.contains(parentAssetID)) {
					targetParentElementRel.getAssetRelEx().setHasUpdateGeometry(true);
					parentAssetIDs.add(parentAssetID);
				}
			}
		}
	}

	/**
	 * Create a template element based on the given (or last) page of the given asset. See also the description for
     * the {@link #addTargetElements(AssetRef, AssetElement, int, Set)} method. 
	 * @param assetRef = asset ref of the issue
	 * @param insertAtElement = optional element for the new pages 
	 */
    public static AssetElement createAddElementTemplate(AssetRef assetRef, AssetElement insertAtElement) {
		Asset asset = assetRef.getAsset();
		List<AssetElement> pages = asset.struct().getTargetChildSequenceIter().toList();
		AssetElement templatePage = null;
        AXml templateElemXml = null;
		
        if (pages != null && pages.size() > 0) {
			// drop may be done on last page (existing elements), increase version 
            pages.get(pages.size() - 1).increaseVersion();
			if (insertAtElement != null) {
				// try to use referenced element
                for (int ii = 0; ii < pages.size(); ii++) {
                    if (insertAtElement.equals(pages.get(ii))) {
						templatePage = pages.get(ii);
                        break;
                    }
                }
				if (templatePage == null) {
					// use reference to last page
					templatePage = pages.get(pages.size() - 1);
				}
			}
			else {
				// use reference to last page
				templatePage = pages.get(pages.size() - 1);
			}
            templateElemXml = PlanningUtilities.createPageTemplateXml(templatePage);
        } else {
            // add from scratch
            templateElemXml = AXml.createElement("asset_element");
            templateElemXml.put("@asset_id", asset.getId());
            templateElemXml.put("@version", 1);     
        }
        return (AssetElement) new PersistenceManagerClient().mapAndMakePersistentRecursive(templateElemXml);

    }

	/**
	 * Add the given element count to the given asset, the new pages will be
	 * inserted before the given {@code insertAtElement} or after the last page if
	 * {@code insertAtElement} is {@code null}.
	 * @param assetRef - asset ref of the issue
	 * @param insertAtElement - optional element for the new pages 
	 * @param insertCount - element count to insert
	 * @return list of new added elements
	 * @throws PlanningException = thrown if insert is impossible
	 */
	public List<AssetElement> addTargetElements(AssetRef assetRef, AssetElement insertAtElement, int insertCount, Set<AssetRef> updAssets) throws PlanningException {
		boolean isRootElement = assetRef.equals(getRootAssetRef());
		AssetElement[] sequenceLockedElements = null;
		if (isRootElement) {
			sequenceLockedElements = getSequenceLockedElements();
        }
        Asset asset = assetRef.getAsset();
		PlanningUtilities.InvariantPageProperties[] pageProperties = PlanningUtilities.getPageProperties(asset);
		AssetElement rootElement = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.TARGET);
        if (rootElement == null) {
            rootElement = asset.struct().createAssetElement(AssetTyping.AssetRelType.TARGET);
        }
		List<AssetElement> pages = rootElement.struct().getChildSequenceIter().toList();
		AssetElement templatePage = null;
        AXml templateElemXml = null;
		
        if (pages != null && pages.size() > 0) {
			// drop may be done on last page (existing elements), increase version 
            pages.get(pages.size() - 1).increaseVersion();
			if (insertAtElement != null) {
				// try to use referenced element
                for (int ii = 0; ii < pages.size(); ii++) {
                    if (insertAtElement.equals(pages.get(ii))) {
						templatePage = pages.get(ii);
                        break;
                    }
                }
				if (templatePage == null) {
					// use reference to last page
					templatePage = pages.get(pages.size() - 1);
				}
			}
			else {
				// use reference to last page
				templatePage = pages.get(pages.size() - 1);
			}
            templateElemXml = PlanningUtilities.createPageTemplateXml(templatePage);
        } else {
            // add from scratch
            templateElemXml = AXml.createElement("asset_element");
            templateElemXml.put("@asset_id", asset.getId());
            templateElemXml.put("@version", 1);     
        }
						
		// Only the first new page goes before the template page; each later one goes behind the
		// page added just before it, so the block stays in order.
		boolean doInsertBefore = insertAtElement != null;
        int paging = -1;
		if (templatePage != null) {
			// use paging info if available
			if (doInsertBefore) {
                AssetElement previousPage = templatePage.struct().getPreviousInSequence();
                // When inserting before a page, numbering carries on from the page in front of it.
                // Example: inserting 2 pages before page 5, after page 4, gives pages 5 and 6.
                paging = (previousPage != null) ? previousPage.getPaging() : -1;
			}
            else {
                paging = templatePage.getPaging();
            }
        }
		List<AssetElement> newElementList = new ArrayList<AssetElement>();
		for (int ii = 0; ii < insertCount; ii++) {
			AssetElement newPage = rootElement.struct().createChildElement();
			if (templatePage != null) {
				if (doInsertBefore) {
					rootElement.getAssetDTO().struct().insertIntoSequenceBefore(templatePage, newPage);
				}
				else {
					rootElement.getAssetDTO().struct().insertIntoSequenceBehind(templatePage, newPage);
				}
				// next page will be inserted behind the new page 
				doInsertBefore = false;
			}
			String[] attrNames = templateElemXml.getAttrNames();
			for (String attrName : attrNames) {
				// Attributes with a namespace prefix are not copied onto new pages.
				if (attrName.indexOf(':') == -1) {
					newPage.xml().setAttr(attrName, templateElemXml.getAttr(attrName));
				}
			}
			// keep new paging info if set
			if (paging != -1) {
				paging++;
				newPage.setPaging(paging);
			}
			// mark new pages
			newPage.setKind("page");
			newElementList.add(newPage);
			templatePage = newPage;
		}
			
		// set actual to target elements if new elements were appended
		if (!doInsertBefore) {
			setActualToTargetAssetElements(assetRef);
        }
		if (isRootElement) {
			restoreSequenceLockedElements(assetRef, sequenceLockedElements, getElementType());
		}
		// Issues get full paging rules; other assets only renumber the following pages that have
		// no parent element rel, until the first one that has one.
		if (Asset.AssetType.ISSUE.hasMainType(asset.getType())) {
			checkPaging(assetRef, updAssets);
		}
		else {
			// update paging of the following pages which have no parent element rels
			if (templatePage != null) {
				if (paging != -1 && insertAtElement != null) {
					// update paging consecutively
					AssetElement page = templatePage.struct().getNextInSequence();
					while ((page != null) && (!page.struct().getParentAssetElementRelIter().exists())) {
						paging++; // count up
						page.setPaging(paging);
						page = page.struct().getNextInSequence();
					}
				}
			}
		}
		PlanningUtilities.applyPageProperties(asset, pageProperties);
		return newElementList;
	}

	/**
	 * Set all actual asset elements to the correct target asset element ID.
	 * @param assetRef = asset ref
	 */
	private static void setActualToTargetAssetElements(AssetRef assetRef) {
		AssetElement actualAssetElement = assetRef.getAsset().struct().getFirstInChildSequence(AssetTyping.AssetRelType.ACTUAL);
		AssetElement targetAssetElement = assetRef.getAsset().struct().getFirstInChildSequence(AssetTyping.AssetRelType.TARGET);
		 while (actualAssetElement != null && targetAssetElement != null) {
		     actualAssetElement.setTargetIdx(targetAssetElement.getIdx());
		     actualAssetElement = actualAssetElement.struct().getNextInSequence();
		     targetAssetElement = targetAssetElement.struct().getNextInSequence();
		 }
	}
	
    /**
     * Remove the given elements from their assets and store the changed assets.
     * @param assetElements = array of target asset elements to be removed
	 * @param stateListener
     * @throws PlanningException = thrown if asset structure is illegal
     */
	public void removeAssetElements(AssetElement[] assetElements, final ActionStateListener stateListener) throws PlanningException {
		logger.finer("removeAssetElements()");
		Set<AssetRef> updAssets = new HashSet<AssetRef>();
        AssetRef rootAssetRef = null;
        PlanningUtilities.InvariantPageProperties[] pageProperties = null;
        AssetElement[] sequenceLockedElements = null;
        // create temp assetRefs from the part assets
		for (int ii = 0; ii < assetElements.length; ii++) {
        	Asset asset = assetElements[ii].getAssetDTO();
            AssetRef assetRef = null;
            // Several elements of the same asset share one deep clone, so all removals land in one
            // copy to store.
            for (AssetRef updAssetRef : updAssets) {
                if (updAssetRef.getAsset().getId() == asset.getId()) {
                    assetRef = updAssetRef;
                    break;
                }
            }
            if (assetRef == null) {
                assetRef = new AssetRef(asset.cloneDeep());
            }
            // Sequence locks and page properties are taken from the root asset before its first
            // element is removed.
            if (assetElements[ii].getAssetId() == getRootAssetRef().getAsset().getId() && rootAssetRef == null) {
                rootAssetRef = assetRef;
                if (sequenceLockedElements == null) {
                    sequenceLockedElements = getSequenceLockedElements();
                }
                pageProperties = PlanningUtilities.getPageProperties(rootAssetRef.getAsset());
            }
            updAssets.add(assetRef);
            AssetElement newAssetElement = assetRef.getAsset().struct().getAssetElementByIndex(assetElements[ii].getType(), assetElements[ii].getIdx());
            removeElement(newAssetElement);
        }
        // delete target assets with no content
        Iterator<AssetRef> iter = updAssets.iterator();
        while (iter.hasNext()) {
            Asset asset = iter.next().getAsset();
            Iterator<AssetElement> elems = asset.struct().getAssetElementIter(AssetTyping.AssetRelType.TARGET).iterator();
            // A target structure left with only its root element and no child rels is deleted.
            if (elems.hasNext()) {
                AssetElement targetAE = elems.next();
                if (!elems.hasNext() 
                    && !targetAE.struct().getChildAssetElementRelIter().exists()) {
                    targetAE.delete();
                }
            }
        }
        if (rootAssetRef != null) {
            restoreSequenceLockedElements(rootAssetRef, sequenceLockedElements, AssetTyping.AssetRelType.TARGET);
        }
        if (rootAssetRef != null) {
			checkPaging(rootAssetRef, updAssets);
		
			reverseCheckLayoutPaging(rootAssetRef, updAssets);

			PlanningUtilities.applyPageProperties(rootAssetRef.getAsset(), pageProperties);
        }
        // update asset refs
		planningCanvas.reset();
		fireModelChanged(false);
		updateAssets(updAssets, false, stateListener);
    }

	private void reverseCheckLayoutPaging(AssetRef assetRef, Set<AssetRef> updAssets) {
		Asset asset = assetRef.getAsset();
		if (!Asset.AssetType.ISSUE.hasMainType(asset.getType())) {
			return;
		}
        AssetElement rootElement = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.TARGET);
        if (rootElement == null) {
            return;
        }
        
        for (AssetElement element = rootElement.struct().getLastInChildSequence(); 
        							element != null;
        							element = element.struct().getPreviousInSequence()) {

            updAssets.addAll(checkLayoutPaging(element,
                                                element.getPaging(),
                                                element.getPagingPrefix(),
                                                element.getPagingFormat(),
                                                updAssets));
        }
	}

    /**
     * Remove the given element with its element rels from its asset.
     * @param assetElement element
     */
	private void removeElement(AssetElement assetElement) {
		logger.finer("removeElement(): " + assetElement);
		if (assetElement == null) {
			return;
        }
		assetElement.struct().deleteElementTree();
		List<Long> parentIDs = new ArrayList<Long>();
		for (AssetElementRel<?> parentElementRel : assetElement.struct().getParentAssetElementRelIter()) {
			parentIDs.add(new Long(parentElementRel.getParentAsset()));
			parentElementRel.delete();
		}
		List<Long> childIDs = new ArrayList<Long>();
		for (AssetElementRel<?> childElementRel : assetElement.struct().getChildAssetElementRelIter()) {
			childIDs.add(new Long(childElementRel.getChildAsset()));
			childElementRel.delete();
		}

		// remove all child target refs without element refs
		for (int ii =0; ii < childIDs.size(); ii++) {
			// The child ID is narrowed to int for the lookup.
			int childID = childIDs.get(ii).intValue();
			AssetRel<?> childRel = (AssetRel<?>) assetElement.getAssetDTO().struct().getChildAssetRel(childID, 0, getRelType());
			// Asset rels locked against deletion are left alone. Others are removed only when no
			// element rel to that child remains.
			if (childRel == null || childRel.getDeletion() == AssetRelBase.AssetRelDeletionState.LOCKED) {
				// rel could not be deleted
				continue;
			}
			DataObjectIterable<ChildAssetElementRel> childElementRels = assetElement.getAssetDTO().struct().getChildAssetElementRelIter(childID, 0, getElementRelType());
			if (!childElementRels.exists()) {
				childRel.delete();
			}
		}
	}
	/**
	 * Set element rel offset from requested location (rounded, for internal use only).
	 * @param mmLoc = position (in mm)
	 * @param elementRel = element rel
	 * @return offset correction (zero point as the location is not modified)
	 */
	private Point2D setElementRelOffset(Point2D mmLoc, AssetElementRel<?> elementRel) {
		double xOffset = mmLoc.getX();
		double yOffset = mmLoc.getY();
		elementRel.setXoffsmm(PlanningUtil.roundMm(xOffset));
		elementRel.setYoffsmm(PlanningUtil.roundMm(yOffset));
		elementRel.increaseVersion();
		// The offsets are rounded but the location used for the correction is not, so the returned
		// correction is always (0,0).
		return new Point2D.Double(mmLoc.getX() - xOffset, mmLoc.getY() - yOffset);
	}
	
	/**
	 * Detaches the given asset refs from the current planning tree. If the tiles are sub assets, the
	 * containing asset structure is changed. If no tiles are given, the relations of the given asset refs
	 * to the root asset are deleted.
     * @param tiles e.g result of {@link #getSelectedTiles()}.
     * @param assetRefs asset refs to detach if no tiles are given.
	 * @param stateListener
	 */
	public void detachAssets(Tile[] tiles, AssetRef[] assetRefs, final ActionStateListener stateListener) {
		logger.finer("detachAssets()");
        Set<AssetRef> changedAssets = new HashSet<AssetRef>();
        if (tiles != null && tiles.length > 0) {
    		for (Tile tile : tiles) {
				AssetElementRel<?> elementRel = (AssetElementRel<?>) tile.getElementRel();
				if (elementRel != null) {
					AssetRef parentAssetRef = getAssetRefTreeMap().get(tile.getParentTile().getAsset().getIdO());
					changedAssets.add(parentAssetRef);
					// Removing the asset rel also removes its element rels, so the child is
					// detached from that parent completely.
					AssetRel<?> assetRel = (AssetRel<?>) parentAssetRef.getAsset().struct().getChildAssetRel(elementRel.getChildAsset(), 0, AssetTyping.AssetRelType.dbValueOf(elementRel.getType().getDBValue()));
					if (assetRel != null) {
                        // remove all parent element rels of this child rel
                        assetRel.removeWithElementRels();
	
						AssetRef childAssetRef = getAssetRefTreeMap().get(elementRel.getChildAsset());
						childAssetRef.setFunction(Asset.HistoryFunction.DETACH_TARGET);
						changedAssets.add(childAssetRef);
					}
				} 
                // detach from all parent assets for tiles without rel
                else {
    	            for (AssetRel<?> parentRel: tile.getAsset().struct().getParentAssetRelIter(getRelType())) {
                        AssetRef parentAssetRef = getAssetRefTreeMap().get(parentRel.getParentAsset());
    		            if (parentAssetRef != null && !parentRel.isDeletionLocked()) {
        					// A parent met more than once reuses the temp copy already in the
        					// changed set, so all edits land in one copy.
        					AssetRef tmpParentAssetRef = getChangedAsset(parentAssetRef, changedAssets);
							changedAssets.add(tmpParentAssetRef);
							AssetRel<?> childAssetRel = (AssetRel<?>) tmpParentAssetRef.getAsset().struct().getChildAssetRel(parentRel.getChildAsset(), 0, getRelType());
    	            		if (childAssetRel != null) {
    	            			childAssetRel.removeWithElementRels();
    	
                                AssetRef childAssetRef = getAssetRefTreeMap().get(parentRel.getChildAsset());
    							childAssetRef.setFunction(Asset.HistoryFunction.DETACH_TARGET);
    	                        changedAssets.add(childAssetRef);
                            }
                        }
                    }
                }
            }
        }
        else {
            for (AssetRef assetRef : assetRefs) {
                assetRef = getAssetRefTreeMap().get(assetRef.getAsset().getIdO());
                changedAssets.add(assetRef);
                AssetRel<?> assetRel = (AssetRel<?>) assetRef.getAsset().struct().getParentAssetRel(getRootAssetRef().getAsset(), getRelType());
                if (assetRel != null) {
                    assetRel.removeWithElementRels();
                }
                assetRef.setFunction(Asset.HistoryFunction.DETACH_TARGET);
            }
        }

        // update canvas
		planningCanvas.reset();
		fireModelChanged(false);
        // update assets
		updateAssets(changedAssets.toArray(new AssetRef[changedAssets.size()] ), true, stateListener);
	}
	
	private AssetRef getChangedAsset(AssetRef assetRef, Set<AssetRef> changedAssets) {
		for (AssetRef changedAsset : changedAssets) {
			if (changedAsset.getId() == assetRef.getId()) {
				return changedAsset;
			}
		}
		return assetRef.createTempAssetRef();
	}

	/**
	 * Detaches the given tiles from the parent asset. The containing asset structure is changed.
     * @param tiles to detach. 
	 * @param stateListener
	 */
	public void detachAssetElements(Tile[] tiles, final ActionStateListener stateListener) {
		logger.finer("detachAssetElements()");
        Set<AssetRef> changedAssets = new HashSet<AssetRef>();
    	for (final Tile tile : tiles) {
    		// Rels that may not be detached are skipped silently.
    		if (!PlanningUtil.isDetachable((AssetElementRel<?>) tile.getElementRel())) {
    			continue;
    		}
    		AssetElementRel<?> elementRel = (AssetElementRel<?>) tile.getElementRel();
			if (elementRel != null) {
				AssetRef childAsset = getAssetRefTreeMap().get(tile.getAsset().getIdO());
				if (childAsset != null) {
					// Find corresponding ParentAssetElementRel in childAsset
					AssetElementRel<?> parentElementRel = (AssetElementRel<?>) childAsset.getAsset()
							.struct().getParentAssetElementRelIter().addFilter(new DataObjectIterable.Filter<ParentAssetElementRel>() {
						@Override
                        public boolean filter(ParentAssetElementRel o) {
							if (o.getChildIdx() == elementRel.getChildIdx()
								&& o.getParentIdx() == elementRel.getParentIdx()
								&& o.getType().equals(elementRel.getType())
								&& o.getParentAsset() == elementRel.getParentAsset()) {
								return true;
							}
							return false;
						}
					}).first();

					if (parentElementRel != null) {  // parent element found? delete below
                        changedAssets.add(childAsset);
                        childAsset.setFunction(Asset.HistoryFunction.DETACH_TARGET_ELEMENT);
						childAsset.getAsset().setModified(true);
						parentElementRel.delete();
					} else {
						logger.severe("ParentAssetElementRel not found for: " + elementRel);
					}
				}
			}
		}
        // update canvas
		planningCanvas.reset();
		fireModelChanged(false);
        // update assets
		updateAssets(changedAssets.toArray(new AssetRef[changedAssets.size()] ), true, stateListener);
	}
	
	/**
	 * Detaches the given tiles from the parent asset without storing. The containing asset structure is changed.
     * @param tiles to detach. 
	 * @param changedAssets = collects the changed parent asset refs
	 */
	public void detachAssetElementsNoStore(Tile[] tiles, Set<AssetRef> changedAssets) {
		logger.finer("detachAssetElements()");
    	for (final Tile tile : tiles) {
    		AssetElementRel<?> elementRel = (AssetElementRel<?>) tile.getElementRel();
			if (elementRel != null) {
				AssetRef chgAsset = getAssetRefTreeMap().get(tile.getParentTile().getAsset().getIdO());
				if (chgAsset != null) {
					// Only temp refs may be changed here; a registered ref means the caller passed
					// a shared instance.
					if (chgAsset.isRegistered()) {
						throw new IllegalStateException("Registered asset not allowed");
					}
					changedAssets.add(chgAsset);
				}
				elementRel.delete();
			}
		}
    }

	/**
	 * Updates the assets of the given asset refs.
	 * @param changedAssets = asset refs to update
	 */
	public void storeAssetChanges(Set<AssetRef> changedAssets) {
        updateAssets(changedAssets.toArray(new AssetRef[changedAssets.size()]), true, null);
    }
	
	/**
     * Show changes immediately without storing it on the server.
     */
	public void showUIFeedback() {
        // update canvas
		planningCanvas.reset();
		fireModelChanged(false);
	}
	
	/**
     * Move the elements of the selected target tiles from their parent asset to the root asset.
     * @param tiles are the selected target tiles in the canvas
     */
	public void moveElementsToParentAsset(Tile[] tiles) {
		logger.finer("moveElementsToParentAsset()");
        if (tiles == null) {
            return;
        }
        Set<AssetRef> changedAssets = new HashSet<AssetRef>();
		for (Tile tile : tiles) {
            AssetElementRel<?> elementRel = (AssetElementRel<?>) tile.getElementRel();
            if (elementRel != null) {
                AssetRef parentAssetRef = getAssetRefTreeMap().get(elementRel.getParentAsset());
                AssetRef childAssetRef = getAssetRefTreeMap().get(elementRel.getChildAsset());
                childAssetRef.setFunction(Asset.HistoryFunction.DETACH_TARGET_ELEMENT);
				childAssetRef.getAsset().setModified(true);
                changedAssets.add(childAssetRef);
                // delete existing parent element rel (if it is not deletion locked)
                if (!elementRel.isDeletionLocked()) {
                    // The parent's own copy of the rel is found by its SID, so the delete is
                    // stored with the parent asset.
                    ChildAssetElementRel elementRel2 = parentAssetRef.getAsset().getFirst(new ChildAssetElementRel().setSid(elementRel.getSid()));
                    assert elementRel2 != null;
                    elementRel2.delete();
                    changedAssets.add(parentAssetRef);
                }
                // delete parent asset rel (if we just deleted the last target element)
                if (elementRel.getParentAsset() != getRootAssetRef().getAsset().getId()) {        
                    DataObjectIterable<ChildAssetElementRel> childElementRels = parentAssetRef.getAsset().struct().getChildAssetElementRelIter(childAssetRef.getAsset().getId(),
                                            childAssetRef.getAsset().getCurrversion(), AssetTyping.AssetRelType.TARGET);
					if (!childElementRels.exists()) {
						AssetRel<?> childRel = (AssetRel<?>) parentAssetRef.getAsset().struct().getChildAssetRel(elementRel.getChildAsset(), 0, AssetTyping.AssetRelType.TARGET);
						if (childRel != null) {
							if (!childRel.isDeletionLocked()) {
								childRel.removeWithElementRels();
								changedAssets.add(parentAssetRef);
								childAssetRef.setFunction(Asset.HistoryFunction.DETACH_TARGET);
                            }
                        }
                    }
                }
                // ensure rel to root asset
                if (getRootAssetRef().getAsset().struct().getChildAssetRel(childAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET) == null) {
                    getRootAssetRef().getAsset().struct().createOrGetChildAssetRel(childAssetRef.getAsset(), AssetTyping.AssetRelType.TARGET);
                    changedAssets.add(getRootAssetRef());
                }
            }
        }
		planningCanvas.reset();
		fireModelChanged(false);
        updateAssets(changedAssets, true, null);
	}

	/**
	 * Check whether target elements for the given tiles may be moved into a different asset or detached.
	 * This is not allowed for auto variants.
	 * @param tiles = array of tiles (target elements)
	 * @return true if target element change is allowed
	 */
	public boolean isTargetElementChangeAllowed(Tile[] tiles) {
		if (tiles == null) {
			return true;
		}
		for (Tile tile : tiles) {
			if (tile.getAsset() != null && !isTargetElementChangeAllowed(tile.getAsset())) {
				return false;
			}
		}
		return true;
	}

	private static boolean isTargetElementChangeAllowed(Asset asset) {
		if (AssetUtil.isServerAutoVariant(asset)) {
			return false; // auto-created variant
		}
		if (AssetUtil.isClientAutoVariant(asset)) {
			return false; // related variant
		}
		return true; // target element change allowed
	}

	private class PagingData {
		final AssetElementBase.IsPagingStartMode pagingStartMode;
		int paging = 0;
		String prefix;
		AssetElementBase.PageNumberFormat format = AssetElementBase.PageNumberFormat.UNDEFINED;

		public PagingData(AssetElementBase.IsPagingStartMode pagingStartMode) {
			this.pagingStartMode = pagingStartMode;
		}

		public void advancePageNumber() {
			// Ascending sequences count up by 1; descending ones count down by 1.
			paging += (pagingStartMode == AssetElementBase.IsPagingStartMode.START_PAGE_SEQUENCE_ASCENDING ? 1 : -1);
		}
	}

	/**
	 * Update paging info of given asset ref (from tree after possible insert/delete).
     * @param assetRef update structure of a {@link Asset.AssetType#ISSUE} asset.
	 * @param updAssets - assets which must be updated after change
     */
    public void checkPaging(AssetRef assetRef, Set<AssetRef> updAssets) {
		Asset asset = assetRef.getAsset();
        if (!Asset.AssetType.ISSUE.hasMainType(asset.getType())) {
            return;
        }
        
        AssetElement rootElement = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.TARGET);
		if (rootElement == null) {
			return;
        }
        
        AssetElement element = rootElement.struct().getFirstInChildSequence();
		Stack<PagingData> currPagings = new Stack<PagingData>();
		PagingData pagingData = new PagingData(AssetElementBase.IsPagingStartMode.START_PAGE_SEQUENCE_ASCENDING);
		currPagings.push(pagingData);
        while (element != null) {
			// A start element pushes a new numbering context and keeps its own number. End pops
			// the context after numbering. Continue and undefined number within the current
			// context. Example: start at 10 followed by 3 continue pages gives 10, 11, 12, 13.
			AssetElementBase.IsPagingStartMode isPagingStartMode = element.getIsPagingStart();
            switch (isPagingStartMode) {
                case START_PAGE_SEQUENCE_ASCENDING:
                case START_PAGE_SEQUENCE_DESCENDING:
				pagingData = new PagingData(isPagingStartMode);
				currPagings.push(pagingData);
				pagingData.paging = element.getPaging();
				pagingData.prefix = element.getPagingPrefix();
				pagingData.format = element.getPagingFormat();
				// check changed paging sub element
				if (element.isNew() || element.isModified()) {
					updAssets.addAll(checkLayoutPaging(element,
                                                        pagingData.paging, 
                                                        pagingData.prefix, 
                                                        pagingData.format,
                                                        updAssets));
                    }
                    break;
                case END_PAGE_SEQUENCE:
                case UNDEFINED:
                case CONTINUE_PAGE_SEQUENCE:
				// If more end pages occur than start pages, a fresh ascending context from 0 is
				// used.
				if (currPagings.size() > 0) {
					pagingData = (isPagingStartMode == AssetElementBase.IsPagingStartMode.END_PAGE_SEQUENCE)
									? currPagings.pop() : currPagings.peek();
				}
				else {
					pagingData = new PagingData(AssetElementBase.IsPagingStartMode.START_PAGE_SEQUENCE_ASCENDING);
					currPagings.push(pagingData);
            	}
				pagingData.advancePageNumber();
				// set new paging information
				if (pagingData.paging != element.getPaging()
                            || !PlanningUtilities.myStringEquals(pagingData.prefix, element.getPagingPrefix())
							|| pagingData.format != element.getPagingFormat()) {
					element.setPaging(pagingData.paging);
                    element.setPagingPrefix(pagingData.prefix);
					element.setPagingFormat(pagingData.format != AssetElementBase.PageNumberFormat.UNDEFINED ? pagingData.format : null);
					element.increaseVersion();		
					updAssets.addAll(checkLayoutPaging(element,
                                                        pagingData.paging, 
                                                        pagingData.prefix, 
                                                        pagingData.format,
                                                        updAssets));
				}
				break;
			default:
				break;
			}
            element = element.struct().getNextInSequence();
        }
	}
         
	/**
	 * Update paging info of all sub elements (recursively) for the given asset element.
	 */
	public List<AssetRef> checkLayoutPaging(AssetElement assetElement, int targetPaging, String targetPagingPrefix, AssetElementBase.PageNumberFormat targetFormat, Set<AssetRef> alreadyUpdatedAssets) {
		List<AssetRef> updAssets = new ArrayList<AssetRef>();
		// A null format is treated as undefined, and undefined is stored as null on the element.
		if (targetFormat == null) {
			targetFormat = AssetElementBase.PageNumberFormat.UNDEFINED;
		}

        // Without a root, -1 is used, which matches no parent asset.
        long issueId = getRootAssetRef() == null ? -1: getRootAssetRef().getId();

		// check all element rels of the given element
        for (AssetElementRel<?> childElementRel : assetElement.struct().getChildAssetElementRelIter()) {
            AssetRef childAssetRef = null;
			boolean alreadyUpdated = false;
			if (childElementRel.isDeleted()) {
				continue; // deleted, nothing to update
			}

			// An asset already in the update set is edited in that copy, so changes from several
			// pages land in one instance.
			for (AssetRef alreadyUpdatedAsset : alreadyUpdatedAssets) {
				if (alreadyUpdatedAsset.getId() == childElementRel.getChildAsset()) {
					childAssetRef = alreadyUpdatedAsset;
					alreadyUpdated = true;
					break;
				}
			}
			if (childAssetRef == null) {
				childAssetRef = getAssetRefTreeMap().get(childElementRel.getChildAsset());
            }

            if (childAssetRef == null) {
                logger.warning("checkLayoutPaging: Child asset not found in assetRefTree: ID=" + childElementRel.getChildAsset());
				continue;
            }

            // reload the asset if a newer registered version exists or the referenced element is missing
            boolean mustReload = false;
            // A child is reloaded from the server when the registry has a newer version, or when
            // the indexed element is missing. Assets with local edits are never reloaded, so those
            // edits are not lost.
            if (!childAssetRef.isRegistered()) {
                AssetRef registeredAssetRef = childAssetRef.getRegisteredAssetRef();
                mustReload = (registeredAssetRef != null && registeredAssetRef.getCcn() > childAssetRef.getCcn());
            }
            if (!mustReload) {
                mustReload = (childAssetRef.struct().getAssetElementByIndex(
                                    AssetTyping.AssetRelType.dbValueOf(childElementRel.getType().getDBValue()), childElementRel.getChildIdx()) == null);
            }
            if (mustReload) {
                logger.warning("Found possibly out-dated asset: " + childAssetRef);
                if (alreadyUpdated || childAssetRef.getAsset().isNewDeletedOrModifiedRecursive()) {
                    continue;
                }
                try {
                    LoadAssetsAction loadAction = new LoadAssetsAction(appSession, new AssetCacheKey(childAssetRef.getId()));  
                    loadAction.setForceLoad(true);

                    // Inside a running action, the load runs as part of it; otherwise it runs
                    // straight away on this thread.
                    Action action = Action.getCurrentThreadAction();
                    if (action != null) {
                        // execute within the current action
                        action.executeNextEx(loadAction);
                    } else {
                        loadAction.startExecution();
                    }
                    AssetRef loadedAssetRef = loadAction.getResultAssetRefs()[0];
                    if (loadedAssetRef == null) {
                        continue;
					}
					childAssetRef.setAsset(loadedAssetRef.detachAsset());
                } 
                catch (Exception e) {
    				logger.log(Level.SEVERE, e.getMessage(), e);
                    continue;
                }
            }

            AssetElement childAssetElement = childAssetRef.getAsset().struct().getAssetElementByIndexEx(
                AssetTyping.AssetRelType.dbValueOf(childElementRel.getType().getDBValue()), childElementRel.getChildIdx());
			// Layout children always take the page's numbering. Other children take it only when
			// attached directly to the root issue. Sub assets are always visited.
			if (LayoutSupport.isLayoutAsset(childAssetRef)) {
                // set paging info
				if (childAssetElement.getPaging() != targetPaging
							|| !PlanningUtilities.myStringEquals(targetPagingPrefix, childAssetElement.getPagingPrefix())
							|| childAssetElement.getPagingFormat() != targetFormat) {
					childAssetElement.setPaging(targetPaging);
                    childAssetElement.setPagingPrefix(targetPagingPrefix);
					childAssetElement.setPagingFormat(targetFormat != AssetElementBase.PageNumberFormat.UNDEFINED ? targetFormat : null);
					childAssetElement.increaseVersion();
					updAssets.add(childAssetRef);
                }
			}
			else if (childElementRel.getParentAsset() == issueId) {
				if (childAssetElement.getPaging() != targetPaging
						|| !PlanningUtilities.myStringEquals(targetPagingPrefix, childAssetElement.getPagingPrefix())
						|| childAssetElement.getPagingFormat() != targetFormat) {
				childAssetElement.setPaging(targetPaging);
				childAssetElement.setPagingPrefix(targetPagingPrefix);
				childAssetElement.setPagingFormat(targetFormat != AssetElementBase.PageNumberFormat.UNDEFINED ? targetFormat : null);
				childAssetElement.increaseVersion();
				updAssets.add(childAssetRef);
					}
            }
            
            // update sub assets
			updAssets.addAll(checkLayoutPaging(childAssetElement,
                                                    targetPaging,
                                                    targetPagingPrefix,
					                                targetFormat,
                                                    alreadyUpdatedAssets));
		}
		return updAssets;
	}

	public void addPlanningTreeChangeListener(PlanningTreeChangeListener listener) {
        planningTreeChangeListeners.addListener(listener);
	}

	public void removePlanningTreeChangeListener(PlanningTreeChangeListener listener) {
        planningTreeChangeListeners.removeListener(listener);
    }

	public void fireAddedAssetInTree(AssetRef assetRef) {
		logger.finer("fireAddedAssetInTree(): " + assetRef);
        Iterator<PlanningTreeChangeListener> iter = planningTreeChangeListeners.iterator();
        while(iter.hasNext()) {
            iter.next().addedAsset(assetRef);
		}
	}

	public void fireUpdatedAssetInTree() {
		logger.finer("fireUpdatedAssetInTree()");
        Iterator<PlanningTreeChangeListener> iter = planningTreeChangeListeners.iterator();
        while(iter.hasNext()) {
            iter.next().updatedAsset();
		}
	}

	public void fireRemovedAssetInTree(AssetRef assetRef) {
		logger.finer("fireRemovedAssetInTree(): " + assetRef);
        Iterator<PlanningTreeChangeListener> iter = planningTreeChangeListeners.iterator();
        while(iter.hasNext()) {
            iter.next().removedAsset(assetRef);
		}
	}

	public void fireModelChanged(boolean onlyForImmediateFeedback) {
		logger.finer("fireModelChanged()");
		Timing timing = new Timing("fireModelChanged", logger, Level.FINER);
        Iterator<PlanningTreeChangeListener> iter = planningTreeChangeListeners.iterator();
        while (iter.hasNext()) {
            iter.next().modelChanged(onlyForImmediateFeedback);
            timing.stepEnd("modelChanged");
		}
	}

	/**
	 * Called if the asset ref tree was set.
	 */
	public void fireAssetRefTreeSet() {
		logger.finer("fireRootAssetRefSet()");
        Iterator<PlanningTreeChangeListener> iter = planningTreeChangeListeners.iterator();
        while(iter.hasNext()) {
            iter.next().assetRefTreeSet();
		}
	}

    /**
     * Called by client application if application preferences are updated.
     */
	public class UserPreferencesObserver implements UserPreferencesListener {
		@Override
		public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml) {
			logger.finer("UserPreferencesObserver.update()");
			initPlanningCanvas(planningCanvas, false, true);
			fireModelChanged(false);
		}
	}
	
	class AssetEventListenerImpl implements AssetEventListener {
		/**
		 * Gets called if assets are changed (e.g. after update). If the asset is in our tree, we will fire an update
		 * event.
		 */
		@Override
		public void assetsChanged(AssetRef[] assetRefs) {
			if (assetRefs == null) {
				return; // nothing to do
			}
			logger.log(Level.INFO, "assetsChanged(): #" + assetRefs.length);
			boolean assetUpdateRequired = false;     // fireUpdatedAssetInTree call required?
			for (int ii = 0; ii < assetRefs.length; ii++) {
				Asset changedAsset = assetRefs[ii].getAsset();
				// we are only interested for assets from the repository (not temp)
				if (changedAsset.getCurrversion() == 0) {
					// is asset in our tree?
					Long key = changedAsset.getIdO();
					if (assetRefTreeMap.containsKey(key)) {
						logger.log(Level.FINER, "assetsChanged() found asset in tree: " + changedAsset);
                        updatedAssetsManager.handleAssetChanged(assetRefs[ii]);
						// use new asset ...
						commitAsset(assetRefs[ii]);

                        // load new child assets, but only if not contained yet
                        for (AssetRel<?> childRel : changedAsset.struct().getChildAssetRelIter(getRelType())) {
                            Long childKey = childRel.getChildAsset();
                            if (!assetRefTreeMap.containsKey(childKey)) {
                                AssetRef subAssetRef = AssetFactory.createTempAsset(appSession.getDatabaseName(), childRel.getChildAsset(), childRel.getChildVersion(),
                                        childRel.getChildCurrversion());

                                AXml filterXml = null;
                                if (filterService.getFilter() != null) {
                                    filterXml = filterService.getFilter().getFilterXml();
                                }

								boolean inQueue = false;
								for (LoadActionInfo actionInfo : producedLoadActions) {
									LoadTreeAction prevAction = actionInfo.action;
									AssetRef prevAssetRef = prevAction.getRootAssetRef();
									if (prevAssetRef == null) {
										continue; // something wrong, ignore
									}
									// is already load in queue?
                                    inQueue = prevAssetRef.isEqual(subAssetRef) || isInSubtree(prevAssetRef, subAssetRef);
									if (inQueue) {
										break;
									}
								}
								// At most about 200 subtree loads are queued at once.
								if (!inQueue && producedLoadActions.size() <= 200) {
                                LoadTreeAction action = new LoadTreeAction(appSession, subAssetRef, getElementType(), filterXml,
                                        getFilteredAssets(), true, updatedAssetsManager);
                                action.setExcludedAssetTypes(getExcludedAssetTypes());
                                Progress progressDialog = component.getContext().getProgressWindow().getProgressListener(action, false);
                                producedLoadActions.add(new LoadActionInfo(action, progressDialog, new LoadTreeActionStateListener(action).setIsSubtree(true)));

								if (currentAction != null && !currentAction.isFinished()) {
									// load action is running, keep in queue
									continue;
								}

								LoadActionInfo actionInfo = producedLoadActions.remove();
                                currentAction = actionInfo.action;
                                ActionManager.execute(currentAction, actionInfo.progressDialog, actionInfo.stateListener);
							}
						}
                        }
						// the asset is removed if none of its parents is in the tree
						boolean isRemoved = false;
						// Any asset other than the root with no parent left in the tree is
						// removed, and the tree is reloaded.
						if (!assetRefs[ii].equals(getRootAssetRef())) {
							isRemoved = true;
                            // check if parent of this asset is in our tree
                            for (AssetRel<?> parentRel : changedAsset.struct().getParentAssetRelIter(getRelType())) {
                                Long parentKey = new Long(parentRel.getParentAsset());
								if (assetRefTreeMap.containsKey(parentKey)) {
									isRemoved = false;
									break;
								}
							}
						}
						// fire event for changed asset
						if (isRemoved) {
							removeAssetRef(assetRefs[ii]);
							reload();
                            return;
						}
                        AssetRef changedAssetRef = assetRefs[ii];
                        boolean fireRemoved = isRemoved;
						if (fireRemoved) {
                            fireRemovedAssetInTree(changedAssetRef);
                        } else {
                            assetUpdateRequired = true;
                        }
                    }
                }
            }
            if (assetUpdateRequired) {
                fireUpdatedAssetInTree();
            }
        }

        private boolean isInSubtree(AssetRef rootAssetRef, AssetRef assetRef) {
            for (AssetRel<?> childRel : rootAssetRef.struct().getChildAssetRelIter(getRelType())) {
                Long childKey = childRel.getChildAsset();
                // The search follows child rels recursively, building temp refs for children not
                // in the tree.
                if (childKey == assetRef.getId()) {
                    return true;
                }
                AssetRef childRef;
                if (assetRefTreeMap.containsKey(childKey)) {
                    childRef = assetRefTreeMap.get(childKey);
                } else {
                    childRef = AssetFactory.createTempAsset(appSession.getDatabaseName(), childRel.getChildAsset(), childRel.getChildVersion(),
                            childRel.getChildCurrversion());
                }
                boolean foundInSubTree = isInSubtree(childRef, assetRef);
                if (foundInSubTree) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Gets called if new assets were added. Nothing to do here.
         */
        @Override
        public void assetsNew(AssetRef[] assetRefs) {
        }

        /**
         * Gets called if assets were removed. If the root was removed, a removed event is fired. If another asset
         * of our tree with children was removed, the tree is reloaded, otherwise a removed event is fired.
         */
		@Override
		public void assetsRemoved(AssetRef[] assetRefs) {
			logger.log(Level.INFO, "assetsRemoved(): #" + assetRefs.length);
			// check if the root was removed
            for (AssetRef assetRef : assetRefs) {
				// Removing the root only fires an event; the rest of the tree is not changed here.
				if (assetRef.isEqual(getRootAssetRef())) {
					// remove complete model
					fireRemovedAssetInTree(assetRef);
					return;
				}
			}
			for (int ii = 0; ii < assetRefs.length; ii++) {
				Asset changedAsset = assetRefs[ii].getAsset();
				// we are only interested at assets from the repository (not temp)
				if (changedAsset.getCurrversion() == 0) {
					// is asset in our tree?
					Long key = changedAsset.getIdO();
					if (assetRefTreeMap.containsKey(key)) {
						logger.log(Level.FINER, "assetsRemoved() found asset in tree: " + changedAsset);
						// remove asset from our tree
						removeAssetRef(assetRefs[ii]);
						// if we had children > reload tree
                        if (changedAsset.struct().getChildAssetRelIter(getRelType()).exists()) {
                            reload();
                            return;
                        }
                        // fire event for removed asset
                        AssetRef changedAssetRef = assetRefs[ii];
                        fireRemovedAssetInTree(changedAssetRef);
                    }
                }
            }
        }

        /**
         * Gets called if assets are assigned. Nothing to do here.
         */
        @Override
        public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
        }
    }
    
    public void dispose() {
		AbstractApplication.getInstance().removeUserPreferencesListener(userPreferencesObserver);
        DefaultAssetManager assetManager = AbstractUIApplication.getInstance().getAssetManager();
        assetManager.removeListener(assetListener);
		getPlanningCanvas().reset();
        origAssetRefTree = null;
        planningTreeChangeListeners.clear();
		filterService.dispose();
        AssetRegistry.unregisterAllAssetsOf(this);
        producedLoadActions.clear();
        // The queue is set to null, so any later use after dispose fails rather than starting
        // loads.
        producedLoadActions = null;
	}

	/**
	 * Apply the given template to the current root asset and store the current asset.
	 * Replace the target element structure and sheets of the root asset according to the given template asset ref.
	 * @param templateAssetRef = asset ref of the template asset
	 */
	public void applyTemplate(AssetRef templateAssetRef) {
		AssetRef targetAssetRef = getRootAssetRef();
		Asset targetAsset = targetAssetRef.getAsset();
		Asset templateAsset = templateAssetRef.getAsset();
			
		// Collecting set (in order) before apply
		List<AssetElement> oldTargetPageElements = targetAsset.struct().getTargetChildSequenceIter().toList();
		
		// determine root asset elements for both the target and the layout template
		AssetElement targetRootElement = targetAsset.struct().getRootAssetElement(AssetTyping.AssetRelType.TARGET);
		AssetElement templateRootElement = templateAsset.struct().getRootAssetElement(AssetTyping.AssetRelType.TARGET);

		// Both root target elements must have index 0, because the rel index mapping below maps 0
		// to 0.
		if (targetRootElement != null && targetRootElement.getIdx() != 0) {
			throw new IllegalStateException("Index of root element of type 'target' must be 0: " + targetRootElement);
		}
		if (templateRootElement != null && templateRootElement.getIdx() != 0) {
			throw new IllegalStateException("Index of root element of type 'target' must be 0: " + templateRootElement);
		}
		
		targetAsset.getAll(Sheet.class).removeAll();
		
		for (Sheet sheet : templateAssetRef.getAsset().getAll(Sheet.class)) {
			createSheet(targetAsset, sheet);
		}

		// remove 'target' elements excluding the root element
		for (AssetElement element : targetAsset.getAll(AssetElement.class)) {
			// A parent index of -1 marks the root element, which is kept so rels to index 0 stay
			// valid.
			if (element.getType() == AssetTyping.AssetRelType.TARGET && element.getParentIdx() != -1) {
				element.delete();
			}
		}
		// create 'target' elements from template excluding the root element
		for (AssetElement element : templateAsset.getAll(AssetElement.class)) {
			if (element.getType() == AssetTyping.AssetRelType.TARGET) {
				// avoid duplicate add of root element if target asset has a target root element
				if (targetRootElement != null && element.getParentIdx() == -1) {
					continue; // don't create again
				}
				targetAsset.struct().createNewChildFromTemplate(element);
			}
		}
		targetAsset.invalidateElementStructCache();
		
		// set actual to target index mapping again
		AssetElement actualRootElement = targetAsset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
		if (actualRootElement != null) {
			AssetElement templatePage = templateAsset.struct().getFirstPage(AssetTyping.AssetRelType.TARGET);
			for (AssetElement actualElement : actualRootElement.struct().getChildSequenceIter()) {
				// Actual pages are mapped to template pages by position; extra actual pages get no
				// target.
				if (templatePage != null) {
					actualElement.setTargetIdx(templatePage.getIdx());
					templatePage = templatePage.struct().getNextInSequence();
				}
				else {
					actualElement.setTargetIdx(null);
				}
			}
		}
			
		// migrate element rels to the new page indexes
		List<AssetElement> newTargetPageElements = targetAsset.struct().getTargetChildSequenceIter().toList();
        Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
		indexMap.put(0, 0);
		// Old pages are matched to new ones by position. Rels on old pages with no counterpart are
		// deleted. Example: 8 old pages and 6 template pages delete the rels of pages 7 and 8.
		int n = Math.min(newTargetPageElements.size(), oldTargetPageElements.size());
		for (int i=0; i < n; i++) {
			indexMap.put(oldTargetPageElements.get(i).getIdxO(), newTargetPageElements.get(i).getIdxO());
		}
		
		for (ChildAssetElementRel childRel : targetAsset.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.TARGET)) {
			Integer newParentIdx = indexMap.get(childRel.getParentIdx());
			if (newParentIdx != null) {
				childRel.setParentIdx(newParentIdx);
			}
			else {
				childRel.delete();			
			}
		}

		updateAssets(new AssetRef[] { targetAssetRef }, true, null);
	}

	private static Sheet createSheet(Asset asset, Sheet template) {
		Sheet sheet = new Sheet(AssetElement.cleanupTemplate(template));
		// Keys and the asset ID are cleared so the copied sheet is stored as new under the target
		// asset.
		sheet.clearPrimaryKeys();
		sheet.setAssetId(null);
		sheet.setAssetVersion(null);
		asset.getPersistenceManagerEx().makePersistent(sheet);
		asset.addChild(sheet);
		return sheet;
	}

	/**
	 * Returns if the given asset is planned.
     * @param assetRef currently selected.
	 * @return {@code true} is planned.
	 */
	public boolean getIsPlanned(AssetRef assetRef) {
		DataObjectIterable<ParentAssetElementRel> parentElementRels = assetRef.getAsset().struct().getParentAssetElementRelIter(
			planningCanvas.getRootAssetRef().getAsset().getId(), 0, getElementRelType());
		for (AssetElementRel<?> parentElementRel : parentElementRels) {
			// Only rels to the root's index-0 element count as planned.
			if (parentElementRel.getParentIdx() == 0) {
				return true;
            }
        }
        return false;
    }


	/**
	 * Unregisters all assets referenced by this RefTree.
	 */
	private void unregisterAssetRefTree() {
	  AssetRegistry.unregisterAllAssetsOf(this);
    }    

	/**
	 * Register all asset refs in asset registry.
	 */
	private void registerAssetRefs(AssetRef[] assetRefs) {
	  for (AssetRef assetRef : assetRefs) {
		registerAssetRef(assetRef, false);
      }
    }

	/**
     * Register given asset ref in asset registry.
     * @param assetRef = asset ref to register
     * @param ensureRegistered = use ensureRegistered instead of register?
     */
    private void registerAssetRef(AssetRef assetRef, boolean ensureRegistered) {
        if (ensureRegistered) {
            assetRef.ensureRegistered(this, true);
        }
        else {
            assetRef.register(this, true);
        }
	}		


	/**
	 * Returns the temp asset with given asset ID in the canvas tree.
	 * @param assetId = asset ID to find
	 * @return temp asset ref or null
	 */
	public AssetRef getTempAssetRef(long assetId) {
		AssetRef[] tempAssetRefTree = planningCanvas.getAssetRefTree();
		if (tempAssetRefTree == null) {
			return null;
		}
		for (AssetRef tempAssetRef : tempAssetRefTree) {
			if (tempAssetRef.getId() == assetId) {
				return tempAssetRef;
			}
		}
		return null;
	}
	
	/**
	 * Handle server error in detail - for planning usecase.
	 */
	private void showErrorDialog(Throwable ex) {
		// check if asset loop was detected
		Throwable assetLoopException = ex.getCause();
		// The cause chain is searched for a server exception whose message reports an asset loop,
		// so a localized message can be shown instead.
		while (assetLoopException != null && !(assetLoopException instanceof RMIServerException)) {
			assetLoopException = assetLoopException.getCause();
		}
		if (assetLoopException instanceof RMIServerException) {
			String message = assetLoopException.getMessage();
			if (message != null && message.toLowerCase().contains("detected asset loop")) {
				String title = appSession.getLocalizedString("error");
				String msg = appSession.getLocalizedString("planning-error-asset-loop");
				DialogFactory.showErrorDialog(title, msg, appWindow.getWindowComponent());
				return;
			}
		}
		ExceptionDialog.showDialog(appWindow, ex, null, logger);
	}

	@Override
	public String toString() {
		return "PlanningModel#" + hashCode();
    }

    /**
     * React on changed planning canvas layer options.
     */
	private class PlanningCanvasOptionChangeListener implements VarChangeListener {
		private String preferenceKey;
		private PlanningCanvasOptionChangeListener(String preferenceKey) {
			this.preferenceKey = preferenceKey;
        }

		public void varChanged(IVar var) {
			if (preferenceKey.equals("@selection-mode")) {
				component.clearSelection();
				Boolean newValue = planningCanvas.prefMainSelectionModeOption.getValue(Boolean.FALSE);
				// The option value is turned into the stored form: 0 for main selection mode, 1
				// otherwise.
				PlanningUtil.getPlanningPreferences(appSession).put(preferenceKey, Boolean.valueOf(newValue.toString()) ? 0 : 1);
			}
			else {
				Object newValue = ((Var)var).getValue();
				PlanningUtil.getPlanningPreferences(appSession).put(preferenceKey, newValue);
            }
			fireModelChanged(false);
        }

    }

    public PlanningComponent getPlanningComponent() {
        return component;
    }

	public TileSelection getTileSelection() {
        return component.getTileSelection();
	}

    public Tile[] getSelectedTiles() {
        return component.getSelectedTiles();
    }

	public AssetElementSelection getElementSelection() {
		return component.getElementSelection();
    }

    public UpdatedAssetsManager getUpdatedAssetsManager() {
        return updatedAssetsManager;
    }

    public List<String> getExcludedAssetTypes() {
		List<String> result = new ArrayList<String>(4);
		AXml prefs = PlanningUtil.getPlanningPreferences(appSession);
		for (AXml nd : prefs.findAll("exclude-asset-types.exclude-asset-type")) {
			String key = nd.getAttr("key");
			if (key != null) {
				result.add(key);
			}
		}
		return result;
    }
}
