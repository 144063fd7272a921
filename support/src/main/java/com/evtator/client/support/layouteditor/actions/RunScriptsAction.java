package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.RenderResult;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Run script on document
 */
public class RunScriptsAction extends LayoutEditorAction
{
    /** script asset to execute */
    private final Collection<Long> scriptAssetIds;
    /** optional selection of boxes */
    private final Collection<Box> boxes;
    /** return back the output of the script */
    private volatile String result;
    /** if true it is a nested action within a larger action,
     * so no need to work on dirty or unmodified document and to lock the model */
    private boolean isInternalAction;

    /**
     * Constructor
     * @param appSession
     * @param model
     * @param scriptAssetIds script asset IDs to execute (can be more than one, but they need a master storage with a supported script mimetype)
     * @param boxes optional selection of boxes
     */
    public RunScriptsAction(ApplicationSession appSession, LayoutEditorModel model, Collection<Long> scriptAssetIds, Collection<Box> boxes)
    {
        super(appSession, model);
        this.scriptAssetIds = scriptAssetIds;
        this.boxes = boxes;
    }

    @Override public String getDescription()
    {
        return appSession.getLocalizedString("layout-editor-action-run-script");
    }

    /** @return result of script execution if applicable, else null */
    public String getResult()
    {
        return result;
    }

    /**
     * Set this internal Flag if process RunScriptsAction as a part of another larger internal action
     * (to prevent other actions in the nested action stack to work on dirty or modified data or lock the model)
     */
    public void setInternalAction(boolean isInternalAction)
    {
        this.isInternalAction = isInternalAction;
    }

    @Override protected void execute() throws UserCancelledException, Throwable
    {
        // Nested use skips the read-only check, the commit and the model lock, because the outer
        // action already holds them.
        if (isInternalAction)
        {
            executeInternal();
            return;
        }
        
        // Commit pending changes, then lock the model for the script run.
        if (model.isReadonly())
            throw new IllegalStateException(getClass().getName() + " called on readonly model");

        // Pending changes are committed before the script runs, so the renderer sees the committed
        // state.
        if (model.hasUncommittedChanges())
        {            
            // commit pending changes first
            CommitChangesAction action = new CommitChangesAction(AbstractApplication.getInstance().getSession(), model);
            executeNextEx(action);
        }

        // important:
        model.lockModel(this, 60000);
        try
        {
            executeInternal();
        }
        finally
        {
            model.unlockModel(this, true);
        }
    }

    private void executeInternal() throws Throwable
    {
        // get script assets
        List<AssetCacheKey> keys = new ArrayList<AssetCacheKey>(scriptAssetIds.size());
        // Each id becomes a key without a version.
        for (long scriptAssetId: scriptAssetIds)
        	keys.add(new AssetCacheKey(scriptAssetId));
        
        List<AssetRef> scriptAssets; 
        // The client asset cache is used when present; otherwise the assets are loaded straight
        // from the server.
        if (ClientAssetCache.getInstance() != null)
        	scriptAssets = ClientAssetCache.getInstance().getSync(this, keys);
        else
        	scriptAssets = Arrays.asList(LoadAssetsAction.loadAssetsByKeys(this, keys));

        boolean boxSelectionNeeded = false;
        List<AssetRef> scriptsToExecute = new ArrayList<>(scriptAssets.size());
        for (AssetRef scriptAsset: scriptAssets)
        {
        	// A missing asset throws, failing the whole action instead of skipping that script.
        	Check.notNull(scriptAsset, "Script asset not found: " + scriptAssetIds);
            ResourceAsset resourceAsset = appSession.getCachedTables().<ResourceAsset> getEntry(
                ResourceAsset.newPk(scriptAsset.getId()));
            Check.notNull(resourceAsset, "ResourceAsset (script) with id {0} not found", scriptAsset.getId());        	

            // important:
            if (!ScriptResourceAsset.hasScriptMasterStorage(scriptAsset.getAsset()))
            {
                logger.warning("Script resource asset " + scriptAsset + " has no master storage with a supported script mimetype");
                continue;
            }
            logger.info("execute script " + scriptAsset + " on document " + documentAssetRef.getDisplayName());
            scriptsToExecute.add(scriptAsset);
            // determine if selection of boxes is needed by script
            if (!boxSelectionNeeded)
            {
                AXml xmlData = resourceAsset.getXmldata();
                if (xmlData != null)
                    boxSelectionNeeded = xmlData.getBoolean("selection@needed");
            }
        }
        if (scriptsToExecute.isEmpty())
            return;
        
        // render artwork and call renderer to execute script.
        Document document = model.getDocument();
        Collection<Box> boxSelection = boxSelectionNeeded ? boxes : null;
        // The field is replaced with a temporary ref; the registered ref is read back from the
        // model further down.
        documentAssetRef = documentAssetRef.createTempAssetRef();
        RenderResult.ScriptResult renderResult = manager.callRendererToRunScripts(document, documentAssetRef, scriptsToExecute, boxSelection);
        try
        {
            // upload resulting assets to server
            updateAssetsOnServer(renderResult.modifiedAssetRefs);
            
            // rebuild the document from the registered document asset reference
            AssetRef registeredAssetRef = model.getDocumentAssetRef();
            // The rebuild relies on the registered ref being at least as new as the temporary one
            // that was rendered.
            assert registeredAssetRef.isRegistered();
            assert registeredAssetRef.getCcn(0) >= documentAssetRef.getCcn(0);
            document = renderResult.document.rebuildDocumentFromAsset(registeredAssetRef, true);
            
            if (!appSession.isWebSession()) // no page preview update in web sessions
                manager.updatePagePreviews(document);
            
            model.setDocument(document);
            
            // This check never fails here, because the nested path returns before reaching it; the
            // refresh is skipped only for nested calls.
            if (!this.isInternalAction)
            {
                model.refreshChildAssets(this);
                document.refreshPlacements();
                model.setHasUncommittedChanges(false);
                model.setDirty(true);
            }

            // check if page area boxes and pages match:
            document.checkDocument();
        
            // forward process run result from server to script executor
            result = renderResult.getResult();
        }
        finally
        {
            // The renderer command is always finished and released, even when the upload or the
            // rebuild fails.
            renderResult.rmiCommand.executeNextSync(2);
            renderResult.rmiCommand.release();
        }        
    }
}
