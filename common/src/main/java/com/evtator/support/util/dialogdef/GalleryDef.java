/*
 * Reads a gallery element: each cell-item child becomes a CellItemDef in document order, and the
 * sort keys come from its sorting child through TableDef.readSorting, which gives an empty list
 * for a null element.
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

/**
 * A gallery definition: the rows of each cell and the sort keys.
 */
public class GalleryDef {

    public final AXml xml;
    public final List<CellItemDef> cellItemDefs = new ArrayList<CellItemDef>();
    public final List<SortOrder> sorting;

    public GalleryDef(AXml xml, ErrorHandler errorHandler) {
        this.xml = xml;
        for (AXml item : xml.findAll(DialogDefConstants.ELEMENT_NAME_CELL_ITEM)) {
            cellItemDefs.add(new CellItemDef(item, errorHandler));
        }
        sorting = TableDef.readSorting(xml.find(DialogDefConstants.ELEMENT_NAME_SORTING));
    }
}
