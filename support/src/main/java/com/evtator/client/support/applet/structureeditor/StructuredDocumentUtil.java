package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.RichTextContent;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingSupport;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.RegExpMatcher;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.structureeditor.impl.XMLElementContentExporter;
import com.evtator.client.support.applet.structureeditor.impl.XMLElementContentProvider;
import com.evtator.client.support.applet.util.Key;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * static utility methods for the structure editor
 */
public class StructuredDocumentUtil {

	public static class SaveIOException extends RuntimeException {

		public SaveIOException(IOException cause) {
			super(cause);
		}

		@Override
		public IOException getCause() {
			// Safe cast, because the only constructor accepts an IOException.
			return (IOException) super.getCause();
		}
	}

	private static final Key<JComponent> CUSTOM_COMPONENT_CLIENT_PROPERTY = Key.create("custom_component");

	private static final Key<Icon> CUSTOM_ICON_CLIENT_PROPERTY = Key.create("custom_icon");

	/**
	 * Save the content of the document to the supplied class Writer
	 * (using the XMLElementContentExporter)
	 * @param document the structured document to get the content from
	 * @param writer the writer to save the content to
	 */
	public static void saveContent(StructuredDocument document, Writer writer) throws SaveIOException {
		try {
			ElementContentNode content = getElementContent(document);
			XMLElementContentExporter.export(content, writer);
		}
		catch (XMLElementContentExporter.XMLElementContentExportException e) {
			// Export failures are rethrown unchecked, carrying the underlying IOException.
			throw new SaveIOException(e.getCause());
		}
	}

	public static JComponent getCustomComponent(StructureNode node) {
		return node.getClientProperty(CUSTOM_COMPONENT_CLIENT_PROPERTY);
	}

	public static Icon getCustomIcon(StructureNode node) {
		return node.getClientProperty(CUSTOM_ICON_CLIENT_PROPERTY);
	}

	public static void setCustomComponent(StructureNode node, JComponent customComponent) {
		node.putClientProperty(CUSTOM_COMPONENT_CLIENT_PROPERTY, customComponent);
	}

	public static void setCustomIcon(StructureNode node, Icon customIcon) {
		node.putClientProperty(CUSTOM_ICON_CLIENT_PROPERTY, customIcon);
	}

	/**
	 * copies the given range of the document into an ElementContentNode.
	 * The contents of the range are put into a root node of a <code>root</code> element.
	 * @param document  the source document
	 * @param rangeStart    the start offset in the document
	 * @param rangeEnd  the end offset in the document (must be >= <code>rangeStart</code>)
	 * @return  an ElementContentNode representing the copied content
	 */
	public static ElementContentNode copy(StructuredDocument document, int rangeStart, int rangeEnd) {
		return copy(document, rangeStart, rangeEnd, "root", new HashMap<String, String>());
	}

	/**
	 * copies the given range of the document into an ElementContentNode
	 * @param document  the source document
	 * @param rangeStart    the start offset in the document
	 * @param rangeEnd  the end offset in the document (must be >= <code>rangeStart</code>)
	 * @param rootElementName   the name for the root node element
	 * @param rootAttributes    the attributes for the root node element   
	 * @return  an ElementContentNode representing the copied content
	 */
	public static ElementContentNode copy(StructuredDocument document, int rangeStart, int rangeEnd, String rootElementName, Map<String, String> rootAttributes) {

		ElementContentNode content = new ElementContentNode(rootElementName, rootAttributes);

		copy(document, rangeStart, rangeEnd, content, true);
		return content;
	}

