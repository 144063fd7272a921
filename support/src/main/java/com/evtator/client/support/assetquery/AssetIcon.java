/*
 * Wraps a Swing icon so that small overlay icons can be painted at its corners or edge centres.
 * setIcon fixes the main icon and a reported size one pixel larger in each direction.
 * addOverlayIcon works out each overlay's offset from the main icon's size at the time of the
 * call. paintIcon draws the main icon first and then the overlays in the order they were added, so
 * later overlays cover earlier ones.
 */
package com.evtator.client.support.assetquery;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/** Icon for asset query thumbnails, with optional overlay icons.
 * Uses an empty 16x16 placeholder icon, if the provided icon is null. */
public class AssetIcon implements Icon {

    private Icon icon;
    private List<OverlayIconInfo> overlayIcons;
    /**
     * This is the main icon's shift from the paint origin. It stays 0 until the first overlay is
     * added, which sets it to 1.
     */
    private int iconXOffs;
    private int iconYOffs;
    /**
     * Both the reported height and width equal the main icon's size plus one, whether or not any
     * overlays exist.
     */
    int iconHeight;
    int iconWidth;

    /**
     * Holds one overlay and its offsets, which are measured from the x and y passed to paintIcon.
     */
    class OverlayIconInfo {
        Icon overlayIcon;
        int xOffs;
        int yOffs;
    }

    public enum OverlayPosition {
        BOTTOM_LEFT,
        BOTTOM_CENTER,
        BOTTOM_RIGHT,
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT
    }

    public AssetIcon(Icon icon) {
        setIcon(icon);
    }
    
    public void setIcon(Icon icon) {
        if (icon == null) {
            // The placeholder paints nothing, so a null icon yields an empty AssetIcon that
            // reports its size as 17x17.
            icon = new Icon() {
                public void paintIcon(Component c, Graphics g, int x, int y) {}

                public int getIconWidth() {
                    return 16;
                }

                public int getIconHeight() {
                    return 16;
                }
            };
        }

        this.icon = icon;
        this.iconXOffs = 0;
        this.iconYOffs = 0;
        this.iconWidth = icon.getIconWidth() + 1;
        this.iconHeight = icon.getIconHeight() + 1;
    }

    public void addOverlayIcon(Icon overlayIcon, OverlayPosition position) {
        if (overlayIcon == null) {
            return;
        }

        // The list is created lazily, so a null list in paintIcon means no overlays. The first
        // overlay also moves the main icon one pixel to the right.
        if (overlayIcons == null) {
            overlayIcons = new ArrayList<>();
            // also change offset of main icon:
            iconXOffs = 1;
        }

        OverlayIconInfo iconInfo = new OverlayIconInfo();
        overlayIcons.add(iconInfo);
        iconInfo.overlayIcon = overlayIcon;
        // With a 16x16 main icon and an 8x8 overlay, BOTTOM_RIGHT gives xOffs 16-8+2=10 and yOffs
        // 16-8+1=9, and BOTTOM_CENTER gives xOffs (16-8)/2+1=5. The TOP positions use yOffs -1,
        // one pixel above the origin. A null position makes the switch throw NullPointerException
        // after the entry has already been added.
        switch (position) {
            case BOTTOM_LEFT:
                iconInfo.xOffs = 0;
                iconInfo.yOffs = icon.getIconHeight() - overlayIcon.getIconHeight() + 1;
                break;
            case BOTTOM_CENTER:
                iconInfo.xOffs = (icon.getIconWidth() - overlayIcon.getIconWidth()) / 2 + 1;
                iconInfo.yOffs = icon.getIconHeight() - overlayIcon.getIconHeight() + 1;
                break;
            case BOTTOM_RIGHT:
                iconInfo.xOffs = icon.getIconWidth() - overlayIcon.getIconWidth() + 2;
                iconInfo.yOffs = icon.getIconHeight() - overlayIcon.getIconHeight() + 1;
                break;
            case TOP_LEFT:
                iconInfo.xOffs = 0;
                iconInfo.yOffs = -1;
                break;
            case TOP_CENTER:
                iconInfo.xOffs = (icon.getIconWidth() - overlayIcon.getIconWidth()) / 2 + 1;
                iconInfo.yOffs = -1;
                break;
            case TOP_RIGHT:
                iconInfo.xOffs = icon.getIconWidth() - overlayIcon.getIconWidth() + 2;
                iconInfo.yOffs = -1;
                break;
            default:
                break;
        }
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The main icon is painted before the overlays so that the overlays appear on top of it.
        icon.paintIcon(c, g, x + iconXOffs, y + iconYOffs);

        if (overlayIcons != null) {
            for (int ii=0; ii<overlayIcons.size(); ii++) {
                OverlayIconInfo iconInfo = overlayIcons.get(ii);
                iconInfo.overlayIcon.paintIcon(c, g, x + iconInfo.xOffs, y + iconInfo.yOffs);
            }
        }
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public int getIconHeight() {
        return iconHeight;
    }

}
