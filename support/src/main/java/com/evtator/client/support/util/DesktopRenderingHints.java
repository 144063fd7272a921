package com.evtator.client.support.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.Map;

/**
 * Applies the desktop's text rendering hints (antialiasing as the system is set up) to a graphics context.
 */
public class DesktopRenderingHints {

    private DesktopRenderingHints() {
    }

    public static void setHints(Graphics g) {
        // A plain Graphics cannot take hints and is left as it is.
        if (!(g instanceof Graphics2D))
            return;
        // Headless, the desktop is not asked. Then, as when the desktop gives no hints, text
        // antialiasing is simply turned on.
        Map<?, ?> hints = GraphicsEnvironment.isHeadless() ? null
            : (Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (hints != null) {
            ((Graphics2D) g).addRenderingHints(hints);
        } else {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
    }
}
