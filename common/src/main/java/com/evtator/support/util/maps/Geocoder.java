/*
 * Builds a request URL from a pattern, hands it to the subclass's requestData, and reads the XML
 * answer in an anonymous ResultHandler that forwards to the caller's MapCallback. results() checks
 * the service's error fields first, then position(), bounds() and formatted() read either
 * Yahoo-style or Google-style element paths, chosen by the configured provider. Positions and
 * addresses come from the first result only, while queryAddresses keeps up to count results. Each
 * public call reports a missing pattern through onError without sending a request.
 */
package com.evtator.support.util.maps;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds positions of addresses and addresses of positions with a geocoding service. The request
 * URLs come from the configured patterns, in which {query}, {lat}, {lng}, {key} and {locale} are
 * replaced; the XML answers of the service types "google" (GeocodeResponse) and "yahoo"
 * (ResultSet) are understood. Subclasses send the requests.
 */
public abstract class Geocoder {

    /** Receives the XML answer of a request. */
    public interface ResultHandler {
        void onSuccess(AXml response);

        void onError(String errorMsg);
    }

    /** The position found for an address and the region it covers. */
    public static class GetPositionResult {
        public final GeoPosition position;
        public final GeoBounds bounds;

        public GetPositionResult(GeoPosition position, GeoBounds bounds) {
            this.position = position;
            this.bounds = bounds;
        }
    }

    /** The address attributes written by {@link #getAddress}. */
    private static final String[] ADDRESS_ATTRS = { "formatted", "street", "number", "zip", "city", "district", "state",
        "country", "country_code" };
    /** Address attributes by the component type names of the services. */
    private static final String[][] COMPONENTS = { { "route", "street" }, { "street", "street" },
        { "street_number", "number" }, { "house", "number" }, { "postal_code", "zip" }, { "postal", "zip" },
        { "locality", "city" }, { "city", "city" }, { "sublocality", "district" }, { "neighborhood", "district" },
        { "administrative_area_level_1", "state" }, { "state", "state" }, { "country", "country" },
        { "countrycode", "country_code" } };

    /**
     * Any value other than yahoo, including null, is read as the Google answer format by both
     * results() and yahoo().
     */
    private final GeocodeProviderFactory.GeocodeProviderType provider;
    /**
     * A null pattern makes getPosition and queryAddresses fail through onError; a null reverse
     * pattern does the same for getAddress.
     */
    private final String geocodingUrlPattern;
    private final String reverseGeocodingUrlPattern;
    private final String apiKey;
    private final String locale;
    /**
     * When true, every built URL goes through requestUrlSigning, and a null signed result falls
     * back to the unsigned URL.
     */
    private final boolean urlSigning;

    protected Geocoder(GeocodeProviderFactory.GeocodeProviderType provider, String geocodingUrlPattern,
            String reverseGeocodingUrlPattern, String apiKey, String locale, boolean urlSigning) {
        this.provider = provider;
        this.geocodingUrlPattern = geocodingUrlPattern;
        this.reverseGeocodingUrlPattern = reverseGeocodingUrlPattern;
        this.apiKey = apiKey;
        this.locale = locale;
        this.urlSigning = urlSigning;
    }

    /** Sends the request and gives the parsed answer (or the error) to the handler. */
    protected abstract void requestData(String url, ResultHandler resultHandler);

    /** Encodes a text for an URL parameter. */
    protected abstract String encode(String text);

    /** Returns the URL with a signature added. */
    protected abstract String requestUrlSigning(String url);

    /**
     * Each placeholder is replaced everywhere it occurs, and a missing query, position, key or
     * locale empties it. Query, key and locale are encoded, while coordinates use String.valueOf,
     * so "{lat},{lng}" with 48.1 and 11.5 becomes "48.1,11.5". Signing comes last so the signature
     * covers the fully substituted URL.
     */
    private String url(String pattern, String query, GeoPosition pos) {
        String url = pattern.replace("{query}", query != null ? encode(query) : "")
                .replace("{lat}", pos != null ? String.valueOf(pos.latitude) : "")
                .replace("{lng}", pos != null ? String.valueOf(pos.longitude) : "")
                .replace("{key}", apiKey != null ? encode(apiKey) : "")
                .replace("{locale}", locale != null ? encode(locale) : "");
        if (urlSigning) {
            String signed = requestUrlSigning(url);
            return signed != null ? signed : url;
        }
        return url;
    }

