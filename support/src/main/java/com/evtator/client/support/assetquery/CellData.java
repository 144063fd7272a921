package com.evtator.client.support.assetquery;

import com.evtator.client.support.applet.misc.ColorIcon;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.util.ValueBarIcon;

import java.awt.Color;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * What a table cell shows: text, text color and an icon given by its key. Besides the keys of the
 * application's icons, "color:RGB" stands for a square of that color and "value-bar:N" for the
 * "value-bar" icon stretched to N pixels.
 */
public class CellData {
    private static final String COLOR_PREFIX = "color:";
    private static final String VALUE_BAR_PREFIX = "value-bar:";
    private static final int COLOR_ICON_SIZE = 12;

    private String text;
    private Color textColor;
    private String iconKey;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Null for the table's default color. */
    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    /** Null without an icon key or when the key names no icon. */
    public Icon getIcon(boolean useBrightIcon) {
        if (iconKey == null)
            return null;
        if (iconKey.startsWith(COLOR_PREFIX))
            return new ColorIcon(new Color(Integer.parseInt(iconKey.substring(COLOR_PREFIX.length())), true), COLOR_ICON_SIZE, COLOR_ICON_SIZE);
        AbstractApplication app = AbstractApplication.getInstance();
        if (iconKey.startsWith(VALUE_BAR_PREFIX)) {
            Icon bar = app.getIcon("value-bar", null, useBrightIcon);
            // Only an ImageIcon has an image to stretch; any other kind of icon gives no bar.
            if (!(bar instanceof ImageIcon))
                return null;
            Image img = ((ImageIcon) bar).getImage();
            // A width that is not a number throws NumberFormatException.
            return new ValueBarIcon(img, Integer.parseInt(iconKey.substring(VALUE_BAR_PREFIX.length())));
        }
        return app.getIcon(iconKey, null, useBrightIcon);
    }
}
