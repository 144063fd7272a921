package com.evtator.support.util.maps;

/** Told when the user created, moved or selected a marker. */
public interface MarkerChangeListener {

    /**
     * Each call concerns the one marker passed.
     */
    void markerCreated(Marker marker);

    void markerMoved(Marker marker);

    void markerSelected(Marker marker);
}
