/*
 * Binds a map to latitude/longitude values in the editor's XML model, in a mode fixed at creation:
 * query (two bounding-box corners plus result markers), view (read-only) or edit (one marker,
 * optional address search and reverse geocoding). createComponents reads the configuration and
 * initial coordinates, addedToContainer builds the MapWidget once the widget's tab is shown, and
 * loaded runs when the map reports ready, placing markers, bounds or the splash button. Map events
 * write back to the model through the setSourceValues overloads, while updateContent carries model
 * changes into the map. The internalContentUpdate flag is shared by both paths so model events
 * caused by the widget's own writes are not read back into the map.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.applet.misc.Publisher;
import com.evtator.client.support.applet.misc.Subscriber;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.maps.MapWidget;
import com.evtator.client.uisupport.suggestbox.ItemSelectedNotification;
import com.evtator.client.uisupport.suggestbox.SuggestBox2;
import com.evtator.client.uisupport.suggestbox.Suggestion;
import com.evtator.client.uisupport.suggestbox.SuggestionsProvider;
import com.evtator.client.uisupport.xmleditor2.LayoutComponent;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.maps.GeoBounds;
import com.evtator.support.util.maps.GeoPosition;
import com.evtator.support.util.maps.Geocoder;
import com.evtator.support.util.maps.MapBoundsChangeListener;
import com.evtator.support.util.maps.MapCallback;
import com.evtator.support.util.maps.Maps;
import com.evtator.support.util.maps.Marker;
import com.evtator.support.util.maps.MarkerChangeListener;
import com.evtator.support.util.maps.SplashImageClickListener;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.Xml;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Xml editor map/geolocation integration
 *
 */
public class MapXMLWidget extends XMLWidget implements FocusListener, MapWidget.LoadedCallback, MarkerChangeListener, MapBoundsChangeListener, SplashImageClickListener {

	/**
	 * Attribute under this widget's preference XML where saveState stores the map type and loaded
	 * restores it from.
	 */
	private static final String PREF_MAP_TYPE = "map-type";
	/**
	 * Null until initMapComponent runs, and always null in a headless editor; most methods return
	 * early while it is null.
	 */
	private MapWidget map;
	private Marker marker;
	/**
	 * Chosen in createComponents and never changed afterwards; stays null when the editor is
	 * headless.
	 */
	private Maps.Mode mode;
	/**
	 * Single-marker position read at creation; null when the coordinates are missing, -1, several,
	 * or flagged deleted, in which case loaded falls back to default positions.
	 */
	private GeoPosition currMarkerPosition;
	/**
	 * Bounding box from the model (query corners or b_north/b_west/b_south/b_east address
	 * attributes), from geocoding results, or from the last setSourceValues(GeoBounds) call.
	 */
	private GeoBounds currBounds;
	/**
	 * Last address typed or read from address-in-source; compared before geocoding so the same
	 * text is not looked up twice.
	 */
	private String currAddress;
	private SuggestBox2 addressInput;
	private Subscriber<ItemSelectedNotification> itemSelectedNotificationSubscriber;

	/**
	 * Coordinates given by a 'value' expression
	 */
	private WidgetModel.SourceKeyAndSlot value;
	// geo location
	private WidgetModel.SourceKeyAndSlot latSource;
	/**
	 * Required, together with latSource, whenever no 'value' expression is configured.
	 */
	private WidgetModel.SourceKeyAndSlot lngSource;
	// geo location (view query)
	private WidgetModel.SourceKeyAndSlot lat2Source;
	/**
	 * Second bounding-box corner; set and required only in query mode.
	 */
	private WidgetModel.SourceKeyAndSlot lng2Source;
	/**
	 * First result element of a sibling chain walked by displayQueryResults; each element carries
	 * lat, lng, corpus:count and corpus:label.
	 */
	private WidgetModel.SourceKeyAndSlot altResultsSource;
	/**
	 * Receive the widget's pixel width and height along with the bounds in query mode.
	 */
	private WidgetModel.SourceKeyAndSlot mapWidthSource;
	private WidgetModel.SourceKeyAndSlot mapHeightSource;
	// address
	private WidgetModel.SourceKeyAndSlot addressOutSource;
	/**
	 * Slot for the 'formatted' attribute of the address-out element; addressOutSource is the
	 * element itself, which receives reverse-geocoded address data and the bounds attributes.
	 */
	private WidgetModel.SourceKeyAndSlot addressOutSourceFormatted;
	/**
	 * Watched by updateContent; a new value there is geocoded and, in edit mode, moves the marker.
	 */
	private WidgetModel.SourceKeyAndSlot addressInSource;
	private WidgetModel.SourceKeyAndSlot markerLabelSource;
	/**
	 * False while the splash button covers the map; address entry hides the splash before
	 * geocoding.
	 */
	private boolean mapActive;
	/**
	 * True while the widget writes to the model; updateContent returns at once while it is set.
	 */
	private boolean internalContentUpdate;
	/**
	 * True when more than one coordinate pair was found; multiViewMarkers then hold one marker per
	 * valid pair and markerMoved writes back by list index.
	 */
	private boolean isMultiView;
	private List<Marker> multiViewMarkers = new ArrayList<>();
	private GeoBounds multiViewBounds;
	/**
	 * Allocated only in query mode; displayQueryResults relies on it being non-null.
	 */
	private List<Marker> queryMarkers;
	private TabsWidget.TabsWidgetListener tabsListener;
	private TabsWidget tabsWidget;
	/**
	 * Guards initMapComponent so the MapWidget is created once even if its tab is shown
	 * repeatedly.
	 */
	private boolean isMapInitialized;

