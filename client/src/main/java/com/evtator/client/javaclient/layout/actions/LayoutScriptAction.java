package com.evtator.client.javaclient.layout.actions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutDocumentRestore;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.PluginException;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.resourceassets.AbstractResourceAsset;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.layout.ScriptLanguage;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Executes an arbitrary script on all or selected boxes.
 */
@SuppressWarnings("serial")
public class LayoutScriptAction extends Action {
    
    private final LayoutApplication layoutApplication;
    private final LayoutDocument document;
    private Collection<String> boxUids;
    private final ScriptResourceAsset resourceAsset;

    private LayoutDocumentRestore restoreDocument;

    /** Result of the script action. Can be null. */
    private volatile String result;
    
    /**
     * Constructor.
     * @param document target document to change.
     * @param resourceAsset resource asset containing the script to execute.
     */
    public LayoutScriptAction(LayoutDocument document, ScriptResourceAsset resourceAsset) {
        this.layoutApplication = document.getLayoutApplication();
        this.document = document;
        this.resourceAsset = resourceAsset;
    }

    /**
     * Sets the UIDs of the target boxes to run the script on.
     * @param boxUids list of UIDs, or null.
     */
    public void setBoxUids(Collection<String> boxUids) {
        this.boxUids = boxUids;
    }

    @Override
    protected void execute() throws Throwable {
        // The lock is taken before the try, so if locking throws, neither rollback nor unlock
        // runs.
        layoutApplication.lockApplication(this);
        try {
            this.result = executeInternal();
        } catch (Throwable e) {
            // restore the document before rethrowing
            rollback();
            throw e;
        } finally {
            layoutApplication.unlockApplication(this);
        }
    }

    private void rollback() {
        if (restoreDocument != null) {
            restoreDocument.restoreNoEx();
        }
    }
    
    /**
     * Resolves the script asset and its scripts before touching the document, so a missing asset
     * or an asset with no supported script fails with nothing to roll back.
     */
    private String executeInternal() throws Exception {
        // @formatter:off
        AssetRef resourceAssetRef = getAssetRefFromResourceAsset(this.resourceAsset, this);
        Check.notNull(resourceAssetRef, "Resource asset with id {0} not found in database", new Object[]{this.resourceAsset.getAssetId()});

        List<StorageItem> scriptStorageItems = getScriptStorageItems(resourceAssetRef);
        // The document is saved before the restore point is taken, so rollback returns to this
        // saved state.
        layoutApplication.saveDocument(this.document, null, true, false);
        // The restore point is taken only after the save has succeeded, so a failure before this
        // line leaves it null and rollback() does nothing.
        this.restoreDocument = layoutApplication.createRestoreDocument(this.document, 1);
        
        String result = executeScripts(this, this.document, resourceAssetRef, scriptStorageItems, this.boxUids);
        layoutApplication.reportSelection();
        layoutApplication.activateApplicationAtEndOfAction();
        return result;
        // @formatter:on
    }
    
