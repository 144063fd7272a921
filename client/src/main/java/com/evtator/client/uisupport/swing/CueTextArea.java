package com.evtator.client.uisupport.swing;

import com.evtator.client.support.applet.textediting.CueTextPainter;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JTextArea;
import javax.swing.text.Document;

/**
 * A <code>JTextArea</code> that shows a "cue text" (also called "hint text" or "prompt") if there is no text in edit
 * area.
 *
 * @see CueTextPainter
 */
public class CueTextArea extends JTextArea {

    protected CueTextPainter cueTextPainter;

    public CueTextArea() {
        super();
        init();
    }

    public CueTextArea(Document doc, String text, int rows, int columns) {
        super(doc, text, rows, columns);
        init();
    }

    public CueTextArea(Document doc) {
        super(doc);
        init();
    }

    public CueTextArea(int rows, int columns) {
        super(rows, columns);
        init();
    }

    public CueTextArea(String text, int rows, int columns) {
        super(text, rows, columns);
        init();
    }

    public CueTextArea(String text) {
        super(text);
        init();
    }

    /** Initialize; is called from all overloaded constructors. */
    protected void init() {
        // Places the baseline of the first line at the top-left inset, ignoring the default
        // position, since a text area starts at the top rather than centred.
        cueTextPainter = new CueTextPainter(this) {
            protected void getTextDrawPosition(Graphics g, Insets insets, Point position) {
                int h = g.getFontMetrics().getMaxAscent();
                position.x = insets.left;
                position.y = h + insets.top;
            }
        };
    }

    /** Define the cue text for edit area. */
    public void setCueText(String text) {
        cueTextPainter.setCueText(text); // forward to cueTextPainter
    }

    /** The <code>CueTextPainter</code> used internally. */
    public CueTextPainter getCueTextPainter() {
        return cueTextPainter; // for subclasses that need a cue text painter
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawn after the normal painting so the cue text is not covered by the background.
        cueTextPainter.paintCueText(g);
    }
}
