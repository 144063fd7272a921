package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;

import java.util.Arrays;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * A style created by changing attributes of a style.
 */
public class ModifiedStyle extends Style {

    /** the base style */
    private final Style baseStyle;
    /** the additional attributes representing the modifications to the base style */
    private final AttributeSet addAttributes;

    /** the next id to assign */
    private static int nextStyleId = 0;

    /**
     * Constructor.
     */
    protected ModifiedStyle(Style baseStyle, ElementTreeNode configNode, AttributeSet addAttributes) {
        // The name is the base style name plus "+", and the attribute set starts empty so the base
        // attributes are reached through the resolve parent instead of being copied.
        super(baseStyleName(baseStyle) + "+", null, new SimpleAttributeSet(), configNode);
        this.baseStyle = baseStyle;
        this.addAttributes = addAttributes;
        if (baseStyle != null) {
            // Attributes not set here resolve through the base style; a null base leaves no
            // parent, so only the added attributes apply.
            getMutableAttributeSet().setResolveParent(baseStyle);
        }
        getMutableAttributeSet().addAttributes(addAttributes);
        // we add an id to guarantee uniqueness / avoid collisions by the hashCode of the attributes
        getMutableAttributeSet().addAttribute(ID_ATTRIBUTE, nextStyleId++);
    }

    /** Returns the base style name for a given base style. */
    private static String baseStyleName(Style baseStyle) {
        return baseStyle != null ? baseStyle.getName() : "null";
    }

    /**
     * Creates a new style.
     */
    public static ModifiedStyle create(Style baseStyle, ElementTreeNode configNode, AttributeSet addAttributes) {
        // baseStyle must not be null here. If it is already custom, its config is merged with the
        // new one and its own base is used, so modified styles never chain more than one level
        // deep.
        if (baseStyle.isCustomStyle()) {
            // base style is already custom style, simplify to a style based on its base style
            ElementTreeNode newConfigNode = baseStyle.getConfigNode().copySubtree();
            // Attributes of the new config node overwrite those copied from the old custom style.
            newConfigNode.putAttributes(configNode.getAttributes());
            baseStyle = baseStyle.getBaseStyle();
            configNode = newConfigNode;
        }

        ModifiedStyle style = new ModifiedStyle(baseStyle, configNode, addAttributes);
        // The style is checked before it is returned, so callers never get a style that has not
        // passed check().
        style.check();
        return style;
    }

    /** Returns the additional attributes representing the modifications to the base style. */
    public AttributeSet getAddAttributes() {
        return addAttributes;
    }

    /** Returns the base style. */
    @Override
    public Style getBaseStyle() {
        return baseStyle;
    }

    /**
     * Returns the attribute set.
     */
    private MutableAttributeSet getMutableAttributeSet() {
        return (MutableAttributeSet) attributeSet;
    }

    @Override
    public boolean isCustomStyle() {
        return true;
    }

    /**
     * An ElementTreeNode wrapper class comparing nodes by their XML content.
     */
    private class ElementTreeNodeWrapper {

        /** the node */
        public final ElementTreeNode node;

        /**
         * Constructor.
         */
        public ElementTreeNodeWrapper(ElementTreeNode node) {
            this.node = node;
        }

        @Override
        public int hashCode() {
            // The hash comes from the node's XML content, so two distinct but equal nodes give the
            // same hash, matching equals.
            return ElementTreeNode.hashCode(node);
        }

        @Override
        public boolean equals(Object obj) {
            if ((obj != null) && (obj instanceof ElementTreeNodeWrapper other)) {
                return ElementTreeNode.isEqual(node, other.node);
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        // baseStyle must be non-null here. A style created with a null base fails in this method.
        int result = baseStyle.hashCode();
        if (styleHash != null) {
            result = 31 * result + Arrays.hashCode(styleHash);
        }
        return result;
    }

    @Override
    public AttributeSet copyAttributes() {
        // The style is returned itself, not a copy, so callers share this instance.
        return this;
    }

    @Override
    public String toString() {
        return "ModifiedStyle based on " + baseStyle + " [" + getAttribute(ID_ATTRIBUTE) + "]";
    }
}