	/**
	 * Registers the widget under the type name "map"; the components are built later by
	 * createComponents.
	 */
	public MapXMLWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
		super("map", widgetXml, xmlEditor, dialogPart, model, false);
	}

	/**
	 * Chooses the mode (query search first, then read-only to view, else edit), builds the address
	 * box and resolves every model source; configuration errors throw IllegalArgumentException.
	 * The MapWidget itself is not created here.
	 */
	@Override
	protected void createComponents() {

		// A headless editor gets no component, so mode, map and all sources stay null.
		if (xmlEditor.isHeadless()) {
			return;
		}

		JPanel panel = new TransparentPanel(new BorderLayout());
		component = panel;

		if (funnelSearchMode == XMLWidget.Mode.QUERY) {
			mode = Maps.Mode.QUERY;
		} else if (checkIsWidgetReadonly(true)) {
			mode = Maps.Mode.VIEW;
		} else {
			mode = Maps.Mode.EDIT;
		}

		// panel for address search
		if (mode == Maps.Mode.EDIT || mode == Maps.Mode.QUERY) {
			JPanel addrPanel = new TransparentPanel(new BorderLayout());
			Icon addressIcon = xmlEditor.getIcon("find-flag");
			JLabel label = new JLabel(addressIcon);
			addrPanel.add(label, BorderLayout.WEST);
			// Suggestions come from map.queryAddresses, so nothing is suggested until the map
			// exists.
			addressInput = new SuggestBox2(null, 0, new SuggestionsProviderImpl());
			addressInput.getTextField().addFocusListener(this);
			// Enter in the text field and picking a suggestion both end in setSelectedAddress,
			// which ignores text equal to currAddress.
			addressInput.getTextField().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setSelectedAddress();
				}
			});
			itemSelectedNotificationSubscriber = new Subscriber<ItemSelectedNotification>() {
				@Override
				public void handleNotification(Publisher<ItemSelectedNotification> publisher, ItemSelectedNotification notification) {
					setSelectedAddress();
				}
			};
			// Subscribes to selection notifications published by this suggest box only.
			NotificationCenter.defaultInstance().addSubscriber(addressInput, ItemSelectedNotification.class, itemSelectedNotificationSubscriber);
			addrPanel.add(addressInput, BorderLayout.CENTER);
			panel.add(addrPanel, BorderLayout.NORTH);
		}

		// this is the default
		value = WidgetModel.getSourceKeyAndSlot(widgetXml, null, "value", null, null);
		if (value == null) {
			AXml latXml = widgetXml.find("xe:latitude");
			if (latXml == null) {
				throw new IllegalArgumentException("Missing 'xe:latitude' node.");
			}
			latSource = WidgetModel.getSourceKeyAndSlot(latXml, "source", "value", null, null);
			if (latSource == null) {
				throw new IllegalArgumentException("Missing 'source' attribute of the 'xe:latitude' node.");
			}
			// Registers for model change events so updateContent runs when the coordinates change
			// outside the widget.
			registerContentListener(latSource);

			AXml lngXml = widgetXml.find("xe:longitude");
			if (lngXml == null) {
				throw new IllegalArgumentException("Missing 'xe:longitude' node.");
			}
			lngSource = WidgetModel.getSourceKeyAndSlot(lngXml, "source", "value", null, null);
			if (lngSource == null) {
				throw new IllegalArgumentException("Missing 'source' attribute of the 'xe:longitude' node.");
			}
			registerContentListener(lngSource);

			markerLabelSource = WidgetModel.getSourceKeyAndSlot(widgetXml, "marker-label-source", null, null, null);
			if (markerLabelSource != null) {
				registerContentListener(markerLabelSource);
			}

			if (mode == Maps.Mode.QUERY) {
				// query mode: source2 holds the second corner of the bounds
				lat2Source = WidgetModel.getSourceKeyAndSlot(latXml, "source2", "value", null, null);
				lng2Source = WidgetModel.getSourceKeyAndSlot(lngXml, "source2", "value", null, null);
				if (lat2Source == null || lng2Source == null) {
					throw new IllegalArgumentException("Missing 'source2' attribute of the 'xe:latitude' and 'xe:longitude' node (query mode only).");
				}
				registerContentListener(lat2Source);
				registerContentListener(lng2Source);

				// source of the query result markers
				altResultsSource = WidgetModel.getSourceKeyAndSlot(widgetXml, "altresults-source", null, null, null);

				queryMarkers = new ArrayList<Marker>();

				mapWidthSource = WidgetModel.getSourceKeyAndSlot(widgetXml, "map-width-source", null, null, null);
				mapHeightSource = WidgetModel.getSourceKeyAndSlot(widgetXml, "map-height-source", null, null, null);
			} else if (mode == Maps.Mode.EDIT) {
				// Must name an element, because "@formatted" is appended to it to form the
				// formatted-address attribute slot; a key that already has an attribute part is
				// rejected.
				String addrSourceKey = widgetXml.getAttr("address-out-source");
				if (addrSourceKey != null) {
					if (addrSourceKey.indexOf('@') != -1) {
						throw new IllegalArgumentException("'address-out-source' must point to an element node!");
					}
					addressOutSourceFormatted = WidgetModel.getSourceKeyAndSlot(addrSourceKey + "@formatted", null, null);
					addressOutSource = WidgetModel.getSourceKeyAndSlot(addrSourceKey, null, null);
				}
				addressInSource = WidgetModel.getSourceKeyAndSlot(widgetXml, "address-in-source", null, null, null);
				if (addressInSource != null) {
					registerContentListener(addressInSource);
				}
			}
		}

		// Parallel arrays of initial values: index i holds the latitude, longitude and label of
		// one marker.
		Double[] lats = null;
		Double[] lngs = null;
		String[] labels = null;

		if (value != null) {
			// coordinates supposed to be passed as a list, namely
			// for each map object: latitude, longitude and marker label
			Object result = value.value;
			// An expression wrapper is evaluated once here; later updateContent calls read
			// latSource/lngSource instead.
			if (result instanceof XMLEditorExprEvaluator.ExprWrapper) {
				result = ((XMLEditorExprEvaluator.ExprWrapper)value.value).eval();
			}
			// Read in triples of latitude, longitude, label, so the list length must be a multiple
			// of three. Example: (48.1, 11.5, "A", 52.5, 13.4, "B") gives lats {48.1, 52.5}, lngs
			// {11.5, 13.4}, labels {"A", "B"}.
			if (result instanceof Iterable) {
				ArrayList<Double> v1s = new ArrayList<Double>();
				ArrayList<Double> v2s = new ArrayList<Double>();
				ArrayList<String> v3s = new ArrayList<String>();
				Iterator<?> iter = ((Iterable)result).iterator();
				while (iter.hasNext()) {
					Double v1 = TypeConversion.toDouble(iter.next());
					Double v2 = TypeConversion.toDouble(iter.next());
					String v3 = TypeConversion.toString(iter.next());

					v1s.add(v1);
					v2s.add(v2);
					v3s.add(v3);
				}
				lats = v1s.toArray(new Double[v1s.size()]);
				lngs = v2s.toArray(new Double[v2s.size()]);
				labels = v3s.toArray(new String[v3s.size()]);
			}
		} else {
			// getDoubleValues drops null entries, so these arrays can be shorter than the number
			// of source nodes.
			lats = getDoubleValues(latSource);
			lngs = getDoubleValues(lngSource);
			if (markerLabelSource != null) {
				labels = getStringValues(markerLabelSource);
			}
		}

		if (lats != null && lngs != null && lats.length > 0 && lngs.length > 0) {
			// The first pair is one corner and source2 holds the other; bounds are set only when
			// all four differ from -1. Example: 48.2, 11.4, 48.1, 11.6 gives GeoBounds(48.2, 11.4,
			// 48.1, 11.6).
			if (mode == Maps.Mode.QUERY) {
				double lat = lats[0];
				double lng = lngs[0];
				double lat2 = WidgetModel.getSourceValue(this, lat2Source, null).toDouble(-1.0);
				double lng2 = WidgetModel.getSourceValue(this, lng2Source, null).toDouble(-1.0);
				if (lat != -1 && lng != -1 && lat2 != -1 && lng2 != -1) {
					currBounds = new GeoBounds(lat, lng, lat2, lng2);
				}
			} else {
				// Exactly one valid pair gives a single marker, unless either element is flagged
				// deleted; currMarkerPosition then stays null and loaded shows the splash.
				if (lats.length == 1 && lngs.length == 1 && lats[0] != -1 && lngs[0] != -1) {
					if (!isDeletedElement(latSource) && !isDeletedElement(lngSource)) {
						currMarkerPosition = new GeoPosition(lats[0], lngs[0]);
					}
				} else if (lats.length > 1 || lngs.length > 1) {
					isMultiView = true;
					setupMultiMarkers(lats, lngs, labels);
				}

				// support address specified in filter attributes
				if (addressOutSource != null) {
					// Restores the viewport from the bounds attributes that
					// setSourceValues(GeoBounds) writes onto the first slot XML's address element.
					Xml addrXml = xmlEditor.getSlot(addressOutSource.slot)[0].find(addressOutSource.key);
					if (addrXml != null && addrXml.getAttr("b_north") != null) {
						double lat1 = addrXml.getAttrDouble("b_north", 0);
						double lng1 = addrXml.getAttrDouble("b_west", 0);
						double lat2 = addrXml.getAttrDouble("b_south", 0);
						double lng2 = addrXml.getAttrDouble("b_east", 0);
						currBounds = new GeoBounds(lat1, lng1, lat2, lng2);
					}
				}
			}
		}

		applyStyles(component);

	}

	/**
	 * Creates the map component once, when the widget becomes visible.
	 */
	private void initMapComponent() {
		// Map type comes from the user's "maps" preferences (default "openstreetmap") and selects
		// the matching map element as configuration; this widget is handed over as the
		// LoadedCallback, so loaded runs when the map is ready.
		if (!isMapInitialized && !xmlEditor.isHeadless()) {
			isMapInitialized = true;
			AXml configXml = xmlEditor.getUserPreferencesXml().create("maps");
			String mapType = configXml.getAttr("type", "openstreetmap");
			AXml mapConfigXml = configXml.find("map@type", mapType);
			map = new MapWidget(mode, mapConfigXml, this);

			component.add(map.getComponent(), BorderLayout.CENTER);

			// to prevent auto-resizing MapWidget
			map.getComponent().setPreferredSize(new Dimension(1, 1));
			// The map is added after the panel may already be laid out, so layout and painting
			// must be redone.
			component.revalidate();
			component.repaint();
		}
	}

	@Override
	protected void addedToContainer(LayoutComponent container) {
		if (xmlEditor.isHeadless()) {
			return;
		}

		super.addedToContainer(container);

		// look for tabs widget
		while (container != null) {
			if (container instanceof TabsWidget) {
				tabsWidget = (TabsWidget)container;
				break;
			}
			container = container.getParentContainer();
		}
		if (tabsWidget != null) {
			// When no tab id is found, no listener is added and the map is built immediately
			// below.
			final String myTabId = tabsWidget.getTabIdOfComponent(this);
			if (myTabId != null) {
				tabsListener = new TabsWidget.TabsWidgetListener() {
					@Override
					public void tabWillBeShown(String tabId, Container container) {
						if (myTabId.equals(tabId)) {
							initMapComponent();
						}
					}
					@Override
					public void tabShown(String tabId, Container container) {
					}
				};
				tabsWidget.addTabsWidgetListener(tabsListener);
				if (myTabId.equals(tabsWidget.getActiveTabId())) {
					initMapComponent();
				}
			}
		}

		// tabsListener stays null outside tabs or when the tab id is unknown.
		if (tabsListener == null) {
			initMapComponent();
		}
	}

	/**
	 * Subscribes to model events for the source key under every XML in the source's slot; nothing
	 * happens for a null source or an empty slot.
	 */
	private void registerContentListener(WidgetModel.SourceKeyAndSlot source) {
		if (source == null) {
			return;
		}
		AXml [] whatToListenTo = model.getSlotXmls(source.slot);
		if (whatToListenTo != null && whatToListenTo.length > 0) {
			model.registerAsCXmlEventListener(whatToListenTo, source.key, true, null, true);
		}
	}

	// implements MapWidget.LoadedCallback#loaded
	@Override
	public void loaded() {
		// Start center, in priority order: the current marker, then defaultvalue attributes on
		// xe:latitude and xe:longitude (both must differ from -1), then the user's
		// default-position preferences, else 0,0.
		mapActive = true;

		AXml preferenceConfigXml = ApplicationSession.getSession().getUserPreferences().getXml().find("maps");

		GeoPosition position = currMarkerPosition;
		if (currMarkerPosition == null) {
			// see if we have defaults set in the layout xml
			double defLat = -1;
			double defLng = -1;
			AXml latXml = widgetXml.find("xe:latitude");
			AXml lngXml = widgetXml.find("xe:longitude");
			if (latXml != null && lngXml != null) {
				defLat = latXml.getAttrDouble("defaultvalue", -1);
				defLng = lngXml.getAttrDouble("defaultvalue", -1);
			}
			if (defLat != -1 && defLng != -1) {
				position = new GeoPosition(defLat, defLng);
			} else {
				double defaultPositionLatitude = preferenceConfigXml.getDouble("@default-position-latitude", 0.0);
				double defaultPositionLongitude = preferenceConfigXml.getDouble("@default-position-longitude", 0.0);
				position = new GeoPosition(defaultPositionLatitude, defaultPositionLongitude);
			}
		}

		// The widget's zoom-level overrides the max-auto-zoom-level preference, which defaults to
		// 10.
		int zoomLevel = widgetXml.getAttrInt("zoom-level", preferenceConfigXml.getAttrInt("max-auto-zoom-level", 10));

		String mapControls = widgetXml.getAttr("map-control", preferenceConfigXml.getAttr("map-control", Maps.Controls.SMALL.toString()));
		// The name is upper-cased and must match a Maps.Controls constant, e.g. "small" becomes
		// SMALL; an unknown name makes valueOf throw IllegalArgumentException.
		Maps.Controls controls = Maps.Controls.valueOf(mapControls.toUpperCase());

		// restore map-type if available
		String mapType = null;
		// A type saved by saveState for this widget wins over the widget's map-type attribute,
		// then the preference, then "road".
		AXml preferenceXml = getPreferenceXml(false);
		if (preferenceXml != null) {
			mapType = preferenceXml.getAttr(PREF_MAP_TYPE);
		}
		if (mapType == null) {
			mapType = widgetXml.getAttr("map-type", preferenceConfigXml.getAttr("map-type", "road"));
		}

		// The map is initialised before show centers it on the start position.
		map.init(controls.toString(), zoomLevel, mapType);

		map.show(position, zoomLevel);

		// Query maps never get the single edit marker; their markers come from
		// displayQueryResults.
		if (mode != Maps.Mode.QUERY && currMarkerPosition != null) {
			String markerLabel = getMarkerLabel();
			marker = new Marker(currMarkerPosition, "", markerLabel);
			map.addMarker(marker, null);
		}

		if (isMultiView) {
			map.fitToBounds(multiViewBounds);
			map.addMarkers(multiViewMarkers, null);
		}

		// Applied after the multi-view fit, so address or query bounds take precedence over it.
		if (currBounds != null) {
			map.setBounds(currBounds);
		}

		// Query maps write the restored bounds and widget size back to the model; other modes
		// reverse-geocode the marker into the address element.
		if (mode == Maps.Mode.QUERY) {
			if (currBounds != null) {
				setSourceValues(currBounds);
			}
		} else {
			getAddress();
		}

		// Registered only after the initial markers and bounds are set above.
		map.addMarkerChangeListener(this);
		map.addBoundsChangeListener(this);

		// Splash when there is nothing to show: a query map without bounds, or another mode with
		// neither a single marker nor multi-view markers.
		if ((mode == Maps.Mode.QUERY && currBounds == null) || (mode != Maps.Mode.QUERY && marker == null && multiViewMarkers.size() == 0)) {
			// if not valid coordinates show button to set marker / query coordinates
			map.showSplash(this);
			mapActive = false;
		}

		component.revalidate();
		component.repaint();
	}

	// implements MarkerChangeListener
	@Override
	public void markerCreated(Marker marker) {
		// Set so the model events caused by these writes are ignored by updateContent. It is
		// cleared again by getAddress or its callback.
		internalContentUpdate = true;
		if (isMultiView) {
			changeMultiViewToSingleView();
		}
		this.marker = marker;

		revertDeletion(latSource);
		revertDeletion(lngSource);

		setSourceValues(marker);
		getAddress();
	}

	// implements MarkerChangeListener
	@Override
	public void markerMoved(Marker marker) {
		// In multi-view the marker is found by markerId and written to the same index of the
		// sources; the flag is cleared here because no address lookup follows, while in single
		// view getAddress clears it.
		internalContentUpdate = true;
		if (isMultiView) {
			for (int ii=0; ii<multiViewMarkers.size(); ii++) {
				if (marker.markerId.equals(multiViewMarkers.get(ii).markerId)) {
					multiViewMarkers.set(ii, marker);
					setSourceValues(marker, ii);
				}
			}
			internalContentUpdate = false;
		} else {
			this.marker = marker;
			setSourceValues(marker);
			getAddress();
		}
	}

	// implements MarkerChangeListener
	@Override
	public void markerSelected(Marker marker) {
	}

	// implements MapBoundsChangeListener
	@Override
	public void boundsChanged(GeoBounds newBounds) {
		// Each pan or zoom is written: to the corner sources in query mode, otherwise to the
		// address element's bounds attributes if one is configured.
		setSourceValues(newBounds);
	}

	// implements SplashImageClickListener
	@Override
	public void splashImageClicked() {
		// Hides the splash and writes the bounds: the stored ones if known, otherwise the map's
		// current viewport, fetched through a callback that skips a null result.
		if (map == null) {
			return;
		}

		hideSplash();

		if (currBounds == null) {
			map.getBounds(new CallBack<GeoBounds>() {
				@Override
				public void call(GeoBounds bounds) {
					if (bounds != null) {
						setSourceValues(bounds);
					}
				}
			});
		} else {
			setSourceValues(currBounds);
		}
	}

	// overrides XMLWidget#destroy
	@Override
	public void destroy(boolean removeFromTree) {
		// Removing the tab listener stops it from calling initMapComponent after the widget is
		// gone.
		if (tabsListener != null) {
			tabsWidget.removeTabsWidgetListener(tabsListener);
		}
		if (map != null) {
			// save map state into user preferences
			saveState();

			map.dispose();
		}
		super.destroy(removeFromTree);
	}

	private void saveState() {
		if (map == null) {
			return;
		}
		// Only the map type is stored; a null prefs.mapType leaves any earlier value unchanged.
		AXml preferenceXml = getPreferenceXml(true);
		if (preferenceXml == null) {
			return;
		}
		Maps.MapPreferences prefs = map.getPrefValues();

		// save map type
		if (prefs.mapType != null) {
			preferenceXml.setAttr(PREF_MAP_TYPE, prefs.mapType);
		}
	}

	// writes a new value to the bound model
	private void setSourceValues(GeoPosition position) {
		// Read-only widgets never write. The slot context is set to this widget and restored in
		// finally, and the two writes are bracketed by startModelUpdate/endModelUpdate, even if a
		// write throws.
		if (isReadonly()) {
			return;
		}

		WidgetModel.SlotContext context = model.setSlotContext(this);
		xmlEditor.startModelUpdate();
		try {
			WidgetModel.setObject(xmlEditor, latSource, position.latitude, true);
			WidgetModel.setObject(xmlEditor, lngSource, position.longitude, true);
		} finally {
			xmlEditor.endModelUpdate();
			model.restoreSlotContext(context);
		}
	}

	/**
	 * Same as the single-marker write, but targets the value at index idx; used by markerMoved in
	 * multi-view.
	 */
	private void setSourceValues(GeoPosition position, int idx) {
		if (isReadonly()) {
			return;
		}

		WidgetModel.SlotContext context = model.setSlotContext(this);
		xmlEditor.startModelUpdate();
		try {
			WidgetModel.setObject(xmlEditor, latSource, position.latitude, true, idx);
			WidgetModel.setObject(xmlEditor, lngSource, position.longitude, true, idx);
		} finally {
			xmlEditor.endModelUpdate();
			model.restoreSlotContext(context);
		}
	}

	// writes a new value to the bound model
	private void setSourceValues(GeoBounds bounds) {
		if (isReadonly()) {
			return;
		}

		// currBounds is updated even when there is no source to write to, so splashImageClicked
		// and later calls see the latest bounds.
		currBounds = bounds;

		if (lat2Source != null && lng2Source != null) {
			WidgetModel.SlotContext context = model.setSlotContext(this);
			xmlEditor.startModelUpdate();
			try {
				// The north-west corner goes to the primary sources and the south-east to source2.
				// Example: nw (48.2, 11.4), se (48.1, 11.6) gives lat 48.2, lng 11.4, lat2 48.1,
				// lng2 11.6.
				WidgetModel.setObject(xmlEditor, latSource, bounds.nwCorner.latitude, true);
				WidgetModel.setObject(xmlEditor, lngSource, bounds.nwCorner.longitude, true);
				WidgetModel.setObject(xmlEditor, lat2Source, bounds.seCorner.latitude, true);
				WidgetModel.setObject(xmlEditor, lng2Source, bounds.seCorner.longitude, true);

				// support view in filter attributes
				WidgetModel.setObject(xmlEditor, mapWidthSource, getSwingComponent().getWidth(), true);
				WidgetModel.setObject(xmlEditor, mapHeightSource, getSwingComponent().getHeight(), true);
			} finally {
				xmlEditor.endModelUpdate();
				model.restoreSlotContext(context);
			}
		} else {
			// support address specified in filter attributes
			if (addressOutSource != null) {
				Xml addrXml = xmlEditor.getSlot(addressOutSource.slot)[0].create(addressOutSource.key);
				addrXml.setAttr("b_north", bounds.nwCorner.latitude);
				addrXml.setAttr("b_west", bounds.nwCorner.longitude);
				addrXml.setAttr("b_south", bounds.seCorner.latitude);
				addrXml.setAttr("b_east", bounds.seCorner.longitude);
			}
		}
	}

	private void setAddressValue(String newAddress) {
		if (isReadonly()) {
			return;
		}

		// Marks the write below as self-caused so updateContent ignores it; cleared in finally
		// even if the write throws.
		internalContentUpdate = true;

		try {
			// Storing the text makes setSelectedAddress skip re-geocoding the same input.
			currAddress = newAddress;
			if (addressOutSourceFormatted != null) {
				WidgetModel.SlotContext context = model.setSlotContext(this);
				xmlEditor.startModelUpdate();
				try {
					WidgetModel.setObject(xmlEditor, addressOutSourceFormatted, newAddress, true);
				} finally {
					xmlEditor.endModelUpdate();
					model.restoreSlotContext(context);
				}
			}
		} finally {
			internalContentUpdate = false;
		}
	}

	private void getAddress() {
		// Returns leaving internalContentUpdate as it is when there is no map or marker.
		if (map == null || marker == null) {
			return;
		}
		// Without address-out sources no lookup happens, so this ends the internal update begun by
		// markerCreated or markerMoved.
		if (addressOutSourceFormatted == null || addressOutSource == null) {
			internalContentUpdate = false;
			return;
		}
		if (addressInSource != null) {
			// The old input address no longer describes the marker; resetting currAddress to null
			// with it means updateContent sees no address change for the cleared value.
			WidgetModel.setObject(xmlEditor, addressInSource, null, true);
			currAddress = null;
		}
		// Stays set until the lookup callback finishes, so model events from the address being
		// written into addrXml are ignored.
		internalContentUpdate = true;
		Xml addrXml = xmlEditor.getSlot(addressOutSource.slot)[0].create(addressOutSource.key);
		map.getAddress(marker, addrXml, new MapCallback<Xml>() {
			@Override
			public void onSuccess(Xml addrXml) {
				internalContentUpdate = false;
			}
			public void onError(String errorMsg) {
				logger.log(Level.WARNING, "Error getting address from map: " + errorMsg);
				internalContentUpdate = false;
			}
		});
	}

	// shows the splash button, clears the search box and removes the address data
	private void showSplash() {
		// Shows the splash, empties the search box and removes address data from the address
		// element inside a model update.
		if (map == null) {
			return;
		}

		map.showSplash(this);
		mapActive = false;

		if (addressInput != null) {
			addressInput.getTextField().setText("");
		}

		if (addressOutSource != null) {
			Xml addrXml = xmlEditor.getSlot(addressOutSource.slot)[0].create(addressOutSource.key);
			xmlEditor.startModelUpdate();
			try {
				map.removeAddressData(addrXml);
			} finally {
				xmlEditor.endModelUpdate();
			}
		}
	}

	private void hideSplash() {
		if (map == null) {
			return;
		}

		map.hideSplash();
		mapActive = true;
	}

	// overrides XMLWidget#updateContent
	@Override
	protected void updateContent(boolean force) {
		// Order matters: read-only maps only refresh query results; without a usable map nothing
		// happens; self-caused events are ignored; then query, address-in and coordinate changes
		// are handled in that order.
		if (isReadonly()) {
			if (mode == Maps.Mode.QUERY) {
				displayQueryResults();
			}
			return;
		}

		if (map == null || !map.isAvailable()) {
			return;
		}

		if (internalContentUpdate) {
			return;
		}

		if (mode == Maps.Mode.QUERY) {
			double lat = WidgetModel.getSourceValue(this, latSource, null).toDouble(-1.0);
			double lng = WidgetModel.getSourceValue(this, lngSource, null).toDouble(-1.0);
			// Both coordinates present means the query stands, so only the result markers are
			// redrawn; otherwise the viewport is remembered and the splash shown.
			if (lat != -1 && lng != -1) {
				displayQueryResults();
			} else {
				map.getBounds(new CallBack<GeoBounds>() {
					@Override
					public void call(GeoBounds bounds) {
						currBounds = bounds;
					}
				});
				showSplash();
			}
			return;
		}

		if (addressInSource != null) {
			Value addrValue = WidgetModel.getSourceValue(this, addressInSource, null);
			String address = addrValue != null ? addrValue.toString() : null;
			// Example: currAddress "Berlin" and model "Paris" is a change; model null with
			// currAddress "Berlin" is also a change but is skipped below, so clearing the input
			// does not move the map.
			boolean addressChanged = ((currAddress != null && !currAddress.equals(address)) || (currAddress == null && address != null));
			if (addressChanged && address != null) {
				currAddress = address;

				if (!mapActive) {
					hideSplash();
				}

				// fetch position and bounds for the address
				map.getPosition(address, new MapCallback<Geocoder.GetPositionResult>() {
					@Override
					public void onSuccess(Geocoder.GetPositionResult result) {
						map.fitToBounds(result.bounds);
						currBounds = result.bounds;

						if (mode == Maps.Mode.EDIT) {
							// fills lat/long values and removes previous marker
							updateMarkerPosition(result.position);
						}

						getAddress();
					}
					public void onError(String errorMsg) {
						logger.log(Level.WARNING, "Error setting address in map: " + errorMsg);
					}
				});

				return;
			}
		}

		// set the latitude/longitude values to the map widget
		map.removeAllMarkers();
		Double[] lats = getDoubleValues(latSource);
		Double[] lngs = getDoubleValues(lngSource);
		String[] labels = null;
		if (markerLabelSource != null) {
			labels = getStringValues(markerLabelSource);
		}
		// A multi-view stays multi-view here even if only one pair remains; only markerCreated and
		// updateMarkerPosition switch to single view.
		if (isMultiView) {
			setupMultiMarkers(lats, lngs, labels);
			map.fitToBounds(multiViewBounds);
			map.addMarkers(multiViewMarkers, null);
		} else {
			if (lats != null && lngs != null && lats.length > 0 && lngs.length > 0) {
				double lat = lats[0];
				double lng = lngs[0];

				// support for deleted elements in latitude and longitude
				boolean latDel = isDeletedElement(latSource);
				boolean lngDel = isDeletedElement(lngSource);
				// Cleared first so a missing or deleted position leaves no stale marker for
				// getAddress.
				marker = null;

				if (lat != -1 && lng != -1 && !latDel && !lngDel) {
					String markerLabel = getMarkerLabel();
					marker = new Marker(new GeoPosition(lat, lng), "", markerLabel);
					map.addMarker(marker, null);
				} else {
					showSplash();
				}
			} else {
				showSplash();
			}
		}
	}

	private void displayQueryResults() {
		// removes previous result markers from the map
		if (queryMarkers.size() > 0 && map != null) {
			map.removeAllMarkers();
		}
		queryMarkers.clear();

		// count > 1 means a cluster of several results

		for (AXml altResultXml = WidgetModel.findElement(xmlEditor, altResultsSource); altResultXml != null; altResultXml = altResultXml.findNext()) {
			int count = altResultXml.getAttrInt("corpus:count");
			String title = altResultXml.<String>getAttr("corpus:label");
			double lat = altResultXml.getAttrDouble("lat", -1);
			double lng = altResultXml.getAttrDouble("lng", -1);
			GeoPosition pos = new GeoPosition(lat, lng);
			Marker marker;
			// A count above 1 is shown as a cluster labelled with the count, e.g. count 7 gives a
			// MULTI marker labelled "7"; otherwise the corpus:label title is used. Missing lat/lng
			// default to -1 and are not filtered.
			if (count > 1) {
				marker = new Marker(pos, "", "" + count, Marker.MarkerType.MULTI);
			} else {
				marker = new Marker(pos, "", title, Marker.MarkerType.DEFAULT);
			}
			queryMarkers.add(marker);
		}
		if (queryMarkers.size() > 0 && map != null) {
			map.addMarkers(queryMarkers, null);
		}
	}

	private String getMarkerLabel() {
		// No label source gives an empty label; otherwise the source's value is converted to text.
		if (markerLabelSource == null) {
			return "";
		}

		String markerLabel = WidgetModel.getSourceValue(this, markerLabelSource, null).toString();

		return markerLabel;
	}

	private void revertDeletion(WidgetModel.SourceKeyAndSlot source) {
		AXml [] xmls = xmlEditor.getSlot(source.slot);
		if (xmls == null || xmls.length == 0) {
			return;
		}
		for (AXml xml : xmls) {
			// we have at least 1 node
			String sourceKey = source.key;
			// The attribute part is stripped so the element is found, e.g. "geo/point@lat" becomes
			// "geo/point".
			int idx = sourceKey.lastIndexOf('@');
			if (idx != -1) {
				sourceKey = sourceKey.substring(0, idx);
			}
			AXml sourceXml = xml.find(sourceKey);
			if (sourceXml == null) {
				// Stops at the first slot XML lacking the element; later XMLs in the slot are not
				// processed.
				return;
			}
			DXml.setDeleted(sourceXml, false);
		}
	}

	/**
	 * Checks only the first XML of the slot; a null source, empty slot or missing element counts
	 * as not deleted.
	 */
	private boolean isDeletedElement(WidgetModel.SourceKeyAndSlot source) {
		if (source == null) {
			return false;
		}
		AXml [] xmls = xmlEditor.getSlot(source.slot);
		if (xmls == null || xmls.length == 0) {
			return false;
		}

		AXml xml = xmls[0];

		String sourceKey = source.key;
		int idx = sourceKey.lastIndexOf('@');
		if (idx != -1) {
			sourceKey = sourceKey.substring(0, idx);
		}
		AXml sourceXml = xml.find(sourceKey);
		if (sourceXml == null) {
			return false;
		}
		return DXml.isDeleted(sourceXml);
	}

	private void setupMultiMarkers(Double[] lats, Double[] lngs, String [] labels) {
		// Seeded with plus and minus Short.MAX_VALUE (32767), beyond any real coordinate, so the
		// first valid pair replaces them; if every pair is -1 the seeds remain.
		double minLat = Short.MAX_VALUE;
		double maxLat = -Short.MAX_VALUE;
		double minLng = Short.MAX_VALUE;
		double maxLng = -Short.MAX_VALUE;

		multiViewMarkers.clear();

		// Expects lngs and labels (when given) to be at least as long as lats; pairs containing -1
		// are skipped.
		for (int ii=0; ii<lats.length; ii++) {
			double lat = lats[ii];
			double lng = lngs[ii];
			if (lat != -1 && lng != -1) {
				minLat = Math.min(lat, minLat);
				minLng = Math.min(lng, minLng);
				maxLat = Math.max(lat, maxLat);
				maxLng = Math.max(lng, maxLng);
				String label = "";
				if(labels != null && labels[ii] != null){
					label = labels[ii];
				}
				multiViewMarkers.add(new Marker(new GeoPosition(lat, lng), "", label));
			}
		}

		// Arguments are north, west, south, east. Example: pairs (48, 11) and (52, 13) give
		// GeoBounds(52, 11, 48, 13).
		multiViewBounds = new GeoBounds(maxLat, minLng, minLat, maxLng);
	}

	@Override
	public void focusGained(FocusEvent e) {
		if (xmlEditor.isHeadless()) {
			return;
		}

		if (addressInput != null) {
			// Selects the whole text for quick replacement, only once editing has started and
			// outside content updates; the focus change is passed on through changeFocus.
			if (editingStarted && !contentUpdateActive && !isDestroyed()) {
				addressInput.getTextField().selectAll();
			}
			if (!isDestroyed()) {
				changeFocus(this, e);
			}
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

	private void setSelectedAddress() {
		if (map == null) {
			return;
		}

		// Ignored before editing starts, during a content update, or after destroy.
		if (!editingStarted || contentUpdateActive || isDestroyed())  {
			return;
		}

		// nothing to do if the address did not change
		final String newAddress = addressInput.getTextField().getText();
		if (newAddress.equals(currAddress)) {
			return;
		}

		if (!mapActive) {
			hideSplash();
		}

		// Geocoding finishes in a callback; setAddressValue below runs right away, before the
		// result arrives. In query mode only the view is fitted, without a marker.
		map.getPosition(newAddress, new MapCallback<Geocoder.GetPositionResult>() {
			@Override
			public void onSuccess(Geocoder.GetPositionResult result) {
				map.fitToBounds(result.bounds);
				currBounds = result.bounds;

				if (mode == Maps.Mode.EDIT) {
					// fills lat/long values and removes previous marker
					updateMarkerPosition(result.position);
					getAddress();
				}
			}
			public void onError(String errorMsg) {
				logger.log(Level.WARNING, "Error setting address in map: " + errorMsg);
			}
		});
		setAddressValue(newAddress);
	}

	// changes marker position and changes the value
	private void updateMarkerPosition(GeoPosition position) {
		if (map == null) {
			return;
		}

		// A geocoded position replaces every multi-view marker with one marker.
		if (isMultiView){
			changeMultiViewToSingleView();
			map.removeAllMarkers(); // removes the multi-markers
		}

		if (marker != null) {
			map.removeMarker(marker);
			marker = null;
		}

		String markerLabel = getMarkerLabel();
		marker = new Marker(position, "", markerLabel);
		map.addMarker(marker, null);

		// The coordinate writes are flagged as self-caused so updateContent does not redraw from
		// them; cleared in finally.
		internalContentUpdate = true;
		try {
			setSourceValues(position);
		} finally {
			internalContentUpdate = false;
		}
	}

	private void changeMultiViewToSingleView() {
		isMultiView = false;
		multiViewBounds = null;
		multiViewMarkers.clear();
	}

	/**
	 * Null values are dropped; the result is never null and is empty when the source yields
	 * nothing.
	 */
	private Double[] getDoubleValues(WidgetModel.SourceKeyAndSlot source) {
		Object[] values = WidgetModel.getObjects(xmlEditor, source);
		List<Double> doubleVals = new ArrayList<Double>();
		if (values != null) {
			for (int ii=0; ii<values.length; ii++) {
				if (values[ii] != null) {
					doubleVals.add(TypeConversion.toDouble(values[ii]));
				}
			}
		}
		return doubleVals.toArray(new Double[doubleVals.size()]);
	}

	/**
	 * Null values are dropped, so indexes can shift against the coordinate arrays when a label is
	 * missing.
	 */
	private String[] getStringValues(WidgetModel.SourceKeyAndSlot source) {
		Object[] values = WidgetModel.getObjects(xmlEditor, source);
		List<String> strVals = new ArrayList<String>();
		if (values != null) {
			for (int ii=0; ii<values.length; ii++) {
				if (values[ii] != null) {
					strVals.add(TypeConversion.toString(values[ii]));
				}
			}
		}

		return strVals.toArray(new String[strVals.size()]);
	}

	/* ************************************************************************
	 * CLASS SuggestionsProviderImpl
	 * ************************************************************************ */

	private class SuggestionsProviderImpl implements SuggestionsProvider<String> {
		/**
		 * At most this many addresses are requested per query.
		 */
		private static final int QUERY_LIMIT = 10;
		@Override
		public void provideSuggestions(final String userText, final Handler<Collection<Suggestion<String>>> handler) {
			// Without a map the handler is never called, so no suggestions appear.
			if (map == null) {
				return;
			}
			map.queryAddresses(userText, QUERY_LIMIT, new MapCallback<String[]>() {
				@Override
				public void onSuccess(String[] result) {
					prepareSuggestions(userText, handler, result);
				}
				public void onError(String errorMsg) {
					logger.log(Level.WARNING, "Error querying address in map: " + errorMsg);
					// A failed query still answers the handler with an empty list.
					prepareSuggestions(userText, handler, new String[0]);
				}
				private void prepareSuggestions(String userText, Handler<Collection<Suggestion<String>>> handler, String[] result) {
					final String userTextLc = userText.toLowerCase();
					List<Suggestion<String>> suggestions = MiscUtil.newArrayList();
					for (final String option : result) {
						suggestions.add(new Suggestion<String>() {
							@Override
							public JComponent renderComponent(int index, boolean isSelected) {
								return null;
							}
							@Override
							public String renderText() {
								// highlights the substring in the dropdown text
								String optionLc = option.toLowerCase();
								// Case-insensitive match on the first occurrence; e.g. typing
								// "ber" renders option "Berlin" as "<html><b>Ber</b>lin", and a
								// non-matching option is returned as plain text.
								int idx = optionLc.indexOf(userTextLc);
								if (idx != -1) {
									return "<html>" + option.substring(0, idx) + "<b>" + option.substring(idx, idx + userTextLc.length()) + "</b>" + option.substring(idx + userTextLc.length());
								} else {
									return option;
								}
							}
							@Override
							public String value() {
								return option;
							}
						});
					}
					handler.handle(suggestions);
				}
			});
		}
	}

}
