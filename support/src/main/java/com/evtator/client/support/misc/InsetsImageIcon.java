package com.evtator.client.support.misc;

import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;

/**
 * A subclass of ImageIcon that may be used to express insets for images.
 */
public class InsetsImageIcon extends ImageIcon {

    /**
     * Only stored here; painting and icon size are unaffected by it.
     */
    public final Insets insets;

    public InsetsImageIcon(Image img, Insets insets) {
        super(img);
        this.insets = insets;
    }
    
}
