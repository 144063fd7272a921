/*
 * Wraps one TM entry as a completion list entry. Its row shows a rendered preview of the entry's
 * target content beside the relevance as a percentage. Its text form is the plain text with the
 * same percentage. Its value is the target content that the completion handler puts into the
 * segment.
 */
package com.evtator.client.javaclient.translation3.segmenteditor;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil;
import com.evtator.client.support.applet.util.ConstrainedSizePanel;
import com.evtator.client.support.translation3.MetadataTranslationUtilHierarchical;
import com.evtator.client.support.translation3.SegmentNodeInfo;
import com.evtator.client.support.translation3.TranslationEnvironment;
import com.evtator.client.support.translation3.TranslationMemory;
import com.evtator.client.support.translation3.preview.PreviewFormatter;
import com.evtator.client.support.translation3.preview.formatter.FormatterContext;
import com.evtator.client.support.translation3.preview.view.View;
import com.evtator.client.uisupport.suggestbox.Suggestion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A {@link Suggestion} for the completion list.
 *
 */
class SuggestionImpl implements Suggestion<ElementContentNode> {
    private final TranslationMemory.TMEntry tmEntry;
    private final TranslationEnvironment env;
    /**
     * Each suggestion has its own formatter context, and every renderComponent call on it reuses
     * that context.
     */
    private final FormatterContext previewFormatterContext = new FormatterContext();

    public SuggestionImpl(TranslationMemory.TMEntry tmEntry, TranslationEnvironment env) {
        this.tmEntry = tmEntry;
        this.env = env;
    }

    @Override public JComponent renderComponent(int index, boolean isSelected) {
        Color bg = Colors.getListBackground(index, isSelected, true);
        Color fg = Colors.getListForeground(index, isSelected, true);
        // Each call to renderComponent formats a new preview of the target content in the target
        // language, using the plain structure edit def.
        PreviewFormatter pf = new PreviewFormatter(
            MetadataTranslationUtilHierarchical.createPlainStructureEditDef(),
            tmEntry.targetContent, env, env.targetLanguage, previewFormatterContext);
        // The preview is 500 px wide and between 40 and 80 px tall.
        final int width = 500;
        final int minHeight = 40;
        final int maxHeight = 80;
        final View<SegmentNodeInfo> view = pf.view(width);
        // Lays the view out once at the origin. paintIcon lays it out again at the icon's real
        // position.
        view.layout(0, view.ascent());
        Icon icon = new Icon() {
            @Override public int getIconWidth() {
                return width;
            }
            @Override public int getIconHeight() {
                // Clamps the view height into 40..80. For example, ascent plus descent of 25 gives
                // 40, 60 stays 60, and 120 gives 80, which cuts off taller previews.
                return Math.min(maxHeight, Math.max(view.ascent() + view.descent(), minHeight));
            }
            @Override public void paintIcon(Component component, Graphics g, int x, int y) {
                // Draws on a copy of the graphics so the colour changes do not carry over to the
                // caller's graphics, then disposes of it.
                g = g.create();
                g.setColor(bg);
                g.fillRect(x, y, getIconWidth(), getIconHeight());
                g.setColor(fg);
                // The baseline sits one ascent below the icon's top, so the first line starts at
                // y.
                view.layout(x, y + view.ascent());
                view.paint((Graphics2D) g);
                g.dispose();
            }
        };
        JLabel label = new JLabel(icon);
        label.setBorder(null);

        // Relevance is shown as a rounded percentage. For example, 0.876 becomes Math.round(87.6)
        // = 88, giving " (88%)".
        JLabel relevanceLabel = new JLabel(" (" + Math.round(tmEntry.relevance * 100) + "%)");
        relevanceLabel.setOpaque(true);
        relevanceLabel.setBackground(bg);
        relevanceLabel.setForeground(fg);
        relevanceLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        relevanceLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        label.setVerticalAlignment(SwingConstants.TOP);
        relevanceLabel.setVerticalAlignment(SwingConstants.TOP);

        // The relevance column has a fixed 75 px width on the right, and the preview sits on the
        // left.
        ConstrainedSizePanel relevancePanel = new ConstrainedSizePanel(relevanceLabel).withWidth(75);
        TransparentPanel p = new TransparentPanel(new BorderLayout());
        p.add(relevancePanel, BorderLayout.EAST);
        p.add(label, BorderLayout.WEST);
        p.setOpaque(true);
        p.setBackground(bg);
        return p;
    } // renderComponent()

    @Override public String renderText() {
        // Same percentage as the row, after the target content as plain text. For example, "Hello
        // (88%)".
        return TranslationUtil.getElementContentAsPlainText(tmEntry.targetContent)
            + " (" + Math.round(tmEntry.relevance * 100) + "%)";
    }

    @Override public ElementContentNode value() {
        // Returns the entry's target content as is. The completion handler swaps in an empty node
        // when this is null.
        return tmEntry.targetContent;
    }
} // class SuggestionImpl
