/*
 * Shows a JavaScript map page inside an embedded browser panel and connects Java code to that page
 * in both directions. Construction runs in a fixed order: unpack the page files into a shared
 * directory, build the geocoder from the map configuration, then open the page URL on the event
 * dispatch thread. Java drives the page by sending JavaScript call strings through
 * executeJavaScript. The page answers with "method:value" strings, which are handled on the event
 * dispatch thread and passed on to marker, bounds and splash listeners. Marker ids assigned by the
 * page are kept in a registry so that later page events can be mapped back to Java markers.
 */
package com.evtator.client.uisupport.maps;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.rmi.RMIHostsConfig;
import com.evtator.client.support.util.Handover;
import com.evtator.client.uisupport.util.WebBrowserInterface;
import com.evtator.client.uisupport.util.WebBrowserPanel;
import com.evtator.support.io.FileURL;
import com.evtator.support.util.maps.GeoBounds;
import com.evtator.support.util.maps.GeoPosition;
import com.evtator.support.util.maps.GeocodeProviderFactory;
import com.evtator.support.util.maps.Geocoder;
import com.evtator.support.util.maps.MapBoundsChangeListener;
import com.evtator.support.util.maps.MapCallback;
import com.evtator.support.util.maps.MapTools;
import com.evtator.support.util.maps.Maps;
import com.evtator.support.util.maps.Marker;
import com.evtator.support.util.maps.MarkerChangeListener;
import com.evtator.support.util.maps.SplashImageClickListener;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Xml;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.SwingUtilities;

/**
 * Maps component which shows maps in a browser component.
 * The latitude/longitude coordinates here are all in degree format.
 */
public class MapWidget {

    /**
     * Shared by all instances; FINE-level output is guarded by isLoggable so message strings are
     * only built when needed.
     */
    private final static Logger logger = Logger.getLogger(MapWidget.class.getName());

    // Marker image name passed to the JavaScript map
    public static final String MARKER_URL =  "Pin-Red-32.png";

    // Multi marker image name passed to the JavaScript map
    public static final String MULTI_MARKER_URL =  "Pin-Multi-Red-32.png";

    /**
     * Quiet period in milliseconds that the DelayedUpdater waits before it handles a burst of
     * bounds-change messages.
     */
    private static final int UPDATE_DELAY_MS = 100;
    /**
     * Used both as the read buffer length and as the BufferedOutputStream size when unpacking the
     * zip.
     */
    private static final int STREAM_BLOCK_SIZE = 16384;

    /**
     * Classpath resource holding the page files, unpacked by installWWWFiles.
     */
    private static final String MAPS_WWW_ZIP = "www/maps.zip";

    private final Maps.Mode mapMode;
    private final AXml mapConfigXml;
    private final LoadedCallback callback;

    /**
     * Becomes true only when the page sends "loaded"; until then resize events are not forwarded
     * to the page.
     */
    private boolean isAvailable;

    /**
     * Static, so the first widget that installs the files successfully sets it and later widgets
     * reuse it; it stays null while installation has not succeeded.
     */
    private static String baseUrl; // temp www location
    private WebBrowserPanel webBrowserPanel;
    private WebBrowserPanelListenerImpl webBrowserListener;
    /**
     * Maps page-assigned marker ids to the Java markers; filled by the addMarker/addMarkers
     * callbacks and read by "selected" messages.
     */
    private Map<String, Marker> markerRegistry = new HashMap<String, Marker>();

    private List<MarkerChangeListener> markerChangeListeners;
    private List<MapBoundsChangeListener> boundsChangeListeners;
    private SplashImageClickListener splashImageClickListener;

    /**
     * Created lazily on the first accepted bounds-change message and reused afterwards.
     */
    private DelayedUpdater updater;
    /**
     * Holds only the latest raw bounds string; each message overwrites it, so a burst is parsed
     * once, using its last value.
     */
    private String currBoundsChangeValue;
    private ClientGeocoder geocoder;

    public interface LoadedCallback {
        void loaded();
    }

