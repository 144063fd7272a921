/*
 * Shows the selected assets as markers on a docked map view. On init it reads a coordinate
 * expression from user preferences or the component config, builds a MapWidget from the maps
 * preferences, and registers a selection listener. A selection that arrives before the widget
 * reports loaded is held and replayed in loaded(). setAssets turns each asset into markers,
 * clusters them, fits the map to their bounds and keeps the unclustered set in assetMarkers, which
 * boundsChanged reclusters whenever the viewport changes. Except on Windows, the widget component
 * is detached while the view is hidden and reattached when it is shown again.
 */
package com.evtator.client.javaclient.maps;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.AbstractSelectionListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.TypedSelectionListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.maps.MapWidget;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.maps.GeoBounds;
import com.evtator.support.util.maps.GeoPosition;
import com.evtator.support.util.maps.MapBoundsChangeListener;
import com.evtator.support.util.maps.Maps;
import com.evtator.support.util.maps.Marker;
import com.evtator.support.util.maps.MarkerChangeListener;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Implementation of the MapComponent for viewing geo information
 */
public class MapComponent extends AbstractDockableComponent implements MapWidget.LoadedCallback, MarkerChangeListener, MapBoundsChangeListener {

    protected static final Logger logger = Logger.getLogger(MapComponent.class.getName());

    private MapWidget mapWidget;
    private JComboBox mapTypeChooser;
    private JLabel statusLabel;
    /**
     * Stays false until loaded() has set up the widget; while false, setAssets only buffers its
     * input.
     */
    private boolean widgetLoaded;
    /**
     * Holds the latest selection received before load, and each earlier one is replaced. It is
     * replayed and cleared in loaded().
     */
    private AssetRef[] initialAssetRefs;
    /**
     * Shared by every evaluation of geoCoordsExpr; getMarkers binds one asset's XML to it per call
     * and clears it in a finally block.
     */
    private ExprEvaluator evaluator = new ExprEvaluator();
    /**
     * Null when no expression is configured or parsing failed, and getMarkers then reads the
     * geo-coord feature instead.
     */
    private XMLEditorExprEvaluator.ExprWrapper geoCoordsExpr;
    /**
     * Unclustered markers of the current selection, kept so that boundsChanged can recluster them
     * for a new viewport and updateStatus can count them.
     */
    private List<Marker> assetMarkers = new ArrayList<Marker>();
    /**
     * User preferences captured in initComponents; loaded() reads its maps element again.
     */
    private AXml preferenceConfigXml;

