package com.evtator.client.uisupport.xmleditor2;

import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.awt.Font;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Style definition as defined in XML style definitions.
 */
public final class StyleDef {
    /**
     * The logger name refers to the xmleditor package, not xmleditor2, so logging configuration
     * must target that name.
     */
    private static final Logger logger = Logger.getLogger("com.evtator.client.uisupport.xmleditor.StyleDef");

    /**
     * Only these names are copied into widget and label style definitions by
     * createStyleDefsForWidgetAndLabel. Any other attribute on a widget element is ignored for
     * styling.
     */
    private static final Set<String> styleAttrNames = new HashSet<String>();

    static {
        styleAttrNames.add("color");
        styleAttrNames.add("background-color");
        styleAttrNames.add("font-family");
        styleAttrNames.add("font-size");
        styleAttrNames.add("font-style");
        styleAttrNames.add("font-weight");
        styleAttrNames.add("margin");
        styleAttrNames.add("margin-top");
        styleAttrNames.add("margin-left");
        styleAttrNames.add("margin-bottom");
        styleAttrNames.add("margin-right");
        styleAttrNames.add("border-width");
        styleAttrNames.add("border-width-top");
        styleAttrNames.add("border-width-left");
        styleAttrNames.add("border-width-bottom");
        styleAttrNames.add("border-width-right");
        styleAttrNames.add("border-color");
        styleAttrNames.add("padding");
        styleAttrNames.add("padding-top");
        styleAttrNames.add("padding-left");
        styleAttrNames.add("padding-bottom");
        styleAttrNames.add("padding-right");
        styleAttrNames.add("width");
        styleAttrNames.add("height");
        styleAttrNames.add("prefwidth");
        styleAttrNames.add("prefheight");
        styleAttrNames.add("minwidth");
        styleAttrNames.add("minheight");
        styleAttrNames.add("maxwidth");
        styleAttrNames.add("maxheight");
        styleAttrNames.add("text-align");
    }

    private String name;
    private String parentName;
    private StyleDef parentStyle;
    private String defaultFor;
    private Map<String, String> attributeMap = new HashMap<String, String>();

    /**
     * Creates a style definition for given XML style definition.
     */
    public StyleDef(AXml xml) {
        // The attributes name, default-for and style are metadata. Every other non-null attribute
        // becomes a style attribute, with no filtering against styleAttrNames.
        for (Node attr : xml.getAttributes()) {
            final String name = attr.getNodeName();
            final Object value = attr.getNodeValueObject();
            if (name != null && value != null) {
                if ("name".equals(name)) {
                    this.name = value.toString();
                } else if ("default-for".equals(name)) {
                    this.defaultFor = value.toString();
                } else if ("style".equals(name)) {
                    this.parentName = value.toString();
                } else {
                    this.attributeMap.put(name, value.toString());
                }
            }
        }
        // Null values are skipped above, so a name attribute whose value is null also triggers
        // this failure.
        Check.notNull(name, "required name attribute missing for style", new Object[0]);
    }

    /**
     * Used for synthetic per-widget definitions. These have no name check and no default-for
     * value.
     */
    private StyleDef(String name) {
        this.name = name;
    }

    /**
     * Returns the name of this style definition.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the name of the parent style (or <code>null</code> if none).
     */
    String getParentStyleName() {
        return parentName;
    }

    /**
     * Returns the parent style definition or <code>null</code> if none.
     */
    public StyleDef getParentStyle() {
        return parentStyle;
    }

    /**
     * Returns the widget name this style definition is default for (or <code>null</code> if not default).
     */
    String getDefaultFor() {
        return defaultFor;
    }

    void setParentStyle(StyleDef parentStyle) {
        // Allows the parent to be set only once. resolveParentStyle(XMLConfig) assigns the field
        // directly and bypasses this check.
        Check.isNull(this.parentStyle, "parent style already set for style \"{0}\"", new Object[]{name});
        this.parentStyle = parentStyle;
    }

    /**
     * Looks the attribute up in this definition first, then walks up the parent chain. A cycle
     * among parent styles would recurse without end.
     */
    String getStyleAttr(String attrName) {
        String attrValue = attributeMap.get(attrName);
        if (attrValue == null && parentStyle != null) {
            attrValue = parentStyle.getStyleAttr(attrName);
        }
        return attrValue;
    }

    /**
     * Creates a style for this style definition.
     * <p>
     * Creating a style does not resolve the style's parent style.  This must be done beforehand by calling
     * {@link #resolveParentStyle}.
     */
    public Style createStyle(Font defaultFont, CompensationValues compensationValues) {return new Style(this, defaultFont, compensationValues);}

