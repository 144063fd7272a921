package com.evtator.client.uisupport.swing;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.textediting.CueTextPainter;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * A <code>JTextField</code> that shows a "cue text" (also called "hint text" or "prompt") if there is no text in edit
 * field.
 *
 * @see CueTextPainter
 */
public class CueTextField extends JTextField {

    protected CueTextPainter cueTextPainter;

    public CueTextField() {
        super();
        init();
    }

    public CueTextField(Document doc, String text, int columns) {
        super(doc, text, columns);
        init();
    }

    public CueTextField(int columns) {
        super(columns);
        init();
    }

    public CueTextField(String text, int columns) {
        super(text, columns);
        init();
    }

    public CueTextField(String text) {
        super(text);
        init();
    }

    /** Initialize; is called from all overloaded constructors. */
    protected void init() {
        // A dark look and feel keeps the default position; only the light macOS and Windows themes
        // are shifted.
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
