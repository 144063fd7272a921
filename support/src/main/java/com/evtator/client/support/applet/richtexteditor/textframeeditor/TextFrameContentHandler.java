/*
 * Plugs text frames into the structured document editor as component-type custom content with the
 * ID "textframe". createComponent builds a TextFrameEditor for a node, and later calls to read or
 * replace content and to fetch statistics reach that same editor by casting the component back.
 * The document's scale and show-special-characters options are read once when the component is
 * created. Special characters stay hidden when that option has no value.
 */
package com.evtator.client.support.applet.richtexteditor.textframeeditor;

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

public class TextFrameContentHandler extends AbstractCustomContentHandler {

    public static final String NODE_NAME_TEXTFRAME = "$textframe$";
    public static final String ATTR_NAME_STORYID = "$storyID$";
    /**
     * Holds the frame's render width; TextFrameEditor reads it as an int and uses 200 when the
     * attribute is absent.
     */
    public static final String ATTR_NAME_WIDTH = "$width$";
    public static final String ATTR_NAME_ORIG_CONTENT = "$orig_content$";


    private static final String ID = "textframe";
    /**
     * Editor definition handed unchanged to every TextFrameEditor this handler creates.
     */
    private final RichTextEditorDef editDef;

    public TextFrameContentHandler(RichTextEditorDef editDef) {
        this.editDef = editDef;
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public CustomContentHandler.Type getType() {
        return CustomContentHandler.Type.COMPONENT;
    }

    @Override
    public JComponent createComponent(StructuredDocument document, StructureNode node, ElementTreeNode configItem, ElementContentNode content, boolean readOnly, int offset) {
        // A later change to the scale or special-characters option does not reach an editor that
        // already exists, because both values are passed once here.
        return new TextFrameEditor(editDef, node, document, readOnly, document.getScaleOption().getValue(), document.getShowSpecialCharactersOption().getValue(Boolean.FALSE).booleanValue(), content);
    }

    @Override
    public Style getParagraphStyle(StructuredDocument document, StructureNode node, ElementTreeNode configItem, ElementContentNode content) {
        return content.getParagraphStyle();
    }

    @Override
    public ElementContentNode getContent(StructuredDocument document, StructureNode node, int rangeStart, int rangeEnd, JComponent component, Icon icon) {
        // The range and icon arguments are not consulted; the whole content held by the editor is
        // returned, so the component must be one created by createComponent.
        return ((TextFrameEditor)component).getContent();
    }

    @Override
    public void setContent(JComponent component, Object cellID, ElementContentNode content) {
        TextFrameEditor textFrameEditor = (TextFrameEditor)component;
        textFrameEditor.setContent(content);
    }

    @Override
    public StatisticsInfo getStatisticsInfo(StructuredDocument document, StructureNode node) {
        // The node's custom component must be a TextFrameEditor, or the cast fails.
        TextFrameEditor textFrameEditor = (TextFrameEditor)StructuredDocumentUtil.getCustomComponent(node);
        return textFrameEditor.getStatisticsInfo();
    }

    @Override
    public void dispose() {
    }

}