	/**
	 * copies the given range of the document into the base node in an ElementContentHandler
	 * @param document  the source document
	 * @param rangeStart    the start offset in the document
	 * @param rangeEnd  the end offset in the document (must be >= <code>rangeStart</code>)
	 * @param handler   the target for the content
	 * @param handleChanges <code>true</code> if change tracking information from the document should be incorporated
	 */
	public static void copy(StructuredDocument document, int rangeStart, int rangeEnd, ElementContentHandler handler, boolean handleChanges) {

		StructureNode baseNode = null;
		// An empty range copies nothing except at offset 0, where it still yields the styles of an
		// empty cell.
		if (rangeStart == rangeEnd) {
			if ((rangeStart != 0)) {
				return;
			}
			// an empty range at offset 0 is only copied inside a cell
			try {
				baseNode = getEnclosingNode(document, rangeStart, rangeEnd);
			} catch (Exception ex) {
			}
			if (baseNode == null || !"cell".equals(baseNode.getElementName())) {
				return;
			}
		}
		else {
			baseNode = getEnclosingNode(document, rangeStart, rangeEnd);
		}

		// When the range touches either edge of the enclosing node, copying starts one level up so
		// that node itself is emitted as an element rather than only its inner content.
		if (baseNode.getStartOffset() == rangeStart || baseNode.getEndOffset() == rangeEnd) {
			if (baseNode.getParent() != null) {
				baseNode = baseNode.getParent();
			}
		}

		// With an empty range, baseNode is never null here, because that case returned early; with
		// a non-empty range, getEnclosingNode throws instead of returning null.
		if (baseNode == null) {
			return;
		}

		// Change-tracked documents are copied through ChangeTrackingSupport; passing false forces
		// a plain structural copy even when a tracking handler exists.
		if (handleChanges && document.getController().getChangeTrackingHandler() != null) {
			ChangeTrackingSupport.copy(document, handler, baseNode, rangeStart, rangeEnd);
		}
		else {
			copySub(document, handler, baseNode, rangeStart, rangeEnd);
		}
	}

	/**
	 * copies the given range of the document into the base node in an ElementContentHandler
	 * @param document  the source document
	 * @param handler   the target for the content
	 * @param baseNode  the base node to copy content from
	 * @param rangeStartOrig    the original start offset of the range
	 * @param rangeEndOrig  the original end offset of the range
	 */
	private static void copySub(StructuredDocument document, ElementContentHandler handler, StructureNode baseNode, int rangeStartOrig, int rangeEndOrig) {

		int rangeStart = rangeStartOrig;
		// The range is clipped to this node's content so text beyond its end tag is not emitted at
		// this level.
		int rangeEnd = Math.min(rangeEndOrig, baseNode.getContentEndOffset());

		int n = baseNode.getChildCount();

		//find the first child hit by the range
		int i;
		StructureNode child = null;
		int childOffset = -1;
		// Children are assumed to be in offset order; only the first overlapping child is located,
		// and the walk then continues over its siblings.
		for (i = 0; i < n; i++) {
			StructureNode c = baseNode.getChild(i);
			if (hit(c, rangeStart, rangeEnd)) {
				child = c;
				childOffset = child.getStartOffset();
				break;
			}
		}

		boolean done;
		done = (child == null);

		while (!done) {
			// Text between the previous position and this child is emitted only if the child
			// starts at or after the current position.
			if (childOffset >= rangeStart) {
				// output text before child
				TextContent text = getTextContent(document, rangeStart, childOffset, rangeEnd);
				if (text != null) {
					handler.handleText(text);
				}
			}

			// copy child node
			if (child == null) {
				throw new IllegalStateException("child may not be null here");
			}
			// A child cut off by the original range is reported as open on that side, so the
			// target can tell a partial element from a complete one.
			boolean isOpenAtLeft = (rangeStartOrig > child.getStartOffset());
			boolean isOpenAtRight = (rangeEndOrig < child.getEndOffset());


			//if there is a custom content handler, use it
			CustomContentHandler customContentHandler = document.getModel().getEditDef().getCustomContentHandler(child.getElementName());

			// A custom content handler supplies the whole element, styles included, in place of
			// recursing into its structure.
			if (customContentHandler != null) {
				JComponent customComponent = getCustomComponent(child);
				Icon customIcon = getCustomIcon(child);

				ElementContentNode content = customContentHandler.getContent(document, child, rangeStart, rangeEnd, customComponent, customIcon);

				handler.handleElementStart(content.getElementName(), content.getAttributes(), isOpenAtLeft, content.getParagraphStyle(), content.getCharacterStyle());
				content.provideContent(handler);
				handler.handleElementEnd(isOpenAtRight);
			}

			//call copy sub recursively
			else {
				// Recursion starts at the child's content start, skipping its start tag, unless
				// the range begins later inside it.
				int startOffset2 = Math.max(rangeStart, child.getContentStartOffset());

				handler.handleElementStart(child.getElementName(), child.getAttributes(), isOpenAtLeft);

				copySub(document, handler, child, startOffset2, rangeEnd);
				handler.handleElementEnd(isOpenAtRight);
			}
			//advance

			rangeStart = child.getEndOffset();
			if (i + 1 < n) {
				child = baseNode.getChild(i + 1);
				i++;

				childOffset = child.getStartOffset();
				// The walk stops at the first sibling that no longer overlaps the range, which
				// ends the copy at this level.
				if (!hit(child, rangeStart, rangeEnd)) {
					done = true;
				}
			}
			else {
				child = null;
				done = true;
			}
		}

		// Trailing text after the last copied child up to the clipped end.
		if (rangeEnd > rangeStart) {
			TextContent text = getTextContent(document, rangeStart, rangeEnd, rangeEnd);
			if (text != null) {
				handler.handleText(text);
			}
		}
		else if (rangeEnd == rangeStart && rangeEnd == 0 && "cell".equals(baseNode.getElementName())) {
			Style paragraphStyle = RichTextEditorUtil.getParagraphStyle(document, rangeStart, rangeEnd, null);
			Style characterStyle = RichTextEditorUtil.getLogicalCharacterStyleAtOffset(document, rangeStart, null);
			if (paragraphStyle != null || characterStyle != null) {
				handler.handleText(new RichTextContent(paragraphStyle, characterStyle, ""));
			}
		}
	}

