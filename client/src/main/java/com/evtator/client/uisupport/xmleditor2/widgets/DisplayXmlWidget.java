/*
 * Shows XML as text in a non-editable, non-wrapping text area inside a scroll pane. Each
 * constructor reads the optional "value" attribute through createExpr. When that attribute is
 * present, createComponents evaluates it as an expression and prints every resulting node.
 * Otherwise it prints the node that the "source" attribute finds in the editor's first content
 * XML. The "format" attribute, true by default, chooses pretty-printed over plain output, and
 * "rows" sets the visible height. The text is built only while components are created, and never
 * in headless mode.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.uisupport.xmleditor2.Constraints;
import com.evtator.client.uisupport.xmleditor2.Style;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.xpath.XPathType;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JTextArea;

/**
 * Displays XML in a read-only text area.
 */
public class DisplayXmlWidget extends XMLWidget {
    /**
     * Font of a freshly made JTextArea, taken once when the class loads and returned by
     * getDefaultFont.
     */
    private static final Font DEFAULT_FONT = (new JTextArea()).getFont();

    private JTextArea textArea;
    private EScrollPane scrollPane;
    private boolean isValueSelect;
    /**
     * Set by createExpr only when the "value" attribute holds an ExprWrapper; it stays null
     * otherwise.
     */
    XMLEditorExprEvaluator.ExprWrapper exprWrapper;

    /**
     * Display xml-pretty-print in textarea.
     */
    public DisplayXmlWidget(final AXml widgetXml, final XMLEditor xmlEditor, final XMLDialogPart dialogPart, final WidgetModel model, final Style style, final Constraints constraints) {
        super("displayxml", widgetXml, xmlEditor, dialogPart, model, false);
        createExpr(widgetXml);
    }

    /**
     * Display xml-pretty-print in textarea.
     */
    public DisplayXmlWidget(final AXml widgetXml, final XMLEditor xmlEditor, final XMLDialogPart dialogPart, final WidgetModel model) {
        super("displayxml", widgetXml, xmlEditor, dialogPart, model, false);
        createExpr(widgetXml);
    }

    @Override
    protected LabelAlign getDefaultLabelAlign() {
        return LabelAlign.LEFT_TOP;
    }

    @Override
    protected void updateContent(final boolean ignoreSelf) {
        super.updateContent(ignoreSelf);
    }

    @Override
    protected void createComponents() {
        if (xmlEditor.isHeadless()) {
            return;
        }
        // Stays empty when evaluation fails, the result is null, or the source path finds nothing,
        // so the area then shows no text.
        String content = "";
        if (isValueSelect) {
            try {
                Object result = exprWrapper.eval();
                if (result != null) {
                    // The result is converted to nodes and copied into a list so that an empty
                    // result can be detected and logged; the empty text is still shown.
                    Iterable<AXml> nodeset = XPathType.toAXmls(result);
                    ArrayList<AXml> xmlList = new ArrayList<>();
                    for (AXml axml : nodeset) {
                        xmlList.add(axml);
                    }
                    if (xmlList.isEmpty()) {
                        logger.warning("the evaluation of expression " + exprWrapper.getExpr().toString() + " get back the empty result");
                    }
                    AXml[] xmlValues = xmlList.toArray(new AXml[xmlList.size()]);
                    StringBuilder buf = new StringBuilder();
                    for (AXml xmlOne : xmlValues) {
                        if (widgetXml.getAttrBoolean("format", true)) {
                            buf.append(xmlOne.toStringPretty());
                        } else {
                            buf.append(xmlOne.toString());
                        }
                        // Each node is followed by CRLF, so two nodes A and B give "A\r\nB\r\n".
                        buf.append("\r\n");
                    }
                    content = buf.toString();
                } else {
                    logger.warning("Result of expression is null: " + "\"" + exprWrapper.getExpr().toString());
                }
            } catch (Exception e) {
                logger.warning("cannot evaluate expression " + "\"" + (exprWrapper != null ? exprWrapper.getExpr().toString() : "null") + "\": " + e.getMessage());
            }

        } else {
            // Only the first content XML is searched, and the source path is looked up again for
            // each use.
            if (xmlEditor.getContentXml()[0].find(widgetXml.getAttr("source")) != null) {
                if (widgetXml.getAttrBoolean("format", true)) {
                    content = xmlEditor.getContentXml()[0].find(widgetXml.getAttr("source")).toStringPretty();
                } else {
                    content = xmlEditor.getContentXml()[0].find(widgetXml.getAttr("source")).toString();
                }
            }
        }

        int rows = widgetXml.getAttrInt("rows", 4);
        // Zero columns lets the area take its preferred width from the text itself; rows defaults
        // to 4.
        textArea = new JTextArea(content, rows, 0);
        textArea.setLineWrap(false);
        textArea.setEditable(false);
        scrollPane = new EScrollPane(textArea);

        // The scroll pane is the component placed in the layout, while colors and font go to the
        // text area and borders go to the scroll pane.
        component = scrollPane;
        widgetComponent = textArea;
        applyColorStyles(textArea);
        applyFontStyle(textArea);
        applyBorderStyles(scrollPane);
    }

    @Override
    public void destroy(final boolean fromTree) {
        super.destroy(fromTree);
    }

    @Override
    protected void renderWidgetState(final Value value, final boolean reevaluateEnabledStates) {
        // Always passes false, so enabled states are never reevaluated here, whatever the caller
        // asked.
        super.renderWidgetState(value, false);
    }

    @Override
    public Font getDefaultFont() {
        return DEFAULT_FONT;
    }

    private void createExpr(final AXml widgetXml) {
        Object value = widgetXml.getAttrObject("value");
        // The attribute's presence alone selects expression mode, even if the cast below fails.
        isValueSelect = (value != null);
        if (isValueSelect) {
            try {
                exprWrapper = (XMLEditorExprEvaluator.ExprWrapper)value;
            } catch (Exception e) {
                exprWrapper = null;
            }
        }
    }

}
