/*
 * A component that paints one icon scaled down to fit its area, never enlarged, centred
 * horizontally and aligned to the bottom edge. Ordinary icons get a 5-pixel empty border and a
 * drawn shadow, while asset icons use the whole area with neither. The setIcon overloads swap the
 * icon and repaint; the two-argument form also reapplies the border rule through init.
 */
package com.evtator.client.uisupport.misc;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.util.Shadow;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * ScaledLabel is a Label component to display any type of icon.
 * The icon is scaled to the given size to fit into the Label component.
 */
public class ScaledLabel extends JComponent {

    /**
     * The current Icon object to display.
     */
    private Icon icon;

    /**
     * Determines if the Icon is an asset icon, which is painted without border and drop shadow.
     */
    private boolean isAssetIcon;

    AssetRef assetRef;

    public ScaledLabel() {
        this( null, false );
    }

    public ScaledLabel( Icon icon, boolean isAssetIcon ) {
        this.icon = icon;
        this.isAssetIcon = isAssetIcon;

        init();
    }

    private void init() {
        // Only ever adds the border; the asset branch of paint ignores insets anyway.
        if( !isAssetIcon ) {
            setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        }
    }

    /**
     * Set the icon to display.
     * @param imageIcon The icon to display.
     */
    public void setIcon( Icon imageIcon ) {
        icon = imageIcon;
        repaint();
    }

    public void setIcon( Icon imageIcon, boolean isAssetIcon ) {
        icon = imageIcon;
        this.isAssetIcon = isAssetIcon;

        init();

        repaint();
    }

    public void paint( Graphics g ) {
        super.paint( g );

        if( isOpaque() ) {
            g.setColor( getBackground() );
            g.fillRect( 0, 0, getWidth(), getHeight() );
        }

        if( icon != null ) {
            Graphics2D g2 = (Graphics2D) g;

            if( !isAssetIcon ) {
                Insets insets = getInsets();
                g2.translate( insets.left, insets.top );

                int height = getHeight() - insets.top - insets.bottom;
                int width = getWidth() - insets.left - insets.right;
                // The smaller ratio keeps both sides inside the area. Example: inner area 100x50
                // and icon 200x50 give min(50/50, 100/200) = 0.5, so the icon is drawn at 100x25.
                float scalefactor = Math.min( height / (float) icon.getIconHeight(), width / (float) icon.getIconWidth() );
                // Clamping to 1 leaves small icons at their natural size.
                if( scalefactor > 1 ) {
                    scalefactor = 1;
                }
                float scaledIconWidth = icon.getIconWidth() * scalefactor;
                float scaledIconHeight = icon.getIconHeight() * scalefactor;
                float scaledIconX = width / 2 - scaledIconWidth / 2;
                // Puts the icon's bottom edge on the bottom of the inner area.
                float scaledIconY = height - scaledIconHeight;

                // The shadow uses the scaled, rounded rectangle and is drawn before scaling so it
                // surrounds the icon at its on-screen size.
                Shadow.drawShadows( g2, Math.round( scaledIconX ), Math.round( scaledIconY ), Math.round( scaledIconWidth ), Math.round( scaledIconHeight ) );
                g2.translate( scaledIconX, scaledIconY );
                // Translating and then scaling lets paintIcon draw at 0,0 while the icon lands at
                // the computed position and size.
                g2.scale( scalefactor, scalefactor );

                icon.paintIcon( this, g2, 0, 0 );
            } else {
                int height = getHeight();
                int width = getWidth();
                float scalefactor = Math.min( height / (float) icon.getIconHeight(), width / (float) icon.getIconWidth() );
                if( scalefactor > 1 ) {
                    scalefactor = 1;
                }
                float scaledIconWidth = icon.getIconWidth() * scalefactor;
                float scaledIconHeight = icon.getIconHeight() * scalefactor;
                float scaledIconX = width / 2 - scaledIconWidth / 2;
                float scaledIconY = height - scaledIconHeight;

                g2.translate( scaledIconX, scaledIconY );
                g2.scale( scalefactor, scalefactor );

                icon.paintIcon( this, g2, 0, 0 );
            }

        }
    }
}
