package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.AXml;

/**
 * How asset query results are shown: <code>tbl:asset-view key="..." type="..."</code> holding a
 * <code>tbl:table</code> (type table) or a <code>tbl:gallery</code> (type gallery).
 */
public class AssetQueryViewDef {

    /** The kinds of views. */
    public enum Type {
        TABLE, GALLERY, BROWSER, DETAIL_PREVIEW, DETAIL_NETWORK
    }

    public final EnumAttribute<Type> type = new EnumAttribute<Type>();

    private AXml xml;
    private TableDef tableDef;
    private GalleryDef galleryDef;

    /**
     * Reads the view of the key from the dialog definitions; a missing view, or a table or gallery
     * view without its table or gallery, is reported.
     */
    public AssetQueryViewDef(AXml dialogXml, String key, ErrorHandler errorHandler) {
        // A null key is reported like a missing view.
        xml = key != null ? dialogXml.find(DialogDefConstants.ELEMENT_NAME_ASSET_VIEW + "@key", key) : null;
        if (xml == null) {
            errorHandler.error("No asset view definition '" + key + "'", null);
            // After this error the type, table and gallery stay unset, so the getters return null.
            return;
        }
        // TABLE is passed as the default type.
        type.set(xml, "type", Type.class, Type.TABLE, errorHandler);
        AXml tableXml = xml.find(DialogDefConstants.ELEMENT_NAME_TABLE);
        AXml galleryXml = xml.find(DialogDefConstants.ELEMENT_NAME_GALLERY);
        // A table or gallery that is present is read whatever the type. Only the one the type
        // needs is reported when missing.
        if (tableXml != null) {
            tableDef = new TableDef(tableXml, errorHandler);
        } else if (type.getValue() == Type.TABLE) {
            errorHandler.error("Asset view '" + key + "' has no table", xml);
        }
        if (galleryXml != null) {
            galleryDef = new GalleryDef(galleryXml, errorHandler);
        } else if (type.getValue() == Type.GALLERY) {
            errorHandler.error("Asset view '" + key + "' has no gallery", xml);
        }
    }

    public AXml getXml() {
        return xml;
    }

    public TableDef getTableDef() {
        return tableDef;
    }

    public GalleryDef getGalleryDef() {
        return galleryDef;
    }
}