    /** The results of an answer, or null (after telling the callback) if it reports an error. */
    private List<AXml> results(AXml response, MapCallback<?> callback) {
        List<AXml> results = new ArrayList<AXml>();
        if (provider == GeocodeProviderFactory.GeocodeProviderType.yahoo) {
            // Yahoo reports failure with a nonzero Error element; a missing Error counts as "0"
            // and so as success.
            String error = response.get("Error", "0");
            if (!"0".equals(error.trim())) {
                callback.onError("geocoding error " + error + ": " + response.get("ErrorMessage", ""));
                return null;
            }
            for (AXml r : response.findAll("Result")) {
                results.add(r);
            }
        } else {
            // Only OK and ZERO_RESULTS pass, and a missing status is "" and so an error.
            // ZERO_RESULTS yields an empty list that each caller handles in its own way. The
            // result element name is lower case here, unlike Yahoo's Result.
            String status = response.get("status", "");
            if (!"OK".equals(status.trim()) && !"ZERO_RESULTS".equals(status.trim())) {
                callback.onError("geocoding status " + status + ": " + response.get("error_message", ""));
                return null;
            }
            for (AXml r : response.findAll("result")) {
                results.add(r);
            }
        }
        return results;
    }

    private boolean yahoo() {
        return provider == GeocodeProviderFactory.GeocodeProviderType.yahoo;
    }

    /**
     * A missing value reads as 0, but a present non-numeric value throws NumberFormatException out
     * of onSuccess.
     */
    private static double number(AXml xml, String path) {
        return Double.parseDouble(xml.get(path, "0").trim());
    }

    private GeoPosition position(AXml result) {
        return yahoo() ? new GeoPosition(number(result, "latitude"), number(result, "longitude"))
                : new GeoPosition(number(result, "geometry.location.lat"), number(result, "geometry.location.lng"));
    }

    /**
     * Without a bounding box or viewport the bounds shrink to the point itself. Otherwise
     * south-west and north-east values go to GeoBounds, which rearranges them: south 10, west 20,
     * north 11, east 21 give nwCorner 11,20 and seCorner 10,21.
     */
    private GeoBounds bounds(AXml result, GeoPosition pos) {
        if (yahoo()) {
            if (result.find("boundingbox") == null) {
                return new GeoBounds(pos.latitude, pos.longitude, pos.latitude, pos.longitude);
            }
            return new GeoBounds(number(result, "boundingbox.south"), number(result, "boundingbox.west"),
                    number(result, "boundingbox.north"), number(result, "boundingbox.east"));
        }
        if (result.find("geometry.viewport") == null) {
            return new GeoBounds(pos.latitude, pos.longitude, pos.latitude, pos.longitude);
        }
        return new GeoBounds(number(result, "geometry.viewport.southwest.lat"), number(result, "geometry.viewport.southwest.lng"),
                number(result, "geometry.viewport.northeast.lat"), number(result, "geometry.viewport.northeast.lng"));
    }

    /**
     * Yahoo lines line1 to line4 that are not blank are joined with ", ", so "Main St 1", "",
     * "Springfield", "" give "Main St 1, Springfield".
     */
    private String formatted(AXml result) {
        if (!yahoo()) {
            return result.get("formatted_address", "").trim();
        }
        StringBuilder sb = new StringBuilder();
        for (String line : new String[] { "line1", "line2", "line3", "line4" }) {
            String s = result.get(line, "").trim();
            if (s.length() > 0) {
                sb.append(sb.length() > 0 ? ", " : "").append(s);
            }
        }
        return sb.toString();
    }