    public MapComponent() {
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(final ComponentContext context) throws Exception {
        super.init(context);
        initComponents();

        // listen for asset selection changes
        context.registerService(TypedSelectionListener.class, new AbstractSelectionListener<AssetSelection>(AssetSelection.class) {
            @Override
            public void selectionChanged(AssetSelection selection) {
                // Selections made while the view is hidden are dropped, so the map keeps the
                // previous markers until a selection arrives while it is visible.
                if (getContext().getState().isVisible()) {
                    setAssets(selection.getAssets());
                }
            }
        });
    }

    /**
     * Acts only on visibility transitions. On Windows the widget stays attached in both states.
     */
    public void componentStateChanged(final ComponentState oldState, final ComponentState newState) {
        // add or remove the map widget on visibility changes (not on windows)
        if (!oldState.isVisible() && newState.isVisible()) {
            if (mapWidget != null && !AppEnvironment.isWindows()) {
                getComponent().add(mapWidget.getComponent(), BorderLayout.CENTER);
                mapWidget.getComponent().setVisible(true);
            }
        } else if (oldState.isVisible() && !newState.isVisible() && mapWidget != null) {
            if (!AppEnvironment.isWindows()) {
                getComponent().remove(mapWidget.getComponent());
                mapWidget.getComponent().setVisible(false);
            }
        }
    }

    /**
     * Returns early and leaves mapWidget null when there is no maps preference element or no map
     * entry for its type. The null checks in componentStateChanged, dispose and savePreferences
     * cover that case.
     */
    private void initComponents() {
        widgetLoaded = false;
        AXml configXml = getContext().getConfig().getConfigXml();

        this.preferenceConfigXml = ApplicationSession.getSession().getUserPreferences().getXml();
        // The user preference wins over the component config. For example, with no preference
        // attribute and a config value "=expr", the expression parsed is "expr".
        String exprString = preferenceConfigXml.getAttr("geo-coord-expr"); // first look in user preferences
        if (exprString == null) {
            exprString = configXml.getAttr("geo-coord-expr"); // fallback to config
        }
        if (exprString != null) {
            try {
                if (exprString.startsWith("=")) exprString = exprString.substring(1); // remove leading '=' if there
                Expr expr = ExprEvaluator.parseExpr(exprString);
                geoCoordsExpr = new XMLEditorExprEvaluator.ExprWrapper(expr, exprString, evaluator);
            } catch (Exception e) {
                // On a parse error geoCoordsExpr stays null, so markers fall back to the asset's
                // geo-coord feature.
                logger.log(Level.WARNING, "Cannot parse geo-coord-expr: " + exprString, e);
            }
        }

        AXml mapsXml = preferenceConfigXml.find("maps");
        if (mapsXml == null) {
            logger.warning("no maps preferences found!");
            return;
        }
        String mapType = mapsXml.getAttr("type");

        // Selects the map element whose type attribute matches the type attribute on the maps
        // element.
        AXml mapConfigXml = mapsXml.find("map@type", mapType);
        if (mapConfigXml == null) {
            logger.warning("No map config found!");
            return;
        }

        JComponent mapPanel = getComponent();
        // Only experimental mode builds the type chooser and status label. Otherwise statusLabel
        // stays null and updateStatus does nothing.
        if (AppEnvironment.isExperimentalMode()) {
            JPanel statusPanel = new JPanel(new BorderLayout());
            String[] mapTypes = new String[] { "google", "openstreetmap", "bing", "yahoo" };
            mapTypeChooser = new JComboBox(mapTypes);
            mapTypeChooser.setSelectedItem(mapType);
            mapTypeChooser.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    changeMapType(mapTypeChooser.getSelectedItem().toString());
                }
            });

