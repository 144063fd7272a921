package com.evtator.support.util.maps;

/** Settings of a map. */
public final class Maps {

    private Maps() {
    }

    /** What a map is for: choosing a region to query, showing markers, or placing a marker. */
    public enum Mode {
        QUERY, VIEW, EDIT
    }

    /** The map controls shown. */
    public enum Controls {
        NONE, SMALL, LARGE
    }

    /** What a user chose on a map. */
    public static class MapPreferences {
        /**
         * Public and mutable; the only preference held is the map type.
         */
        public String mapType;
    }
}
