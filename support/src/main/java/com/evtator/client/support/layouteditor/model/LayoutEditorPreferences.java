/*
 * Reads layout-editor settings from the "layout-editor" node of the session's user preferences and
 * supplies a default for each missing attribute. Colours, border alignment, the magnetic distance
 * and the placeable storage list are read once in the constructor and stay fixed. The boolean,
 * string and placement-rule getters query the node on each call. The model may be null, in which
 * case the mimetype getters return null or an empty array.
 */
package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LayoutEditorPreferences implements LayoutPreferences {

    /**
     * The model may be null and is used only by the two mimetype getters.
     */
    private final LayoutEditorModel model;

    /**
     * The preference node that the getters read from; it is public, so callers can read further
     * attributes.
     */
    public final AXml prefsXml;

    public final Color boxBorderColor;
    public final Color pageareaBorderColor;
    public final Color modifiedBoxBorderColor;
    public final Color modifiedPageareaBorderColor;
    public final Color selectedBoxBorderColor;
    public final Color selectedPageareaBorderColor;
    public final Color dropBoxBorderColor;
    public final Color dropPageareaBorderColor;
    public final String borderAlignment;
    public final Color guidesColor;
    public final int magneticPixelDistance;
    private final List<StorageDef> placeableStorageKeys; 

    public LayoutEditorPreferences(LayoutEditorModel model) {
        this.model = model; // can be null, too
        // The node comes from the application's current session, so construction needs a running
        // application with a session.
        this.prefsXml = AbstractApplication.getInstance().getSession().getUserPreferences().getXml().create("layout-editor");

        // Each colour is read as a hex string and parsed with Color.decode. A malformed user value
        // makes Color.decode throw NumberFormatException, and construction fails.
        this.boxBorderColor = Color.decode(prefsXml.getAttr("box-border-color", "0xC0C0C0"));
        this.pageareaBorderColor = Color.decode(prefsXml.getAttr("pagearea-border-color", "0x00FFFF"));
        this.modifiedBoxBorderColor = Color.decode(prefsXml.getAttr("modified-box-border-color", "0xFF0000"));
        this.modifiedPageareaBorderColor = Color.decode(prefsXml.getAttr("modified-pagearea-border-color", "0xFF0000"));
        this.selectedBoxBorderColor = Color.decode(prefsXml.getAttr("selected-box-border-color", "0x000000"));
        this.selectedPageareaBorderColor = Color.decode(prefsXml.getAttr("selected-pagearea-border-color", "0x000000"));
        this.dropBoxBorderColor = Color.decode(prefsXml.getAttr("drop-box-border-color", "0x808080"));
        this.dropPageareaBorderColor = Color.decode(prefsXml.getAttr("drop-pagearea-border-color", "0x808080"));
        this.borderAlignment = prefsXml.getAttr("border-alignment", "inside");
        this.guidesColor = Color.decode(prefsXml.getAttr("guides-color", "0xFF00FF"));
        this.magneticPixelDistance = prefsXml.getAttrInt("magnetic-pixel-distance", 5);
        AXml nd = prefsXml.find("allowed-storages");
        // Without an "allowed-storages" node the list is null. That is different from an empty
        // list, which results when the node exists but no storage entry has a key.
        if (nd == null) {
            placeableStorageKeys = null;
        } else {
            ArrayList<StorageDef> list = new ArrayList<StorageDef>();
            for (AXml storageNd : nd.findAll("storage")) {
                String key = storageNd.getAttr("key", null);
                // Entries without a key are skipped. The mimetype is optional and may stay null.
                if (key != null) {
                    String mimetype = storageNd.getAttr("mimetype", null);
                    list.add(new StorageDef(key, mimetype));
                }
            }
            // The list is wrapped as unmodifiable, so callers of getPlaceableStorageKeys cannot
            // alter it.
            placeableStorageKeys = Collections.unmodifiableList(list);
        }
    }
    
    @Override
    public List<StorageDef> getPlaceableStorageKeys() {
        return placeableStorageKeys;
    }
    
    @Override
    public boolean isAllowPlacementOfAttributes() {
        // Read on every call, so edits to the preference node take effect without a new instance.
        return prefsXml.getAttrBoolean("placement-of-attributes-only-enabled", true);
    }
    
    @Override
    public boolean isCreateTargetPlaceholderElements(AssetRef documentAssetRef) {
        // An explicit create-placeholder-elements attribute on this node wins, converted to
        // boolean with false as the fallback. Otherwise the parent preference node decides by the
        // mimetype of the target's master storage: InDesign reads
        // indesign@create-placeholder-elements and XPress reads
        // xpress@create-placeholder-elements. Any other mimetype, a missing master storage or a
        // missing parent node gives false.
        Object o = prefsXml.getAttrObject("create-placeholder-elements");
        if (o != null) {
            return TypeConversion.toBoolean(o, false);
        }
        // decide between InDesign and XPress by the master storage of the target document
        StorageItem storage = documentAssetRef.getAsset().struct().getStorageItem("master");
        AXml parentPrefNd = prefsXml.getParentNode();
        if (parentPrefNd != null && storage != null) {            String mimetype = storage.getMimetype();
            if (LayoutSupport.isInDesignDocumentMimetype(mimetype)) {
                return parentPrefNd.getBoolean("indesign@create-placeholder-elements", false);
            } else if (LayoutSupport.isXPressDocumentMimetype(mimetype)) {
                return parentPrefNd.getBoolean("xpress@create-placeholder-elements", false);
            }
        }
        return false;
    }
    
    @Override
    public boolean isHierarchicalCollections() {
        return prefsXml.getAttrBoolean("hierarchical-collections", true);
    }
    
    @Override
    public boolean isConvertExcel() {
        return prefsXml.getAttrBoolean("convert-excel", true);
    }

    @Override
    public boolean isConvertWord() {
        return prefsXml.getAttrBoolean("convert-word", true);
    }

    @Override
    public boolean isConvertXML() {
        return prefsXml.getAttrBoolean("convert-xml", true);
    }

    public boolean isConvertExcelOnImport() {
        return prefsXml.getAttrBoolean("convert-excel-on-import", false);
    }

    public boolean isConvertWordOnImport() {
        return prefsXml.getAttrBoolean("convert-word-on-import", false);
    }

    public boolean isConvertXMLOnImport() {
        return prefsXml.getAttrBoolean("convert-xml-on-import", false);
    }
    
    @Override
    public PlacementRule getPlacementRuleAuto() {
        // Both placement rules, auto and manual, default to the same "centered-proportional"
        // string.
        return PlacementRule.fromString(prefsXml.getAttr("placement-rule-auto", "centered-proportional"));
    }
    
    @Override
    public PlacementRule getPlacementRuleManual() {
        return PlacementRule.fromString(prefsXml.getAttr("placement-rule-manual", "centered-proportional"));
    }
    
    @Override 
    public boolean isCheckMinimalDPIOnCheckin() {
    	return prefsXml.getAttrBoolean("check-minimal-dpi-on-check-in", false);
    }
    
    public boolean isCheckOversetOnCheckin() {
        return prefsXml.getAttrBoolean("check-overset-on-checkin", true);
    }
    
    public boolean isShowOverset() {
        return prefsXml.getAttrBoolean("show-overset", true);
    }
    
    public String getOpenInCopyTextWith() {
        return prefsXml.getAttr("open-incopy-text-with", "incopyeditor");
    }
    
    public boolean isShowPageNumber() {
        return prefsXml.getAttrBoolean("show-page-number", true);
    }
    
    @Override
    public String getDocumentMimetype() {
        // Without a model this returns null; getTextMimetypes returns an empty array instead.
        return model!=null?model.getDocumentMimetype():null;
    }

    @Override
    public String[] getTextMimetypes() {
        return model!=null?model.getTextMimetypes():new String[0];
    }

    public boolean isCreateTextContent() {
        return prefsXml.getAttrBoolean("create-text-content", true);
    }



}
