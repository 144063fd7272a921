package com.evtator.support.layout;

/** Where the assets placed in a box of a group come from. */
public enum PlacementMethod {
    placedAssets, configurationAssets, collection;

    /** The method of a name, in any case, with or without '-' ("configuration-assets"); else null. */
    public static PlacementMethod fromString(String s) {
        // Only '-' is removed, so "configuration-assets" matches configurationAssets. A null name
        // throws.
        String wanted = s.replace("-", "");
        for (PlacementMethod m : values()) {
            if (m.name().equalsIgnoreCase(wanted)) {
                return m;
            }
        }
        return null;
    }
}