    /** Finds the position of the address; an address not found is an error. */
    public void getPosition(final String address, final MapCallback<GetPositionResult> callback) {
        if (geocodingUrlPattern == null) {
            callback.onError("no geocoding URL pattern configured");
            return;
        }
        // The null position empties {lat} and {lng} in the pattern.
        requestData(url(geocodingUrlPattern, address, null), new ResultHandler() {
            public void onSuccess(AXml response) {
                List<AXml> results = results(response, callback);
                if (results == null) {
                    return;
                }
                // An empty list is an error here, whereas getAddress succeeds with cleared
                // attributes.
                if (results.isEmpty()) {
                    callback.onError("address not found: " + address);
                    return;
                }
                // The first result's position also serves as the fallback point for its bounds.
                GeoPosition pos = position(results.get(0));
                callback.onSuccess(new GetPositionResult(pos, bounds(results.get(0), pos)));
            }

            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

    /** Writes the address of the position into the attributes of addrXml. */
    public void getAddress(GeoPosition position, final Xml addrXml, final MapCallback<Xml> callback) {
        if (reverseGeocodingUrlPattern == null) {
            callback.onError("no reverse geocoding URL pattern configured");
            return;
        }
        // The null query empties {query} in the pattern.
        requestData(url(reverseGeocodingUrlPattern, null, position), new ResultHandler() {
            public void onSuccess(AXml response) {
                List<AXml> results = results(response, callback);
                if (results == null) {
                    return;
                }
                // Earlier address attributes are cleared first, so nothing from a previous lookup
                // survives when the new answer has fewer components or none. On a service error,
                // addrXml is left untouched.
                removeAddressData(addrXml);
                if (!results.isEmpty()) {
                    writeAddress(results.get(0), addrXml);
                }
                callback.onSuccess(addrXml);
            }

            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

    /**
     * Yahoo answers hold components as child values named like the first column of COMPONENTS, and
     * each non-blank one is copied. Google answers list address_component elements with type
     * children, and each matching type writes long_name, while country also writes short_name as
     * country_code. A later match overwrites an earlier one for the same attribute, such as route
     * and street both writing street.
     */
    private void writeAddress(AXml result, Xml addrXml) {
        addrXml.setAttr("formatted", formatted(result));
        if (yahoo()) {
            for (String[] c : COMPONENTS) {
                String v = result.get(c[0]);
                if (v != null && v.trim().length() > 0) {
                    addrXml.setAttr(c[1], v.trim());
                }
            }
            return;
        }
        for (AXml component : result.findAll("address_component")) {
            for (AXml type : component.findAll("type")) {
                for (String[] c : COMPONENTS) {
                    if (c[0].equals(type.getTextValue().trim())) {
                        addrXml.setAttr(c[1], component.get("long_name", "").trim());
                        if ("country".equals(c[0])) {
                            addrXml.setAttr("country_code", component.get("short_name", "").trim());
                        }
                    }
                }
            }
        }
    }

    /** Gives up to count formatted addresses matching the text. */
    public void queryAddresses(String query, final int count, final MapCallback<String[]> callback) {
        if (geocodingUrlPattern == null) {
            callback.onError("no geocoding URL pattern configured");
            return;
        }
        requestData(url(geocodingUrlPattern, query, null), new ResultHandler() {
            public void onSuccess(AXml response) {
                List<AXml> results = results(response, callback);
                if (results == null) {
                    return;
                }
                List<String> addresses = new ArrayList<String>();
                for (AXml r : results) {
                    // Results past count are skipped without leaving the loop, so a count of zero
                    // or less gives an empty array.
                    if (addresses.size() < count) {
                        addresses.add(formatted(r));
                    }
                }
                callback.onSuccess(addresses.toArray(new String[addresses.size()]));
            }

            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

    /** Removes the attributes {@link #getAddress} writes. */
    public void removeAddressData(Xml addrXml) {
        // Covers formatted and every attribute COMPONENTS maps to, so it undoes everything
        // writeAddress can set.
        for (String attr : ADDRESS_ATTRS) {
            addrXml.setAttr(attr, null);
        }
    }
}
