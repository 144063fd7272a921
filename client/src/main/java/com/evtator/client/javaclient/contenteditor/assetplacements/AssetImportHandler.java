/*
 * Decides whether dragged or pasted assets can be placed at a collapsed caret in the structure
 * editor, then places them. canImport and canImportAsset ask getAssetPlacements for the strategies
 * that accept an asset at a position; importData drops assets that clash with an already placed
 * lower version and sends the rest through importAsset. importAsset picks one strategy, asking the
 * user when several apply, and lets it write into the document. The two strategies are direct
 * insertion of an "asset" element and one XInclude-based placement per applicable transformation
 * definition. After each insertion the current node is validated, and an invalid result is undone
 * through the model's undo buffer.
 */
package com.evtator.client.javaclient.contenteditor.assetplacements;

import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.applet.contenteditor.AssetRelSupport;
import com.evtator.client.support.applet.contenteditor.ServiceURLUtil;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.ValidateManager;
import com.evtator.client.support.applet.structureeditor.impl.datatransfer.AbstractImportHandler;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.transformation.TransformationDef;
import com.evtator.client.support.transformation.TransformationDefs;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Manages import (Drag and Drop, copy and paste) of an asset into an edited rich text document in the structure editor.
 *
 */
public class AssetImportHandler extends AbstractImportHandler{
    /**
     * Used only by PlacementMethodDef, to report a transformation placement for which no service
     * URL could be built.
     */
    private static final Logger logger = MiscUtil.getLogger();

    /**
     * The asset being edited, passed as the destination to every transformation's applicability
     * check.
     */
    private final AssetRef destinationAssetRef;
    /**
     * May be null, in which case direct placement is the only strategy offered.
     */
    private final TransformationDefs transformationDefs;

    public AssetImportHandler(AssetRef destinationAssetRef, TransformationDefs transformationDefs) {
        this.destinationAssetRef = destinationAssetRef;
        this.transformationDefs = transformationDefs;
    }

