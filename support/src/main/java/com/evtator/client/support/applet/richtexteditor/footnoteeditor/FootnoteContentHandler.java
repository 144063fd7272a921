/*
 * Supplies the Swing component for footnote nodes in a structured document and keeps footnote
 * numbers in step with their position. createComponent numbers a new footnote by counting the
 * footnote children of the root node that start before its offset, and raises the number of each
 * later footnote editor by one. handleNodeRemoved lowers the number of each footnote editor at or
 * after the removed node's offset by one. Content is read from and written to the FootnoteEditor
 * component. NUMBER_PROCESSING_INSTR describes the processing instruction that FootnoteEditor
 * replaces with the current number when it renders the text.
 */
package com.evtator.client.support.applet.richtexteditor.footnoteeditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.structureeditor.AbstractCustomContentHandler;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Content handler for footnotes.
 */
public class FootnoteContentHandler extends AbstractCustomContentHandler {


	/**
	 * Element name that marks a footnote node; getID returns it, and both numbering loops compare
	 * child element names against it.
	 */
	public static final String NODE_NAME_FOOTNOTE = "$footnote$";

	/**
	 * FootnoteEditor matches a processing instruction's target and trimmed data against this to
	 * decide where the footnote number goes in the displayed text.
	 */
	public static final FootnoteNumberProcessingInstr NUMBER_PROCESSING_INSTR = new FootnoteNumberProcessingInstr("Nr", "ACE", "4");

	private RichTextEditorDef editDef;


	public FootnoteContentHandler(RichTextEditorDef editDef) {
		this.editDef = editDef;
	}


	@Override
	public String getID() {
		return NODE_NAME_FOOTNOTE;
	}


	@Override
	public CustomContentHandler.Type getType() {
		return CustomContentHandler.Type.COMPONENT;
	}


	@Override
	public void dispose() {

	}


	@Override
	public JComponent createComponent(StructuredDocument document, StructureNode node, ElementTreeNode configItem,
			ElementContentNode content, boolean readOnly, int offset)
	{
		// Numbering is 1-based; with two footnotes starting before the offset, the loop below
		// raises this to 3.
		int footnoteNumber = 1;

		StructureNode rootNode = document.getRootNode();
		// Only direct children of the root node are scanned, so deeper footnote nodes are neither
		// counted nor renumbered.
		for (int index = 0; index < rootNode.getChildCount(); index++)
		{
			StructureNode childNode = rootNode.getChild(index);

			if (childNode.getElementName().equals(NODE_NAME_FOOTNOTE))
			{
				// A footnote starting exactly at the offset falls into the else branch, so it is
				// shifted up rather than counted.
				if (childNode.getStartOffset() < offset)
				{
					footnoteNumber++;
				}
				else
				{
					// adjust num of following footnotes

					JComponent component = StructuredDocumentUtil.getCustomComponent(childNode);
					// A child without a component, or with a component of another type, keeps its
					// number.
					if (component != null && component instanceof FootnoteEditor)
					{
						FootnoteEditor footnoteEditor = (FootnoteEditor) component;
						footnoteEditor.changeFootnoteNumber(footnoteEditor.getFootnoteNumber() + 1);
					}
				}
			}
		}

		return new FootnoteEditor(editDef, document, node, content, footnoteNumber);
	}


	@Override
	public ElementContentNode getContent(StructuredDocument document, StructureNode node, int start, int end,
			JComponent component, Icon icon)
	{
		// Any other component type yields null content.
		if (component instanceof FootnoteEditor)
		{
			FootnoteEditor editor = (FootnoteEditor) component;

			return editor.getContent();
		}

		return null;
	}


	@Override
	public void setContent(JComponent component, Object cellID, ElementContentNode newContent) {
		// Any other component type is left unchanged.
		if (component instanceof FootnoteEditor)
		{
			FootnoteEditor footnoteEditor = (FootnoteEditor) component;
			footnoteEditor.setContent(newContent);
		}
	}


	@Override
	public void handleNodeRemoved(StructuredDocument document, StructureNode node, JComponent customComponent) {

		// Every root-level footnote starting at or after this offset loses one; removing footnote
		// 2 of 4 turns 3 and 4 into 2 and 3.
		int offset = node.getStartOffset();

		StructureNode rootNode = document.getRootNode();
		for (int index = 0; index < rootNode.getChildCount(); index++)
		{
			StructureNode childNode = rootNode.getChild(index);

			if (childNode.getElementName().equals(NODE_NAME_FOOTNOTE) && childNode.getStartOffset() >= offset)
			{
				// adjust num of following footnotes

				JComponent component = StructuredDocumentUtil.getCustomComponent(childNode);
				if (component != null && component instanceof FootnoteEditor)
				{
					FootnoteEditor footnoteEditor = (FootnoteEditor) component;
					footnoteEditor.changeFootnoteNumber(footnoteEditor.getFootnoteNumber() - 1);
				}
			}
		}
	}

	/**
	 * Holds three public strings; only target and data are compared by FootnoteEditor, and data
	 * against the trimmed PI data.
	 */
	public static class FootnoteNumberProcessingInstr {

		public String displayName;
		public String target;
		public String data;

		public FootnoteNumberProcessingInstr(String name, String target, String data) {
			displayName = name;
			this.target = target;
			this.data = data;
		}
	}
}
