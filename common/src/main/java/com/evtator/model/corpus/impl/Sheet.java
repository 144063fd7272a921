/*
 * Wraps one row of the sheet table. Page counts are split into a total and first and second
 * halves, and the row also holds a sort order and a color read as java.awt.Color.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;

/**
 * A record of the sheet table.
 */
public class Sheet extends CorpusDataObject<Sheet> {

    private static final long serialVersionUID = 1L;

    public Sheet() {
        this(AXml.createElement("sheet"));
    }

    public Sheet(AXml xml) {
        super(xml);
    }

    public java.awt.Color getAWTColor() {
        return awtColor("color");
    }


    public int getFirstHalfPages() {
        return xml().getAttrInt("first_half_pages");
    }

    /**
     * This overload passes def to getAttrInt as the fallback for an absent first_half_pages.
     */
    public int getFirstHalfPages(int def) {
        return xml().getAttrInt("first_half_pages", def);
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public int getPages() {
        return xml().getAttrInt("pages");
    }

    public int getSecondHalfPages() {
        return xml().getAttrInt("second_half_pages");
    }

    /** The sorting, -1 while a new sheet has none (so it does not count as the last one). */
    public int getSorting() {
        return xml().getAttrInt("sorting", -1);
    }

    /**
     * asset_id and asset_version take boxed values, so callers may pass null.
     */
    public Sheet setAssetId(Long value) {
        return set("asset_id", value);
    }

    public Sheet setAssetVersion(Integer value) {
        return set("asset_version", value);
    }

    public Sheet setFirstHalfPages(int value) {
        return set("first_half_pages", value);
    }

    /**
     * pages and first_half_pages are set independently; second_half_pages has no setter here and
     * is not derived from them.
     */
    public Sheet setPages(int value) {
        return set("pages", value);
    }

    public Sheet setSorting(int value) {
        return set("sorting", value);
    }
}
