/*
 * Describes rich text content held as several story models plus an ICML element tree, and builds
 * RichTextEditorComponent editors over those same models. Change tracking and commit both work
 * through each model's undo buffer, and export merges the models back into the stored document
 * tree.
 */
package com.evtator.client.support.applet.contenteditor;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.ICMLExport;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorModel;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;

import java.util.List;

public class RichTextEditorType implements ContentEditorType {
	
	public static final String MIMETYPE_INCOPY_INTERCHANGE = "application/x-incopy-interchange";
	
	private final ElementTreeNode icmlDocument;
	private final RichTextEditorModel[] richTextEditorModels;
	
	public RichTextEditorType(ElementTreeNode icmlDocument, RichTextEditorModel[] richTextEditorModels) {
		this.icmlDocument = icmlDocument;
		this.richTextEditorModels = richTextEditorModels;
	}

	@Override
	public String getID() {
		return "richtext";
	}
	
	@Override
	public String getMimetypeName() {
		return MIMETYPE_INCOPY_INTERCHANGE;
	}

	@Override
	public boolean isChanged() {
		// Returns true at the first changed buffer; an empty model array yields false.
		for (RichTextEditorModel rtem : richTextEditorModels) {
			if (rtem.getStructureModel().getUndoRedoBuffer().isChanged()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ElementTreeNode getContentForExport(boolean checkContentIsValid) {
		// Builds a new ICMLExport for each call and ignores checkContentIsValid.
		ICMLExport icmlExport = new ICMLExport(false);
		final ElementTreeNode exportDocument = icmlExport.exportNormStories(icmlDocument, richTextEditorModels);
		return exportDocument;
	}

	@Override
	public void handleCommit() {
		// Resets every model's undo buffer, and that buffer state is what isChanged reads.
		for (RichTextEditorModel rtem : richTextEditorModels) {
			rtem.getStructureModel().getUndoRedoBuffer().reset();
		}
	}
	
	@Override
	public RichTextEditorComponent createEditorComponent(boolean readOnly, String assetLanguage) {
		return new RichTextEditorComponent(richTextEditorModels, readOnly, assetLanguage);
	}

	@Override
	public List<CustomContentHandler.ChildAssetInfo> getChildAssetInfos() {
		// Returns null, not an empty list, so callers must handle null.
		return null;
	}

	@Override
	public String getAppName() {
		return Resources.getLocalizedString("incopy-editor-app-name");
	}
	
}