    /**
     * The order matters: createUrl inside createBrowserPanel may call geocoder.requestUrlSigning,
     * so initGeocoder must run first, and the URL needs baseUrl from installWWWFiles.
     */
    public MapWidget(Maps.Mode mapMode, AXml mapConfigXml, LoadedCallback callback) {
        this.mapMode = mapMode;
        this.mapConfigXml = mapConfigXml;
        this.callback = callback;
        installWWWFiles();
        initGeocoder();
        createBrowserPanel();
    }

    public WebBrowserPanel getWebBrowserPanel() {
        return webBrowserPanel;
    }

    /**
     * Returns at once when baseUrl is already set, so the zip is unpacked only until one call
     * succeeds.
     */
    private synchronized void installWWWFiles() {
        if (baseUrl != null) {
            return;
        }

        // A local directory replaces the packaged files only in admin mode, and only if the
        // property names an existing directory; otherwise the zip is used.
        String debugPath = System.getProperty("evtator.maps.path");
        if (AppEnvironment.isAdminMode() && debugPath != null) {
            File tmp = new File(debugPath);
            if (tmp.isDirectory()) {
                baseUrl = new FileURL(tmp).toURLString();
                return;
            }
        }
        try {
            // A temp file is created and then replaced by a directory of the same name, which
            // gives a unique directory name.
            File wwwDir = File.createTempFile("maps.www.", "");
            wwwDir.delete();
            wwwDir.mkdir();
            wwwDir.deleteOnExit();
            ZipInputStream zipIn = new ZipInputStream(getClass().getClassLoader().getResourceAsStream(MAPS_WWW_ZIP));
            ZipEntry zipEntry = null;
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                // Each zip entry name is resolved as a path under the new directory and written as
                // a file.
                File file = new File(wwwDir, zipEntry.getName());
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Unzipping file: " + zipEntry.getName() + " to: " + file.getAbsolutePath());
                }
                FileOutputStream fOut = new FileOutputStream(file);
                byte[] buffer = new byte[STREAM_BLOCK_SIZE];
                BufferedOutputStream out = new BufferedOutputStream(fOut, buffer.length);
                int size;
                try {
                    // Copies the current entry in blocks until read returns -1 at the end of that
                    // entry.
                    while ((size = zipIn.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, size);
                    }
                    out.flush();
                } finally {
                    out.close();
                }
                zipIn.closeEntry();
            }
            zipIn.close();
            // Set only after every entry has been written, so a failure partway through leaves
            // baseUrl null and a later construction tries again.
            baseUrl = new FileURL(wwwDir).toURLString();
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the widget is still built, with a URL that
            // starts with "null".
            logger.log(Level.SEVERE, "Error installing www maps files: ", e);
        }
    }

    private void createBrowserPanel() {
        // The panel exists at once, but the page is opened later on the event dispatch thread; the
        // listener registered below is added before that deferred open runs.
        webBrowserPanel = new WebBrowserPanel();
        final String url = createUrl();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                webBrowserPanel.open(url);
            }
        });
        webBrowserListener = new WebBrowserPanelListenerImpl();
        webBrowserPanel.addListener(webBrowserListener);
        webBrowserPanel.addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Resizes that happen before "loaded" are dropped; the "loaded" handler sends the
                // current size itself.
                if (isAvailable) {
                    updateMapSize();
                }
            }
            @Override
            public void componentShown(ComponentEvent e) {
            }
            @Override
            public void componentMoved(ComponentEvent e) {
            }
            @Override
            public void componentHidden(ComponentEvent e) {
            }
       });
    }

    /**
     * Returns null and logs a warning when the configuration or its "type" or "impl-url" attribute
     * is missing.
     */
    private String createUrl() {
        if (mapConfigXml == null) {
            logger.warning("no map implementation");
            return null;
        }

        String mapType = mapConfigXml.getAttr("type", null);
        String implSrcUrl = mapConfigXml.getAttr("impl-url", null);

        if (mapType == null || implSrcUrl == null) {
            logger.warning("no map configuration");
            return null;
        }
        String apiKey = mapConfigXml.getAttr("api-key", null);
        boolean signGoogleMapsUrls = mapConfigXml.getAttrBoolean("sign-url-for-business-api", false);

        if (GeocodeProviderFactory.GeocodeProviderType.yahoo.toString().equals(mapType)) {
            // The "&amp;" is added while the value is still raw, and only for the yahoo type.
            implSrcUrl = implSrcUrl + "&amp;appid=" + apiKey;
        }
        try {
            // Encoded twice, so the value survives being decoded once as part of the page URL; for
            // example "?" becomes "%3F" and then "%253F".
            implSrcUrl = URLEncoder.encode(URLEncoder.encode(implSrcUrl, "UTF-8"), "UTF-8");
        } catch (Exception e) {
        }
        Color col = Colors.getListBackground();
        // Uses the list background colour so the page matches the Swing theme; white gives
        // "rgb(255,255,255)".
        String bgColor = "rgb(" + col.getRed() + "," + col.getGreen() + "," + col.getBlue() + ")";
        // The mode enum name is lowercased for the page, and baseUrl is joined directly to
        // "maps.html".
        String url = baseUrl + "maps.html?mapType=" + mapType + "&mode=" + mapMode.toString().toLowerCase() + "&src=" + implSrcUrl + "&bg=" + bgColor;
        // The non-short-circuit & still evaluates both sides; a null key makes the left side
        // false, so no apiKey parameter is added.
        if ((apiKey != null) & !"".equals(apiKey)) {
            url += "&apiKey=" + apiKey;
        }
        // Signing happens only when the config flag is set and the type is google; it goes through
        // the geocoder, which must already exist.
        if (signGoogleMapsUrls && GeocodeProviderFactory.GeocodeProviderType.google.toString().equals(mapType)) {
            url = geocoder.requestUrlSigning(url);
            logger.info("signed google url for request");
        }
        return url;
    }

    private void updateMapSize() {
        // Sends the panel's current pixel size to the page.
        changeMapSize(webBrowserPanel.getWidth(), webBrowserPanel.getHeight());
    }

    public Component getComponent() {
        return webBrowserPanel;
    }

    /**
     * Messages that are not strings are logged and dropped; strings are handed to the event
     * dispatch thread, directly when already on it.
     */
    private void handleJavaScriptMessage(Object arg) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("handleJavaScriptMessage: " + arg);
        }
        if (!(arg instanceof String)) {
            logger.warning("Unknown message type: " + arg);
            return;
        }
        final String argStr = (String) arg;
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    handleJavaScriptMessageEDT(argStr);
                }
            });
        } else {
            handleJavaScriptMessageEDT(argStr);
        }
    }

    private void handleJavaScriptMessageEDT(String argStr) {
        // Splits at the first colon only, so "markerChanged:moved:m1:47.1:8.5" gives method
        // "markerChanged" and value "moved:m1:47.1:8.5".
        int idx = argStr.indexOf(':');
        if (idx == -1) {
            logger.warning("Unknown arg format (needs <method>:<message>): " + argStr);
            return;
        }
        String method = argStr.substring(0, idx);
        String value = argStr.substring(idx + 1);

        // handle messages
        if ("loaded".equals(method)) {
            // The flag is set before the size update and the callback, so code called from the
            // callback sees the map as available.
            isAvailable = true;
            updateMapSize();
            if (callback != null) {
                callback.loaded();
            }
        } else if ("markerChanged".equals(method)) {
            markerChangedCallback(value);
        } else if ("boundsChanged".equals(method)) {
            boundsChangedCallback(value);
        } else if ("splashImgClicked".equals(method)) {
            splashImageClicked();
        } else if ("log".equals(method)) {
            logger.warning("Javascript" + " logging: " + value);
        } else if ("alert".equals(method)) {
            // Page alerts are logged at SEVERE; an empty value is logged as is.
            logger.severe(value != null ? value : "Unknown JavaScript error");
        } else {
            logger.warning("Unhandled message method: " + method);
        }
    }

    /**
     * Expects "type:id" for selected and "type:id:lat:lng" for the other types; missing fields or
     * bad numbers raise exceptions that are caught and logged below.
     */
    private void markerChangedCallback(String value) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("markerChangedCallback: " + value);
        }
        try {
            String[] args = value.split(":");
            String type = args[0];
            String markerId = args[1];
            Marker marker;
            if (args.length > 2) { // other types contain id + marker position
                double lat = Double.parseDouble(args[2]);
                double lng = Double.parseDouble(args[3]);
                // For moved and created events a new Marker is built from the page data, not taken
                // from the registry.
                marker = new Marker(markerId, new GeoPosition(lat, lng));
            } else { // type selected contains only id
                // An id that is not in the registry gives null, and null is what the listeners
                // then receive.
                marker = markerRegistry.get(markerId);
            }
            if ("moved".equals(type)) {
                fireMarkerMoved(marker);
            } else if ("created".equals(type)) {
                fireMarkerCreated(marker);
            } else if ("selected".equals(type)) {
                fireMarkerSelected(marker);
            } else {
                logger.warning("Unknown marker changed type: " + type);
            }
        } catch (Exception e) {
            // Only the value is logged, not the exception.
            logger.log(Level.WARNING, "Error parsing value from markerChangedCallback: " + value);
        }
    }

    // Bounds are changed rather often in a short timeframe, so we streamline this to 100ms via timer-update
    private void boundsChangedCallback(String value) {
        // Bounds messages that arrive while the panel is revalidating are dropped completely.
        if (webBrowserPanel.isRevalidationActive()) {
            return;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("boundsChangedCallback: " + value);
        }
        currBoundsChangeValue = value;
        if (updater == null) {
            updater = new DelayedUpdater(UPDATE_DELAY_MS, new Runnable() {
                @Override
                public void run() {
                    boundsChanged();
                }
            });
        }
        // Each call restarts or extends the delay, so a burst of messages ends in one
        // boundsChanged run.
        updater.updateLater();
    }

    /**
     * Parses the latest bounds value, given as four comma-separated numbers, and notifies
     * listeners on the event dispatch thread; for example "47.0,8.0,48.0,9.0" gives
     * GeoBounds(47.0, 8.0, 48.0, 9.0).
     */
    private void boundsChanged() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("boundsChanged: " +currBoundsChangeValue);
        }
        if (currBoundsChangeValue == null) {
            return;
        }
        try {
            String[] args = currBoundsChangeValue.split(",");
            double lat1 = Double.parseDouble(args[0]);
            double lng1 = Double.parseDouble(args[1]);
            double lat2 = Double.parseDouble(args[2]);
            double lng2 = Double.parseDouble(args[3]);
            final GeoBounds bounds = new GeoBounds(lat1, lng1, lat2, lng2);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    fireBoundsChanged(bounds);
                }
            });
        } catch (NumberFormatException ignore) {
            // unparsable bounds are ignored
        } catch (Exception e) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
    }

    private void splashImageClicked() {
        logger.fine("splashImageClicked");
        fireSplashImageClicked();
    }

    public boolean isAvailable() {
        // Returns false when no panel exists, even if "loaded" was received.
        if (webBrowserPanel == null) {
            return false;
        }
        return isAvailable;
    }

    public void init(String mapControl, int maxZoomLevel, String mapType) {
        // The marker image names are sent with init so the page can draw single and multi markers;
        // the string arguments are put in single quotes without escaping.
        String js = "init('" + mapControl + "'," + maxZoomLevel + ",'" + mapType + "','" + MARKER_URL + "','" + MULTI_MARKER_URL + "')";
        webBrowserPanel.executeJavaScript(js);
    }

    public void show(GeoPosition position, int zoomLevel) {
        // The page must create its map widget before show can position it, so the two calls are
        // sent in this order.
        String js2 = "createMapWidget()";
        webBrowserPanel.executeJavaScript(js2);

        String js = "show(" + position.latitude + ", " + position.longitude + ", " + zoomLevel + ")";
        webBrowserPanel.executeJavaScript(js);
    }

    public void fitToBounds(GeoBounds bounds) {
        // Passes seCorner latitude, nwCorner longitude, nwCorner latitude and seCorner longitude,
        // in that order.
        String js = "fitToBounds(" + bounds.seCorner.latitude + "," + bounds.nwCorner.longitude + "," + bounds.nwCorner.latitude + "," + bounds.seCorner.longitude + ")";
        webBrowserPanel.executeJavaScript(js);
    }

    /**
     * Shrinks the given bounds around their centre before fitting: each half-extent is divided by
     * 1.5, so a span of 2 degrees becomes about 1.333.
     */
    public void setBounds(GeoBounds bounds) {
        double lat1 = bounds.seCorner.latitude;
        double lng1 = bounds.nwCorner.longitude;
        double lat2 = bounds.nwCorner.latitude;
        double lng2 = bounds.seCorner.longitude;
        // shrink map bounds
        double dx = (lng1 - lng2) / 2;
        double dy = (lat1 - lat2) / 2;
        double cx = (lng1 + lng2) / 2;
        double cy = (lat1 + lat2) / 2;
        lng1 = cx + dx / 1.5;
        lng2 = cx - dx / 1.5;
        lat1 = cy + dy / 1.5;
        lat2 = cy - dy / 1.5;
        fitToBounds(new GeoBounds(lat2, lng1, lat1, lng2));
    }

    /**
     * Asynchronous; the page answers with four colon-separated numbers, and a null answer is
     * passed to the caller as null bounds.
     */
    public void getBounds(final CallBack<GeoBounds> callback) {
        String js = "getMapBoundaries()";
        webBrowserPanel.executeJavaScript(js, new CallBack<Object>() {
            @Override
            public void call(Object arg) {
                if (arg == null) {
                    logger.warning("getBounds() call returned null");
                    callback.call(null);
                    return;
                }
                String[] args = ((String) arg).split(":");
                double lat1 = Double.parseDouble(args[0]);
                double lng1 = Double.parseDouble(args[1]);
                double lat2 = Double.parseDouble(args[2]);
                double lng2 = Double.parseDouble(args[3]);
                GeoBounds bounds = new GeoBounds(lat1, lng1, lat2, lng2);
                callback.call(bounds);
            }
        });
    }

    public void addMarker(final Marker marker, final CallBack<Marker> callback) {
        // The marker type is sent as its lowercased enum name, using Locale.ROOT so the result
        // does not depend on the default locale; a null type is sent as an empty string.
        String markerType = marker.type != null ? marker.type.name().toLowerCase(Locale.ROOT) : "";
        String js = "addMarker(" + marker.latitude + ", " + marker.longitude + ", '" + escapeJsString(marker.title) + "', '" + escapeJsString(marker.description) + "', '" + markerType + "')";
        // The page returns the new marker id; the marker is registered only after that, so events
        // for it can be resolved by id.
        webBrowserPanel.executeJavaScript(js, new CallBack<Object>() {
            @Override
            public void call(Object arg) {
                if (arg == null) {
                    logger.warning("addMarker() call returned null");
                    // With no id returned, the marker is not registered and the caller's callback
                    // is not called.
                    return;
                }
                marker.markerId = arg.toString();
                markerRegistry.put(marker.markerId, marker);
                if (callback != null) {
                    callback.call(marker);
                }
            }
        });
    }

    /**
     * Fields are packed as ':'-separated lists that the page splits by position. If any title or
     * description contains a ':', all markers are added one by one via addMarker instead. The returned ids are matched to
     * markers by index; on a count mismatch no marker is registered and no callback fires.
     */
    public void addMarkers(final List<Marker> markers, final CallBack<Marker> callback) {
        StringBuilder latitudes = new StringBuilder();
        StringBuilder longitudes = new StringBuilder();
        StringBuilder titles = new StringBuilder();
        StringBuilder descriptions = new StringBuilder();
        StringBuilder urls = new StringBuilder();
        int index = 0;
        for (Marker marker : markers) {
            // The check uses the raw text, because a colon would shift every later field when the
            // page splits the lists; nothing has been sent yet at this point, so the fallback does
            // not add any marker twice.
            if (marker.title.indexOf(':') >= 0 || marker.description.indexOf(':') >= 0) {
                for (Marker single : markers) {
                    addMarker(single, callback);
                }
                return;
            }
            // The separator goes before every entry except the first, so n markers give n-1 colons
            // in each list.
            if (index > 0) {
                latitudes.append(':');
                longitudes.append(':');
                titles.append(':');
                descriptions.append(':');
                urls.append(':');
            }
            latitudes.append(marker.latitude);
            longitudes.append(marker.longitude);
            titles.append(escapeJsString(marker.title));
            descriptions.append(escapeJsString(marker.description));
            // This list holds each marker's lowercased type name, or an empty entry for markers
            // without a type.
            urls.append(marker.type != null ? marker.type.name().toLowerCase(Locale.ROOT) : "");
            index++;
        }
        String js = "addMarkers('" + latitudes + "','" + longitudes + "','" + titles + "','" + descriptions + "','" + urls + "')";
        webBrowserPanel.executeJavaScript(js, new CallBack<Object>() {
            @Override
            public void call(Object arg) {
                if (arg == null) {
                    logger.warning("addMarkers() call returned null");
                    return;
                }
                try {
                    String[] markerIDs = ((String) arg).split(":");
                    // Ids are matched to markers by position, so a count that differs from the
                    // marker list cannot be matched reliably and is rejected.
                    if (markerIDs.length != markers.size()) {
                        logger.warning("addMarkers() marker size mismatch");
                        return;
                    }
                    for (int i = 0; i < markerIDs.length; i++) {
                        Marker marker = markers.get(i);
                        marker.markerId = markerIDs[i];
                        markerRegistry.put(marker.markerId, marker);
                        if (callback != null) {
                            callback.call(marker);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Non-matching marker ids: ", e);
                }

            }
        });
    }

    // escapes text for use inside a single-quoted JavaScript string literal
    private String escapeJsString(String str) {
        // Escapes quote, backslash and line breaks, so for example it's becomes it\'s and a
        // newline becomes the two characters \n.
        StringBuilder sb = new StringBuilder();
        for (int ii = 0; ii < str.length(); ii++) {
            char cc = str.charAt(ii);
            if (cc == '\'') {
                sb.append("\\'");
            } else if (cc == '\\') {
                sb.append("\\\\");
            } else if (cc == '\n') {
                sb.append("\\n");
            } else if (cc == '\r') {
                sb.append("\\r");
            } else {
                sb.append(cc);
            }
        }
        return sb.toString();
    }

    /**
     * Groups markers using a minimum distance derived from the widget's pixel size and the given
     * bounds; clusters with one member keep that marker, and larger clusters become a new MULTI
     * marker with the member count as text, for example "3".
     */
    public List<Marker> clusterMarkers(Collection<Marker> markers, GeoBounds bounds) {
        int mapWidth = getComponent().getWidth();
        int mapHeight = getComponent().getHeight();
        double minDist = MapTools.getClusterMinDistance(mapWidth, mapHeight, bounds);
        List<MapTools.Cluster<Marker>> clusters = MapTools.cluster(markers, minDist);
        List<Marker> newMarkers = new ArrayList<Marker>();
        for (MapTools.Cluster<Marker> cl : clusters) {
            if (cl.list.size() == 1) {
                newMarkers.add(cl.list.get(0));
            } else {
                Marker mm = new Marker(cl, "", "" + cl.list.size(), Marker.MarkerType.MULTI);
                newMarkers.add(mm);
            }
        }
        return newMarkers;
    }

    public void removeAllMarkers() {
        String js = "removeMarkers()";
        webBrowserPanel.executeJavaScript(js);
        // The registry is cleared as well, so page events for the removed ids no longer resolve to
        // markers.
        markerRegistry.clear();
    }

    public void removeMarker(Marker marker) {
        // A marker whose id has never been set was never confirmed by the page, so nothing is
        // sent.
        if (marker.markerId == null) {
            return;
        }
        markerRegistry.remove(marker.markerId);
        String js = "removeMarker('" + marker.markerId + "')";
        webBrowserPanel.executeJavaScript(js);
    }

    /**
     * The list is created on first use; adding a listener twice makes it notified twice per event.
     */
    public void addMarkerChangeListener(MarkerChangeListener lsnr) {
        if (markerChangeListeners == null) {
            markerChangeListeners = new ArrayList<MarkerChangeListener>();
        }
        markerChangeListeners.add(lsnr);
    }

    public void removeMarkerChangeListener(MarkerChangeListener lsnr) {
        if (markerChangeListeners != null) {
            markerChangeListeners.remove(lsnr);
        }
    }

    /**
     * The fire methods run on the caller's thread, which for page messages is the event dispatch
     * thread.
     */
    private void fireMarkerMoved(Marker marker) {
        if (markerChangeListeners == null) {
            return;
        }
        for (MarkerChangeListener lsnr : markerChangeListeners) {
            lsnr.markerMoved(marker);
        }
    }

    private void fireMarkerCreated(Marker marker) {
        if (markerChangeListeners == null) {
            return;
        }
        for (MarkerChangeListener lsnr : markerChangeListeners) {
            lsnr.markerCreated(marker);
        }
    }

    private void fireMarkerSelected(Marker marker) {
        if (markerChangeListeners == null) {
            return;
        }
        for (MarkerChangeListener lsnr : markerChangeListeners) {
            lsnr.markerSelected(marker);
        }
    }

    public void addBoundsChangeListener(MapBoundsChangeListener lsnr) {
        if (boundsChangeListeners == null) {
            boundsChangeListeners = new ArrayList<MapBoundsChangeListener>();
        }
        boundsChangeListeners.add(lsnr);
    }

    public void removeBoundsChangeListener(MapBoundsChangeListener lsnr) {
        if (boundsChangeListeners != null) {
            boundsChangeListeners.remove(lsnr);
        }
    }

    private void fireBoundsChanged(GeoBounds newBounds) {
        if (boundsChangeListeners == null) {
            return;
        }
        for (MapBoundsChangeListener lsnr : boundsChangeListeners) {
            lsnr.boundsChanged(newBounds);
        }
    }

    public void showSplash(SplashImageClickListener lsnr) {
        splashImageClickListener = lsnr;
        // The flag sent to the page is true when the look and feel is not dark; the second
        // argument tells the page whether a click listener is set.
        boolean darkImg = !Colors.isDarkLookAndFeel();
        Color col = Colors.getListBackground();
        String bgColor = "rgb(" + col.getRed() + ", " + col.getGreen() + ", " + col.getBlue() + ")";
        String js = "showSplash(" + darkImg + ", " + (lsnr != null) + ", '" + bgColor + "')";
        webBrowserPanel.executeJavaScript(js);
    }

    public void hideSplash() {
        // Clearing the listener means later "splashImgClicked" messages do nothing.
        splashImageClickListener = null;
        String js = "hideSplash()";
        webBrowserPanel.executeJavaScript(js);
    }

    private void fireSplashImageClicked() {
        if (splashImageClickListener == null) {
            return;
        }
        splashImageClickListener.splashImageClicked();
    }

    /**
     * Sizes are in Swing pixels, as taken from the panel.
     */
    public void changeMapSize(int width, int height) {
        String js = "changeMapSize(" + width + ", " + height + ")";
        webBrowserPanel.executeJavaScript(js);
    }

    /**
     * Blocks the caller for up to 500 ms; only the first colon-separated field is used, and a null
     * result leaves the default preferences.
     */
    public Maps.MapPreferences getPrefValues() {
        String js = "getPrefValues()";
        Object jsResult = executeJavaScriptSync(js);
        Maps.MapPreferences prefs = new Maps.MapPreferences();
        if (jsResult != null) {
            String[] values = ((String)jsResult).split(":");
            if (values.length > 0) {
                prefs.mapType = values[0];
            }
        }
        return prefs;
    }

    /**
     * Turns the asynchronous callback into a blocking call: the callback stores the result in the
     * Handover and the caller waits up to 500 ms; an interrupt gives null.
     */
    private Object executeJavaScriptSync(String script) {
        final Handover<Object> handover = new Handover<Object>();
        webBrowserPanel.executeJavaScript(script, new CallBack<Object>() {
            @Override
            public void call(Object arg) {
                handover.setObject(arg);
            }
        });
        try {
            return handover.waitForObject(500L);
        } catch (InterruptedException e) {
            logger.log(Level.INFO, "Error waiting for sync javascript execution: ", e);
            return null;
        }
    }

    public void dispose() {
        // The listener is removed before the panel is disposed, so page messages that come late
        // are not handled; the registry and all listener lists are then cleared.
        if (webBrowserListener != null) {
            webBrowserPanel.removeListener(webBrowserListener);
        }
        if (webBrowserPanel != null) {
            webBrowserPanel.dispose();
        }
        if (markerRegistry != null) {
            markerRegistry.clear();
        }
        if (boundsChangeListeners != null) {
            boundsChangeListeners.clear();
        }
        if (markerChangeListeners != null) {
            markerChangeListeners.clear();
        }
    }

    /**
     * Only jsMessage events reach the "method:value" handling; browser alerts are only logged.
     */
    private class WebBrowserPanelListenerImpl implements WebBrowserInterface.WebBrowserListener {
        @Override
        public void webBrowserChanged(WebBrowserInterface panel, WebBrowserInterface.BrowserMessage msg, Object arg) {
            if (WebBrowserInterface.BrowserMessage.jsMessage.equals(msg)) {
                handleJavaScriptMessage(arg);
            } else if (WebBrowserInterface.BrowserMessage.alert.equals(msg)) {
                logger.warning("Browser alert message: " + arg);
            } else {
                logger.info("unhandled webBrowserChanged event: msg=" + msg + ", arg=" + arg);
            }
        }
    }

    private void initGeocoder() {
        String mapType = mapConfigXml.getAttr("type", "");
        // The "type" attribute must match a GeocodeProviderType constant name exactly.
        GeocodeProviderFactory.GeocodeProviderType provider = GeocodeProviderFactory.GeocodeProviderType.valueOf(mapType);
        String reverseGeocodingUrlPattern = mapConfigXml.getAttr("reverse-geocoding-url-pattern");
        String geocodingUrlPattern = mapConfigXml.getAttr("geocoding-url-pattern");
        String apiKey = mapConfigXml.getAttr("api-key");
        boolean signGoogleMapsUrls = mapConfigXml.getAttrBoolean("sign-url-for-business-api", false);
        String proxyHost = mapConfigXml.getAttr("proxy-host");
        Proxy proxy = null;
        // An explicit proxy-host in the map config takes priority; otherwise the application proxy
        // is used only if it is marked for HTTP requests, and no proxy at all is a valid result.
        if (proxyHost == null || "".equals(proxyHost)) {
            RMIHostsConfig.Proxy appProxy = (RMIHostsConfig.Proxy) AbstractApplication.getInstance().getAppProperty("proxy");
            proxy = (appProxy != null && appProxy.isUseForHttpRequests()) ? appProxy.toJavaProxy() : null;
        } else {
            int proxyPort = mapConfigXml.getAttrInt("proxy-port", 0);
            // proxy-port defaults to 0; createUnresolved skips DNS lookup when the proxy is built.
            proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, proxyPort));
        }
        geocoder = new ClientGeocoder(provider, geocodingUrlPattern, reverseGeocodingUrlPattern, apiKey, signGoogleMapsUrls, proxy);
    }

    public void getPosition(String address, MapCallback<Geocoder.GetPositionResult> callback) {
        // Geocoding calls are passed straight to the geocoder built from the map configuration;
        // results arrive through the given callback.
        geocoder.getPosition(address, callback);
    }

    public void getAddress(GeoPosition position, Xml addrXml, MapCallback<Xml> callback) {
        geocoder.getAddress(position, addrXml, callback);
    }

    public void queryAddresses(String query, int count, MapCallback<String[]> callback) {
        geocoder.queryAddresses(query, count, callback);
    }

    public void removeAddressData(Xml addrXml) {
        geocoder.removeAddressData(addrXml);
    }
}
