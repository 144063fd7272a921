/*
 * Lets the structured document show a table element as an embedded Swing component.
 * createComponent checks that the element is the table node, builds a TableEditorModel from it,
 * and returns a full TableEditor, or a HeadlessTableEditor that only holds the model when the
 * environment is headless. getContent and setContent reach the component only through
 * TableEditorInterface, so content can be read back from either kind. Only TableEditor accepts
 * cell writes. Character and paragraph styles come straight from the content node, and statistics
 * come from the TableEditor itself.
 */
package com.evtator.client.support.applet.richtexteditor.tableeditor;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.AbstractCustomContentHandler;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;

import javax.swing.Icon;
import javax.swing.JComponent;

public class TableContentHandler extends AbstractCustomContentHandler {

    /**
     * Identifier returned by getID.
     */
    private static final String ID = "table";

    /** Name of the element used for the table node. */
    public static final String NODE_NAME_TABLE = "$table$";

    /** Name of the element used for the table's properties. */
    public static final String NODE_NAME_PROPERTIES = "Properties";

    /** Name of the element used for table rows. */
    public static final String NODE_NAME_ROW = "row";

    /** Name of the element used for table columns. */
    public static final String NODE_NAME_COLUMN = "column";

    /** Name of the element used for table cells. */
    public static final String NODE_NAME_CELL = "cell";

    /** Attribute name for "column span" attribute. */
    public static final String ATTR_NAME_COLSPAN = "ColumnSpan";

    /** Attribute name for "row span" attribute. */
    public static final String ATTR_NAME_ROWSPAN = "RowSpan";

    /**
     * Definition passed into every TableEditorModel that createModel builds.
     */
    private final RichTextEditorDef editDef;

    public TableContentHandler(RichTextEditorDef editDef) {
        this.editDef = editDef;
    }

    @Override
    public CustomContentHandler.Type getType() {
        // Table content is rendered as a component, not as text.
        return Type.COMPONENT;
    }

    @Override
    public Style getCharacterStyle(StructuredDocument document, StructureNode node, ElementTreeNode configItem, ElementContentNode content) {
        return content.getCharacterStyle();
    }

    @Override
    public Style getParagraphStyle(StructuredDocument document, StructureNode node, ElementTreeNode configItem, ElementContentNode content) {
        return content.getParagraphStyle();
    }

    @Override
    public JComponent createComponent(StructuredDocument document, StructureNode node, ElementTreeNode configItem, ElementContentNode content, boolean readOnly, int offset) {
        TableEditorModel tableModel = createModel(content, node);
        if (AppEnvironment.isHeadless()) {
            return new HeadlessTableEditor(tableModel);
        }
        else {
            // Scale and special-character display come from the document's options; Boolean.FALSE
            // is passed to getValue for the latter.
            return new TableEditor(tableModel, node, document, readOnly, document.getScaleOption().getValue(), document.getShowSpecialCharactersOption().getValue(Boolean.FALSE));
        }
    }

    private static class HeadlessTableEditor extends JComponent implements TableEditorInterface {

        private final TableEditorModel model;

        public HeadlessTableEditor(TableEditorModel model) {
            this.model = model;
        }

        @Override
        public TableEditorModel getModel() {
            return model;
        }

        @Override
        public void setCellContent(Integer cellID, ElementContentNode cellContent) {
            // Headless tables cannot take cell writes.
            throw new UnsupportedOperationException();
        }

    }

    @Override
    public ElementContentNode getContent(StructuredDocument document, StructureNode node, int rangeStart, int rangeEnd, JComponent component, Icon icon) {
        // The component must be one returned by createComponent; any other type fails this cast.
        TableEditorInterface tableEditor = (TableEditorInterface) component;
        TableEditorModel model = tableEditor.getModel();
        // Content is rebuilt from the model alone. The range arguments and the icon are not used.
        return model.getContent(document, node);
    }

    @Override
    public void setContent(JComponent component, Object cellID, ElementContentNode cellContent) {
        TableEditorInterface tableEditor = (TableEditorInterface) component;
        // cellID must be an Integer index into the model's cell list.
        tableEditor.setCellContent((Integer) cellID, cellContent);
    }

    @Override
    public StatisticsInfo getStatisticsInfo(StructuredDocument document, StructureNode node) {
        JComponent c = StructuredDocumentUtil.getCustomComponent(node);
        // Returns null when the node has no TableEditor, for example in headless mode.
        if (!(c instanceof TableEditor)) {
            return null;
        }
        return (TableEditor) c;
    }

    @Override
    public String getID() {
        return ID;
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void dispose() {
    }

    private TableEditorModel createModel(ElementContentNode tableNode, StructureNode node) {
        // Rejects any element that is not the table node with a RuntimeException.
        if (!NODE_NAME_TABLE.equals(tableNode.getElementName())) {
            throw new RuntimeException("Unexpected element name: " + tableNode.getElementName());
        }

        return new TableEditorModel(editDef, tableNode, node);
    }

}
