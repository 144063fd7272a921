package com.evtator.support.util.maps;

/** A region between two latitudes and two longitudes. */
public class GeoBounds {

    public final GeoPosition nwCorner;
    public final GeoPosition seCorner;

    /** From the south west corner (lat1, lng1) to the north east corner (lat2, lng2). */
    public GeoBounds(double lat1, double lng1, double lat2, double lng2) {
        // The north west corner takes the northern latitude and western longitude; the south east
        // corner takes the other two.
        nwCorner = new GeoPosition(lat2, lng1);
        seCorner = new GeoPosition(lat1, lng2);
    }

    @Override
    public String toString() {
        return nwCorner + ";" + seCorner;
    }
}
