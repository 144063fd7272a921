/*
 * A map position with optional text and a type. The id is the only field that can change after
 * construction.
 */
package com.evtator.support.util.maps;

/** A marker on a map; the map gives it its id. */
public class Marker extends GeoPosition {

    public enum MarkerType {
        DEFAULT, MULTI
    }

    public String markerId;
    public final String description;
    public final String title;
    public final MarkerType type;

    /**
     * Description, title and type stay null here, whereas the three-argument constructor defaults
     * type to DEFAULT.
     */
    public Marker(String markerId, GeoPosition position) {
        this(position, null, null, null);
        this.markerId = markerId;
    }

    public Marker(GeoPosition position, String description, String title) {
        this(position, description, title, MarkerType.DEFAULT);
    }

    public Marker(GeoPosition position, String description, String title, MarkerType type) {
        // Copies the coordinates, so a null position throws NullPointerException.
        super(position.latitude, position.longitude);
        this.description = description;
        this.title = title;
        this.type = type;
    }
}
