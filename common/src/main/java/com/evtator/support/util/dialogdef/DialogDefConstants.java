package com.evtator.support.util.dialogdef;

/**
 * Names and enumerations of the dialog definitions. A definition of table key "k" is the child
 * <code>tbl:table key="k"</code> of the dialog definitions, with <code>tbl:column</code> children
 * and a <code>tbl:sorting</code> of <code>tbl:sort-col key="..." ascending="..."</code>.
 */
public final class DialogDefConstants {

    /**
     * Holds constants only and is never instantiated.
     */
    private DialogDefConstants() {
    }

    /** The prefix of the definition elements, with the colon. */
    public static final String NAMESPACE = "tbl:";
    public static final String NAMESPACE_URI = "http://www.evtator.com/xml/3.0.0/dialogdef";

    /**
     * Element names include the prefix, so lookups use the prefixed name such as "tbl:column".
     */
    public static final String ELEMENT_NAME_TABLE = NAMESPACE + "table";
    public static final String ELEMENT_NAME_COLUMN = NAMESPACE + "column";
    public static final String ELEMENT_NAME_GALLERY = NAMESPACE + "gallery";
    public static final String ELEMENT_NAME_CELL_ITEM = NAMESPACE + "cell-item";
    public static final String ELEMENT_NAME_ASSET_VIEW = NAMESPACE + "asset-view";
    public static final String ELEMENT_NAME_SORTING = NAMESPACE + "sorting";
    public static final String ELEMENT_NAME_SORT_COL = NAMESPACE + "sort-col";

    /**
     * Read through EnumAttribute, so the XML may give these names in any case.
     */
    public enum HAlign {
        LEFT, CENTER, RIGHT
    }

    /**
     * CENTER is the vertical default of a column.
     */
    public enum VAlign {
        TOP, CENTER, BOTTOM
    }

    /** Which preview a column shows. */
    public enum PREVIEW_TYPE {
        PREVIEW, TEXT_PREVIEW, BOTH
    }
}
