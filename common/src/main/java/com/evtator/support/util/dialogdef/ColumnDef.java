/*
 * Reads a column element into typed attributes after the ItemDef constructor has read the shared
 * item attributes. The column type is read first, since the default alignment and resize flag
 * follow from it. A MULTILINE column also reads its nested column elements, recursively, as cell
 * rows marked with isCellRow; other types leave rows null. The installed platform support, if any,
 * gets the finished column at the end.
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.util.PlatformSupportInstance;
import com.evtator.support.xml.AXml;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

/**
 * A column of a table definition. A MULTILINE column holds its rows as columns (cell rows).
 */
public class ColumnDef extends ItemDef {

    public final EnumAttribute<ColumnType> type = new EnumAttribute<ColumnType>(ColumnType.TEXT);
    public final StringAttribute label = new StringAttribute();
    public final StringAttribute tooltip = new StringAttribute();
    public final StringAttribute format = new StringAttribute();
    public final StringAttribute cssKey = new StringAttribute();
    public final StringAttribute headerIconKey = new StringAttribute();
    public final StringAttribute printWidth = new StringAttribute();
    public final Attribute<Object> defaultValue = new Attribute<Object>();
    public final StringAttribute checkedValue = new StringAttribute();
    public final StringAttribute uncheckedValue = new StringAttribute();
    public final EnumAttribute<DialogDefConstants.HAlign> align = new EnumAttribute<DialogDefConstants.HAlign>();
    public final EnumAttribute<DialogDefConstants.VAlign> valign = new EnumAttribute<DialogDefConstants.VAlign>();
    public final LengthAttribute width = new LengthAttribute();
    public final LengthAttribute minWidth = new LengthAttribute();
    public final BooleanAttribute isTree = new BooleanAttribute(false);
    public final BooleanAttribute isSortable = new BooleanAttribute(true);
    public final BooleanAttribute isVisible = new BooleanAttribute(true);
    public final BooleanAttribute isEditable = new BooleanAttribute(false);
    public final BooleanAttribute changeable = new BooleanAttribute(false);
    public final BooleanAttribute isFixedWidth = new BooleanAttribute(false);
    public final BooleanAttribute isCellRow = new BooleanAttribute(false);
    public final BooleanAttribute printScaleDownToFit = new BooleanAttribute(false);
    public final Attribute<Font> headerFont = new Attribute<Font>();
    public final Attribute<Font> bodyFont = new Attribute<Font>();

    /** The cell rows of a MULTILINE column, else null. */
    public List<? extends ColumnDef> rows;

    /**
     * Leaves every attribute at its initializer value, xml null and rows null.
     */
    public ColumnDef() {
    }

    /** Reads the column (and the cell rows of a MULTILINE column) from its element. */
    public ColumnDef(AXml xml, ErrorHandler errorHandler) {
        super(xml, errorHandler);
        // Read before align and widthresizable, whose defaults depend on it.
        type.set(xml, "type", ColumnType.class, ColumnType.TEXT, errorHandler);
        label.set(xml, "label");
        tooltip.set(xml, "tooltip");
        format.set(xml, "format");
        cssKey.set(xml, "css-key");
        headerIconKey.set(xml, "header-icon-key");
        printWidth.set(xml, "print-width");
        // Kept as the raw attribute string, or null when absent; nothing is parsed here.
        defaultValue.set(xml.getAttr("default-value"));
        checkedValue.set(xml, "checked-value", "1");
        uncheckedValue.set(xml, "unchecked-value", "0");
        // NUMBER defaults to RIGHT, ICON, IMAGE and COLOR to CENTER, every other type to LEFT; an
        // align attribute overrides this.
        DialogDefConstants.HAlign defAlign = type.getValue() == ColumnType.NUMBER ? DialogDefConstants.HAlign.RIGHT
                : type.getValue() == ColumnType.ICON || type.getValue() == ColumnType.IMAGE || type.getValue() == ColumnType.COLOR
                        ? DialogDefConstants.HAlign.CENTER : DialogDefConstants.HAlign.LEFT;
        align.set(xml, "align", DialogDefConstants.HAlign.class, defAlign, errorHandler);
        valign.set(xml, "valign", DialogDefConstants.VAlign.class, DialogDefConstants.VAlign.CENTER, errorHandler);
        // Width is always set (20 px when absent); minWidth is only set when its attribute is
        // present, so otherwise getPx returns its caller's default, and its 10 px is only the
        // default handed to the parser.
        width.set(xml, "width", 20f, LengthAttribute.Unit.PX, errorHandler);
        if (xml.getAttr("minwidth") != null) {
            minWidth.set(xml, "minwidth", 10f, LengthAttribute.Unit.PX, errorHandler);
        }
        isTree.set(xml, "tree", false);
        isSortable.set(xml, "sortable", true);
        isVisible.set(xml, "visible", true);
        isEditable.set(xml, "editable", false);
        changeable.set(xml, "changeable", false);
        // Stored inverted: widthresizable defaults to false only for ICON, so an ICON column
        // without the attribute is fixed width and a TEXT column is not.
        isFixedWidth.set(!xml.getAttrBoolean("widthresizable", type.getValue() != ColumnType.ICON));
        printScaleDownToFit.set(xml, "print-scale-down-to-fit", false);
        String font = xml.getAttr("header-font");
        // Font.decode reads strings such as "SansSerif-bold-12"; no attribute leaves the font
        // null.
        headerFont.set(font != null ? Font.decode(font) : null);
        font = xml.getAttr("body-font");
        bodyFont.set(font != null ? Font.decode(font) : null);
        // Only MULTILINE reads nested columns; column children of other types are ignored and rows
        // stays null.
        if (type.getValue() == ColumnType.MULTILINE) {
            List<ColumnDef> cellRows = new ArrayList<ColumnDef>();
            for (AXml rowXml : xml.findAll(DialogDefConstants.ELEMENT_NAME_COLUMN)) {
                ColumnDef row = new ColumnDef(rowXml, errorHandler);
                // Flagged after the nested constructor returns, so the platform init it ran saw
                // isCellRow still false.
                row.isCellRow.set(true);
                cellRows.add(row);
            }
            rows = cellRows;
        }
        // Runs once more on the complete column; the ItemDef constructor's call came before any
        // column attribute was read.
        if (PlatformSupportInstance.instance != null) {
            PlatformSupportInstance.instance.init(this, errorHandler);
        }
    }

    /** The cell rows of a MULTILINE column, else null. */
    public List<? extends ColumnDef> getCellRows() {
        // Returns the field itself, so callers share the list.
        return rows;
    }

    @Override
    public String toString() {
        // Gives "column null" for an element without key.
        return "column " + key.getValue();
    }
}
