package com.evtator.client.uisupport.swing;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.textediting.CueTextPainter;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JPasswordField;
import javax.swing.text.Document;

/**
 * A <code>JPasswordField</code> that shows a "cue text" (also called "hint text" or "prompt") if there is no text in edit
 * field.
 *
 * @see CueTextPainter
 */
public class CuePasswordField extends JPasswordField {

    protected CueTextPainter cueTextPainter;

    public CuePasswordField() {
        super();
        init();
    }

    public CuePasswordField(Document doc, String txt, int columns) {
        super(doc, txt, columns);
        init();
    }

    public CuePasswordField(int columns) {
        super(columns);
        init();
    }

    public CuePasswordField(String text, int columns) {
        super(text, columns);
        init();
    }

    public CuePasswordField(String text) {
        super(text);
        init();
    }

    /** Initialize; is called from all overloaded constructors. */
    protected void init() {
        // The cue text offset depends on platform and theme; a dark look and feel keeps the
        // default position.
        cueTextPainter = new CueTextPainter(this) {
            protected void getTextDrawPosition(Graphics g, Insets insets, Point position) {
                super.getTextDrawPosition(g, insets, position);
                if (AppEnvironment.isMacintosh() && !AppEnvironment.isDarkLookAndFeel()) {
                    // macOS light theme: 2 px down.
                    position.y += 2;
                } else if (AppEnvironment.isWindows() && !AppEnvironment.isDarkLookAndFeel()) {
                    // Windows light theme: 1 px up.
                    position.y -= 1;
                }
            }
        };
    }

    /** Define the cue text for edit field. */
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
