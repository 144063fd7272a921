package com.evtator.client.uisupport.xmleditor2;

import com.evtator.client.support.applet.util.AppletUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingConstants;

/**
 * The style of a widget as computed from a {@link StyleDef}: colors, font, padding, border,
 * margin, sizes and text alignment. Sizes are in pixels, -1 where not set.
 * <p>
 * Lengths are numbers with an optional unit: px (default), pt, mm, cm, in (by the dpi of the
 * compensation values), em (font size) or ln (line height), the last two scaled by the factor
 * and additive of the compensation values.
 */
public class Style {
    private static final Logger logger = Logger.getLogger(Style.class.getName());

    public Color foregroundColor;
    public Color backgroundColor;
    /** The font attributes of the style, null if it sets none. */
    public FontStyle fontStyle;
    public Font font;
    public Insets padding;
    public Border border;

    private final Insets margin = new Insets(0, 0, 0, 0);
    private final Dimension minimumSize = new Dimension(-1, -1);
    private final Dimension maximumSize = new Dimension(-1, -1);
    private final Dimension preferredSize = new Dimension(-1, -1);
    private int textAlign = SwingConstants.LEADING;
    private int labelGap = -1;
    private int fontSizePx = 12;

    public Style() {
    }

    Style(StyleDef def, Font defaultFont, CompensationValues cv) {
        if (defaultFont != null) {
            fontSizePx = defaultFont.getSize();
        }
        foregroundColor = createColor(def.getStyleAttr("color"));
        backgroundColor = createColor(def.getStyleAttr("background-color"));

        String family = def.getStyleAttr("font-family");
        String size = def.getStyleAttr("font-size");
        String weight = def.getStyleAttr("font-weight");
        String fStyle = def.getStyleAttr("font-style");
        if (family != null || size != null || weight != null || fStyle != null) {
            int sizePt = size != null ? normUnit(size, cv) : -1;
            fontStyle = new FontStyle(family, weight, fStyle, sizePt);
            font = defaultFont != null ? FontCache.createFont(fontStyle, defaultFont) : null;
            if (font != null) {
                fontSizePx = font.getSize();
            }
        }

        padding = readInsets(def, "padding", cv);
        Insets borderWidths = readInsets(def, "border-width", cv);
        Color borderColor = createColor(def.getStyleAttr("border-color"));
        if (!borderWidths.isEmpty() || borderColor != null) {
            border = new Border(borderWidths.top, borderWidths.left, borderWidths.bottom, borderWidths.right, borderColor);
        }
        margin.set(readInsets(def, "margin", cv));

        preferredSize.width = readSize(def, "width", readSize(def, "prefwidth", -1, cv), cv);
        preferredSize.height = readSize(def, "height", readSize(def, "prefheight", -1, cv), cv);
        minimumSize.setSize(readSize(def, "minwidth", -1, cv), readSize(def, "minheight", -1, cv));
        maximumSize.setSize(readSize(def, "maxwidth", -1, cv), readSize(def, "maxheight", -1, cv));
        labelGap = readSize(def, "label-gap", -1, cv);

        String align = def.getStyleAttr("text-align");
        if ("left".equals(align)) {
            textAlign = SwingConstants.LEFT;
        } else if ("center".equals(align)) {
            textAlign = SwingConstants.CENTER;
        } else if ("right".equals(align)) {
            textAlign = SwingConstants.RIGHT;
        }
    }

    /** Parses a color name or code; null (with a warning) if it is none. */
    public static Color createColor(String colorStr) {
        if (colorStr == null) {
            return null;
        }
        try {
            return AppletUtil.toColor(colorStr.trim());
        } catch (Exception e) {
            logger.log(Level.WARNING, "invalid color \"" + colorStr + "\"", e);
            return null;
        }
    }

    public Insets getMargin() {
        return margin;
    }

    public Dimension getMinimumSize() {
        return minimumSize;
    }

    public Dimension getMaximumSize() {
        return maximumSize;
    }

    public Dimension getPreferredSize() {
        return preferredSize;
    }

    /** SwingConstants.LEFT, CENTER or RIGHT; LEADING if the style sets no alignment. */
    public int getTextAlign() {
        return textAlign;
    }

    /** Gap between label and widget in pixels, -1 if not set. */
    public int getLabelGap() {
        return labelGap;
    }

    /** Border widths plus padding. */
    public Insets getBorderAndPaddingInsets() {
        Insets insets = new Insets(0, 0, 0, 0);
        if (border != null) {
            insets.add(border);
        }
        if (padding != null) {
            insets.add(padding);
        }
        return insets;
    }

    /** The length in pixels; -1 for "auto" or an empty value. */
    public int getNormedSize(String sizeStr, CompensationValues cv) {
        String s = sizeStr.trim();
        if (s.isEmpty() || "auto".equals(s)) {
            return -1;
        }
        return normUnit(s, cv);
    }

    /** Converts a length with unit to pixels (see the class comment). */
    public int normUnit(String valueStr, CompensationValues cv) {
        String s = valueStr.trim();
        int end = s.length();
        while (end > 0 && Character.isLetter(s.charAt(end - 1))) {
            end--;
        }
        String unit = s.substring(end);
        double value;
        try {
            value = Double.parseDouble(s.substring(0, end).trim());
        } catch (NumberFormatException e) {
            logger.warning("invalid length \"" + valueStr + "\"");
            return -1;
        }
        double px;
        if (unit.isEmpty() || "px".equals(unit)) {
            px = value;
        } else if ("pt".equals(unit)) {
            px = value * cv.dpi / 72.0;
        } else if ("in".equals(unit)) {
            px = value * cv.dpi;
        } else if ("cm".equals(unit)) {
            px = value * cv.dpi / 2.54;
        } else if ("mm".equals(unit)) {
            px = value * cv.dpi / 25.4;
        } else if ("em".equals(unit)) {
            px = value * fontSizePx * cv.emFactor + cv.emAdditive;
        } else if ("ln".equals(unit)) {
            px = value * Math.round(fontSizePx * 1.2) * cv.lnFactor + cv.lnAdditive;
        } else {
            logger.warning("unknown unit in length \"" + valueStr + "\"");
            return -1;
        }
        return (int) Math.round(px);
    }

    private int readSize(StyleDef def, String name, int dflt, CompensationValues cv) {
        String value = def.getStyleAttr(name);
        return value != null ? getNormedSize(value, cv) : dflt;
    }

    /**
     * Reads "name" (one value for all sides, or top/right/bottom/left as in CSS, separated by
     * blanks or commas), then "name-top", "-left", "-bottom", "-right" overriding single sides.
     */
    private Insets readInsets(StyleDef def, String name, CompensationValues cv) {
        Insets insets = new Insets(0, 0, 0, 0);
        String all = def.getStyleAttr(name);
        if (all != null) {
            String[] parts = all.trim().split("[\\s,]+");
            int[] v = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                v[i] = Math.max(0, normUnit(parts[i], cv));
            }
            if (v.length == 1) {
                insets.set(v[0], v[0], v[0], v[0]);
            } else if (v.length == 2) {
                insets.set(v[0], v[1], v[0], v[1]);
            } else if (v.length >= 4) {
                insets.set(v[0], v[3], v[2], v[1]);
            }
        }
        insets.top = readSize(def, name + "-top", insets.top, cv);
        insets.left = readSize(def, name + "-left", insets.left, cv);
        insets.bottom = readSize(def, name + "-bottom", insets.bottom, cv);
        insets.right = readSize(def, name + "-right", insets.right, cv);
        return insets;
    }
}
