/*
 * Builds translation editors and their models, choosing rich-text or plain-text structure types
 * from one flag given at construction. The three editor methods differ only in the read-only
 * setting, toolbar and panel visibility, and the editor constructor flags. The two model methods
 * cast origModel to the type that matches the flag, so a model of the other kind fails with
 * ClassCastException. Segment models also get a fixed Dialog 12 display font.
 */
package com.evtator.client.support.applet.translationeditor;

import com.evtator.client.support.applet.richtexteditor.RichTextEditor;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorModel;
import com.evtator.client.support.applet.structureeditor.DefaultStructureEditorContext;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.PlainTextContentManager;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil;

import java.util.Collections;
import java.util.List;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Factory to create a translation editor and its model according to content type.
 *
 */
public class TranslationEditorFactory {

    /**
     * Fixed at construction; every method branches on it, and models and editors from one factory
     * therefore always match.
     */
    private final boolean isPlainText;

    public TranslationEditorFactory(boolean isPlainText) {
        this.isPlainText = isPlainText;
    }

    /**
     * Creates an editor to edit whole content documents.
     */
    public TranslationEditor createContentEditor() {
        if (! isPlainText) {
            // Content editor for rich text is read-only, with toolbar and bottom panel hidden.
            RichTextEditor editor = new RichTextEditor(null, true, true);
            editor.setToolbarVisible(false);
            editor.setBottomPanelVisible(false);
            return new RichTextTranslationEditor(editor);
        }
        else {
            StructureEditorContext context = new DefaultStructureEditorContext();
            // Differs from the segment and memory editors only in the last constructor flag, which
            // is false here.
            StructureEditor editor = new StructureEditor(context,
                    null, true, true, true, false);
            editor.setBottomPanelVisible(false);
            return new StructureTranslationEditor(editor);
        }
    }

    /**
     * Creates an editor to edit segment text.
     */
    public TranslationEditor createSegmentEditor(boolean readOnly) {
        if (! isPlainText) {
            // The caller's readOnly flag is passed through, and the paragraph style selector is
            // hidden.
            RichTextEditor editor = new RichTextEditor(null, readOnly, true);
            editor.setBottomPanelVisible(false);
            editor.setHideParagraphStyleSelector(true);
            return new RichTextTranslationEditor(editor);
        }
        else {
            StructureEditorContext context = new DefaultStructureEditorContext();
            StructureEditor editor = new StructureEditor(context,
                    null, readOnly, true, true, true);
            editor.setBottomPanelVisible(false);
            return new StructureTranslationEditor(editor);
        }
    }

    /**
     * Creates a read-only editor without toolbar for memory segments.
     */
    public TranslationEditor createMemorySegmentEditor() {
        if (! isPlainText) {
            // For rich text this matches the content editor: read-only, with toolbar and bottom
            // panel hidden.
            RichTextEditor editor = new RichTextEditor(null, true, true);
            editor.setBottomPanelVisible(false);
            editor.setToolbarVisible(false);
            return new RichTextTranslationEditor(editor);
        }
        else {
            StructureEditorContext context = new DefaultStructureEditorContext();
            StructureEditor editor = new StructureEditor(context,
                    null, true, true, true, true);
            editor.setBottomPanelVisible(false);
            return new StructureTranslationEditor(editor);
        }
    }

    /**
     * Creates the target model.
     * @param origModel the model of the orig content, this is used a base to create the target model
     * @return the model
     */
    public TranslationEditorModel createTargetModel(TranslationEditorModel origModel) {
        if (! isPlainText) {
            // The new model reuses the orig model's edit definition and starts from an empty
            // content node.
            RichTextEditorModel targetModel = new RichTextEditorModel(
                    ((RichTextEditorModel) origModel).getRichTextEditDef(),
                    false, null, null);
            targetModel.init(new ElementContentNode());
            return targetModel;
        }
        else {
            StructureEditDef editDef = ((StructureModel) origModel).getEditDef();
            // Plain-text models get no special Unicode characters.
            List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharacterList =
                    Collections.emptyList();
            StructureModel targetModel = new StructureModel(editDef,
                    new PlainTextContentManager(unicodeCharacterList),
                    null, null);
            if (origModel instanceof StructureModel) {
                // Copies the orig model's no-DTD setting onto the new model.
                targetModel.setNoDTD(((StructureModel) origModel).isNoDTD());
            }
            // Starts with a single empty element named after the edit definition's root element.
            targetModel.init(new ElementContentNode(editDef.getRootElementName()));
            return targetModel;
        }
    }

    /**
     * This method creates an editor model that contains no content and uses
     * a fixed display font.
     */
    public TranslationEditorModel createSegmentModel(TranslationEditorModel origModel) {
        // A new attribute set is built on every call and handed to the new model's document.
        SimpleAttributeSet segmentEditorDisplayFontAttributes = new SimpleAttributeSet();
        StyleConstants.setFontSize(segmentEditorDisplayFontAttributes, 12);
        StyleConstants.setFontFamily(segmentEditorDisplayFontAttributes, "Dialog");

        if (! isPlainText) {
            // The segment edit definition is derived from the orig model's definition by
            // TranslationUtil.
            RichTextEditorDef segmentEditDef = TranslationUtil.createSegmentRichTextEditorDef(
                    ((RichTextEditorModel) origModel).getRichTextEditDef());
            RichTextEditorModel segmentModel = new RichTextEditorModel(
                    segmentEditDef, false, null, null);
            segmentModel.init(new ElementContentNode());
            // For rich text the font goes on the document of the wrapped structure model.
            segmentModel.getStructureModel().getStructuredDocument().
                    setFixedDisplayFontAttributes(segmentEditorDisplayFontAttributes);
            return segmentModel;
        }
        else {
            StructureEditDef editDef = ((StructureModel) origModel).getEditDef();
            List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharacterList =
                    Collections.emptyList();
            StructureModel segmentModel = new StructureModel(editDef,
                    new PlainTextContentManager(unicodeCharacterList),
                    null, null);
            if (origModel instanceof StructureModel) {
                segmentModel.setNoDTD(((StructureModel) origModel).isNoDTD());
            }
            segmentModel.init(new ElementContentNode(editDef.getRootElementName()));
            segmentModel.getStructuredDocument().
                    setFixedDisplayFontAttributes(segmentEditorDisplayFontAttributes);
            return segmentModel;
        }
    }
}
