/*
 * Keeps an in-memory list of template assets, filled by a blocking or background search and then
 * kept current by server events. load empties the list and starts a search action; when that
 * action runs, it stores the found templates, marks the cache initialized and clears the loading
 * flag. handleServerEvents edits a copy of the list and swaps it in, so the field is replaced
 * whole rather than changed in place. Each change is announced to listeners on the EDT, and
 * readers normally get only the templates the user's domains can access.
 */
package com.evtator.client.support.template;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ServerEventListener;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.service.ServerEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TemplateCache implements ServerEventListener {

    private static Logger logger = Logger.getLogger(TemplateCache.class.getName());

    /**
     * Replaced as a whole, never mutated, by load, handleServerEvents and SearchAssets; volatile
     * so other threads see the latest collection.
     */
    private volatile Collection<AssetRef> templates = new ArrayList<AssetRef>(0);
    private final ThreadSafeListeners<TemplateCacheListener> listeners = new ThreadSafeListeners<TemplateCacheListener>("TemplateCacheListener");

    /**
     * Set only after a search returns a non-null result, and never reset to false.
     */
    private volatile boolean initialized;
    /**
     * Guards against starting a second search: set in load, and cleared when SearchAssets ends or
     * when load fails to start it.
     */
    private volatile boolean isLoading;


    /**
     * Add a listener that is notified when the template cache changed.
     * @param listener A {@link TemplateCacheListener}. Will be called on EDT
     */
    public void addListener(TemplateCacheListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(TemplateCacheListener listener) {
        listeners.removeListener(listener);
    }

    /**
     * Get all cached template {@link AssetRef}. Only templates that are potentially visible
     * to the user.
     * @return a iterable of {@link AssetRef} representing templates.
     */
    public Iterable<AssetRef> getTemplates() {
        return getTemplates(true);
    }

    /**
     * With false, the cached collection itself is returned, without the visibility check.
     */
    public Iterable<AssetRef> getTemplates(boolean filterInvisibleForUser) {
        if (filterInvisibleForUser) {
            return getTemplates(null);
        } else {
            return templates;
        }
    }

    /**
     * Visibility is applied before the caller's filter, so the filter only sees templates the
     * current session's user can access; a null filter skips that step.
     */
    public Iterable<AssetRef> getTemplates(Filter filter) {
        ApplicationSession appSession = ApplicationSession.getSession();
        Iterable<AssetRef> results = getVisibleAssetRefsForUser(templates, appSession);
        if (filter != null) {
            results = filter.filter(results);
        }
        return results;
    }

    /**
     * An asset is kept as soon as one of the user's domain accesses can access its domain access;
     * the labelled continue stops at that first match, so each asset appears at most once. A user
     * with no domains gets an empty result.
     */
    private static Collection<AssetRef> getVisibleAssetRefsForUser(Collection<AssetRef> assetRefs, ApplicationSession appSession) {
    	DomainAccess[] assetParty = appSession.getPParty().getAllDomains();
	    List<AssetRef> visibleAssetRefs = new ArrayList<AssetRef>(assetRefs.size());
	    loop_asset:
	    for (AssetRef assetRef : assetRefs) {
	        for (DomainAccess da : assetParty) {
	            if (da.canAccess(assetRef.getAsset().getDomainAccess(), false)) {
	                visibleAssetRefs.add(assetRef);
	                continue loop_asset;
	            }
	        }
	    }
	    return visibleAssetRefs;
	}

    /**
     * Returns {@code true} if the cache has been loaded at least once.
     * @return {@code true} if the template cache has been loaded
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns {@code true} if the cache is currently loading.
     * @return {@code true} if the templated cache is currently loading
     */
    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Clear and fill the template cache by running a {@code SearchAssets} action. If the cache is currently
     * in the process of loading no new action is started, regardless of the sync parameter.
     * @param sync if {@code true} the query will be run synchronously otherwise it will run asynchronous.
     */
    public void load(boolean sync) {
        // The list is emptied even when a search is already running, so callers see no templates
        // until that search stores its result.
        templates = new ArrayList<AssetRef>(0);
        if (!isLoading) {
            try {
                // Set before the action starts, so a call arriving meanwhile does not start
                // another search.
                isLoading = true;
                ApplicationSession session = AbstractApplication.getInstance().getSession();
                SearchAssets searchAction =  new SearchAssets(session);
                if (sync) {
                    searchAction.startExecution();
                } else {
                    // In the asynchronous case isLoading stays true until SearchAssets finishes.
                    ActionManager.execute(searchAction);
                }
            } catch (Throwable t) {
                // Clearing the flag here lets a later load try again after a failure.
                isLoading = false;
                logger.log(Level.WARNING, "Error filling template cache!");
            }
        }
    }

    @Override
    public void handleServerEvents(ServerEvent[] events) {
        // Created on the first matching event; it stays null when nothing matches, so there is
        // then no swap and no notification.
        ArrayList<AssetRef> copy = null;
        ApplicationSession appSession = AbstractApplication.getInstance().getSession();
        for (ServerEvent event : events) {
            // Only template-changed events whose third parameter is 0 are applied; the first
            // parameter is the asset id and the second the version.
            if (event.getMethod().equals("template-changed") && event.getParamInt(2, -1) == 0) {
                if (copy==null) {
                    copy = new ArrayList<AssetRef>(templates);
                }
                // Any cached entry for the id is removed first, so an event whose fourth parameter
                // is 1 replaces it with a fresh ref, while any other value only removes it.
                // Example: with id 42 cached, event (42, v, 0, 1) drops the old ref and adds the
                // one for key (42, v, 0).
                AssetRef assetRef = AssetUtil.findById(copy, event.getParamLong(0, -1L));
                if (assetRef != null) {
                    copy.remove(assetRef);
                }
                if (event.getParamInt(3,-1) == 1) {
                    assetRef = getAssetRef(appSession, event.getParamLong(0, -1L), event.getParamInt(1, -1), event.getParamInt(2, -1));
                    if (assetRef != null) {
                        copy.add(assetRef);
                    }
                }
            }
        }

        if (copy != null) {
            // All events of the batch are applied to the copy before a single swap and a single
            // notification.
            templates = copy;
            notifyListeners();
        }
    }

    /**
     * A registered asset yields a temporary ref from the registry entry; otherwise the asset is
     * loaded from the server and passed through the permission filter.
     */
    private AssetRef getAssetRef(ApplicationSession appSession, long id, int version, int currVersion) {
        AssetCacheKey key = new AssetCacheKey(id, version, currVersion);
        AssetRef assetRef = AssetRegistry.getInstance(appSession.getDatabaseName()).getRegAsset(key);
        if (assetRef != null) {
            return assetRef.createTempAssetRef();
        } else {
            return AssetPermissionManager.filter(loadAssetRef(appSession, key));
        }
    }

    /**
     * Runs the load synchronously. Errors are logged rather than thrown, and an empty or missing
     * result gives null, so the caller adds nothing.
     */
    private AssetRef loadAssetRef(ApplicationSession appSession, AssetCacheKey key) {
        LoadAssetsAction action = new LoadAssetsAction(appSession, key);
        AssetRef[] resultAssetRefs = null;
        try {
            action.startExecution();
            resultAssetRefs = action.getResultAssetRefs();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not load asset refs ", t);
        }
        if (resultAssetRefs != null && resultAssetRefs.length > 0) {
            return resultAssetRefs[0];
        }
        return null;
    }


    private void notifyListeners() {
        // Posted to the EDT without waiting, so the calling thread is not blocked by listener
        // work.
        AbstractApplication.getInstance().invokeOnEDTNoWait(new Task<Void>() {
            @Override
            public Void run() throws Exception {
                for (TemplateCacheListener listener : TemplateCache.this.listeners) {
                    listener.templateCacheChanged();
                }
                return null;
            }
        });
    }

    /**
     * Receives only templates already visible to the user and returns the ones to keep.
     */
    public interface Filter {
        Iterable<AssetRef> filter(Iterable<AssetRef> assetRefs);
    }

    /**
     * This action searches all assets that are templates.
     */
    private final class SearchAssets extends Action {

        private Collection<AssetRef> assetRefs = null;

        /**
         * @param appSession the current session
         */
        public SearchAssets(ApplicationSession appSession) {
            super(appSession, "TemplateCacheLoad");
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {
            // The finally block clears isLoading on every exit, including a null result or an
            // exception.
            try {
                this.assetRefs = getSession().getApplication().getAssetManager().getTemplateAssetRefs(this);
                logger.info("load template cache query finished");
                // A null result leaves the list empty as set by load, keeps initialized unchanged
                // and notifies no one.
                if (assetRefs == null) {
                    logger.info("No templates found.");
                    return;
                }
                // Writes the outer cache's fields directly, then notifies its listeners.
                TemplateCache.this.templates = assetRefs;
                TemplateCache.this.initialized = true;
                logger.info(assetRefs.size() + " templates found");
                TemplateCache.this.notifyListeners();
            } finally {
                TemplateCache.this.isLoading = false;
            }
        }
    }
}
