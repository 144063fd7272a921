/*
 * Keeps a dynamic asset selection whose contents come from an Evaluator and are cached in an
 * immutable CachedSelection. On a cache miss getAssets stores an empty placeholder and queues a
 * Job on one static queue shared by all instances. A single background EvaluateAndLoadAction
 * drains that queue: it evaluates, registers the assets with the selection as owner, stores the
 * new cache and fires selection-changed on the EDT. getAssetsSync does the same work on the
 * caller's thread without firing. refresh and dispose both unregister owned assets and drop the
 * cache; after dispose, getAssets and getAssetsSync return empty arrays.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dynamic asset selection which evaluates an XPath expression in order to
 * refresh the backing {@link #getAssets()}.
 *
 */
public class XPathAssetSelectionImpl implements AssetSelection, AssetOwner {

    private static final Logger logger = Logger.getLogger(XPathAssetSelectionImpl.class.getName());

	// ######################################################## InnerClasses
	/**
	 * State for evaluate and load background action.
	 */
	public static class EvaluationContext {
		/** Temporarily stores values referenced by the evaluated expression, keyed by slot name.
		 * Cleared after the evaluation.
		 */
		public Map<String, AXml[]> slots;

		/**
		 * Perform a {@link SelectionListener#selectionChanged(Selection)} event when evaluated.
		 */
		public boolean fireSelectionChangedEvent = true;

		/**
		 * When not null, it is added to the INFO log line written by evaluateSync.
		 */
		public String debugInfo;
	}

	/** Evaluates the expression delivering the assets of an {@link XPathAssetSelectionImpl}. */
	public static interface Evaluator {
		/** Prepares the evaluation state of this evaluator instance. */
		public EvaluationContext prepareEvaluation();

		/** Evaluates the expression. */
		public Object evaluate(EvaluationContext context);
		
	}

	/**
	 * The whole holder is swapped through the volatile field, so a reader sees either the old
	 * array or the new one. The no-argument form is the empty placeholder used while a background
	 * evaluation is pending.
	 */
	private static final class CachedSelection {
		private final AssetRef[] assetRefs;

		CachedSelection() {
			assetRefs = new AssetRef[0];
		}

		CachedSelection(AssetRef[] assetRefs) {
			this.assetRefs = assetRefs;
		}
		
        public AssetRef[] getAssets() {
            return assetRefs;
        }
    }


    /**
     * The background action reads it through job.selection.evaluator when it runs the job.
     */
    protected final Evaluator evaluator;
	
	// ####################################### Members
	private final ThreadSafeListeners<SelectionListener> listeners = new ThreadSafeListeners<SelectionListener>("SelectionListener");

    /**
     * Static, so evaluations for every instance run one after another, in at most one background
     * action at a time.
     */
    private static final EvaluateAndLoadQueue queue = new EvaluateAndLoadQueue();

	/**
	 * Only stored and returned; nothing in this class reads it.
	 */
	private boolean enabled = true;
    
	/**
	 * Null means not yet evaluated. It is volatile because the background action writes it from
	 * another thread.
	 */
	private volatile CachedSelection cachedSelection;
	
	/**
	 * Volatile so the background action sees a dispose done on another thread and skips or
	 * discards that selection's job.
	 */
	private volatile boolean isDisposed;
	
    // ####################################### Constructors
    public XPathAssetSelectionImpl(Evaluator evaluator) {
		this.evaluator = evaluator;
    }

	public void dispose() {
		// Releases the registrations owned by this selection. The flag set next stops later jobs
		// from storing results, since the action checks it both before and after evaluating.
		AssetRegistry.unregisterAllAssetsOf(this);
		isDisposed = true;
		cachedSelection = null;
	}
	
	public void refresh() {
		AssetRegistry.unregisterAllAssetsOf(this);  // must be called first to ensure that all assets from old selection get their InstanceState cleared
		this.cachedSelection = null;
		// On the now null cache this stores the empty placeholder and queues an evaluation. The
		// event below therefore reports an empty selection, and listeners get a second event when
		// the job finishes, unless the context's fireSelectionChangedEvent is false.
		getAssets();
		fireSelectionChanged();
	}
	// ######################################################## Methods
	@Override
	public Class<?> getSelectionClass() {
		return AssetSelection.class;
	}

