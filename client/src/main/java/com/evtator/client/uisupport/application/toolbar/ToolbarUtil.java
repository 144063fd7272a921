package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.uisupport.application.AbstractUIApplication;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Utility methods for toolbar defintions.
 */
public class ToolbarUtil {

    private final static int ICON_PADDING = 7;

    /**
     * Sets up the own toolbar button. Resets margin, removes the text and resizes the toolbar buttons to show the own
     * icons optimized.
     */
    public static void setupToolbarButton(JComponent component) {
    	if (!(component instanceof AbstractButton)) {
    		return;
    	}
    	AbstractButton button = (AbstractButton)component;
        // The negative margins under Synthetica are compensated by the extra padding added further
        // down.
        if (!AbstractUIApplication.isSynthetica()) {
            button.setMargin(new Insets(6, 2, 6, 2));
        } else {
        	button.setMargin(new Insets(-1, -1, -1, -1));
        }
        button.setFocusable(false);
        button.setText(null);
        Icon icon = button.getIcon();
        if (icon != null) {
            // add some icon padding
            int width = icon.getIconWidth();
            int height = icon.getIconHeight();
            width += ICON_PADDING;
            height += ICON_PADDING;
            if (AbstractUIApplication.isSynthetica()) {
            	width += ICON_PADDING;
            	height += ICON_PADDING;
            }
            Dimension d = new Dimension(width, height);
            // Buttons without an icon keep their own sizes, and only margin, focus and text are
            // changed.
            button.setPreferredSize(d);
            // On Macintosh a wider and taller minimum size is used.
            if (AppEnvironment.isMacintosh()) {
            	// On Macintosh the minimum is taller than the preferred and maximum size. Because
            	// the minimum width is larger, ToolbarPanel's fit test uses a bigger value there.
            	button.setMinimumSize(new Dimension(width+5, 35));
            } else {
            	button.setMinimumSize(d);
            }
            button.setMaximumSize(d);
        }
    }

}
