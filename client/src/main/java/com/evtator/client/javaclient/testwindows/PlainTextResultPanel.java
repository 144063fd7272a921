/*
 * Shows response bytes as UTF-8 text in a read-only-style scrollable text pane. It accepts any
 * content whose type starts with text/ or whose type is unknown. Because it accepts so broadly, it
 * serves as the catch-all panel when it is tried after the more specific ones.
 */
package com.evtator.client.javaclient.testwindows;

import com.evtator.client.support.applet.misc.EScrollPane;

import java.awt.BorderLayout;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;

/**
 * ResultPanel to show plain text content.
 */
public class PlainTextResultPanel extends JPanel implements ResultPanel {

    private JTextPane textPane;

    public PlainTextResultPanel() {
        super(new BorderLayout());
        textPane = new JTextPane();
        add(new EScrollPane(textPane), BorderLayout.CENTER);
    }

    @Override
    public String key() {
        return "text";
    }

    @Override
    public JComponent component() {
        return this;
    }

    @Override
    public boolean setup(byte[] data, String contentType) {

        if (contentType == null || contentType.startsWith("text/")) {

            // Only the first 10000 bytes are decoded. For example, a 25000-byte body shows bytes 0
            // to 9999 followed by "...", while a 500-byte body is shown whole.
            int maxLength = 10000;
            String s;
            if (data.length < maxLength) {
                s = new String(data, StandardCharsets.UTF_8);
            } else {
                s = new String(data, 0, maxLength, StandardCharsets.UTF_8) + "...";
            }
            textPane.setText(s);
            // Puts the caret at the start so the view shows the beginning of the text rather than
            // staying where setText left the caret.
            textPane.select(0, 0);
            return true;
        } else {
            return false;
        }
    }
}
