/*
 * Paints small bracket-shaped markers in a rich text editor wherever the logical character style
 * changes. paint works on a copy of the graphics context and delegates to paintStyleRanges. That
 * method walks the character elements of each paragraph and compares each element's logical style
 * with its neighbours in the same paragraph. It draws a right-pointing marker where a run starts
 * and a left-pointing one where it ends. A missing logical style counts as the editor's default
 * character style, and a BadLocationException is logged and ends the current painting pass.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.richtexteditor.RichTextEditor;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

/**
 * Highlights the style transitions in a style run with little markers
 */
public class StyleRunHighlighter implements Painter {
    private static final Logger logger = Logger.getLogger(StyleRunHighlighter.class.getName());

    /** Width of the angle markers pointing to the right or to the left, respectively. */
    private static final int ANGLE_SIZE = 2;

    /**
     * Chosen once when the class is loaded, depending on whether the look and feel is dark.
     */
    final static Color STYLERUN_HIGHLIGHT_COLOR = Colors.isDarkLookAndFeel() ? new Color(0x80, 0xFF, 0x80) : new Color(0, 0x80, 0);

    private final RichTextEditor editor;
    private final Style defaultCharacterStyle;

    public StyleRunHighlighter(RichTextEditor editor) {
        this.editor = editor;
        // Cached at construction and used as the fallback for elements that have no logical style.
        defaultCharacterStyle = editor.getModel().getRichTextEditDef().getDefaultCharacterStyle();
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // The copy confines the color and stroke changes below and is disposed afterwards.
        g = g.create();
        paintStyleRanges((Graphics2D) g);
        g.dispose();
    }

    /**
     * Draws markers at the style run boundaries.
     *
     * @param g the graphics context.
     */
    public void paintStyleRanges(Graphics2D g) {
        try {
            Color orgColor = g.getColor();
            Stroke orgStroke = g.getStroke();
            g.setColor(STYLERUN_HIGHLIGHT_COLOR);
            g.setStroke(new BasicStroke(1));

            final StructuredDocument doc = editor.getStructuredDocument();
            final Element rootElement = doc.getDefaultRootElement();
            for (int i = 0; i < rootElement.getElementCount(); i++) {
                final Element pElement = rootElement.getElement(i);
                // Reset for each paragraph, so a run is never continued across a paragraph
                // boundary.
                Style cs = null;
                for (int j = 0; j < pElement.getElementCount(); j++) {
                    final Style prevCS = cs;
                    final Element cElement = pElement.getElement(j);
                    // A skipped element leaves cs unchanged, so the next element is compared with
                    // the last style seen.
                    if (cElement.getEndOffset() > doc.getLength()) {
                        // char element reaching past the end of the document - just ignore
                        continue;
                    }
                    cs = RichTextEditorUtil.getStyle(doc, cElement, defaultCharacterStyle).getLogicalStyle();
                    if (cs == null) {
                        cs = defaultCharacterStyle;
                    }

                    Style nextLogicalCharacterStyle = null;
                    // The next style is resolved only when a following element exists and lies
                    // within the document; otherwise it stays null and the current element is
                    // treated as the end of a run.
                    if ((j < pElement.getElementCount() - 1) && (pElement.getElement(j+1).getEndOffset() <= doc.getLength())) {
                        nextLogicalCharacterStyle = RichTextEditorUtil.getStyle(doc, pElement.getElement(j+1), defaultCharacterStyle);
                        nextLogicalCharacterStyle = nextLogicalCharacterStyle.getLogicalStyle();
                        if (nextLogicalCharacterStyle == null) {
                            nextLogicalCharacterStyle = defaultCharacterStyle;
                        }
                    }

                    if (!MiscUtil.isEqual(cs, prevCS)) {
                        // Start markers sit at the element's start offset: with styles A, A, B in
                        // one paragraph, they appear before the first A and before B.
                        Rectangle r1 = editor.getEditPane().modelToView(cElement.getStartOffset());
                        drawAngle(g, r1, true);
                    }

                    if (!MiscUtil.isEqual(cs, nextLogicalCharacterStyle)) {
                        // End markers use the element's end offset: with A, A, B they appear after
                        // the second A and after B.
                        Rectangle r2 = editor.getEditPane().modelToView(cElement.getEndOffset());
                        drawAngle(g, r2, false);
                    }
                }
            }

            g.setStroke(orgStroke);
            g.setColor(orgColor);
        } catch (BadLocationException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
    }

    private void drawAngle(Graphics g, Rectangle r, boolean toRight) {
        // Example for r at (50, 10) with height 16: toRight draws x=51 from y=11 to y=24 with
        // ticks out to x=53, an opening bracket; otherwise it draws x=49 with ticks out to x=47.
        int xx = toRight ? r.x + 1 : r.x - 1;

        int yy1 = r.y + 1;
        int yy2 = r.y + r.height - 2;
        int xx2 = toRight ? xx + ANGLE_SIZE : xx - ANGLE_SIZE;
        g.drawLine(xx, yy1, xx, yy2);
        g.drawLine(xx2, yy1, xx, yy1);
        g.drawLine(xx2, yy2, xx, yy2);
    }
}
