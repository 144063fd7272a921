package com.evtator.support.layout;

/** XML tags and attributes written into layout documents. */
public enum EvtatorLayoutTags {
    /** The element holding content placed from configuration assets. */
    evtatorContent("evtator-content"),
    /** The attribute naming the configuration asset placed. */
    configurationAssetKey("configuration-asset-key");

    private final String name;

    EvtatorLayoutTags(String name) {
        this.name = name;
    }

    /**
     * The name written into the XML, such as "evtator-content"; it differs from the constant's
     * name().
     */
    public String getName() {
        return name;
    }
}
