package com.evtator.client.support.misc;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ServerIconImpl;
import com.evtator.client.support.util.FileCacheResource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A set of icons with different sizes, referenced by a key.
 */
public class IconSet {

    private final String key;
    /**
     * This is the first definition ever added, whatever its size, and it is used for negative
     * target heights.
     */
    private IconDef dfltIconDef;
    /**
     * Kept sorted ascending by size() through addSorted; findIconDefForSize depends on this order.
     */
    private List<IconDef> iconDefList = new ArrayList<IconDef>();
    private static final Comparator<IconDef> comparator = new Comparator<IconDef>() {

        @Override
        public int compare(IconDef o1, IconDef o2) {
            // Compares by size only, so definitions of equal size compare equal.
            return MiscUtil.compare(o1.size(), o2.size());
        }
    };

    /**
     * Definition of an icon.
     */
    public interface IconDef {

        /**
         * Provides the size of this icon.
         */
        public int size();

        /**
         * Creates an icon for the given target height.
         */
        public Icon createIcon(int targetHeight);

        /**
         * Provides a resource key if this icon is associated to a resource.
         */
        public String getResourceKey();
    }

    /**
     * A default implementation for {@link IconDef} based on a prepared
     * {@link ImageIcon}.
     */
    public static class DefaultIconDef implements IconDef {

        private final ImageIcon icon;
        private final String resourceKey;

        /**
         * Creates a new definition for the provided {@link ImageIcon} and an optional resource key.
         *
         * @param icon the {@link ImageIcon} providing this icon definition.
         * @param resourceKey the optional resource key
         *
         */
        public DefaultIconDef(ImageIcon icon, String resourceKey) {
            this.icon = icon;
            this.resourceKey = resourceKey;
        }

        @Override
        public Icon createIcon(int targetHeight) {
            // A negative height returns the icon at its natural size. Any other height scales it
            // to a square of targetHeight.
            if (targetHeight < 0) {
                return icon;
            } else {
                return new ScaledImageIcon(icon.getImage(), targetHeight, targetHeight);
            }
        }

        @Override
        public String getResourceKey() {
            return resourceKey;
        }

        @Override
        public int size() {
            // The size is the image width, while lookups compare it with a target height; the two
            // agree for square icons.
            return icon.getIconWidth();
        }

    }

    /**
     * An implementation for {@link IconDef} based on a {@link ServerIconImpl}.
     */
    public static class ServerIconDef implements IconDef {

        private final String iconSetKey;
        private final int height;
        private final boolean isBrightIcon;

        /**
         * The width is not stored; both size and the fallback height come from height.
         */
        public ServerIconDef(String iconSetKey, int width, int height, boolean isBrightIcon) {
            this.iconSetKey = iconSetKey;
            this.height = height;
            this.isBrightIcon = isBrightIcon;
        }

        @Override
        public Icon createIcon(int targetHeight) {
            if (targetHeight < 0) {
                targetHeight = height;
            }
            // isBrightIcon true selects the "dark" variant and false selects "bright".
            FileCacheResource resource = FileCacheResource.createWithIconRelPath(iconSetKey, "default", isBrightIcon ? "dark" : "bright", targetHeight);
            return new ServerIconImpl(resource, targetHeight, targetHeight);
        }

        @Override
        public String getResourceKey() {
            return iconSetKey;
        }

        @Override
        public int size() {
            return height;
        }

    }


    /**
     * Creates a new icon set with the provided key.
     *
     * @param key the key for the icon set
     *
     */
    public IconSet(String key) {
        this.key = key;
    }

    /**
     * Provides the key.
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Adds the provided icon definition to this set.
     *
     * @param iconDef the icon definition to add to this set
     *
     */
    public void addIconDef(IconDef iconDef) {
        // Later additions never replace the first definition as default.
        if (dfltIconDef == null) {
            dfltIconDef = iconDef;
        }
        MiscUtil.addSorted(iconDefList, iconDef, comparator);
    }

    /**
     * Provides the default icon from this set.
     *
     * @return the default icon, maybe <code>null</code>
     */
    public Icon getDefaultIcon() {
        // -1 selects the default definition at its natural size.
        return getIcon(-1);
    }

    /**
     * Provides a resource key if this icon set is associated with a resource.
     *
     * @return A resource key of the default icon
     */
    public String getResourceKey() {
        return getResourceKey(-1);
    }

    /**
     * Provides a suitable icon for the provided target height.
     *
     * @param targetHeight the height for the icon
     *
     * @return the icon, maybe <code>null</code>
     */
    public Icon getIcon(int targetHeight) {
        IconDef iconDef = findIconDefForSize(targetHeight);
        if (iconDef == null) {
            return null;
        }
        return iconDef.createIcon(targetHeight);
    }

    public String getResourceKey(int targetHeight) {
        IconDef iconDef = findIconDefForSize(targetHeight);
        if (iconDef == null) {
            return null;
        }
        return iconDef.getResourceKey();
    }

    private IconDef findIconDefForSize(int targetHeight) {
        // An empty set gives null for every height, including the default.
        if (iconDefList.size() == 0) {
            return null;
        }
        if (targetHeight < 0) {
            return dfltIconDef;
        }
        // find matching or larger resource (assume list is sorted)
        for (int i = 0; i < iconDefList.size(); i++) {
            if (iconDefList.get(i).size() >= targetHeight) {
                return iconDefList.get(i);
            }
        }
        // all icons are too small, use largest:
        return iconDefList.get(iconDefList.size() - 1);
    }
}