    /**
     * Creates style definitions for given widget XML definition.
     */
    public static StyleDefPair createStyleDefsForWidgetAndLabel(AXml xml) {
        // Widget definitions get synthetic names such as "style-of:editfield". A label style
        // exists only when a label attribute is present; otherwise labelStyleDef stays null.
        final String widgetName = xml.getNodeName();
        boolean hasLabel = xml.getAttr("label") != null;

        StyleDefPair styleDefs = new StyleDefPair();
        styleDefs.widgetStyleDef = new StyleDef("style-of:" + widgetName);
        if (hasLabel) {
            styleDefs.labelStyleDef = new StyleDef("label-style-of:" + widgetName);
        }

        for (Node attr : xml.getAttributes()) {
            String name = attr.getNodeName();
            final Object ovalue = attr.getNodeValueObject();
            if (name != null && ovalue != null) {
                // The style attribute names the parent style of the widget definition; it is not
                // copied as a style attribute.
                if (name.equals("style")) {
                    String value = ovalue.toString();
                    if (value != null) {
                        styleDefs.widgetStyleDef.parentName = value;
                    }
                } else if ("label-style".equals(name)) {
                    if (hasLabel) {
                        String value = ovalue.toString();
                        if (value != null) {
                            styleDefs.labelStyleDef.parentName = value;
                        }
                    }
                } else if ("label-gap".equals(name)) {
                    if (hasLabel) {
                        String value = ovalue.toString();
                        if (value != null) {
                            styleDefs.labelStyleDef.attributeMap.put(name, value);
                        }
                    }
                } else if (hasLabel && name.startsWith("label")) {
                    if (name.startsWith("label-")) {
                        name = name.substring(6); // "label-xyz" becomes "xyz"
                    }
                    if (styleAttrNames.contains(name)) {
                        String value = ovalue.toString();
                        if (value != null) {
                            styleDefs.labelStyleDef.attributeMap.put(name, value);
                        }
                    }
                } else if (styleAttrNames.contains(name)) {
                    String value = ovalue.toString();
                    if (value != null) {
                        styleDefs.widgetStyleDef.attributeMap.put(name, value);
                    }
                }
            }
        }
        return styleDefs;
    }

    /**
     * Resolves the parent styles for given collection of style definitions.
     */
    static void resolveParentStyles(Collection<StyleDef> styleDefs, XMLConfig config) {
        // Each definition is resolved independently. A missing parent only logs a warning and
        // leaves that definition without a parent.
        for (StyleDef styleDef : styleDefs) {
            styleDef.resolveParentStyle(config);
        }
    }
    
    void resolveParentStyle(XMLConfig config) {
        if (parentName != null) {
            StyleDef parentStyleDef = config.getStyleDef(parentName);
            if (parentStyleDef != null) {
                // Assigns the field directly, without the single-set check, so calling this again
                // just replaces the parent.
                this.parentStyle = parentStyleDef;
            } else {
                logger.warning("style \""+this.name+"\": parent style with name \""+parentName+"\" not found");
            }
        }
    }

    /**
     * Resolves the parent style definition for given style definition.
     * <p>
     * Uses parent style name of style definition if set.  Otherwise, uses the default style definition of the given
     * widget name. If none is set, uses the style named "". If still none is set, no parent style is set.
     */
    public static void resolveParentStyle(String widgetName, StyleDef styleDef, XMLConfig config) {
        // An explicit parent name takes priority. If that name is not found, the code does not
        // fall back to a default style.
        if (styleDef.getParentStyleName() != null) {
            styleDef.resolveParentStyle(config);
        } else {
            // The lookup order is: the widget's default style, then the style named "". If neither
            // exists, the definition stays without a parent.
            StyleDef parent = config.getDefaultStyleDefFor(widgetName);
            if (parent == null) {
                parent = config.getStyleDef("");
            }
            if (parent != null) {
                styleDef.setParentStyle(parent);
            }
        }
    }

    /**
     * Creates a default style for the given widget.  If no default style definition can be found by the given widget
     * name, a style definition with name "" is used.
     *
     * @param widget the XMLWidget to get style attributes from.
     * @param config the XMLConfig that defines default styles.
     */
    public static Style createDefaultStyleFor(XMLWidget widget, XMLConfig config) {
        return createDefaultStyleFor(widget.getName(), widget, config);
    }

    /**
     * Creates a default style for the given widget.  If no default style definition can be found by the given widget
     * name, a style definition with name "" is used.
     *
     * @param widgetName the name of the widget to find the default style for.
     * @param widget the widget to use for the default font.
     * @param config the XMLConfig that defines default styles.
     */
    public static Style createDefaultStyleFor(String widgetName, XMLWidget widget, XMLConfig config) {
        StyleDef styleDef = config.getDefaultStyleDefFor(widgetName);
        if (styleDef == null) {
            styleDef = config.getStyleDef("");
            // The style named "" must be defined in the config; without it, any widget lacking its
            // own default style fails here.
            Check.notNull(styleDef, "internal error: default style \"\" is not defined", new Object[0]);
        }
        return styleDef.createStyle(widget.getDefaultFont(), config.getCompensationValues());
    }

    public static final class StyleDefPair {
        public StyleDef widgetStyleDef;
        public StyleDef labelStyleDef;
    }

    @Override
    public String toString() {
        return "[name=" + name + ", parent=" + parentName + ", defaultFor=" + defaultFor + " " + attributeMap + "]";
    }
}
