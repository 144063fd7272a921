package com.evtator.client.uisupport.swing;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.textediting.CueTextPainter;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * A <code>JComboBox</code> that shows a "cue text" (also called "hint text" or "prompt") if there is no text in edit
 * field.
 *
 * @see CueTextPainter
 */
public class CueComboBox extends JComboBox {

    protected CueTextPainter cueTextPainter;

    public CueComboBox() {
        super();
        init();
    }

    public CueComboBox(ComboBoxModel aModel) {
        super(aModel);
        init();
    }

    public CueComboBox(Object[] items) {
        super(items);
        init();
    }

    public CueComboBox(Vector<?> items) {
        super(items);
        init();
    }

    /**
     * Indicates that <code>CueComboBox</code> works with the current l&f.
     */
    public static boolean isSupported() {
        // Unsupported only on macOS without the dark look and feel.
        return !AppEnvironment.isMacintosh() || AppEnvironment.isDarkLookAndFeel(); // JComboBox doesn't paint under MacOS
    }

    /** Initialize; is called from all overloaded constructors. */
    protected void init() {
        // Nudges the cue text so it lines up with the editor text of each look and feel.
        cueTextPainter = new CueTextPainter(this) {
            protected void getTextDrawPosition(Graphics g, Insets insets, Point position) {
                super.getTextDrawPosition(g, insets, position);
                if (AppEnvironment.isWindows() && !AppEnvironment.isDarkLookAndFeel()) {
                    // Windows light theme: 2 px right and 3 px up from the default position.
                    position.x += 2;
                    position.y -= 3;
                } else if (AppEnvironment.isDarkLookAndFeel()) {
                    // Any dark look and feel: 1 px up.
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
        // Drawn after the normal painting so the cue text sits on top of the background.
        cueTextPainter.paintCueText(g);
    }
}
