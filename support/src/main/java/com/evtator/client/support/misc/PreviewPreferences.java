/*
 * Reads the text-preview frame settings from the user preferences XML once, at construction. Each
 * missing entry falls back to a fixed default, and the values are exposed as final fields.
 */
package com.evtator.client.support.misc;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.support.xml.AXml;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

public class PreviewPreferences {

    public final int frameWidthPx;
    public final Color frameColor;
    public final Color frameColorSelected;
    public final Color frameColorCheckedOut;
    public final Color frameColorCheckedOutOther;
    public final String frameAlignment;

    public final Stroke frameStroke;

    public PreviewPreferences() {
        AXml prefXml = ApplicationSession.getSession().getUserPreferences().getXml();
        frameWidthPx = prefXml.getInt("preview.text-frames@frame-width-pixel", 3);
        // Each colour is read as an int and passed to the Color(int) constructor, which takes the
        // low 24 bits as RGB, so an entry must hold the colour in 0xRRGGBB form.
        frameColor = new Color(prefXml.getInt("preview.text-frames@frame-color", 0xc0c0c0));
        frameColorSelected = new Color(prefXml.getInt("preview.text-frames@frame-color-selected", 0xff8040));
        frameColorCheckedOut = new Color(prefXml.getInt("preview.text-frames@frame-color-checkedout", 0x00ff00));
        frameColorCheckedOutOther = new Color(prefXml.getInt("preview.text-frames@frame-color-checkedout-other", 0xff0000));

        // Stroke alignment of the frame, defaults to center.
        frameAlignment = prefXml.get("preview.text-frames@frame-alignment", "center");

        // The stroke width follows the configured pixel width and uses round caps and joins;
        // frameAlignment is not used by the stroke.
        frameStroke = new BasicStroke(frameWidthPx, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    }
}
