/*
 * Wraps one asset_format row describing a page format: paper size, margins, and a grid of columns
 * and rows in millimetres. isLeftPage and getColumnRectangles combine these columns into page
 * geometry. newPk builds a lookup key from a format name alone.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

import java.util.Locale;

/**
 * A record of the asset_format table.
 */
public class AssetFormat extends CorpusDataObject<AssetFormat> {

    private static final long serialVersionUID = 1L;

    public AssetFormat() {
        this(AXml.createElement("asset_format"));
    }

    public AssetFormat(AXml xml) {
        super(xml);
    }

    /**
     * Fills a blank record with just the name and pairs it with the asset_format primary key
     * definition from the schema, so the key is built without loading the row.
     */
    public static DataObjectKey<AssetFormat> newPk(String name) {
        AssetFormat dto = new AssetFormat();
        dto.xml().setAttr("name", name);
        return new DataObjectKey<AssetFormat>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("asset_format").getPrimaryKey());
    }

    public String getDisplayName() {
        // Passes the JVM default locale to the locale-taking base overload.
        return getDisplayName(Locale.getDefault());
    }

    public DataObjectKey<AssetFormat> getPrimaryKey() {
        return getPrimaryKeyUnchecked();
    }

    /** Whether the page is a left one: with double sided formats the even pages. */
    public boolean isLeftPage(Integer page) {
        // Single-sided formats never have left pages; for a double-sided one, page 4 is left,
        // while page 3 or a null page is not.
        return isDoublesided() && page != null && page % 2 == 0;
    }

    public double getMarginInsideMm(double def) {
        return xml().getAttrDouble("margin_inside_mm", def);
    }

    /** The rectangles of the type area columns, in mm from the top left paper corner. */
    public java.util.List<java.awt.geom.Rectangle2D> getColumnRectangles(boolean leftPage) {
        // Math.max makes a column count of 0 or below still yield one column.
        int n = Math.max(1, getColumnCount());
        // Left pages start at the outside margin, all others at the inside margin.
        double x = leftPage ? getMarginOutsideMm() : getMarginInsideMm();
        double h = getPaperHeightMm() - getMarginTopMm() - getMarginBottomMm();
        java.util.List<java.awt.geom.Rectangle2D> r = new java.util.ArrayList<java.awt.geom.Rectangle2D>();
        for (int i = 0; i < n; i++) {
            // Columns step by width plus gutter and all span the type area height. E.g. inside
            // margin 20, width 50, gutter 5 and three columns on a non-left page give x of 20, 75
            // and 130; paper height 297 with margins 15 and 20 gives height 262 from y 15.
            r.add(new java.awt.geom.Rectangle2D.Double(x + i * (getColumnWidthMm() + getColumnGutterMm()), getMarginTopMm(), getColumnWidthMm(), h));
        }
        return r;
    }


    public int getColumnCount() {
        return xml().getAttrInt("column_count");
    }

    public double getColumnGutterMm() {
        return xml().getAttrDouble("column_gutter_mm");
    }

    public double getColumnWidthMm() {
        return xml().getAttrDouble("column_width_mm");
    }

    public double getHeight() {
        return xml().getAttrDouble("height");
    }

    public String getId() {
        return xml().getAttr("id");
    }

    public double getMarginBottomMm() {
        return xml().getAttrDouble("margin_bottom_mm");
    }

    public double getMarginInsideMm() {
        return xml().getAttrDouble("margin_inside_mm");
    }

    public double getMarginOutsideMm() {
        return xml().getAttrDouble("margin_outside_mm");
    }

    public double getMarginTopMm() {
        return xml().getAttrDouble("margin_top_mm");
    }

    public double getPaperHeightMm() {
        return xml().getAttrDouble("paper_height_mm");
    }

    public double getPaperWidthMm() {
        return xml().getAttrDouble("paper_width_mm");
    }

    public int getRowCount() {
        return xml().getAttrInt("row_count");
    }

    public double getRowGutterMm() {
        return xml().getAttrDouble("row_gutter_mm");
    }

    public double getRowHeightMm() {
        return xml().getAttrDouble("row_height_mm");
    }

    public double getWidth() {
        return xml().getAttrDouble("width");
    }

    public boolean isDoublesided() {
        return xml().getAttrBoolean("doublesided");
    }
}