	public static TextContent getTextContent(StructuredDocument document, int rangeStart, int rangeEnd, int completeRangeEnd) {

		// A reversed range is collapsed to an empty one at rangeStart rather than rejected.
		if (rangeEnd < rangeStart) {
			rangeEnd = rangeStart;
		}
		return document.getTextContentManager().getTextContent(document, rangeStart, rangeEnd, completeRangeEnd);
	}

	public static boolean hit(StructureNode node, int rangeStart, int rangeEnd) {
		int startOffset = node.getStartOffset();
		int endOffset = node.getEndOffset();

		return hit(startOffset, endOffset, rangeStart, rangeEnd);
	}

	/**
	 * Two half-open intervals overlap only if each starts before the other ends; for example [2,5)
	 * and [5,8) do not overlap, while [2,6) and [5,8) do.
	 */
	public static boolean hit(int start1, int end1, int start2, int end2) {
		if (start1 < end2 && end1 > start2) {
			return true;
		}
		else {
			return false;
		}

	}

	/**
	 * Returns the content of an element from the document
	 * incl. attributes
	 */
	public static ElementContentNode getElementContent(StructuredDocument document, StructureNode node) {
		// The attributes are copied into a new map so the result does not share the node's map.
		return copy(document, node.getContentStartOffset(), node.getContentEndOffset(), node.getElementName(), new HashMap<String, String>(node.getAttributes()));
	}

	public static ElementContentNode getElementContent(StructuredDocument document) {
		StructureNode rootNode = document.getRootNode();
		String rootElementName = rootNode.getElementName();
		return copy(document, 0, document.getLength(), rootElementName, new HashMap<String, String>(rootNode.getAttributes()));
	}

	/**
	 * An offset equal to a child's content start or end counts as inside it; a negative content
	 * end counts as open-ended. The first matching child wins.
	 */
	public static StructureNode getDeepestNodeAt(StructureNode node, int offset) {
		int n = node.getChildCount();
		for (int i = 0; i < n; i++) {
			StructureNode child = node.getChild(i);
			int contentStartOffset = child.getContentStartOffset();
			int contentEndOffset = child.getContentEndOffset();
			if (contentStartOffset <= offset && (contentEndOffset < 0 || offset <= contentEndOffset)) {
				return getDeepestNodeAt(child, offset);
			}
		}
		return node;
	}

