package com.evtator.client.uisupport.xmleditor2;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.util.HashMap;
import java.util.Map;

/**
 * XMLDialogPart manages a xe:part element of the editor XML definition.
 *
 */
public final class XMLDialogPart implements XMLConfig {

    /** xe:part XML node */
    public final AXml xml;

    // styles not defined in this part are looked up in the editor definition
    private final XMLEditorDef editorDef;
    /**
     * Keyed by style name; a later style with the same name replaces the earlier one.
     */
    private final Map<String, StyleDef> styleMap;
    /**
     * Keyed by the widget name from a style's default-for; a later style replaces the earlier one.
     */
    private final Map<String, StyleDef> defaultForStyleMap;

    private AXml[] paramSlot;

    /**
     * Create dialog part from given xe:part XML.
     *
     * @param editorDef
     * @param xml       a xe:part XML node
     */
    XMLDialogPart(XMLEditorDef editorDef, AXml xml) {
        this.xml = xml;
        this.editorDef = editorDef;
        styleMap = new HashMap<>();
        defaultForStyleMap = new HashMap<>();

        // Runs before the style defs are read, so expressions in the part XML are wrapped first.
        XMLEditor.wrapExpressionsRecursive(xml);

        AXml stylesNd = xml.find("xe:style-defs");
        if (stylesNd != null) {
            // Reads style-defs from this part; styles land in this part's maps through
            // addStyleDef, not in the editor definition.
            XMLEditorDef.createStyleDefs(xml, this);
            // Parent styles resolve through this part, so a parent missing here is looked up in
            // the editor definition.
            StyleDef.resolveParentStyles(styleMap.values(), this);
        }
    }

    /**
     * Shares the style maps by reference: a style added through any instance is visible to all
     * instances of the same part. The param slot is not shared and starts out null.
     */
    private XMLDialogPart(XMLDialogPart o) { // for instance()
        this.xml = o.xml;
        this.editorDef = o.editorDef;
        this.styleMap = o.styleMap;
        this.defaultForStyleMap = o.defaultForStyleMap;
    }

    /**
     * Returns an instance of this {@code XMLDialogPart} which shares the style definitions.
     */
    public XMLDialogPart instance() {
        return new XMLDialogPart(this);
    }

    /**
     * Returns `true` if dialog part should be embedded in a scroll pane (also default).
     *
     * @return flag true or false
     * @see XMLEditor.Properties#WITH_SCROLLPANE
     */
    public boolean isWithScrollpane() {
        return XMLEditor.getBooleanAttr(xml, "scrollpane", true);
    }

    public AXml[] getParamSlot() {
        return paramSlot;
    }

    void setParamSlot(AXml[] paramSlot) {
        this.paramSlot = paramSlot;
    }

    public AXml getXml() {
        return xml;
    }

    /**
     * Gets key of this dialog part if available which is the unique value of the `xe:part`'s `@id`.
     *
     * @return key or `null`
     */
    public String getDialogKey() {
        return xml.getAttr("id");
    }

    /** {@inheritDoc} */
    @Override
    public CompensationValues getCompensationValues() {
        return editorDef.getCompensationValues();
    }

    /** {@inheritDoc} */
    @Override
    public StyleDef getStyleDef(String name) {
        // A style defined in this part hides an editor-wide style of the same name.
        StyleDef style = styleMap.get(name);
        if (style == null) {
            style = editorDef.getStyleDef(name);
        }
        return style;
    }

    /** {@inheritDoc} */
    @Override
    public StyleDef getDefaultStyleDefFor(String widgetName) {
        StyleDef style = defaultForStyleMap.get(widgetName);
        if (style == null) {
            style = editorDef.getDefaultStyleDefFor(widgetName);
        }
        return style;
    }

    /** {@inheritDoc} */
    @Override
    public void addStyleDef(StyleDef style) {
        styleMap.put(style.getName(), style);
        if (style.getDefaultFor() != null) {
            defaultForStyleMap.put(style.getDefaultFor(), style);
        }
    }

    /**
     * Gets param config (`xe:param` node).
     *
     * @return param node or `null`
     */
    AXml getParamNode() {
        return xml.find("xe:param");
    }

    /**
     * Initializes the dialog part.
     *
     * An `init-script` or `inititems` are also executed as well.
     *
     * @param parentWidget most top level widget like {@code XMLEditorWidget} of the top-level widgets page
     * @param xmlEditor    owning editor
     * @param paramSlot    optional parameter slot
     */
    void initDialogPart(XMLWidget parentWidget, XMLEditor xmlEditor, AXml paramSlot) {
        AXml script;
        // The slot context is switched for the whole initialization and restored in finally, even
        // when a script throws.
        WidgetModel.SlotContext context = parentWidget.model.setSlotContext();
        try {
            // 1) set parameter
            if (paramSlot != null) {
                // An explicit param slot replaces whatever "param" slot the editor already holds.
                xmlEditor.putSlot("param", new AXml[]{paramSlot});
            } else {
                AXml[] paramSlots = xmlEditor.getSlot("param");
                if (paramSlots != null) {
                    // Only the first element of an existing "param" slot is used; an empty array
                    // would throw here.
                    paramSlot = paramSlots[0];
                }
            }

            if (paramSlot != null) {
                // Expressions are evaluated in place and replace the attribute values, so a later
                // call finds plain values and does nothing more.
                evaluateAllExpressions(paramSlot);
            }

            // 2) execute init-script
            script = xml.find("xe:init-script");
            if (script != null) {
                XMLEditor.logger.info("evaluate init script for dialogPart \"" + getDialogKey() + "\"");
                xmlEditor.evalBeanshellExpr(script.get(""));
            }

            // 3) execute inititems-expressions
            if (xml.find("xe:inititems") != null) {
                // Init items are applied to every content XML, in order.
                for (AXml contentXml : xmlEditor.getContentXml()) {
                    xmlEditor.applyInitItems(contentXml, xml);
                }
            }
        } finally {
            parentWidget.model.restoreSlotContext(context);
        }
    }

    /**
     * Evaluates all expression on given parameter XML and it's descendants.
     *
     * @param paramXml
     */
    void evaluateAllExpressions(AXml paramXml) {
        // 1) evaluate expressions on this param XML
        for (Node attr : paramXml.getAttributes()) {
            Object value = attr.getNodeValueObject();
            if (value instanceof XMLEditorExprEvaluator.ExprWrapper) {
                // evaluate and store value
                value = WidgetModel.evalExpr(value);
                // The attribute now holds the result, which may be null; the expression itself is
                // gone.
                attr.setNodeValue(value);
            }
        }

        // 2) descend into children
        for (AXml childXml : paramXml.findAll()) {
            evaluateAllExpressions(childXml);
        }
    }
}
