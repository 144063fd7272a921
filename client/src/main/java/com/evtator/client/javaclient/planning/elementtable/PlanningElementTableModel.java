/*
 * Holds the element-table rows built from a background load of the planning asset tree and tells
 * its observers when they are replaced. reload starts a LoadTreeAction through ActionManager with
 * the planning model's root asset, filter XML, filtered asset ids and excluded asset types. When
 * that action completes, LoadTreeActionStateListener swaps the registered asset refs, rebuilds
 * rootNodes and notifies observers on the event dispatch thread. Listeners for planning-tree
 * changes and asset events are attached in addObserver and detached once no observer is left. They
 * call reloadLater, which merges bursts of change events into one reload after a short timer.
 */
package com.evtator.client.javaclient.planning.elementtable;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.planning.PlanningTreeChangeListener;
import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.planning.ElementTableObject;
import com.evtator.client.support.planning.LoadTreeAction;
import com.evtator.client.support.planning.PlanningTableUtil;
import com.evtator.client.support.util.Timing;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Provides the info objects for the element table.
 */
public class PlanningElementTableModel extends Observable implements AssetOwner {

	/**
	 * Shared by the reload log line, the build timing and the error dialog of a failed load.
	 */
	private static Logger logger = Logger.getLogger(PlanningElementTableModel.class.getName());
	
	private PlanningModel planningModel;

	private Progress progress;
	
	/**
	 * Result of the last completed load, with every entry registered to this owner; null until a
	 * load has completed.
	 */
	private AssetRef[] assetRefTree;
	/**
	 * Starts as an empty list, so getRootNodes returns an empty list rather than null before the
	 * first completed load.
	 */
	private List<DefaultTreeNode<ElementTableObject>> rootNodes = Collections.emptyList();

	private PlanningTreeChangeListener planningTreeChangeListener;
	private AssetEventListener assetEventListener;

	private static final int reloadDelay = 500; // Milliseconds
	/**
	 * True from the moment a timer is started until it fires; while true, further reloadLater
	 * calls do nothing.
	 */
	private boolean reloadScheduled = false;

	public PlanningElementTableModel(PlanningModel model) {
		planningModel = model;
	}

	public void setProgress(Progress progress) {
		this.progress = progress;
	}

	public List<DefaultTreeNode<ElementTableObject>> getRootNodes() {
		return rootNodes;
	}
	