	public int size() {
		// On a cache miss this queues an evaluation and returns 0 until the job has stored its
		// result.
		return getAssets().length;
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public TreeNode<AssetRef> getRootNode() {
		return null;
	}
	
	@Override
	public AssetSelectionNode[] getRootNodes() {
		return new AssetSelectionNode[0];
	}

	@Override
	public AssetSelectionNode[] getSelectedNodes() {
        AssetRef[] assets = getAssets();
		// Each call builds new nodes that wrap the currently cached assets.
		AssetSelectionNode[] nodes = new AssetSelectionNode[assets.length];
		for (int i = 0; i < assets.length; i++) {
			nodes[i] = new AssetSelectionNode(assets[i]);
		}
		return nodes;
	}
	
	@Override
	public Iterable<AssetRef> getSelectedItems() {
        return Arrays.asList(getAssets());
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isOnline() {
		return true;
	}
	
	/**
	 * Gets the cached assets; if none are cached, an asynchronous evaluation is queued
	 * and an empty array is returned meanwhile.
	 */
	@Override
	public AssetRef[] getAssets() {
		if (isDisposed) {
			return new AssetRef[0];
		}

		// A local copy keeps the null check and the return on the same object, even if the
		// background action replaces the field in between.
		CachedSelection cachedSelection = this.cachedSelection;
		if (cachedSelection != null) {
			return cachedSelection.getAssets();
		}

		// The placeholder is stored before queuing, so later calls made while the job is pending
		// hit the cache instead of queuing again.
		this.cachedSelection = cachedSelection = new CachedSelection();
		EvaluationContext context = evaluator.prepareEvaluation();
        queue.addJob(this, context);
		return cachedSelection.getAssets();
	}

	/**
	 * Gets asset selection in form of arrays of {@link AssetRef}, evaluating it synchronously
	 * if it is not cached yet.
	 *
	 * @return assets.
	 */
	public AssetRef[] getAssetsSync() {
		try {
			if (isDisposed) {
				return new AssetRef[0];
			}
			CachedSelection cachedSelection = this.cachedSelection;
			if (cachedSelection != null) {
				return cachedSelection.getAssets();
			}
	
			EvaluationContext context = evaluator.prepareEvaluation();
			// The caller gets the result directly, so no selection-changed event is fired.
			context.fireSelectionChangedEvent = false;
	
	        AssetRef[] assetRefs = evaluateSync(evaluator, context);
	        context.slots.clear();
	
	        // Also drops the registrations from an earlier evaluation before new ones are made.
	        AssetRegistry.unregisterAllAssetsOf(this);	// unregister assets already
	
	        for (int i = 0; i < assetRefs.length; i++) {
	            // Assets that are new, deleted or modified stay unregistered. ensureRegistered may
	            // return a different AssetRef, and that one replaces the array element.
	            if (!assetRefs[i].getAsset().isNewDeletedOrModified()) {
	            	assetRefs[i] = assetRefs[i].ensureRegistered(this, true);
	            }
	        }
	
	        // Unlike getAssets, no placeholder is stored first; the cache is set only once the
	        // result is ready.
	        this.cachedSelection = new CachedSelection(assetRefs);
	        return assetRefs;
        } catch (Exception e) {
        	// A failure is logged and an empty array is returned without caching it, so the next
        	// call evaluates again.
        	logger.log(Level.SEVERE, e.getMessage(), e);
        	return new AssetRef[0];
        }
    }
	
	@Override
	public AssetRef[] getParentAssets() {
		return new AssetRef[0];
	}
	
	@Override
	public AssetSelectionNode[] getAllNodes() {
		// Same as getSelectedNodes, because this selection has no root or parent nodes.
		return getSelectedNodes();
	}

	@Override
	public AXml toXmlTree() {
		AXml nd = AXml.createElement("assets");
		for (AssetRef assetRef : getAssets()) {
			// Deep clones, so the returned tree shares no nodes with the assets' own XML.
			nd.appendChild(assetRef.xml().cloneMutableDeep());
		}
		return nd;
	}
	
	@Override
	public String toString() {
        // Goes through getAssets, so on a cache miss this queues an evaluation and prints [].
        return Arrays.toString(getAssets());
    }
	
	@Override
	public void addSelectionListener(SelectionListener pListener) {
		listeners.addListener(pListener);
	}

	@Override
	public void removeSelectionListener(SelectionListener pListener) {
		listeners.removeListener(pListener);
	}

	@Override
	public void fireSelectionChanged() {
		// Listeners run on the caller's thread; the background action calls this through
		// invokeOnEDTNoWait.
		for (SelectionListener listener : listeners) {
			listener.selectionChanged(this);
		}
	}


    // ####################################### StaticMethods

	/**
	 * Evaluates data synchronous within same call.
	 *
	 * @param evaluator evaluator
	 * @param context context
	 * @return assets
	 */
	protected static AssetRef[] evaluateSync(Evaluator evaluator, EvaluationContext context) {
		AssetRef[] assetRefs = evaluateSyncInternal(evaluator, context);
		if (logger.isLoggable(Level.INFO)) {
			// The message is built only when INFO is loggable, and it lists at most the first 20
			// ids.
			logger.info("Evaluated XPath selection: " + (context.debugInfo != null ? context.debugInfo : "") + " (" + assetRefs.length + " assets): " + toIdListString(assetRefs, 20));
		}
		return assetRefs;
	}

	private static String toIdListString(AssetRef[] assetRefs, int maxItems) {
		StringBuilder buf = new StringBuilder("[");
		// Example: with maxItems 20 and ids 7, 8, 9 the result is "[7,8,9]"; with 25 ids only the
		// first 20 are written, followed by "...".
		for (int i = 0; i < maxItems && i < assetRefs.length; i++) {
			if (i > 0) {
				buf.append(",");
			}
			buf.append(assetRefs[i].getId());
		}
		if (maxItems < assetRefs.length) {
			buf.append("...");
		}
		buf.append(']');
		return buf.toString();
	}

	/**
	 * Evaluates data synchronous within same call.
	 *
	 * @param evaluator
	 * @param context
	 * @return assets
	 */
	protected static AssetRef[] evaluateSyncInternal(Evaluator evaluator, EvaluationContext context) {
		if (evaluator == null) {
			return new AssetRef[0];
		}
		return extractAssetsFromXPathResult(evaluator.evaluate(context));
	}

	/**
	 * Extracts target {@link AssetRef} from a jxpath result.
	 *
	 * @param result result of xpath evaluation.
	 * @return assets
	 */
	public static AssetRef[] extractAssetsFromXPathResult(Object result) {
		// Anything except null or an empty String is accepted. A value that is not Iterable is
		// wrapped as a one-element collection, so a single Long 42 goes on to fromAssetIds.
		if ((result != null) && (!(result instanceof String) || (!"".equals(result)))) {
			if (!(result instanceof Iterable)) {
				result = Collections.singleton(result);
			}
			Iterable<?> iterable = (Iterable<?>)result;
			Iterator<?> iter = iterable.iterator();
			if (!iter.hasNext()) {
				return new AssetRef[0];	// empty result
			}
			Object first = iter.next();
			// Only the first element decides how the whole result is read. A Node that is not an
			// asset element is replaced by its value object before the Long test.
			if (first instanceof Node) {
				Node node = ((Node)first).getNodeImpl();
				// node type 6: asset XML nodes are turned into temporary assets
				if ((node.getNodeType() == 6) && "asset".equals(node.getNodeName())) {
					return fromAssetXMLs(iterable);
				}
				first = node.getNodeValueObject();
			}

			// When the first element converts to a Long, every element is treated as an asset id;
			// otherwise the result is empty.
			if (TypeConversion.toLong(first) != null) {
				return fromAssetIds(iterable);
			}
		}
		return new AssetRef[0];
	}

	private static AssetRef[] fromAssetIds(Iterable<?> iterable) {
		try {
			List<AssetCacheKey> keys = new ArrayList<AssetCacheKey>(50);
			for (Object o : iterable) {
				if (o instanceof Node) {
					o = ((Node)o).getNodeImpl().getNodeValueObject();
				}
				Long assetId = TypeConversion.toLong(o);
				// Elements that do not convert are skipped, so values 5, "x", 9 give keys for 5
				// and 9 only.
				if (assetId != null) {
					keys.add(new AssetCacheKey(assetId.longValue()));
				}
			}

			List<AssetRef> list = ClientAssetCache.getInstance().getSync(null, keys);
			return list.toArray(new AssetRef[list.size()]);
		} catch (UserCancelledException e) {
			// Sets the interrupt flag again and returns empty, so the thread that runs this can
			// still see the cancellation.
			Thread.currentThread().interrupt();
			return new AssetRef[0];
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot load assets of AssetSelection: " + e.getMessage(), e);
			return new AssetRef[0];
		}
	}

	private static AssetRef[] fromAssetXMLs(Iterable<?> iterable) {
		// Each element is cast to Node, relying on the check made on the first element.
		List<?> list = IterableFj.toList(iterable);
		AssetRef[] result = new AssetRef[list.size()];
		String dbName = ApplicationSession.getSession().getDatabaseName();
		for (int i = 0; i < result.length; i++) {
			Node node = (Node)list.get(i);
			// A mutable copy is made, so each temporary asset gets its own XML apart from the
			// evaluated document; all of them use the current session's database name.
			AXml assetXml = node.getNodeImpl().cloneMutableDeep();
			result[i] = AssetFactory.createTempAsset(dbName, assetXml);
		}
		return result;
	}

    /**
     * Pairs a selection with the context prepared when the job was queued.
     */
    private static final class Job {
		private final XPathAssetSelectionImpl selection;
        private final EvaluationContext context;

		Job(XPathAssetSelectionImpl selection, EvaluationContext context) {
			this.selection = selection;
			this.context = context;
        }
    }
    
    private static final class EvaluateAndLoadQueue {
        private final LinkedBlockingQueue<Job> queue = new LinkedBlockingQueue<Job>();
        private volatile EvaluateAndLoadAction activeAction;

		/**
		 * Synchronized together with the tail of nextJob. A job added while the action decides to
		 * stop is either polled by that action or starts a new one.
		 */
		public synchronized void addJob(XPathAssetSelectionImpl selection, EvaluationContext context) {
			queue.add(new Job(selection, context));

            if (activeAction == null) {
				activeAction = new EvaluateAndLoadAction();
				activeAction.setBackgroundAction(true);
				ActionManager.execute(activeAction);
            }
        }

        public Job nextJob() throws InterruptedException {
            // Waits up to 2 seconds for more work, so a burst of requests is served by one action.
            Job job = queue.poll(2000, TimeUnit.MILLISECONDS);
            if (job != null) {
                return job;
            }

            // We synchronized this section in order to avoid to miss a last
            // action added from another thread before it is finished.
            synchronized (this) {
				job = queue.poll();
				if (job != null) {
					return job;
				}
				// Cleared under the lock, so the next addJob starts a new action.
				activeAction = null;
            }

            return null;
        }

        synchronized void actionFinished(EvaluateAndLoadAction action) {
            // The identity check keeps an old action's finally block from clearing a newer action
            // that addJob has already started.
            if (activeAction == action) {
				activeAction = null;
            }
        }
    }

    private static final class EvaluateAndLoadAction extends Action {

        @Override
        public String getDescription() {
			return "Loading assets of selection";
        }

        @Override
		protected void execute() throws UserCancelledException {
            try {
                Job job;
                while ((job = queue.nextJob()) != null) {
                	// Jobs for selections disposed while they waited in the queue are skipped
                	// without evaluation.
                	if (!job.selection.isDisposed) {
						AssetRef[] assetRefs = evaluateSync(job.selection.evaluator, job.context);
                		job.context.slots.clear();
                		// Cancellation after evaluation leaves the selection with its placeholder
                		// and fires nothing for this job.
                		checkCanceled();
    
    	                AssetRegistry.unregisterAllAssetsOf(job.selection);	// unregister assets already
    
                		// dispose may run during evaluation; in that case the result is neither
                		// registered nor cached.
                		if (!job.selection.isDisposed) {	// check again
    	                    for (int i = 0; i < assetRefs.length; ++i) {
    	                        if (!assetRefs[i].getAsset().isNewDeletedOrModified()) {
									assetRefs[i] = assetRefs[i].ensureRegistered(job.selection, true);
    	                        }
    	                    }
    	                    // The volatile write makes the new assets visible to getAssets callers
    	                    // on other threads.
    	                    job.selection.cachedSelection = new CachedSelection(assetRefs);
							if (job.context.fireSelectionChangedEvent) {
								final XPathAssetSelectionImpl loadedSelection = job.selection;
								// Listeners are notified on the EDT without waiting, so the loop
								// goes straight on to the next job.
								AbstractApplication.getInstance().invokeOnEDTNoWait(new Task<Void>() {
									@Override
									public Void run() throws Exception {
										loadedSelection.fireSelectionChanged();
										return null;
									}
								});
							}
                		}
                	}
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting for a job becomes a UserCancelledException; the
                // finally block still runs.
                throw new UserCancelledException();
            } finally {
                // Runs whatever way the loop ends, so after an exception a later addJob still
                // starts a new action.
                queue.actionFinished(this);
            }
        }
    }
	
}
