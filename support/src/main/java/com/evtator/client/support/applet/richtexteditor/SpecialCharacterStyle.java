/*
 * Wraps a character style so that text styled with it carries an icon plus optional extra
 * attributes. The icon and extra attributes go to ModifiedStyle as added attributes. Logical,
 * custom and export questions are answered from the base style's logical style, so the wrapper
 * does not show up in them. The create factories unwrap an existing SpecialCharacterStyle before
 * wrapping, so the wrapper does not stack on itself.
 */
package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.structureeditor.impl.SpecialCharacters;
import com.evtator.client.support.applet.util.CSSwingUtilities;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Extension of ModifiedStyle to handle special character styles
 */
public class SpecialCharacterStyle extends ModifiedStyle implements ExtendedCharacterStyle {

    private Icon icon;
    private AttributeSet addAttributesOpt;

    private SpecialCharacterStyle(Style baseCharacterStyle, Icon icon, AttributeSet addAttributesOpt) {
        // The icon is set first and the optional attributes are merged over it, so an icon
        // attribute among them would replace the given icon.
        super(baseCharacterStyle, null, createAddAttributes(icon, addAttributesOpt));
        this.icon = icon;
        this.addAttributesOpt = addAttributesOpt;
    }

    private static AttributeSet createAddAttributes(Icon icon, AttributeSet addAttributesOpt) {
        SimpleAttributeSet as = new SimpleAttributeSet();
        StyleConstants.setIcon(as, icon);
        if (addAttributesOpt != null) {
            as.addAttributes(addAttributesOpt);
        }
        return as;
    }

    public static SpecialCharacterStyle create(Style baseCharacterStyle, Icon icon, AttributeSet addAttributes) {
        // Wrapping an existing special style first unwraps it to its logical style, so repeated
        // insertions do not build wrappers inside wrappers; check runs on every new instance.
        if (baseCharacterStyle instanceof SpecialCharacterStyle) {
            baseCharacterStyle = baseCharacterStyle.getLogicalStyle();
        }
        SpecialCharacterStyle style = new SpecialCharacterStyle(baseCharacterStyle, icon, addAttributes);
        style.check();
        return style;
    }

    /**
     * The icon is made by the given creator in the small system font, using a color obtained from
     * Colors with Color.BLUE as the argument, framed.
     */
    public static SpecialCharacterStyle create(Style baseCharacterStyle, SpecialCharacters.SpecialCharIconCreator iconCreator, AttributeSet addAttributes) {
        Color iconColor = Colors.getLookAndFeelForegroundColor(Color.BLUE);
        Icon icon = iconCreator.create(CSSwingUtilities.getSmallSystemFont(), iconColor, true);
        return create(baseCharacterStyle, icon, addAttributes);
    }

    public Icon getIcon() {
        return this.icon;
    }

    public AttributeSet getAddAttributesOpt() {
        return this.addAttributesOpt;
    }

    /**
     * Rebuilds this wrapper, same icon and same added attributes, over a different character
     * style.
     */
    @Override
    public Style create(Style characterStyle) {
        return create(characterStyle, icon, addAttributesOpt);
    }

    @Override
    public boolean isCustomStyle() {
        if (getLogicalStyle() == null) {
            return false;
        }
        return getLogicalStyle().isCustomStyle();
    }

    /**
     * Answers null when there is no base style, otherwise the base style's logical style;
     * isCustomStyle and getExportStyle both go through this.
     */
    @Override
    public Style getLogicalStyle() {
        if (getBaseStyle() == null) {
            return null;
        } else {
            return getBaseStyle().getLogicalStyle();
        }
    }

    /**
     * Export uses the logical style, leaving out this wrapper's icon and added attributes.
     */
    @Override
    public Style getExportStyle() {
        return getLogicalStyle();
    }

    @Override
    public String toString() {
        return "SpecialCharacterStyle based on: " + getBaseStyle();
    }
}
