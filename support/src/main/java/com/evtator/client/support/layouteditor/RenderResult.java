package com.evtator.client.support.layouteditor;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.support.xml.AXml;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The preliminary result of the renderer.
 */
public class RenderResult {

    /** the new document that has been internally rebuilt from the original document. */
    public final Document document;

    /**
     * Required for determining the new versions of the modified assets.
     * Required for querying the command result of the renderer.
     */
    public final RMIClientCommand rmiCommand;

    /** Usually this is the first XML element of rmiCommand. */
    public final AXml commandXml;

    /** Modified assets which must be registered. */
    public final List<AssetRef> modifiedAssetRefs;

    /** Elements which should be treated "as updated" in {@link Document#rebuildDocumentFromAsset}. */
    public final Collection<String> refreshUids;

    /**
     * Used when the render produced no modified assets; both collections are immutable empty ones.
     */
    RenderResult(Document document, RMIClientCommand rmiCommand, AXml commandXml) {
        this.document = document;
        this.rmiCommand = rmiCommand;
        this.commandXml = commandXml;
        this.modifiedAssetRefs = Collections.emptyList();
        this.refreshUids = Collections.emptySet();
    }

    RenderResult(Document document, RMIClientCommand rmiCommand, AXml commandXml,
                 List<AssetRef> modifiedAssetRefs, Collection<String> refreshUids) {
        this.document = document;
        this.rmiCommand = rmiCommand;
        this.commandXml = commandXml;
        this.modifiedAssetRefs = modifiedAssetRefs;
        this.refreshUids = refreshUids;
    }

    /**
     * Creates a map which maps from a document-internal element id (PnOi) to a global uid.
     */
    public Map<String, String> createUidMap() {
        Map<String, String> uidMap = new HashMap<String, String>();
        // Each uid-mapping node maps its from attribute to its to attribute; a repeated from keeps
        // the last mapping.
        for (AXml mappingNd : commandXml.findAll("uid-map.uid-mapping")) {
            uidMap.put(mappingNd.getAttr("from"), mappingNd.getAttr("to"));
        }
        return uidMap;
    }

    /**
     * The extended renderer result for a scripted layout. It contains additional information about the scripted layout.
     */
    public static class ScriptResult extends RenderResult {

        /**
         * Shares the same collections and XML as the wrapped result rather than copying them.
         */
        ScriptResult(RenderResult renderResult) {
            super (renderResult.document, renderResult.rmiCommand, renderResult.commandXml,
                   renderResult.modifiedAssetRefs, renderResult.refreshUids);
        }

        /**
         * Gets the result that has been returned by the script.
         */
        public String getResult() {
            // findEx requires a renderer command with method script; its script element's result
            // attribute may still be absent.
            AXml scriptCmdNd = commandXml.findEx("renderer.command@method", "script");
            return scriptCmdNd.get("script@result");
        }
    }
}
