/*
 * Serves a table editor's cells to the segment tree, using each cell's Integer index in the table
 * model's cell list as its cell ID. getCellIDs yields only the indices of non-null cells, and the
 * other methods cast the ID back and index that same list. getDocument builds a rich text model
 * from a cell's stored content on each call, and commitCellContent writes content back by
 * replacing that cell's content field.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorModel;
import com.evtator.client.support.applet.richtexteditor.tableeditor.TableEditor;
import com.evtator.client.support.applet.richtexteditor.tableeditor.TableEditorModel;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.Pair;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class TableSegmentNodeHandler implements SegmentNodeHandler {
    private TableEditor tableEditor;

    public TableSegmentNodeHandler(TableEditor tableEditor) {
        this.tableEditor = tableEditor;
    }

    @Override
    public Object[] getCellIDs() {
        TableEditorModel model = tableEditor.getModel();
        int cellCount = model.getCellList().size();
        // Returns the indices of the non-null cells, in cell-list order. An empty table gives an
        // empty array.
        List<Integer> cellIDs = new ArrayList<Integer>();
        for (int i = 0; i < cellCount; i++) {
            if (model.getCellList().get(i) != null) {
                cellIDs.add(i);
            }
        }
        return cellIDs.toArray(new Integer[cellIDs.size()]);
    }

    @Override
    public StructuredDocument getDocument(Object cellID) {
        int cellIndex = (Integer) cellID;
        TableEditorModel model = tableEditor.getModel();

        RichTextEditorDef editDef = model.getRichTextEditorDef();
        // A new model is created and initialized on each call; nothing is cached between calls.
        RichTextEditorModel rteModel = new RichTextEditorModel(editDef, false, null, null);
        TableEditorModel.Cell cell = model.getCellList().get(cellIndex);
        rteModel.init(cell.content);
        return rteModel.getStructureModel().getStructuredDocument();
    }

    @Override
    public Rectangle getCellBounds(Object cellID) {
        int cellIndex = (Integer) cellID;

        // A table without a native peer has no layout yet. addNotify makes it displayable, and it
        // is then sized to its preferred size and validated so the cell bounds are computed; later
        // calls skip this step.
        if (!tableEditor.isDisplayable()) {
            // pack table for bounds to be correct
            tableEditor.addNotify();
            tableEditor.setSize(tableEditor.getPreferredSize());
            tableEditor.invalidate();
            tableEditor.validate();
        }
        return tableEditor.getCellBounds(cellIndex);
    }

    @Override
    public Pair<Rectangle, Rectangle> getRangeBounds(Object cellID, int rangeStart, int rangeEnd) {
        int cellIndex = (Integer) cellID;
        return tableEditor.getRangeBounds(cellIndex, rangeStart, rangeEnd);
    }

    @Override
    public void commitCellContent(Object cellID, ElementContentNode content) {
        int cellIndex = (Integer) cellID;
        TableEditorModel model = tableEditor.getModel();
        TableEditorModel.Cell cell = model.getCellList().get(cellIndex);
        // The cell's content field is replaced by reference with the given node.
        cell.content = content;
    }
}
