/*
 * Builds a character style that layers a Swing icon attribute over a base style and carries an
 * element tree node next to it. The static create method is the only way in: it constructs the
 * style and runs check() on it before returning. The ExtendedCharacterStyle create(Style) method
 * builds a fresh instance over another character style, passing node.copySubtree() and the same
 * icon. Logical style, custom-style and config-node queries all go through the base style's
 * logical style.
 */
package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;

import javax.swing.Icon;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A <code>CharacterStyle</code> that represents an
 * <code>AtomicElement</code>. The style contains the tree node of the
 * element.
 */

public class AtomicElementCharacterStyle extends ModifiedStyle implements ExtendedCharacterStyle {

    private ElementTreeNode node;
    private Icon icon;

    private AtomicElementCharacterStyle(
        ElementTreeNode node, Style baseCharacterStyle,
        Icon icon)
    {
        // The null middle argument means no ICML config attributes come from the node; the only
        // added attribute is the icon.
        super(baseCharacterStyle,
            null,  // attributes not taken from the ElementTreeNode
            createAddAttributes(icon));
        this.node = node;
        this.icon = icon;
    }

    private static AttributeSet createAddAttributes(Icon icon) {
        SimpleAttributeSet as = new SimpleAttributeSet();
        StyleConstants.setIcon(as, icon);
        return as;
    }

    public static AtomicElementCharacterStyle create(
        ElementTreeNode node, Style baseCharacterStyle,
        Icon icon)
    {
        AtomicElementCharacterStyle style = new AtomicElementCharacterStyle(
            node, baseCharacterStyle, icon
        );
        style.check();
        return style;
    }

    public ElementTreeNode getElementTreeNode() {
        return node;
    }

    public Icon getIcon() {
        return icon;
    }

    /* (non-Javadoc)
     * @see com.evtator.client.support.applet.richtexteditor.ExtendedCharacterStyle#create(com.evtator.client.support.applet.richtexteditor.Style)
     */
    public Style create(Style characterStyle) {
        // Passes node.copySubtree() rather than node itself, so the new style is not handed this
        // style's node object.
        return create(node.copySubtree(), characterStyle, icon);
    }

    public Style getLogicalStyle() {
        // A style with no base has no logical style, and isCustomStyle then reports false.
        if (getBaseStyle() == null) {
            return null;
        } else {
            return getBaseStyle().getLogicalStyle();
        }
    }

    public boolean isCustomStyle() {
        if (getLogicalStyle() == null)
            return false;
        return getLogicalStyle().isCustomStyle();
    }
    public ElementTreeNode getConfigNode() {
        // Requires a base style whose logical style is not null; there is no null check on this
        // path.
        return getLogicalStyle().getConfigNode();
    }

    /* (non-Javadoc)
     * @see com.evtator.client.support.applet.richtexteditor.ModifiedStyle#isEqual(javax.swing.text.AttributeSet)
     */
    public boolean isEqual(AttributeSet attr) {
        // Returns false for every argument, so no attribute set is ever reported equal to this
        // style.
        return false;
    }

    public String toString() {
        return "AtomicElementCharacterStyle based on: " + getBaseStyle();
    }
}
