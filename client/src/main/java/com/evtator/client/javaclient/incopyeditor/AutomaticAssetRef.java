/*
 * Keeps one asset ref registered with a single shared listener on the application's asset manager,
 * so that change and removal events for that asset reach the given AssetChangeHandler. setAssetRef
 * swaps the held ref. It unregisters the old handler entry before registering the new one, and
 * keeps the instance the shared listener hands back. load fetches an asset by cache key
 * asynchronously, sets it through setAssetRef and then runs a callback. dispose, also called from
 * finalize, releases the registration.
 */
package com.evtator.client.javaclient.incopyeditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetCacheKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutomaticAssetRef 
{
    /**
     * Holds the instance returned by AssetEventListenerImpl.add, which may differ from the ref
     * that was passed in. It is null when nothing is held.
     */
    private AssetRef assetRef;
    private AssetChangeHandler handler;
    
   
    public AutomaticAssetRef(AssetChangeHandler handler)
    {
        // The cast selects the two-argument constructor, so the object starts with nothing
        // registered.
        this((AssetRef)null, handler);
    }
    
    public AutomaticAssetRef(AssetRef assetRef, AssetChangeHandler handler)
    {
        this.handler = handler;
        // Goes through setAssetRef so that an initial ref is registered with the shared listener
        // like any later one.
        setAssetRef(assetRef);
    }

    // Loads the asset for the given key (unless it is already the current one) and runs the runnable once it is set.
    public void load(AssetCacheKey key, final Runnable handleLoadedRunnable)
    {
        if (key != null)
        {
            // No load and no callback happen when the held asset already has the same cache key.
            // The runnable therefore runs only when something actually changes.
            if (assetRef == null || !assetRef.getAsset().getCacheKey().equals(key))
            {
                // The loaded AssetRef is registered in AssetEventListenerImpl, which hands back
                // the registered instance that is kept here.
                final AssetCacheKey[] keys = {key};
                final LoadAssetsAction action = new LoadAssetsAction(ApplicationSession.getSession(), keys);
                // The state listener returns false from invokeAndWait and true from invokeOnEDT.
                // Only its stateChanged does real work.
                ActionManager.execute(action, null, new ActionStateListener()
                {

                    @Override
                    public boolean invokeAndWait()
                    {
                        return false;
                    }

                    @Override
                    public boolean invokeOnEDT()
                    {
                        return true;
                    }

                    @Override
                    public void stateChanged(Action changedAction,
                            Action.ActionState newState)
                    {
                        // On any complete state, the first result is taken, or null when the
                        // result array is missing or empty. An empty load therefore clears the
                        // held ref, and the runnable still runs.
                        if (newState.isCompleteState())
                        {
                            AssetRef[] resultAssetRefs = action.getResultAssetRefs();
                            AssetRef resultAssetRef = resultAssetRefs != null && resultAssetRefs.length > 0 ? resultAssetRefs[0] : null;
                            AutomaticAssetRef.this.setAssetRef(resultAssetRef);
                            handleLoadedRunnable.run();
                        }
                    }
                    
                });
            }
        }
        else
        {
            // Fall back:
            boolean isChange = assetRef != null;
            // A null key clears the held ref. The runnable runs only if a ref was held before, so
            // a null key with nothing held does nothing.
            setAssetRef(null);
            if (isChange) handleLoadedRunnable.run();
        }
    }

    public AssetRef getAssetRef()
    {
        return assetRef;
    }
    
    public void setAssetRef(AssetRef assetRef)
    {
        // Refs that MiscUtil.isEqual considers equal return early, so the same handler is not
        // added to the shared map a second time.
        if (MiscUtil.isEqual(assetRef, this.assetRef)) return;
        
        if (this.assetRef != null)
        {
            // There is a registered asset, remove it.
            // Remove before using assetRef, as assetRef can be the same in-memory instance, and remove() make it unregistered (!)
            AssetEventListenerImpl.instance.remove(this.assetRef, handler);
        }
 
        if (assetRef != null)
        {
            // Keeps the instance that add returns, because remove later looks it up under that
            // key.
            this.assetRef = AssetEventListenerImpl.instance.add(assetRef, handler);
        }
        else
        {
            this.assetRef = null;
        }
    }
    
    public void dispose()
    {
        setAssetRef(null);
    }
    
    /**
     * If an instance is dropped without dispose, this still unregisters its handler once the
     * object is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        dispose();
    }

    public interface AssetChangeHandler
    {
        public void handleAssetChanged(AssetRef changedAssetRef);
        public void handleAssetRemoved(AssetRef changedAssetRef);
    }

    
    /**
     * The single shared instance maps each registered ref to its handlers. It is attached to the
     * asset manager only while that map has at least one entry.
     */
    private static class AssetEventListenerImpl implements AssetEventListener, AssetOwner
    {
        private static final AssetEventListenerImpl instance = new AssetEventListenerImpl();
        
        private final Map<AssetRef, List<AssetChangeHandler>> changeHandlerMap = new HashMap<>();

        /* Call this at each time to make that assetRef changes known */
        public AssetRef add(AssetRef assetRef, AssetChangeHandler changeHandler)
        {
            assetRef = assetRef.ensureRegistered(this, false);  // Register with *false*
            
            // The first entry attaches this listener to the asset manager. remove detaches it when
            // the map becomes empty again.
            if (changeHandlerMap.size() == 0)
            {
                AbstractApplication.getInstance().getAssetManager().addListener(this);
            }
            List<AssetChangeHandler> changeHandlers = changeHandlerMap.get(assetRef);
            if (changeHandlers == null)
            {
                changeHandlers = new ArrayList<>();
                changeHandlerMap.put(assetRef, changeHandlers);
            }
            // Handlers are not deduplicated. The same handler added twice for one ref is called
            // twice per event and needs two removes.
            changeHandlers.add(changeHandler);
            
            return assetRef;
        }
        
        
        public void remove(AssetRef registeredAsset, AssetChangeHandler changeHandler)
        {
            List<AssetChangeHandler> changeHandlers = changeHandlerMap.get(registeredAsset);
            if (changeHandlers != null)
            {
                boolean removed = changeHandlers.remove(changeHandler);
                // Only removing the last handler of a ref unregisters that ref. If the map is then
                // empty, the listener also detaches from the asset manager.
                if (removed && changeHandlers.size() == 0)
                {
                    changeHandlerMap.remove(registeredAsset);
                    registeredAsset.ensureUnregistered(this);
                    if (changeHandlerMap.size() == 0)
                    {
                        AbstractApplication.getInstance().getAssetManager().removeListener(this);
                    }
                }
            }
        }
        
        
        @Override
        public void assetsChanged(AssetRef[] assetRefs)
        {
            // Each event ref is looked up in the map. Handlers of a matching ref are called in the
            // order they were added, and refs with no entry are ignored.
            for (AssetRef assetRef : assetRefs)
            {
                List<AssetChangeHandler> changeHandlers = changeHandlerMap.get(assetRef);
                if (changeHandlers != null)
                {
                    for (AssetChangeHandler changeHandler : changeHandlers)
                    {
                        changeHandler.handleAssetChanged(assetRef);
                    }
                }
            }
        }
        
        @Override
        public void assetsAssigned(long[] assetIDs, int[] partyIDs)
        {
            // Do not react on this
        }
        
        @Override
        public void assetsNew(AssetRef[] assetRefs)
        {
            // New assets are not reported to the handlers.
        }
        
        
        @Override
        public void assetsRemoved(AssetRef[] assetRefs)
        {
            for (AssetRef assetRef : assetRefs)
            {
                List<AssetChangeHandler> changeHandlers = changeHandlerMap.get(assetRef);
                if (changeHandlers != null)
                {
                    for (AssetChangeHandler changeHandler : changeHandlers)
                    {
                        changeHandler.handleAssetRemoved(assetRef);
                    }
                }
            }
        }
    }

}
