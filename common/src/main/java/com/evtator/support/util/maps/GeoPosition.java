/*
 * Holds a fixed latitude and longitude pair; toString joins them as latitude,longitude with no
 * space.
 */
package com.evtator.support.util.maps;

/** A point on earth, in degrees. */
public class GeoPosition {

    public final double latitude;
    public final double longitude;

    public GeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
