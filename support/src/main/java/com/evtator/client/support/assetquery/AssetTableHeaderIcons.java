package com.evtator.client.support.assetquery;

import com.evtator.client.support.application.AbstractApplication;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Header icons of the asset table columns that show flag icons (see {@link LabelContentProviderFactory}):
 * such a column's header shows the icon its cells show for the flag.
 */
public class AssetTableHeaderIcons {
    private static final Map<String, String> ICON_KEYS = new HashMap<String, String>();

    static {
        put("open-self", "checkedout");
        // Several column keys can share one icon key; a later put for the same column key replaces
        // the earlier icon.
        put("has-parent", "has-parent", "hasparent");
        put("file-flag", "masterfile");
        put("update-placement-all", "is-update-content", "mustupdate_child");
        put("update-placement-parent", "is-update-geometry", "mustupdate_parent");
        put("assetrel-copy-template", "is-template-relation", "rel_istemplate");
    }

    private AssetTableHeaderIcons() {
    }

    /**
     * The icon key comes first, then every column key that shows it.
     */
    private static void put(String iconKey, String... columnKeys) {
        for (String columnKey : columnKeys)
            ICON_KEYS.put(columnKey, iconKey);
    }

    /** Null for a column without a header icon. */
    public static Icon getIcon(String columnKey) {
        String iconKey = ICON_KEYS.get(columnKey);
        // Only column keys registered above get an icon lookup; all others give null at once.
        return iconKey != null ? AbstractApplication.getInstance().getIconNoDefault(iconKey) : null;
    }
}
