/*
 * Holds an editable snapshot of a table element: its attributes, an optional Properties child, its
 * row and column elements, and its cells, taken from an ElementContentNode tree. The tree-based
 * constructor sorts the tree's children by element name and passes them to the full constructor.
 * The full constructor then runs check() to give each cell its grid row and column. getContent
 * rebuilds a "$table$" node from these parts, and replaceCell builds a new model that shares every
 * part except a new cell list.
 */
package com.evtator.client.support.applet.richtexteditor.tableeditor;

import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableEditorModel {


	private final RichTextEditorDef richTextEditorDef;
	private final StructureNode structureNode;
	private final Map<String, String> tableAttributes;

   /** optional */
	private final ElementContentNode propertiesNodeOpt;
	private final List<ElementContentNode> rowList;
	private final List<ElementContentNode> columnList;

   /** list of cells. Holes denoted by null. */
	private final List<Cell> cellList;
	/**
	 * Paragraph style captured from the source node; getContent falls back to it when the document
	 * range yields no paragraph style.
	 */
	private Style orgParagraphStyle;
	private Style orgCharacterStyle;

	public TableEditorModel(RichTextEditorDef richTextEditorDef, ElementContentNode tableContent, StructureNode structureNode) {
		this(
			richTextEditorDef,
			tableContent.getAttributes(),
			getChild(tableContent, "Properties"),
			getChildList(tableContent, "row"),
			getChildList(tableContent, "column"),
			getCellList(tableContent),
			structureNode,
			tableContent.getParagraphStyle(),
			tableContent.getCharacterStyle());
	}

	/**
	 * Returns the first child with the given element name, or null when there is none.
	 */
	private static ElementContentNode getChild(ElementContentNode tableContent, String elementName) {
		for (ElementContentNode child : tableContent.getChildren()) {
			if (elementName.equals(child.getElementName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Collects every child with the given name in document order; the result is empty, never null,
	 * when nothing matches.
	 */
	private static List<ElementContentNode> getChildList(ElementContentNode tableContent, String elementName) {
		List<ElementContentNode> l = new ArrayList<ElementContentNode>();
		for (ElementContentNode child : tableContent.getChildren()) {
			if (elementName.equals(child.getElementName())) {
				l.add(child);
			}
		}
		return l;
	}

	/**
	 * Turns each "cell" child into one list entry, in document order, with 1 passed as the span
	 * default. A ColumnSpan or RowSpan of zero or less makes the entry a null hole instead of a
	 * Cell.
	 */
	private static List<Cell> getCellList(ElementContentNode tableContent) {
		List<Cell> l = new ArrayList<Cell>();
		for (ElementContentNode child : tableContent.getChildren()) {
			if ("cell".equals(child.getElementName())) {
				int colSpan = Util.getIntAttr(child, "ColumnSpan", 1);
				int rowSpan = Util.getIntAttr(child, "RowSpan", 1);
				Cell cell;
				if ( colSpan <= 0 || rowSpan <= 0) {
					cell = null;
				}
				else {
					// The content node keeps the cell's element name and a copy of its attributes,
					// and receives deep copies of every child except InsertionPoint.
					ElementContentNode content = new ElementContentNode(child.getElementName(), new HashMap<String, String>(child.getAttributes()));
					ElementContentNode insertionPointNode = null;
					for (ElementContentNode n : child.getChildren()) {
						// When several InsertionPoint children exist, the last one seen is kept.
						if ("InsertionPoint".equals(n.getElementName())) {
							insertionPointNode = n.copyTree();
						} else {
							content.appendChild(n.copyTree());
						}
					}
					cell = new Cell(
						new HashMap<String, String>(child.getAttributes()),
						colSpan,
						rowSpan,
						content,
						insertionPointNode);
				}
				l.add(cell);
			}
		}
		return l;
	}

	public TableEditorModel(
		RichTextEditorDef richTextEditorDef,
		Map<String, String> tableAttributes,
		ElementContentNode propertiesNodeOpt,
		List<ElementContentNode> rowList,
		List<ElementContentNode> columnList,
		List<Cell> cellList,
		StructureNode structureNode,
		Style orgParagraphStyle,
		Style orgCharacterStyle)
	{
		this.richTextEditorDef = richTextEditorDef;
		this.tableAttributes = tableAttributes;
		this.propertiesNodeOpt = propertiesNodeOpt;
		this.rowList = rowList;
		this.columnList = columnList;
		this.cellList = cellList;
		this.structureNode = structureNode;
		this.orgParagraphStyle = orgParagraphStyle;
		this.orgCharacterStyle = orgCharacterStyle;

		// The lists are stored as given; check() only writes the row and col fields of the cells.
		check();
	}

	public RichTextEditorDef getRichTextEditorDef() {
		return richTextEditorDef;
	}

	public Map<String, String> getTableAttributes() {
		return tableAttributes;
	}

	public ElementContentNode getPropertiesNodeOpt() {
		return propertiesNodeOpt;
	}

	public List<ElementContentNode> getRowList() {
		return rowList;
	}

	public List<ElementContentNode> getColumnList() {
		return columnList;
	}

	public List<Cell> getCellList() {
		return cellList;
	}

	public StructureNode getStructureNode() {
		return structureNode;
	}

	/**
	 * Places cells in reading order on a grid of rowList.size() by columnList.size() flags,
	 * marking every slot a cell's spans cover. Each cell takes the next free slot, scanning right
	 * and then down from the previous cell's slot. Example with 2 columns: A (rowSpan 2) lands at
	 * (0,0) and marks (0,0) and (1,0); B lands at (0,1); for C, (0,1) is taken, so the scan wraps
	 * to row 1, skips (1,0) and stops at (1,1).
	 */
	private void check() {
		// check cells
		boolean[][] matrix = new boolean[rowList.size()][];
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] = new boolean[columnList.size()];
		}
		int col = 0;
		int row = 0;
		boolean isFirstCell = true;
		// Null holes from getCellList take no slot and are skipped. Spans reaching
		// past the last row or column throw ArrayIndexOutOfBoundsException.
		for (Cell cell : cellList) {
			if (cell == null) {
				continue;
			}
			// The first cell goes to (0,0) without a test; each later cell starts its scan at the
			// slot the previous cell took.
			while (!isFirstCell && matrix[row][col]) {
				col++;
				if (col >= columnList.size()) {
					row++;
					col = 0;
				}
			}
			isFirstCell = false;
			cell.col = col;
			cell.row = row;

			for (int i = 0; i < cell.colSpan; i++) {
				for (int j = 0; j < cell.rowSpan; j++) {
					matrix[row + j][col + i] = true;
				}
			}
		}
	}

	/**
	 * Emits Properties, then rows, then columns, then cells, so this order is the output layout.
	 * Styles come from the document range between the node's start and end offsets.
	 */
	public ElementContentNode getContent(StructuredDocument document, StructureNode node) {
		ElementContentNode result = new ElementContentNode("$table$", new HashMap<String, String>(tableAttributes));
		if (propertiesNodeOpt != null) {
			result.appendChild(propertiesNodeOpt.copyTree());
		}
		for (ElementContentNode r : rowList) {
			result.appendChild(r.copyTree());
		}
		for (ElementContentNode c : columnList) {
			result.appendChild(c.copyTree());
		}
		for (Cell cell : cellList) {
			ElementContentNode cn = new ElementContentNode("cell", new HashMap<String, String>(cell.attributes));
			// Spans are written from the fields, overriding any ColumnSpan or RowSpan in the
			// copied attributes, so span edits made on a Cell reach the output.
			cn.getAttributes().put("ColumnSpan", "" + cell.colSpan);
			cn.getAttributes().put("RowSpan", "" + cell.rowSpan);
			// A cell with no content children writes its saved InsertionPoint back. Otherwise its
			// content is passed through ElementContentNode.create, and that result's children are
			// moved into the cell node.
			if ( cell.content.getChildren().size() == 0 && cell.insertionPointNode != null) {
				cn.appendChild(cell.insertionPointNode);
			}
			else {
				ElementContentNode n = ElementContentNode.create(cell.content);
				for (ElementContentNode child : n.getChildren()) {
					cn.appendChild(child);
				}
			}
			result.appendChild(cn);
		}
		Style paraStyle = RichTextEditorUtil.getParagraphStyle(document, node.getStartOffset(), node.getEndOffset(), null);
		if (paraStyle != null) {
			result.setParagraphStyle(paraStyle);
		} else {
			result.setParagraphStyle(orgParagraphStyle);
		}
		Style charaStyle = RichTextEditorUtil.getCharacterStyle(document, node.getStartOffset(), node.getEndOffset());
		if (charaStyle != null) {
			result.setCharacterStyle(charaStyle);
		} else {
			result.setCharacterStyle(orgCharacterStyle);
		}
		return result;
	}

	/**
	 * One table cell. Attributes, spans and content describe it; col and row are grid positions
	 * filled in by check().
	 */
	public static class Cell {
		/** key: attribute name, value: attribute value */
		public Map<String, String> attributes;
		public int colSpan;
		public int rowSpan;
		public ElementContentNode content;
		public ElementContentNode insertionPointNode;

		public int col;
		public int row;

		public Cell(
			Map<String, String> attributes, int colSpan, int rowSpan, ElementContentNode content, ElementContentNode insertionPointNode)
		{
			this.attributes = attributes;
			this.colSpan = colSpan;
			this.rowSpan = rowSpan;
			this.content = content;
			this.insertionPointNode = insertionPointNode;
		}
	}

	/**
	 * Matches origCell by identity (==), so an equal but distinct Cell is not replaced, and an
	 * absent origCell yields an unchanged list. The new model runs check() again, which rewrites
	 * row and col on every cell, including cells this model shares.
	 */
	public TableEditorModel replaceCell(Cell origCell, Cell newCell) {
		List<Cell> newCellList = new ArrayList<Cell>();
		for (Cell cell : cellList) {
			if (cell == origCell) {
				newCellList.add(newCell);
			} else {
				newCellList.add(cell);
			}
		}
		TableEditorModel newModel = new TableEditorModel(
			richTextEditorDef,
			tableAttributes,
			propertiesNodeOpt,
			rowList,
			columnList,
			newCellList,
			structureNode,
			orgParagraphStyle,
			orgCharacterStyle);
		return newModel;
	}


}