            statusPanel.add(mapTypeChooser, BorderLayout.WEST);
            statusLabel = new JLabel();
            statusPanel.add(statusLabel, BorderLayout.CENTER);
            mapPanel.add(statusPanel, BorderLayout.NORTH);
        }

        // This component is passed as the load callback, and its loaded() finishes the widget
        // setup.
        mapWidget = new MapWidget(Maps.Mode.VIEW, mapConfigXml, this);
        mapPanel.add(mapWidget.getComponent(), BorderLayout.CENTER);
    }

    /**
     * Defaults apply when no maps preferences exist: position 0/0, zoom 10, map type "road", LARGE
     * controls.
     */
    public void loaded() {
        mapWidget.showSplash(null);

        // read preferences
        AXml mapsPrefXml = preferenceConfigXml.find("maps");
        double defaultPositionLatitude = 0;
        double defaultPositionLongitude = 0;
        int zoomLevel = 10;
        String mapMaptype = "road";
        String mapControlStr = Maps.Controls.LARGE.toString();
        if (mapsPrefXml != null) {
            defaultPositionLatitude = mapsPrefXml.getAttrDouble("default-position-latitude", 0);
            defaultPositionLongitude = mapsPrefXml.getAttrDouble("default-position-longitude", 0);
            // The max-auto-zoom-level preference serves as both the init zoom and the starting
            // zoom.
            zoomLevel = mapsPrefXml.getAttrInt("max-auto-zoom-level", zoomLevel);
            mapControlStr = mapsPrefXml.getAttr("map-control", mapControlStr);
            // instance preferences
	        AXml commonPrefXml = getContext().getInstancePreferences();
            // The per-instance map type, written by savePreferences, overrides the shared maps
            // preference.
            mapMaptype = commonPrefXml.get("maps@map-type");
            if (mapMaptype == null) { // fallback to maps preferences
                mapMaptype = mapsPrefXml.getAttr("map-type", "road");
            }
        }

        // Warns when either coordinate is exactly zero, which includes a real point on the equator
        // or prime meridian.
        if (defaultPositionLatitude == 0 || defaultPositionLongitude == 0) {
            logger.warning("No default position set in maps preference! " + defaultPositionLatitude + " " + defaultPositionLongitude + " "
                    + mapsPrefXml);
        }

        GeoPosition startPos = new GeoPosition(defaultPositionLatitude, defaultPositionLongitude);
        // Upper-cases the string so "large" maps to LARGE. A string that names no Controls
        // constant makes valueOf throw IllegalArgumentException.
        Maps.Controls controls = Maps.Controls.valueOf(mapControlStr.toUpperCase());

        mapWidget.init(controls.toString(), zoomLevel, mapMaptype);
        mapWidget.show(startPos, zoomLevel);
        mapWidget.addMarkerChangeListener(this);
        mapWidget.addBoundsChangeListener(this);
        // The flag is set only after init, show and listener registration, so a replayed selection
        // meets a fully configured widget.
        widgetLoaded = true;
        // Replays the selection buffered by setAssets before the widget was ready.
        if (initialAssetRefs != null) {
            setAssets(initialAssetRefs);
            initialAssetRefs = null;
        }

        // remove the map widget when not currently visible (not on windows)
        if (!getContext().getState().isVisible() && !AppEnvironment.isWindows()) {
            getComponent().remove(mapWidget.getComponent());
            mapWidget.getComponent().setVisible(false);
        }
    }

    public void markerSelected(Marker marker) {
        updateStatus(marker);
    }

    public void markerCreated(Marker marker) {
    }

    public void markerMoved(Marker marker) {
    }

    /**
     * Reclusters markers to reduce the number of overlapping markers.
     * 
     * @param newBounds
     */
    public void boundsChanged(GeoBounds newBounds) {
        mapWidget.removeAllMarkers();
        List<Marker> clusters = mapWidget.clusterMarkers(assetMarkers, newBounds);
        mapWidget.addMarkers(clusters, new CallBack<Marker>() {
            public void call(Marker arg) {
            }
        });
    }

    /**
     * Disposes the current widget and records the new type on the maps preference element, so
     * later sessions start with it.
     */
    private void changeMapType(String newMapType) {
        getComponent().remove(mapWidget.getComponent());
        mapWidget.dispose();

        AXml prefsXml = ApplicationSession.getSession().getUserPreferences().getXml();
        // Reuses the existing maps element or creates one.
        AXml mapsXml = prefsXml.create("maps"); // if doesn't exist create

        AXml mapConfigXml = mapsXml.find("map@type", newMapType);
        mapsXml.setAttr("type", newMapType);

        mapWidget = new MapWidget(Maps.Mode.VIEW, mapConfigXml, this);
        getComponent().add(mapWidget.getComponent(), BorderLayout.CENTER);
        getComponent().validate();
        getComponent().repaint();
    }

    /**
     * A null array is ignored, and before load only the latest array is buffered.
     */
    protected void setAssets(AssetRef[] assetRefs) {
        if (assetRefs == null) return;
        if (!widgetLoaded) {
            initialAssetRefs = assetRefs;
            return;
        }

        mapWidget.removeAllMarkers();

        List<Marker> newMarkers = new ArrayList<Marker>();

        // Sentinels lie far outside valid coordinates, so the first marker sets all four bounds. A
        // single marker at (48.1, 11.6) gives minLat = maxLat = 48.1 and minLng = maxLng = 11.6.
        double minLat = 32767.0;
        double minLng = 32767.0;
        double maxLat = -32767.0;
        double maxLng = -32767.0;

        for (AssetRef asset : assetRefs) {
            Iterable<Marker> mayBeMarkers = getMarkers(asset);
            for (Marker marker : mayBeMarkers) {
                maxLat = Math.max(maxLat, marker.latitude);
                minLat = Math.min(minLat, marker.latitude);
                maxLng = Math.max(maxLng, marker.longitude);
                minLng = Math.min(minLng, marker.longitude);
                newMarkers.add(marker);
            }
        }

        if (!newMarkers.isEmpty()) {
            // The bounds arguments are passed in the order maxLat, minLng, minLat, maxLng, the
            // same order fitToBounds receives below.
            List<Marker> clusters = mapWidget.clusterMarkers(newMarkers, new GeoBounds(maxLat, minLng, minLat, maxLng));
            mapWidget.addMarkers(clusters, new CallBack<Marker>() {
                public void call(Marker arg) {
                }
            });
        }

        // The splash is hidden only when going from no markers to some; an empty new set shows it
        // again further down.
        if (assetMarkers.size() == 0 && newMarkers.size() > 0) {
            mapWidget.hideSplash();
        }

        assetMarkers = newMarkers; // update set of managed markers
        if (assetMarkers.size() > 0) {
            mapWidget.fitToBounds(new GeoBounds(maxLat, minLng, minLat, maxLng));
        } else {
            mapWidget.showSplash(null);
        }

        // Passes null, so the status shows only the new marker count.
        updateStatus(null);
    }

    /**
     * With an expression, its result is read as a flat sequence of latitude, longitude and
     * optional label. For example, [48.1, 11.6, "A", 50.0, 8.7] yields marker "A" and a second
     * marker labelled with the asset name. A label is consumed whenever another element follows,
     * so only the final group may omit it. A non-iterable result gives no markers. Any exception,
     * such as next() running out on an odd count, gives an empty set for that asset.
     */
    private Iterable<Marker> getMarkers(AssetRef asset) {
        // evaluate geocoords expression and separate into lat lng pairs
        if (geoCoordsExpr != null) {
            try {
                try {
                    evaluator.putXml("", asset.xml());
                    Object result = geoCoordsExpr.eval();
                    List<Marker> markers = new ArrayList<Marker>();
                    if (result instanceof Iterable) {
                        Iterator<?> iter = ((Iterable<?>) result).iterator();
                        while (iter.hasNext()) {
                            Double latitude = TypeConversion.toDouble(iter.next());
                            Double longitude = TypeConversion.toDouble(iter.next());
                            String label = iter.hasNext() ? TypeConversion.toString(iter.next()) : asset.getName();
                            GeoPosition geoPos = new GeoPosition(latitude, longitude);
                            markers.add(new Marker(geoPos, "", label));
                        }
                    }
                    return markers;
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Error during evaluation of geo coords expression: " + geoCoordsExpr, e);
                    return Collections.emptySet();
                }
            } finally {
                // Clearing here runs on both the normal return and the error path, so one asset's
                // XML never remains bound for the next asset.
                evaluator.clear();
            }
        } else {
            // Without an expression, the first feature value is the latitude and the second the
            // longitude. The label is the display name, whereas the expression path falls back to
            // getName().
            AssetFeature geoCoord = asset.struct().getAssetFeature("evtator:geo-coord");
            if (geoCoord == null) {
                return Collections.emptySet();
            }
            GeoPosition geoPos = new GeoPosition(geoCoord.getValueDouble(), geoCoord.getValueDouble2());
            Marker marker = new Marker(geoPos, "", asset.getDisplayName());
            return Collections.singleton(marker);
        }
    }

    /**
     * Updates status info
     * 
     * @param selectedMarker
     */
    private void updateStatus(Marker selectedMarker) {
        // Shows the current marker count and, when given, the selected marker's description.
        if (statusLabel == null) return;

        int count = assetMarkers.size();
        String txt = "   " + count + " Marker gesetzt";
        if (selectedMarker != null) {
            txt = txt + ", selektiert: " + selectedMarker.description;
        }
        statusLabel.setText(txt);
    }

    /**
     * Detaches this component as the marker listener before disposing the widget.
     */
    public void dispose() {
        if (mapWidget != null) {
            mapWidget.removeMarkerChangeListener(this);
            mapWidget.dispose();
        }
        super.dispose();
    }


    /**
     * Persists only the map type, under the instance preferences' maps element, where loaded()
     * reads it back as maps@map-type. Nothing is stored when the widget reports no map type.
     */
    public void savePreferences(AXml commonPrefXml, final AXml instancePrefXml) {
        if (mapWidget == null) return;
        AXml mapsPrefs = instancePrefXml.create("maps");
        
        Maps.MapPreferences prefs = mapWidget.getPrefValues();
        if (prefs.mapType != null) {
            mapsPrefs.put("@map-type", prefs.mapType);
        }
    }

}
