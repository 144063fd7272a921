/*
 * Renders placeholder content as an inline pill-shaped label, registered under the id
 * "placeholder" as an icon type. createIcon picks the label text from the content's name
 * attribute, falling back to its index, and the icon measures that text once when it is built;
 * paintIcon later draws from those cached sizes. getContent reads the content back out of the
 * icon, so each icon carries its own content node.
 */
package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.structureeditor.AbstractCustomContentHandler;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.impl.BaselineIcon;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A custom content handler creating a placeholder icon.
 */
public class PlaceholderCustomContentHandler extends AbstractCustomContentHandler {

    @Override
    public String getID() {
        return "placeholder";
    }

    @Override
    public CustomContentHandler.Type getType() {
        return CustomContentHandler.Type.ICON;
    }

    @Override
    public Icon createIcon(StructuredDocument document, StructureNode node, ElementTreeNode configItem, ElementContentNode content, int offset) {
        // The index defaults to -1 and the label falls back to index plus one, so index 2 shows
        // "3" and a missing index shows "0".
        int index = content.getAttrInt("index", -1);
        String name = MiscUtil.dflt(content.getAttributes().get("name"), String.valueOf(index + 1));

        return new PlaceholderIcon2(content, name, CSSwingUtilities.getSmallSystemFont(), Colors.getBackgroundBlue());
    }

    @Override
    public Style getCharacterStyle(StructuredDocument document, StructureNode node, ElementTreeNode configItem, ElementContentNode content) {
        // The character style is derived from the content node alone, not from the document
        // position.
        return TranslationUtil.getInitialCharacterStyle(content);
    }

    @Override
    public ElementContentNode getContent(StructuredDocument document, StructureNode node, int rangeStart, int rangeEnd,
            JComponent component, Icon icon) {
        // Assumes the icon was made by createIcon; any other icon type fails the cast with
        // ClassCastException.
        return ((PlaceholderIcon2)icon).content;
    }

    @Override
    public void dispose() {
        // nothing to do
    }

    /**
     * An icon for the placeholder.
     */
    private static class PlaceholderIcon2 implements BaselineIcon {

        /** the padding of the text in x direction */
        private static final int TEXT_PAD_X = 4;

        /** the padding in y direction */
        private static final int PAD_Y = 2;

        /** the content */
        public final ElementContentNode content;
        /** the text */
        private final String text;
        /** the font */
        private final Font font;
        /** the highlight color */
        private final Color highlightColor;
        /**
         * Width in pixels: the text advance rounded, plus TEXT_PAD_X on each side.
         */
        private final int width;
        /**
         * Full icon height, including leading and vertical padding; see the constructor.
         */
        private final int overallHeight;
        /** the descent in pixels */
        private final float descent;

        /**
         * Constructor.
         */
        public PlaceholderIcon2(ElementContentNode content, String text, Font font, Color highlightColor) {
            this.content = content;
            this.text = text;
            this.font = font;
            this.highlightColor = highlightColor;

            FontRenderContext frc = Util.getScreenFontRenderContext();
            TextLayout textLayout = new TextLayout(text, font, frc);
            // An advance of 20.4 gives 20 + 2 * 4 = 28 pixels.
            width = Math.round(textLayout.getAdvance()) + 2 * TEXT_PAD_X;
            // Example: ascent 10.6, descent 2.7 and leading 0.5 give round(13.3)+1 = 14 here and
            // round(13.8)+1 = 15 with leading, so overallHeight is 15 + PAD_Y = 17.
            int height = Math.round(textLayout.getAscent() + textLayout.getDescent()) + 1;
            overallHeight = Math.max(height, Math.round(textLayout.getAscent() + textLayout.getDescent() + textLayout.getLeading()) + 1)
                            + PAD_Y;
            descent = textLayout.getDescent();
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return overallHeight;
        }

        @Override
        public float getBaseLineOffset() {
            // The baseline sits above the rounded descent and one pixel of margin; with the
            // numbers above, 17 - 3 - 1 = 13.
            return overallHeight - Math.round(descent) - 1;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // The Graphics font and color are saved here and restored at the end, so the caller's
            // Graphics state is unchanged after painting.
            AppletUtil.setDesktopRenderingHints(g);
            Font sf = g.getFont();
            Color sc = g.getColor();
            g.setFont(font);

            // draw the rectangle with the name
            g.setColor(highlightColor);
            int h = getIconHeight();
            // Arc width and height equal to the full height round the short ends into semicircles.
            g.fillRoundRect(x, y, width, h, h, h);

            g.setColor(Colors.getForegroundColor(highlightColor));
            // The ascent is read after setFont, so it belongs to the icon font; the text starts
            // TEXT_PAD_X in from the left edge.
            g.drawString(text, x + TEXT_PAD_X, y + g.getFontMetrics().getAscent() + 1);

            g.setFont(sf);
            g.setColor(sc);
        }
    }
}
