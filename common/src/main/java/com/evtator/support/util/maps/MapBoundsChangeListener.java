package com.evtator.support.util.maps;

/** Told when the visible region of a map changed. */
public interface MapBoundsChangeListener {
    /**
     * The bounds carry the north west and south east corners.
     */
    void boundsChanged(GeoBounds bounds);
}