	/**
	 * Example: three change events within 500 ms. The first sets reloadScheduled and starts the
	 * timer, the next two find the flag set and return, so only one reload runs when the timer
	 * fires.
	 */
	public void reloadLater() {
		if (!reloadScheduled) {
			reloadScheduled = true;
			// Reload once after a short delay, coalescing further requests until then.
			Timer timer = new Timer(reloadDelay, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The flag is cleared before reload, so a change that arrives while the load
					// runs schedules a new reload instead of being lost.
					reloadScheduled = false;
					reload();
				}
			});
			// Without this the Swing timer would fire every 500 ms and reload over and over.
			timer.setRepeats(false);
			timer.start(); 
		}
	}
	
	public void reload() {
		// The request is dropped, not deferred: nothing is kept to run later when an observer is
		// added.
		if (countObservers() == 0) {
			// Do not load if no observer is registered.
			return;
		}

		logger.info("Reload");
		ApplicationSession appSession = planningModel.getApplicationSession();
		AssetTyping.AssetRelType[] elementTypes = new AssetTyping.AssetRelType[] {AssetTyping.AssetRelType.ACTUAL, AssetTyping.AssetRelType.TARGET};
		AXml filterXml = null;
		FilterService filterService = planningModel.getFilterService();
		// filterXml stays null when the filter service has no filter set.
		if (filterService.getFilter() != null) {
			filterXml = filterService.getFilter().getFilterXml();
		}
		Set<Long> filterAssets = planningModel.getFilteredAssets();
		LoadTreeAction action = new LoadTreeAction(appSession, planningModel.getRootAssetRef(), elementTypes,
				filterXml, filterAssets, false, planningModel.getUpdatedAssetsManager());
		action.setExcludedAssetTypes(planningModel.getExcludedAssetTypes());
		ActionManager.execute(action, progress, new LoadTreeActionStateListener(action));
	}
	
	/**
	 * Applies the result of one LoadTreeAction; it keeps that action so it can read the loaded
	 * asset tree once the action reports completion.
	 */
	class LoadTreeActionStateListener extends AbstractActionStateListener {
	
		private LoadTreeAction loadTreeAction;
	
		public LoadTreeActionStateListener(LoadTreeAction loadTreeAction) {
			super(true, false);
			this.loadTreeAction = loadTreeAction;
		}
		
		@Override
		public void stateChanged(Action action, Action.ActionState newState) {
			// Intermediate states are ignored. An error shows a dialog, and any other final state
			// than COMPLETED returns, so in both cases the previous tree and rows stay as they
			// were.
			if (!newState.isCompleteState()) {
				return;
			}
			if (Action.ActionState.ERROR.equals(newState)) {
				ExceptionDialog.showDialog(null, action.lastException(), null, logger);
				return;
			}
			if (newState != Action.ActionState.COMPLETED) {
				return;
			}
			
			// The old refs are released before the array is replaced, because after the assignment
			// they can no longer be reached to unregister them.
			unregisterAssetRefs();
			assetRefTree = loadTreeAction.getResultAssetRefTree();
			registerAssetRefs();
			boolean filterDuplicates = planningModel.getPlanningCanvas().isPrefElementTableFilterDuplicates();

			Timing timing = new Timing("PlanningElementTableModel.LoadTreeAction", logger, Level.INFO);
			// The rows follow the canvas preference for filtering duplicates and the selected
			// regional variant; Timing logs how long the build took.
			rootNodes = PlanningTableUtil.buildTree(planningModel.getRootAssetRef(), assetRefTree, filterDuplicates,
				planningModel.getSelectedRegionalVariant());
			timing.stepEnd("buildTree");

			// rootNodes and assetRefTree are already replaced when this check fails, but observers
			// are only ever notified on the event dispatch thread.
			if (!SwingUtilities.isEventDispatchThread()) {
				throw new IllegalStateException("Not on EDT");
			}
			// Observable.notifyObservers does nothing unless the changed flag is set first.
			setChanged();
			notifyObservers();
		}
	}

	public AssetRef[] getAssetRefTree() {
		return assetRefTree;
	}
	
	@Override
	public synchronized void addObserver(Observer o) {
		super.addObserver(o);

		if (planningTreeChangeListener == null) {
			planningTreeChangeListener = new PlanningTreeChangeListener() {
				
				@Override
				public void addedAsset(AssetRef assetRef) {
					// Nothing to do.
				}
				
				@Override
				public void assetRefTreeSet() {
					reloadLater();
				}
				
				@Override
				public void modelChanged(boolean forImmediateFeedback) {
					reloadLater();
				}
				
				@Override
				public void removedAsset(AssetRef assetRef) {
					// Nothing to do.
				}
				
				@Override
				public void updatedAsset() {
					// Nothing to do.
				}
			};
		}
		planningModel.addPlanningTreeChangeListener(planningTreeChangeListener);

		if (assetEventListener == null) {
			assetEventListener = new AssetEventListener() {
				
				@Override
				public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
					// Nothing to do.
				}
				
				@Override
				public void assetsChanged(AssetRef[] assetRefs) {
					checkReload(assetRefs);
				}
				
				// Reloads if any changed or removed asset is the root asset or appears anywhere in
				// the current rows; the loop stops at the first match since one reload covers all
				// of them.
				private void checkReload(AssetRef[] assetRefs) {
					for (AssetRef assetRef : assetRefs) {
						Asset asset = assetRef.getAsset();
						if (planningModel.getRootAssetRef() != null && asset.equals(planningModel.getRootAssetRef().getAsset())) {
							reloadLater();
							break;
						}
						if (isShown(asset, rootNodes)) {
							reloadLater();
							break;
						}
					}
				}

				@Override
				public void assetsNew(AssetRef[] assetRefs) {
					// Nothing to do.
				}
				
				@Override
				public void assetsRemoved(AssetRef[] assetRefs) {
					checkReload(assetRefs);
				}
			};
			JavaClientApplication.getInstance().getAssetManager().addListener(assetEventListener);
		}
	}

	/**
	 * Depth-first search over the rows; a null node list counts as not shown.
	 */
	private boolean isShown(Asset asset, Iterable<? extends TreeNode<ElementTableObject>> nodes) {
		if (nodes == null) {
			return false;
		}
		for (TreeNode<ElementTableObject> node : nodes) {
			if (isShown(asset, node)) {
				return true;
			}
		}
		return false;
	}

	private boolean isShown(Asset asset, TreeNode<ElementTableObject> node) {
		if (asset.equals(node.getInfo().asset)) {
			return true;
		}
		return isShown(asset, node.getChildren());
	}

	@Override
	public synchronized void deleteObserver(Observer o) {
		super.deleteObserver(o);
		if (countObservers() == 0) {
			JavaClientApplication.getInstance().getAssetManager().removeListener(assetEventListener);
			assetEventListener = null;
			planningModel.removePlanningTreeChangeListener(planningTreeChangeListener);
			planningTreeChangeListener = null;
		}
	}
	
	@Override
	public synchronized void deleteObservers() {
		super.deleteObservers();
		JavaClientApplication.getInstance().getAssetManager().removeListener(assetEventListener);
		assetEventListener = null;
		planningModel.removePlanningTreeChangeListener(planningTreeChangeListener);
		planningTreeChangeListener = null;
	}
	
	private void unregisterAssetRefs() {
		if (assetRefTree == null) {
			return;
		}
		for (AssetRef assetRef : assetRefTree) {
			assetRef.ensureUnregistered(this);
		}
	}
	
	private void registerAssetRefs() {
		if (assetRefTree == null) {
			return;
		}
		for (int i = 0; i < assetRefTree.length; i++) {
			// Each entry is replaced by the ref that ensureRegistered returns, so the array holds
			// the registered refs.
			assetRefTree[i] = assetRefTree[i].ensureRegistered(this, false);
		}
	}
	
}
