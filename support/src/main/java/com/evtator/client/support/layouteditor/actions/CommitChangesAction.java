package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.RenderResult;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Page;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.Check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Action which writes all temporary changes in the model to the document asset for further reload.
 */
public class CommitChangesAction extends LayoutEditorAction {

    private RenderResult renderResult;
    private Map<String, String> uidMap;
    private Collection<ScriptResourceAsset> scripts;

    public CommitChangesAction(ApplicationSession appSession, LayoutEditorModel model) {
        super(appSession, model);

        // -2 is the checked-out version
        assert documentAssetRef.getCurrversion() == -2
                : "documentAssetRef must be the checkedout version";
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("placeholder-planning-action-commit-changes");
    }

    public void setRunScripts(Collection<ScriptResourceAsset> resourceAssets) {
        this.scripts = resourceAssets;
    }

    @Override
    protected void execute() throws UserCancelledException, Throwable {
        if (model.isReadonly()) {
            throw new IllegalStateException(getClass().getName() + " called on readonly model");
        }

        model.lockModel(this, 60 * 1000);
        try {
            executeInternal();
        } finally {
            model.unlockModel(this, true);
        }
    }

    private void executeInternal() throws Throwable {
        logger.info("committing changes (calling renderer) for document " + documentAssetRef.getDisplayName());

        // first check the page areas of moved boxes
        model.getDocumentValidator().checkPageareasOfMovedBoxes(model.getDocument(), documentAssetRef);

        // created a temp asset which should be the basis for the renderer call
        documentAssetRef = documentAssetRef.createTempAssetRef();

        final Document document = model.getDocument();

        List<Integer> modifiedPages = new ArrayList<Integer>(document.getPageCount());
        for (Page page : document.getPages()) {
            // state 2: page has been moved
            if ((scripts != null && !scripts.isEmpty()) || page.hasState(2)) {
                modifiedPages.add(page.getSequenceIndex());
            }
        }

        // call renderer and register modified assets
        Iterable<AssetRef> scriptAssetRefs = null;

        if (scripts != null && !scripts.isEmpty()) {
            List<AssetCacheKey> keys = new ArrayList<AssetCacheKey>(scripts.size());
            for (ScriptResourceAsset resourceAsset : scripts) {
                keys.add(new AssetCacheKey(resourceAsset.getAssetId()));
            }

            // Without a client asset cache the script assets are loaded directly from the server.
            if (ClientAssetCache.getInstance() != null) {
                scriptAssetRefs = ClientAssetCache.getInstance().getSync(this, keys);
            } else {
                scriptAssetRefs = Arrays.asList(LoadAssetsAction.loadAssetsByKeys(this, keys));
            }

            // only consider script assets with scripted layout masterstorage
            scriptAssetRefs = IterableFj.filter(scriptAssetRefs, new FunctionalJava.F<AssetRef, Boolean>() {
                @Override
                public Boolean f(AssetRef assetRef) {
                    return ScriptResourceAsset.hasScriptMasterStorage(assetRef.getAsset());
                }
            });
        }

        // Everything after this runs inside try so the renderer command is always ended and
        // released, even if registering or rebuilding fails.
        renderResult = manager.callRendererForNewMasterFile(document, documentAssetRef, scriptAssetRefs);
        try {
            updateAssetsOnServer(renderResult.modifiedAssetRefs);

            // rebuild the document from the layout asset
            final AssetRef registeredAssetRef = model.getDocumentAssetRef();
            assert registeredAssetRef.isRegistered();
            // The registered version must be at least as new as the temp asset the render was
            // based on.
            assert registeredAssetRef.getCcn(0) >= documentAssetRef.getCcn(0);

            Document newDocument = renderResult.document.rebuildDocumentFromAsset(
                    registeredAssetRef, renderResult.refreshUids);

            // generate preview images for modified pages
            if (!appSession.isWebSession()) {
                manager.updatePagePreviews(newDocument, modifiedPages);
            }

            model.setDocument(newDocument);
            model.setHasUncommittedChanges(false);
            model.setDirty(true);

            // refresh placement alternatives of all updated boxes
            Set<Integer> refreshGroupIds = new HashSet<Integer>();
            for (String uid : renderResult.refreshUids) {
                DocumentComponent component = newDocument.getComponentByExternalId(uid);
                if (component != null && component.isBox()) {
                    int groupId = ((Box) component).getGroupId();
                    // -1: box belongs to no group
                    if (groupId != -1) {
                        refreshGroupIds.add(groupId);
                    }
                }
            }

            if (!refreshGroupIds.isEmpty()) {
                try {
                    if (appSession.isWebSession()) {
                        model.refreshPlacementAlternativesOfGroups(this, newDocument, refreshGroupIds);
                    } else {
                        model.refreshPlacementAlternativesOfGroupsAsync(appSession, refreshGroupIds);
                    }
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "Error refreshing placement alternatives", e);
                }
            }
        } finally {
            // end the renderer command
            renderResult.rmiCommand.executeNextSync(2);
            renderResult.rmiCommand.release();
        }
    }

    /**
     * Gets a global uid for a old content element uid (document local PnOi).
     *
     * @param oldUid the document-local uid, e.g. an element can get PnO1 while rendering the document
     * @return the global uid for the oldUid
     */
    public final String getMappedUid(String oldUid) {
        // The uid map exists only after execute has called the renderer.
        if (renderResult == null) {
            throw new IllegalStateException("getMappedUid called before renderer result is available");
        }

        // lazily build the map
        if (uidMap == null) {
            uidMap = renderResult.createUidMap();
        }

        return uidMap.get(oldUid);
    }

    /**
     * Gets a global uid for a old content element uid (document local PnOi). If an uid cannot be found in the internal map, an exception will be thrown.
     *
     * @param oldUid the document-local uid, e.g. an element can get PnO1 while rendering the document
     * @return the global uid for the oldUid
     */
    public final String getMappedUidEx(String oldUid) {
        String newUid = getMappedUid(oldUid);
        // Throws when the uid has no mapping instead of returning null.
        Check.notNull(newUid, "uid {0} not found in uid-map", new Object[]{oldUid});
        return newUid;
    }
}
