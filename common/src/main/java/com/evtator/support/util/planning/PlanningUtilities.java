package com.evtator.support.util.planning;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.Sheet;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

/**
 * Helpers of the flat planning on the page structure of an asset and its (folded) sheets. The
 * sheets, sorted, nest like folded paper: the first half of each sheet but the last in order, the
 * whole last sheet in the center, then the second halves in reverse order.
 */
public class PlanningUtilities {

    /** Element attributes that name one element or its place; a page template leaves them out. */
    private static final String[] NOT_IN_TEMPLATE = { "idx", "parent_idx", "next_idx", "prev_idx", "target_idx",
        "id_extern", "sid", "spread_uid", "name", "sequence_locked", "is_delete_locked", "is_paging_start",
        "sticker", "annotation", "placeholder", "placeholder_group_id", "placeholder_group_name",
        "placeholder_group_xml", "sheet_idx" };

    private PlanningUtilities() {
    }

    /** The properties bound to a position in the page sequence, not to the page at it. */
    public static class InvariantPageProperties {
        /**
         * -1 when the page had no sheet_idx.
         */
        final int sheetIdx;

        InvariantPageProperties(int sheetIdx) {
            this.sheetIdx = sheetIdx;
        }
    }

    /** The children of the root element of the type, in sequence; empty if there is no root. */
    public static AssetElement[] getChildElements(Asset asset, AssetRelType type) {
        AssetElement root = asset.struct().getRootAssetElement(type);
        if (root == null) {
            return new AssetElement[0];
        }
        List<AssetElement> children = root.struct().getChildSequenceIter().toList();
        return children.toArray(new AssetElement[children.size()]);
    }

    /** The properties of each position of the target pages. */
    public static InvariantPageProperties[] getPageProperties(Asset asset) {
        AssetElement[] pages = getChildElements(asset, AssetRelType.TARGET);
        InvariantPageProperties[] result = new InvariantPageProperties[pages.length];
        for (int i = 0; i < pages.length; i++) {
            result[i] = new InvariantPageProperties(pages[i].xml().getAttrInt("sheet_idx", -1));
        }
        return result;
    }

    /** Gives the target pages now at each position the properties taken at that position. */
    public static void applyPageProperties(Asset asset, InvariantPageProperties[] properties) {
        if (properties == null) {
            return;
        }
        AssetElement[] pages = getChildElements(asset, AssetRelType.TARGET);
        // Stops at the shorter array; pages beyond the stored positions keep their own sheet.
        for (int i = 0; i < pages.length && i < properties.length; i++) {
            // Only differing values are written, so pages already right get no setSheetIdx call.
            if (pages[i].xml().getAttrInt("sheet_idx", -1) != properties[i].sheetIdx) {
                pages[i].setSheetIdx(properties[i].sheetIdx);
            }
        }
    }

    /**
     * The element XML for new pages like the given one: its attributes without those naming the
     * page or its place, sequence or locks.
     */
    public static AXml createPageTemplateXml(AssetElement page) {
        // A deep copy, so the page's own XML stays unchanged.
        AXml xml = page.xml().cloneMutableDeep();
        DXml.removeFlagsRecursive(xml);
        for (String attr : NOT_IN_TEMPLATE) {
            // Setting null removes the attribute.
            xml.setAttr(attr, null);
        }
        return xml;
    }

    public static List<Sheet> getSortedSheets(Asset asset) {
        List<Sheet> sheets = new ArrayList<Sheet>(asset.getAll(Sheet.class).toList());
        // Sheets without "sorting" count as 0; List.sort is stable, so ties keep the order from
        // getAll.
        sheets.sort(Comparator.comparingInt(s -> s.xml().getAttrInt("sorting", 0)));
        return sheets;
    }

    /** For each target page in sequence the sheet it is printed on, null beyond the sheets. */
    public static Sheet[] getSheetsOfTargetPages(Asset asset) {
        // Example: sheet A has 8 pages (first half 4) and the last sheet B has 4. The order is
        // A×4, B×4, A×4. Positions past the end of the order stay null.
        Sheet[] result = new Sheet[getChildElements(asset, AssetRelType.TARGET).length];
        List<Sheet> sheets = getSortedSheets(asset);
        List<Sheet> order = new ArrayList<Sheet>();
        // Every sheet but the last gives its first half here, in sorted order.
        for (int i = 0; i < sheets.size() - 1; i++) {
            add(order, sheets.get(i), firstHalf(sheets.get(i)));
        }
        if (!sheets.isEmpty()) {
            Sheet last = sheets.get(sheets.size() - 1);
            add(order, last, last.xml().getAttrInt("pages", 0));
        }
        for (int i = sheets.size() - 2; i >= 0; i--) {
            Sheet s = sheets.get(i);
            // second_half_pages wins if present; otherwise it is the rest of the pages, e.g. 8 - 4
            // = 4.
            add(order, s, s.xml().getAttrInt("second_half_pages", s.xml().getAttrInt("pages", 0) - firstHalf(s)));
        }
        for (int i = 0; i < result.length && i < order.size(); i++) {
            result[i] = order.get(i);
        }
        return result;
    }

    private static int firstHalf(Sheet s) {
        // Passes half the page count, rounded down, as the default (7 pages give 3).
        return s.getFirstHalfPages(s.xml().getAttrInt("pages", 0) / 2);
    }

    private static void add(List<Sheet> order, Sheet s, int n) {
        for (int i = 0; i < n; i++) {
            order.add(s);
        }
    }

    /** Whether two strings are equal, null counting as "". */
    public static boolean myStringEquals(String a, String b) {
        // null and "" compare equal.
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }
}