	/**
	 * Searches ancestors of both nodes and keeps the deepest common one by level. Each step
	 * recurses on both parents, so the cost grows quickly with depth.
	 */
	public static StructureNode getEnclosingNode(StructureNode node1, StructureNode node2) {
		if (node1 == node2) {
			return node1;
		}
		StructureNode n1 = null;
		StructureNode n2 = null;

		if (node1.getParent() != null) {
			n1 = getEnclosingNode(node1.getParent(), node2);
		}
		if (node2.getParent() != null) {
			n2 = getEnclosingNode(node1, node2.getParent());
		}

		if (n1 == null) {
			return n2;
		}
		if (n2 == null) {
			return n1;
		}

		if (n2.getLevel() > n1.getLevel()) {
			return n2;
		}
		return n1;
	}

	/**
	 * similar to StyledDocument.getParagraphElement, but returns a StructureNode
	 */
	public static StructureNode getEnclosingNode(StructuredDocument document, int startOffset, int endOffset) {

		StructureNode rootNode = document.getRootNode();
		StructureNode node1 = getDeepestNodeAt(rootNode, startOffset);
		StructureNode node2 = getDeepestNodeAt(rootNode, endOffset);

		StructureNode enclosingNode = getEnclosingNode(node1, node2);
		if (enclosingNode == null) {
			throw new IllegalStateException("Enclosing node not found");
		}
		return enclosingNode;
	}

	/**
	 * get the node starting at the given offset, or the deepest node whose content ends there
	 * @return  the node, or <code>null</code> if no such node exists
	 */
	public static StructureNode getNodeAt(StructuredDocument document, int offset) {
		StructureNode rootNode = document.getRootNode();
		StructureNode n = getDeepestNodeAt(rootNode, offset);
		// A node whose content ends exactly at the offset takes precedence over a child starting
		// there.
		if (n.getContentEndOffset() == offset) {
			return n;
		}

		for (int i = 0; i < n.getChildCount(); i++) {
			StructureNode child = n.getChild(i);
			if (child.getStartOffset() == offset) {
				return child;
			}
		}

		return null;
	}

	public static StructureNode getNodeAfter(StructuredDocument document, int offset) {
		StructureNode rootNode = document.getRootNode();
		// A negative offset means before all content, so the root node is returned.
		if (offset < 0) {
			return rootNode;
		}
		StructureNode n = getDeepestNodeAt(rootNode, offset);
		int i = 0;

		while (i < n.getChildCount()) {
			StructureNode child = n.getChild(i);
			if (child.getStartOffset() == offset) {
				return child;

			}
			i++;
		}

		return null;
	}

	/*
	 * creates default content for a newly created element, following its content spec
	 */
	public static ElementContentProvider getDefaultContentForTag(String elementName, StructureEditDef editDef) {
		// The empty-named branch node only wraps the new element so the provider has a single
		// root.
		ElementTreeNode rootNode = ElementTreeNode.createBranchNode("");

		ElementTreeNode node = createDefaultContentNode(elementName, editDef);

		rootNode.addChild(node);

		return new XMLElementContentProvider(rootNode);
	}

	private static ElementTreeNode createDefaultContentNode(String elementName, StructureEditDef editDef) {
		ElementTreeNode node = Util.createNode(elementName, editDef);
		RegExpMatcher.Matcher contentSpec = editDef.getContentSpec(elementName);
		if (contentSpec == null) {
			return node;
		}
		// Only a plain sequence in the content spec is expanded; each #PCDATA item becomes an
		// empty text node and each element name is expanded recursively into its own default
		// content.
		Object[] seq = contentSpec.getSequence();
		if (seq != null) {
			for (int i = 0; i < seq.length; i++) {
				if ("#PCDATA".equals(seq[i])) {
					node.addChild(ElementTreeNode.createTextNode("", null));
				}
				else {
					ElementTreeNode childNode = createDefaultContentNode((String) seq[i], editDef);
					node.addChild(childNode);
				}
			}
		}
		return node;
	}

	public static String getText(StructuredDocument doc) {
		return doc.getText(0, doc.getLength());
	}

	/**
	 * check if given element needs to have a start and end tag
	 */
	public static boolean hasStartAndEndTag(StructureEditDef editDef, String elementName) {
		CustomContentHandler customContentHandler = editDef.getCustomContentHandler(elementName);
		// Only custom handlers of type TAGS keep visible start and end tags; every other custom
		// type replaces them.
		boolean useCustomElement = customContentHandler != null && customContentHandler.getType() != CustomContentHandler.Type.TAGS;

		return !useCustomElement;
	}
}
