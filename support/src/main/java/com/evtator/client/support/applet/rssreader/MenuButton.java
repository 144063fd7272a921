/*
 * Flat, non-focusable menu-bar button whose font and colours come from RSSReaderConfig and switch
 * to the armed colours while it is pressed.
 */
package com.evtator.client.support.applet.rssreader;

import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JButton;

public class MenuButton extends JButton {

    private RSSReaderConfig config;

    public MenuButton(RSSReaderConfig config, String text) {
        super(text);
        this.config = config;

        setBorder(BorderFactory.createEmptyBorder(1,3,1,3));
        setContentAreaFilled(false);
        // Turning off content-area fill while staying opaque makes the config background fill the
        // whole button.
        setOpaque(true);

        setFont(config.configMenuBarFont);
        setForeground(config.configMenuBarFg);
        setBackground(config.configMenuBarBg);

        setFocusable(false);
    }

    @Override
    public void paint(Graphics g) {
        // The colours are chosen again on each paint from the armed state, so the look follows the
        // button model without any listener.
        if (getModel().isArmed()) {
            setForeground(config.configMenuBarArmedFg);
            setBackground(config.configMenuBarArmedBg);
        } else {
            setForeground(config.configMenuBarFg);
            setBackground(config.configMenuBarBg);
        }

        super.paint(g);
    }

}