    /**
     * Executes the list of script storage items on the given {@link LayoutDocument}.
     * @param action corresponding action (for showing logging messages)
     * @param document existing layout document
     * @param resourceAsset asset with tag {@code resource}
     * @param scriptStorageItems the storage items holding the scripts
     * @param boxUids the UIDs of the layout boxes to run the script on.
     * @return script result or null
     */
    private static String executeScripts(Action action, LayoutDocument document, AssetRef resourceAsset, List<StorageItem> scriptStorageItems,
        Collection<String> boxUids) throws Exception, UserCancelledException {
        
        // @formatter:off
        try {
            LayoutApplication layoutApplication = document.getLayoutApplication();
            action.progressLog("execute-script-progress", new Object[]{resourceAsset.getName()});
            StringBuilder resultBuf = new StringBuilder();
            // @formatter:on
            
            // parameters passed to the script
            Map<String, String> params = new HashMap<String, String>();
            // A null or empty box list leaves the parameter out, so the script gets no target
            // boxes.
            if (boxUids != null && !boxUids.isEmpty()) {
                StringBuilder buf = new StringBuilder();
                for (String uid : boxUids) {
                    if (buf.length() > 0) {
                        buf.append(',');
                    }
                    // Each UID loses its first character, so "b12" and "b34" become "12,34"; an
                    // empty UID would throw here.
                    buf.append(uid.substring(1)); // remove first char
                }
                params.put("evtatorTargetBoxes", buf.toString());
            }
            
            // Scripts run one after another in storage order on the same document, all getting the
            // same parameters; a cancel between scripts stops the rest.
            for (StorageItem storage: scriptStorageItems) {
                // @formatter:off
                ScriptLanguage scriptLanguage = ScriptLanguage.fromMimetype(storage.getMimetype());
                action.getLogger().info("Loading script " + resourceAsset + " (language " + scriptLanguage + ")");
                String scriptCode = ApplicationSession.getSession().getRMIConnection().getResource(storage).getString();
                
                action.checkCanceled();
    
                action.getLogger().info("Executing script " + resourceAsset + " (language " + scriptLanguage + ") on document " + document.getUid());
                LayoutMessage.RunScriptCommand cmd = layoutApplication.executeScript(document, new LayoutApplication.ScriptInfo(scriptLanguage, scriptCode), params);
                
                action.checkCanceled();
    
                action.getLogger().info("Script finished");
                // @formatter:on

                String result = cmd.getResult();
                // Null or empty results are skipped, so the separator only ever sits between two
                // non-empty results.
                if (result != null && !result.isEmpty()) {
                    if (resultBuf.length() > 0) {
                        resultBuf.append("\n---------------------------------------------------------\n");
                    }
                    resultBuf.append(result);
                }
            }

            // Null instead of an empty string, which is why getResult() is never empty.
            return resultBuf.length() > 0 ? resultBuf.toString() : null;
        } catch (PluginException e) {
            // Only plugin failures are wrapped with the asset name; cancellation and other
            // exceptions pass through unchanged.
            throw new LayoutException(e, "error-executing-script", "Error executing script \"{0}\"", resourceAsset.getDisplayName(),
                e.getErrorMessage());
        }
    }

    /**
     * Returns the result of the action execution. This can be null.
     * @return String result of the scripts or null, never empty.
     */
    public String getResult() {
        return this.result;
    }

    /**
     * Keeps only "master" storage items whose mimetype maps to a script language; others are
     * ignored.
     */
    private static List<StorageItem> getScriptStorageItems(AssetRef resourceAssetRef) {
        List<StorageItem> result = new ArrayList<StorageItem>();
        for (StorageItem storage: resourceAssetRef.struct().getStorageItemIter("master")) {
            ScriptLanguage scriptLanguage = ScriptLanguage.fromMimetype(storage.getMimetype());
            if (scriptLanguage != null) {
                result.add(storage);
            }
        }
        // An asset with no supported script fails here instead of running nothing.
        if (result.isEmpty()) {
            throw new MessageException("no-supported-script-attached", new Object[]{resourceAssetRef.getDisplayName()});
        }
        return result;
    }
    
    /**
     * Executes the script attached to {@code resourceAsset}
     * @param resourceAsset asset with tag {@code resource}
     * @param document existing layout document
     * @param boxUids the UIDs of the layout boxes to run the script on.
     * @return script result or null
     */
    public static String executeScriptResourceAsset(Action action, ScriptResourceAsset resourceAsset, LayoutDocument document, Collection<String> boxUids)
        throws UserCancelledException, Exception {

        AssetRef resourceAssetRef = getAssetRefFromResourceAsset(resourceAsset, action);
        Check.notNull(resourceAssetRef, "Resource asset with id {0} not found in database", new Object[]{resourceAsset.getAssetId()});

        List<StorageItem> scriptStorageItems = getScriptStorageItems(resourceAssetRef);
        return executeScripts(action, document, resourceAssetRef, scriptStorageItems, boxUids);
    }
    
    private static AssetRef getAssetRefFromResourceAsset(AbstractResourceAsset resourceAsset, Action action)
        throws UserCancelledException, Exception {
        // The client cache is tried first; on a miss the asset is loaded by resource key from the
        // server and wrapped as a temporary asset.
        AssetRef resourceAssetRef = ClientAssetCache.getInstance().getSync(action, new AssetCacheKey(resourceAsset.getAssetId()));
        if (resourceAssetRef == null) {
            String url = "evtator:///service/assets/asset;evtator:resource-key=" + resourceAsset.getKey();
            ApplicationSession appSession = ApplicationSession.getSession();
            AXml aXml = (AXml) appSession.getRMIConnection().getResourceAs(RMIResultType.XML, url).getResult();
            resourceAssetRef = AssetFactory.createTempAsset(appSession.getDatabaseName(), aXml);
        }
        return resourceAssetRef;
    }
}
