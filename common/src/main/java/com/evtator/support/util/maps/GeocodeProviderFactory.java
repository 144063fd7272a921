/*
 * Only names the service types; Geocoder picks its answer format by them.
 */
package com.evtator.support.util.maps;

/** The geocoding services. */
public final class GeocodeProviderFactory {

    private GeocodeProviderFactory() {
    }

    public enum GeocodeProviderType {
        google, yahoo
    }
}
