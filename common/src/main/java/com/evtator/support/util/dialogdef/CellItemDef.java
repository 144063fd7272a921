package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a gallery cell: a thumbnail, the icons, or a text from a source or formula.
 */
public class CellItemDef extends ItemDef {

    /** What a cell row shows. */
    public enum Type {
        /**
         * TEXT is the default when the type attribute is missing.
         */
        THUMBNAIL, ALL_ICONS, TEXT
    }

    public final EnumAttribute<Type> type = new EnumAttribute<Type>();
    public final EnumAttribute<DialogDefConstants.HAlign> align = new EnumAttribute<DialogDefConstants.HAlign>();
    public final LengthAttribute width = new LengthAttribute();
    public final LengthAttribute height = new LengthAttribute();

    /** The columns defined inside the cell row. */
    public final List<ColumnDef> children = new ArrayList<ColumnDef>();

    public CellItemDef(AXml xml, ErrorHandler errorHandler) {
        super(xml, errorHandler);
        type.set(xml, "type", Type.class, Type.TEXT, errorHandler);
        align.set(xml, "align", DialogDefConstants.HAlign.class, DialogDefConstants.HAlign.CENTER, errorHandler);
        // Width and height are read only when present, so an absent one stays unset and getPx
        // returns the caller's def instead of 0 px.
        if (xml.getAttr("width") != null) {
            width.set(xml, "width", 0f, LengthAttribute.Unit.PX, errorHandler);
        }
        if (xml.getAttr("height") != null) {
            height.set(xml, "height", 0f, LengthAttribute.Unit.PX, errorHandler);
        }
        // Each column element found is read as a full ColumnDef with the same error handler.
        for (AXml col : xml.findAll(DialogDefConstants.ELEMENT_NAME_COLUMN)) {
            children.add(new ColumnDef(col, errorHandler));
        }
    }
}