    @Override
    public boolean canImport(Transferable t, StructureEditPane editPane, int selStart, int selEnd) {
        // Only a caret is accepted, never a range, so selStart alone serves as the insertion
        // position below.
        if (selEnd != selStart) {
            return false;
        }

        AssetRef[] assets = JavaClientFlavorUtil.getTransferAssets(t);
        if (assets == null || assets.length == 0) {
            return false;
        }

        // All or nothing: a single asset without any acceptable placement rejects the whole
        // transfer.
        for (AssetRef asset : assets) {
            if (!canImportAsset(asset, editPane, selStart)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void importData(Transferable t, StructureEditPane editPane) throws Exception {
        // canImport is not rechecked here, so placement relies on the caller having asked it first
        // and on the current selection start.
        AssetRef[] assets = JavaClientFlavorUtil.getTransferAssets(t);
        if (assets == null || assets.length == 0) {
            return;
        }

        List<AssetRef> assetRefsToImport = new ArrayList<>();

        for (AssetRef assetRef : assets) {

            // We need to check if there is an asset placed with a lower version than the one
            // we are about to place.
            boolean olderVersionAlreadyPlaced = false;
            // Scans the components registered with each AssetRefContentHandler. Example: if a
            // component shows version 2 of asset 17 and version 3 of asset 17 is dropped, the
            // error dialog appears and asset 17 is skipped; dropping version 2 or 1 passes.
            for (CustomContentHandler contentHandler : editPane.getModel().getEditDef().getCustomContentHandlers()) {
                if (!(contentHandler instanceof AssetRefContentHandler)) {
                    continue;
                }
                AssetRefContentHandler assetRefContentHandler = (AssetRefContentHandler) contentHandler;
                for (Iterator<?> componentIterator = assetRefContentHandler.getRegisteredComponents().iterator(); componentIterator.hasNext();) {
                    AssetRefComponent assetRefComponent = (AssetRefComponent) componentIterator.next();
                    CustomContentHandler.ChildAssetInfo childAssetInfo = AssetRelSupport.getChildAssetInfo(assetRefComponent.getStructuredDocument(), assetRefComponent.getStructureNode());
                    if (assetRefComponent.getAssetVersion() < assetRef.getVersion() && childAssetInfo != null &&
                                    childAssetInfo.childAssetId == assetRef.getId() &&
                                    childAssetInfo.childAssetVersion < assetRef.getVersion()) {
                        String title = ApplicationSession.getSession().getLocalizedString("error");
                        String message = ApplicationSession.getSession().getLocalizedString(
                                        "action-layout-drop-error-different-placed-content-version", new Object[] {assetRef.getName()});
                        DialogFactory.showErrorDialog(title, message, SwingUtilities.getWindowAncestor(editPane));
                        olderVersionAlreadyPlaced = true;
                        // Ends the component loop at the first clash, and the flag then ends the
                        // handler loop, so each skipped asset produces exactly one dialog.
                        break;
                    }
                }
                if (olderVersionAlreadyPlaced) {
                    break;
                }
            }

            if (!olderVersionAlreadyPlaced) {
                assetRefsToImport.add(assetRef);
            }
        }

        // Only the last asset gets the selection hint; with three assets, indices 0 and 1 pass
        // false and index 2 passes true.
        for (int i = 0; i < assetRefsToImport.size(); i++) {
            importAsset(assetRefsToImport.get(i), editPane, i == assetRefsToImport.size() - 1);

            // Validation runs after every single insertion. An invalid result shows an error and
            // calls undo on the model's buffer, and the loop still continues with the next asset.
            boolean isValid = ValidateManager.isValid(editPane.getCurrentNode(), editPane.getModel());
            if (!isValid) {
                DialogFactory.showErrorDialog(
                                ApplicationSession.getSession().getLocalizedString("error"),
                                ApplicationSession.getSession().getLocalizedString("action-layout-drop-error-invalid-element-placed"),
                                SwingUtilities.getWindowAncestor(editPane));
                editPane.getModel().getUndoRedoBuffer().undo();
            }
        }
    }

    /**
     * Each entry already passed this same check when getAssetPlacements built the list, so this
     * returns true exactly when at least one placement exists at pos.
     */
    public boolean canImportAsset(AssetRef asset, StructureEditPane editPane, int pos) {
        List<AssetPlacement> ps = getAssetPlacements(asset, editPane, pos);
        for (AssetPlacement p : ps) {
            if (p.canImport(asset, editPane, pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the current selection start rather than a caller-supplied position, and returns without
     * touching the document when selection yields null.
     */
    public void importAsset(AssetRef assetRef, StructureEditPane editPane, boolean useSelectionHint) {
        List<AssetPlacement> ps = getAssetPlacements(assetRef, editPane, editPane.getSelectionStart());
        AssetPlacement p = selectPlacementMethodDef(ps, assetRef, SwingUtilities.getWindowAncestor(editPane));
        if (p == null) {
            return;
        }
        
        p.placeAsset(assetRef, editPane, useSelectionHint);
    }

    /**
     * Creates <code>asset</code> element to import the asset in the edited content data.
     *
     * @param asset
     *            Asset to import
     */
    private static ElementTreeNode createImportData(AssetRef asset) {
        // The same element serves as the probe in DirectAssetPlacement.canImport and as the data
        // actually imported, so both checks see identical content.
        ElementTreeNode node = ElementTreeNode.createBranchNode("asset");
        node.setAttr("type", asset.getType());
        return node;
    }

    /**
     * Order is direct placement first, then transformations in getAll order; the list is only
     * re-sorted later when more than one entry survives.
     */
    private List<AssetPlacement> getAssetPlacements(AssetRef assetRef, StructureEditPane editPane, int pos) {
        List<AssetPlacement> result = MiscUtil.newArrayList();

        DirectAssetPlacement dap = new DirectAssetPlacement();
        if (dap.canImport(assetRef, editPane, pos)) {
            result.add(dap);
        }

        if (transformationDefs != null) {
            for (TransformationDef td : transformationDefs.getAll()) {
                PlacementMethodDef pmd = new PlacementMethodDef(td);
                // Two filters apply: the transformation must accept this source and destination
                // pair, and its target element must be importable at pos.
                if (pmd.isApplicable(assetRef, destinationAssetRef)) {
                    if (editPane.canImportContent(pmd.getXMLElementName(), pos)) {
                        result.add(pmd);
                    }
                }
            }
        }
        return result;
    }

    private static AssetPlacement selectPlacementMethodDef(List<AssetPlacement> pmds, AssetRef sourceAssetRef, Window dialogOwner) {
        // With no candidates nothing is placed, and a single candidate is used without showing a
        // dialog.
        if (pmds.size() == 0) {
            return null;
        }
        if (pmds.size() == 1) {
            return pmds.get(0);
        }

        ApplicationSession appSession = ApplicationSession.getSession();
        String title = appSession.getLocalizedString("select");
        String message = appSession.getLocalizedString("contenteditor-select-placement-type", new Object[] { sourceAssetRef.getDisplayName() });
        final Collator collator = Collator.getInstance(appSession.getLocale());
        // Sorts the caller's list in place by display label using a locale-aware Collator, so the
        // dialog lists the choices alphabetically for the session locale.
        Collections.sort(pmds, new Comparator<AssetPlacement>() {
            @Override
            public int compare(AssetPlacement o1, AssetPlacement o2) {
                return collator.compare(o1.toString(), o2.toString());
            }
        });
        return DialogFactory.showSelectDialogTyped(title, message, pmds, dialogOwner);
    }

    /**
     * canImport is a side-effect-free probe at a position; placeAsset writes into the document at
     * the current selection.
     */
    private interface AssetPlacement {
        boolean canImport(AssetRef assetRef, StructureEditPane editPane, int loc);
        void placeAsset(AssetRef assetRef, StructureEditPane editPane, boolean useSelectionHint);
    }

    /**
     * Simple wrapper-class to provide a <code>toString</code>-method.
     */
    private static class PlacementMethodDef implements AssetPlacement {
        /**
         * Supplies the transformation key, the target element, the format and the display label
         * for one placement choice.
         */
        private final TransformationDef transformationDef;

        public PlacementMethodDef(TransformationDef transformationDef) {
            this.transformationDef = transformationDef;
        }

        public boolean isApplicable(AssetRef sourceAsset, AssetRef destinationAsset) {
            return transformationDef.isApplicable(sourceAsset, destinationAsset);
        }

        public String getID() {
            // This key becomes the transformation key inside ChildAssetInfo and also appears in
            // the warning logged when no URL exists.
            return transformationDef.resourceAsset.getKey();
        }

        /**
         * Falls back to "#PCDATA" when the resource has no XML data or its target-element-name
         * attribute is missing or empty; placeAsset then marks the include as text.
         */
        public String getXMLElementName() {
            AXml xmldata = transformationDef.resourceAsset.getXmldata();
            if (xmldata == null) {
                return "#PCDATA";
            }
            String elementName = xmldata.get("@target-element-name");
            if (elementName == null || "".equals(elementName)) {
                elementName = "#PCDATA";
            }
            return elementName;
        }

        @Override
        public String toString() {
            // Serves both as the label in the selection dialog and as the sort key, with "?"
            // passed as the default for the resource name.
            return MiscUtil.dflt(transformationDef.resourceAsset.getName(), "?");
        }

        @Override
        public boolean canImport(AssetRef assetRef, StructureEditPane editPane, int loc) {
            return editPane.canImportContent(getXMLElementName(), loc);
        }

        @Override
        public void placeAsset(AssetRef asset, StructureEditPane editPane, boolean useSelectionHint) {
            // The format registered for text/xml takes precedence, and the transformation's
            // default format is used otherwise.
            String formatKey = transformationDef.getFormatForMimetype("text/xml");
            if (formatKey == null) {
                formatKey = transformationDef.getDefaultFormat();
            }
            CustomContentHandler.ChildAssetInfo cai = new CustomContentHandler.ChildAssetInfo(asset.getId(), asset.getVersion(), getID(), formatKey);
            // The URL encodes asset id, version, transformation key and format. When it is null,
            // the method logs and returns without changing the document.
            URL url = ServiceURLUtil.createURL(cai);
            if (url == null) {
                logger.warning("No URL for assetID: " + asset.getId() + ", transformation-key: " + getID() + ", format: " + formatKey);
                return;
            }
            String href = url.toString();

            // A wrapper node holds one xi:include element. Per XInclude, parse="text" makes the
            // referenced resource be included as text rather than parsed XML, which matches the
            // #PCDATA case.
            ElementContentNode insertContent = new ElementContentNode();
            ElementContentNode xIncludeNode = new ElementContentNode("xi:include");
            xIncludeNode.getAttributes().put("xmlns:xi", "http://www.w3.org/2001/XInclude");
            xIncludeNode.getAttributes().put("href", href);
            xIncludeNode.getAttributes().put("element-name", getXMLElementName());
            if ("#PCDATA".equals(getXMLElementName())) {
                xIncludeNode.getAttributes().put("parse", "text");
            }
            insertContent.appendChild(xIncludeNode);

            // Replaces the current selection, which is a caret after canImport; useSelectionHint
            // plays no part in this strategy.
            editPane.getStructuredDocument().getController().replaceContent(insertContent, editPane.getSelectionStart(), editPane.getSelectionEnd());
        }
    }

    /**
     * Direct placement of the corpus asset-xml.
     */
    private static class DirectAssetPlacement implements AssetPlacement {

        @Override
        public boolean canImport(AssetRef assetRef, StructureEditPane editPane, int loc) {
            // Asks the edit pane whether the plain asset element from createImportData may go at
            // loc.
            return editPane.canImportData(createImportData(assetRef), loc);
        }

        @Override
        public String toString() {
            // The localized "storage" string is this choice's label in the selection dialog and
            // its sort key.
            return ApplicationSession.getSession().getLocalizedString("storage");
        }

        @Override
        public void placeAsset(AssetRef assetRef, StructureEditPane editPane, boolean useSelectionHint) {
            // Create the data

            ElementTreeNode node = createImportData(assetRef);

            // Create the id, version and url tokens

            Map<String, String> tokenDef = new HashMap<>();
            // The three keys url, storage-uri and service-url all receive the same master file URL
            // string, next to the id and version tokens.
            URL url = ServiceURLUtil.createMasterFileURL(assetRef.getId(), assetRef.getVersion());
            final String masterFileRestUrl = MiscUtil.toStringOpt(url);
            tokenDef.put("asset-id", String.valueOf(assetRef.getId()));
            tokenDef.put("asset-version", String.valueOf(assetRef.getVersion()));
            tokenDef.put("url", masterFileRestUrl);
            tokenDef.put("storage-uri", masterFileRestUrl);
            tokenDef.put("service-url", masterFileRestUrl);

            // Import the data

            editPane.importContent(node, tokenDef, useSelectionHint);
        }
    }
}
