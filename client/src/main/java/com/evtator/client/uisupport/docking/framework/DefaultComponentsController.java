package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.applet.misc.Subscriber;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AppServiceAvailable;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.AppServiceProxy;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.application.ServiceOwner;
import com.evtator.client.support.application.TypedSelectionListener;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.application.osgi.IService;
import com.evtator.client.support.application.osgi.ServiceLocator;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowFactory;
import com.evtator.client.uisupport.application.osgi.DockableComponentFactory;
import com.evtator.client.uisupport.docking.CRef;
import com.evtator.client.uisupport.docking.ComponentFocusListener;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.docking.ComponentStateListener;
import com.evtator.client.uisupport.docking.DLayout;
import com.evtator.client.uisupport.docking.DividerRestorer;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.client.uisupport.docking.DockingPanel;
import com.evtator.client.uisupport.docking.Splitable;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Default implementation of the controller between window and dockable component, containing services registry, notifications, etc.
 * Controller implementation is bound to one (application) window.
 */
public final class DefaultComponentsController implements DockableComponentsController, ServiceOwner
{
    /**
     * Logger for this class.
     */
    private static final Logger logger = Logger.getLogger(DefaultComponentsController.class.getName());

    private final AbstractWindow window;
    private final List<ComponentPeer> components = new ArrayList<ComponentPeer>();    // all components of this window (maybe not yet initialized or hidden)
    private final Map<String, Object> properties;

    private DockingRootPane rootDockingPanel;    // the root docking panel of the component
    private DLayoutImpl dockingLayout;    // the current layout definition

    /**
     * Thrown for invalid component or layout configuration.
     */
    static private final class ConfigError extends RuntimeException {
    	ConfigError(String message) {
    		super(message);
    	}
    }
    /**
     * Pairs a service with the owner that registered it, so all services of a component can be
     * removed when it is disposed.
     */
    static private final class ServiceEntry {
    	public final ServiceOwner owner;
    	public final AppService service;

    	public ServiceEntry(ServiceOwner owner, AppService service) {
    		this.owner = owner;
    		this.service = service;
    	}
    }
    /**
     * Registry of all providers for one service class, in registration order, with one of them
     * marked active.
     */
    static private final class ServiceList {
    	private final Class<? extends AppService> serviceClass;
    	/**
    	 * Entries are kept packed at the front; slots from size onward are null, and readers treat
    	 * the first null as the end of the list.
    	 */
    	private ServiceEntry[] entries = new ServiceEntry[1];
    	private int size;
    	/**
    	 * Index of the entry returned by getService(); changed by markFirstEntryAsActive() when a
    	 * component becomes active, and it stays 0 while the list holds one entry.
    	 */
    	private int activeIndex = 0;

    	ServiceList(Class<? extends AppService> serviceClass) {
    		this.serviceClass = serviceClass;
    	}
    	public Class<? extends AppService> getServiceClass() {
    		return serviceClass;
    	}
    	public ServiceEntry[] getEntries() {
    		return entries;
    	}
    	/**
    	 * Returns null when the list is empty, since slot 0 is then null.
    	 */
    	public AppService getActiveService() {
    		if (entries[activeIndex] == null) {
    			return null;
    		}
    		return entries[activeIndex].service;
    	}
    	public ServiceEntry getActiveEntry() {
    		return entries[activeIndex];
    	}
    	public int size() {
    		return size;
    	}
    	/**
    	 * Marks first service registered for given component active.
		 * @param component
		 * @return first service entry of the component, now marked as active service; null if the component has none
		 */
		public ServiceEntry markFirstEntryAsActive(DockableComponent component)
		{
			for (int i = 0; i < size; i++) {
				if (entries[i].owner == component) {
					activeIndex = i;
					return entries[i];
				}
			}
			return null;
		}
    	public void add(ServiceEntry serviceEntry) {
    		if (size == entries.length) {
    			ServiceEntry tmp[] = entries;
    			// Growth doubles the capacity but starts at 10 at the least, so the initial
    			// one-slot array becomes 10, then 20, 40, and so on.
    			entries = new ServiceEntry[Math.max(size * 2, 10)];
    			System.arraycopy(tmp, 0, entries, 0, size);
    		}
    		entries[size++] = serviceEntry;
    	}
    	/**
    	 * Removes every entry whose service is this instance (identity, not equals); a service
    	 * registered twice goes away in one call. A single-entry list not holding the service is
    	 * left untouched.
    	 */
    	public void remove(AppService service) {
        	if (size == 1) {
        		if (entries[0].service == service) {
        			entries[0] = null;
        			size = 0;
        		}
        	} else {
        		int nRemoved = 0;
        		for (int i = 0; i < size; i++) {
        			if (entries[i].service == service) {
        				entries[i] = null;
            			nRemoved++;
            			// Removing an entry at or before the active index moves the index back one
            			// so it still names the same surviving entry after compaction; the index
            			// never goes below 0.
            			if (i <= activeIndex) {
            				activeIndex = Math.max(activeIndex - 1, 0);
            			}
        			}
        		}
        		size -= nRemoved;
        		shrink();
        	}
    	}
    	public void removeServicesOfComponent(DockableComponent component) {
        	if (size == 1) {
        		if (entries[0].owner == component) {
        			logger.info("unregister service \"" + serviceClass.getName() + "\" of component " + component);
        			entries[0] = null;
        			size = 0;
        		}
        	} else {
        		int nRemoved = 0;
        		for (int i = 0; i < size; i++) {
        			if (entries[i].owner == component) {
            			logger.info("unregister service \"" + serviceClass.getName() + "\" of component " + component);
        				entries[i] = null;
            			nRemoved++;
            			if (i <= activeIndex) {
            				activeIndex = Math.max(activeIndex - 1, 0);
            			}
        			}
        		}
        		size -= nRemoved;
        		shrink();
        	}
    	}
    	/**
    	 * Moves the non-null entries to the front in their old order and nulls the tail, so
    	 * readers can stop at the first null slot. Example: [a, null, b, null] with size 2 becomes
    	 * [a, b, null, null].
    	 */
    	private void shrink() {
    		int writeIndex = 0;
    		for (int readIndex = 0; readIndex < entries.length; readIndex++) {
    			if (entries[readIndex] != null) {
    				if (readIndex > writeIndex) {
    					entries[writeIndex] = entries[readIndex];
    				}
    				writeIndex++;
    			}
    		}
    		for (int i = size; i < entries.length; i++) {
    			entries[i] = null;
    		}
    	}
    }
    private Map<Class<? extends AppService>, ServiceList> serviceMap = new HashMap<>();
    private DockableComponent activeDockableComponent;
    private DockableComponent focusedDockableComponent;
    private PropertyChangeListener focusChangeListener;	// used to detect AWT focus changes
    private SelectionListener selectionListener;
    private CachedTablesListener cachedTablesListener;
    private ConnectionListener connectionListener;
    private AssetEventListener assetEventListener;
    private UserPreferencesListener preferencesListener;

	public DefaultComponentsController(AbstractWindow window)
    {
        this.window = window;
        this.properties = new HashMap<String, Object>();
        // Registered with the window as owner so it outlives all components; it forwards the
        // current selections to a component only when it turns visible, so hidden components need
        // not track selections.
        registerService(window, ComponentStateListener.class, new ComponentStateListener() {
			@Override
			public void componentStateChanged(DockableComponent component, ComponentState oldState, ComponentState newState) {
				if (logger.isLoggable(Level.FINE)) logger.fine("state changed for " + component + ": " + oldState + " --> " + newState);
				// Only the hidden-to-visible transition triggers the replay; other state changes
				// are ignored here.
				if (!oldState.isVisible() && newState.isVisible()) {
					// component got visible - send the current selections to its selection listeners

					@SuppressWarnings("deprecation")
					Iterable<SelectionListener> selectionListeners = getServicesOfComponent(SelectionListener.class, component);
					for (SelectionListener listener : selectionListeners) {
						for (Selection selection : window.getSelections()) {
							listener.selectionChanged(selection);
						}
					}
					for (@SuppressWarnings("deprecation") TypedSelectionListener listener : getServicesOfComponent(TypedSelectionListener.class, component)) {
						// Typed listeners get just the selection of their own class, and nothing
						// at all when the window has no selection of that class.
						@SuppressWarnings("unchecked") Selection selection = window.getSelections().get(listener.getSelectionClass());
						if (selection != null) {
							listener.selectionChanged(selection);
						}
					}
				}
			}
		});
    }
	public void setProperties(Map<String, Object> properties)
	{
		// Copies into the map this controller owns rather than adopting the caller's map; passing
		// the same instance back is a no-op so it is not cleared before being copied from itself.
		if (this.properties != properties) {
			this.properties.clear();
			this.properties.putAll(properties);
		}
	}
	ComponentPeer getPeer(DockableComponent component)
    {
        for (ComponentPeer peer : components) {
			if (peer.getComponent() == component) {
				return peer;
			}
		}
        return null;
    }
	/**
	 * Variant of getPeer() for callers that require a registered component; throws instead of
	 * returning null.
	 */
	ComponentPeer getPeerEx(DockableComponent component)
	{
        ComponentPeer peer = getPeer(component);
        if (peer == null)
            throw new IllegalArgumentException("component " + component + " is not registered within this controller");
        return peer;
	}
	@Override
	public AppWindow getAppWindow() { return window.getAppWindow(); }
    @Override
    public AbstractWindow getWindow()
    {
        return window;
    }
    @Override
    public Window getWindowComponent() { return window.getWindowComponent(); }
    public Map<String, Object> getProperties()
    {
        return properties;
    }
    /**
     * Creates components in two passes: first those referenced by the layout and not yet present,
     * then the eager (non-lazy) instances still unused. Failures of single components are
     * collected in exceptions so the others are still created; a window without a dcomponents
     * element creates nothing.
     */
    public void createAndInitDockableComponents(DLayout layout, Collection<DetailedException> exceptions) throws Exception
    {
        AXml windowDef = window.getWindowDefinition();
            AXml componentsXml = windowDef.find("dcomponents");
            if (componentsXml == null) {
                return;
            }
            // first init components defined in the layout
            List<ComponentPeer> existingComponents = new ArrayList<ComponentPeer>(components);
            List<AXml> refList = new ArrayList<AXml>();
            // Hidden references are skipped, so components hidden in the layout are not created
            // here.
            findComponentRefs(layout.toXml(), refList, false);
            for (AXml componentRef : refList) {
                CRef ref = createReferenceFromComponentRef(componentRef);
                if (ref == null) {
                	logger.warning("illegal component reference: " + componentRef.cloneMutableFlat());
                    continue;
                }
                ComponentPeer foundComponent = null;
                for (ComponentPeer peer : existingComponents) {
                    if (ref.equals(peer.getId().getGroupRef())) {
                    	foundComponent = peer;
                        break;
					}
                }
                if (foundComponent != null) {
                    // component of this group already exists - no need to create it
                    existingComponents.remove(foundComponent);
                } else {
                	try {
                		CRef id = createUniqueComponentId(ref);
                		createAndInitDockableComponent(id, ref);
					} catch (DetailedException e) {
						exceptions.add(e);
					}
                }
            }

            // now init all components that are not lazy-initialized
            for (AXml componentXml : componentsXml.findAll("dcomponent")) {
                CRef ref = createReferenceFromComponentInstanceDef(componentXml);
                if (ref == null)
                    continue;
                AXml componentDefXml = DockingUtil.getComponentDefinition(ref);
                // Lazy unless the definitions say otherwise; the instance attribute overrides the
                // component definition, which defaults to true. An unknown definition keeps the
                // component lazy.
                boolean lazyInit = true;
                if (componentDefXml != null) {
                    lazyInit = componentXml.getAttrBoolean("lazy-initialization", componentDefXml.getAttrBoolean("lazy-initialization", true));
                }
                // Creates the component only if no instance of its group exists yet, after the
                // layout pass above.
                if (!lazyInit && countComponentsOfGroup(ref) == 0) {
                    // unused component instance - must create it now
                	try {
                		CRef id = createUniqueComponentId(ref);
                		createAndInitDockableComponent(id, ref);
					} catch (DetailedException e) {
						exceptions.add(e);
					}
                }
            }
    }

   	/**
   	 * Shared by all controllers so instance ids stay unique across windows; AtomicLong makes the
   	 * increment thread-safe.
   	 */
   	static private final AtomicLong nextId = new AtomicLong(1);
   	private Runnable uiActionUpdater;
   	private static final String PREF_TIMESTAMP_FORMAT = "dd.MM.yyyy-HH:mm:ss.SSS";

    /**
     * Creates a unique component id for the specified component group.
     * @param ref reference to component group (componen instance reference allowed)
     * @return new unique component id
     */
    private CRef createUniqueComponentId(CRef ref)
    {
        long id = nextId.getAndIncrement();
        return new CRef(ref, id);
    }

    /**
     * Creates a component with reused or fresh preferences and leaves it in the undocked state.
     * Any failure is wrapped in a DetailedException carrying a localized message with the
     * component title, or its ref name if there is no title.
     */
    private DockableComponent createAndInitDockableComponent(CRef id, CRef preferenceId) throws DetailedException
    {
        try {
            assert id.isInstanceReference() : "not an instance reference: " + id;
        	AXml windowPrefs = window.getInstancePreferenceElement(true);
            // Preferences of an existing group member are reused when suitable; otherwise a new
            // preferences node for the new id is created.
            AXml componentPrefs = DockingUtil.getSuitableComponentInstancePreferences(preferenceId, windowPrefs);
            if (componentPrefs == null) {
           		componentPrefs = DockingUtil.getOrCreateComponentInstancePreferences(id, windowPrefs);
            } else {
            	/*
            	 * We reuse the preferences of a group member. If they still refer to the preference id,
            	 * change the ref to the new id.
            	 */
            	AXml parentNd = componentPrefs.getParentNode();
            	// The ref is rewritten only if it still names the preference id, so preferences
            	// already bound to another instance keep their owner.
            	if (preferenceId.toURI().equals(parentNd.getAttr("ref"))) {
            		parentNd.setAttr("ref", id.toURI());
            	}
            }
            DockableComponent component = createDockableComponent(id, componentPrefs);
            ComponentPeer peer = getPeerEx(component);
            assert peer.getState().isInitialized() : "new component " + component + " has wrong state: " + peer.getState();
            // Undocked means created but not yet placed into a docking panel; dock() requires this
            // state.
            setComponentState(peer, peer.getState().setUndocked());
            return component;
        } catch (Throwable e) {
            logger.severe("Failed to create component: " + id + ": " + e);
            AXml componentXml = DockingUtil.getComponentInstanceDefinition(id);
            String name = (componentXml != null) ? componentXml.getAttr("title") : null;
            if (name == null) {
                name = id.getRefName();
            }
            throw new DetailedException(ApplicationSession.getSession().getLocalizedString("error-failed-to-create-component", new Object[] {name, id.toURI() }), null, e);
        }
    }
    /**
     * Recursively searches all component references in the layout and adds the XML elements to the
     * result list.
     * @param result list to add the found XML elements to
     * @param includeHidden true to also include hidden components
     */
    private void findComponentRefs(AXml node, Collection<AXml> result, boolean includeHidden)
    {
        // Does not descend into dcomponent-ref elements; a reference never contains further
        // references.
        if ("dcomponent-ref".equals(node.getNodeName())) {
            if (includeHidden || !node.getAttrBoolean("hidden", false))
                result.add(node);
            return;
        }
        for (AXml child : node.findAll()) {
            findComponentRefs(child, result, includeHidden);
        }
    }
    /**
     * Creates a new component of same type as specified template component, inits and fills with content.
     * @param template template component from this the new component has to be instantiated (in same group)
     * @return new component instance
     * @throws Exception
     */
    @Override
    public DockableComponent instantiateComponent(DockableComponent template) throws Exception
    {
    	return instantiateComponent(template.getId().getGroupRef(), template);
    }
    @Override
	public DockableComponent instantiateComponent(CRef groupRef, DockableComponent template) throws Exception {
        CRef id = createUniqueComponentId(groupRef);
        // create the preferences of the new instance from the current values of the template component
        AXml componentPrefXml = savePreferencesOfComponent(template, true);
        // make sure the new instance is not found as owner of the template instance preferences:
        getPeer(template).getInstancePreferences(id).remove();
        DockableComponent component = createDockableComponent(id, componentPrefXml);
        ComponentPeer peer = getPeerEx(component);
        assert peer.getState().isInitialized() : "new component " + component + " has wrong state: " + peer.getState();
        // During window initialization the window runs the second init phase of all UIActions
        // itself; afterwards it must be done here or the new actions would stay half initialized.
        if (!window.isInitializationActive()) {
        	// window is already initialized - run second init phase of the new component's UIActions now
        	for (UIAction uiAction : component.getContext().getUIActionController().getUIActions()) {
        		uiAction.initPhase2();
			}
        }
        setComponentState(peer, peer.getState().setUndocked());
        return component;
    }
    /**
     * Counts the number of components created from the given component reference.
     * @param ref component reference (no instance reference)
     * @return number of components created from the reference
     */
    private int countComponentsOfGroup(CRef ref)
    {
    	int count = 0;    	
    	ref = ref.getGroupRef();
        for (ComponentPeer peer : components) {
		    if (ref.equals(peer.getId().getGroupRef()))
		        count++;
		}
        return count;
    }
    /**
     * Returns a list of components created from a specific reference.
     * @param ref component reference (no instance reference)
     * @return list of components found, never null
     */
	@Override
	public List<DockableComponent> getComponentsOfGroup(CRef ref) {
		List<DockableComponent> result = new ArrayList<DockableComponent>();
    	ref = ref.getGroupRef();
        for (ComponentPeer peer : components) {
		    if (ref.equals(peer.getId().getGroupRef())) {
		        result.add(peer.getComponent());
		    }
		}
        return result;
	}
	/**
     * Creates a new component and inits it with element preference nodes. The state of the component is set to
     * INITIALIZED if initialization was successful; if initialization fails, the component is disposed.
     * @param id the unique component id (including component ref and unique id)
     * @param componentPrefXml preferences XML element of the component
     * @return created component instance
     * @throws Exception
     */
    private DockableComponent createDockableComponent(CRef id, AXml componentPrefXml) throws Exception
    {
    	try {
    		assert id != null;
    		assert componentPrefXml != null;

    		AXml componentXml = DockingUtil.getComponentInstanceDefinition(id);
    		if (componentXml == null) {
    			throw new ConfigError("unknown component \"" + id + "\"");
    		}
    		AXml componentDefXml = DockingUtil.getComponentDefinition(id);
    		if (componentDefXml == null) {
    			throw new ConfigError("unknown component \"" + id + "\"");
    		}

            AXml tmp = DockingUtil.getOrCreateComponentInstancePreferences(id, window.getInstancePreferenceElement(true));
            // When the given preferences are not the node stored for this id, a deep copy replaces
            // the stored node, so the passed element itself is never attached to the store.
            if (componentPrefXml != tmp) {
            	// must not modifiy preferences element in prefernces store, so make clone first
            	componentPrefXml = componentPrefXml.cloneMutableDeep();
            	tmp.replace(componentPrefXml);
            }

    		if (logger.isLoggable(Level.INFO))
    			logger.info("create dockable component: " + componentXml.cloneMutableFlat());

    		// Ids must be unique within the controller; a second registration of the same id is a
    		// configuration error.
    		if (getComponentById(id) != null) {
    			throw new ConfigError("component with id \"" + id + "\" is already registered");
    		}

            String className = componentDefXml.getAttr("class", null);
            if (className == null) {
                throw new ConfigError("attribute \"class\" missing on component definition");
            }
            DockableComponent component = instantiateComponentClass(id.getKey(), className);
            logger.info("dockable component created: id=" + id + ", class=" + component.getClass().getName());

            AXml configXml = getDockableComponentConfigXml(componentXml, componentDefXml, componentPrefXml);
            DefaultComponentConfig config = new DefaultComponentConfig(id, configXml);
            ComponentPeer peer = new ComponentPeer(id, component, this, config);
            registerComponent(peer);

            boolean ok = false;
            try {
                peer.init();    // call init() of component
                setComponentState(peer, peer.getState().setInitialized());
                ok = true;
                logger.info("dockable component initialized: " + component);
                return component;
            } finally {
                // ok stays false when init() or the state change throws, and only then is the
                // half-built component disposed; an error during that dispose is logged so the
                // original exception is the one propagated.
                if (!ok) {
                	// dispose the component in case of any error
					try {
						disposeComponent(component);
					} catch (Throwable e) {
						logger.log(Level.WARNING, "error during dispose of component" + id, e);
					}
                }
            }
    	} catch (Exception e) {
    		logger.severe("cannot create component " + id + ": " + e.getMessage());
    		throw e;
    	}
    }
    /**
     * Creates an instance of the given component class.
     * @param key component instance key
     * @param className class name of the class to instantiate
     * @return instantiated component
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    private DockableComponent instantiateComponentClass(String key, String className) throws ClassNotFoundException,
    		InstantiationException, IllegalAccessException
    {
        try {
			@SuppressWarnings("unchecked")
			Class<? extends DockableComponent> c = (Class<? extends DockableComponent>)Class.forName(className);
        	// Checked explicitly because the unchecked cast above does not verify the type at
        	// runtime.
        	if (!DockableComponent.class.isAssignableFrom(c)) {
        		throw new ConfigError("class \"" + className + "\" is not a DockableComponent");
        	}
        	return c.newInstance();
        } catch (ClassNotFoundException e) {
        	/*
			 * If class not found within main classloader, try loading the component from other OSGi
			 * bundles that have registered DockableComponentFactories.
			 */
        	ServiceLocator locator = ApplicationSession.getSession().getServiceLocator();
        	for (IService<DockableComponentFactory> service : locator.getServices(DockableComponentFactory.class)) {
        		DockableComponentFactory factory = service.get();
        		try {
        			if (factory.isKnownComponent(key, className)) {
        				logger.info("instantiating component of OSGi bundle: " + key + " (" + className + ")");
        				return factory.createComponent(key, className);
        			}
        		} finally {
        			service.release();
        		}
        	}
        	// No factory knew the class, so the original ClassNotFoundException is rethrown.
        	throw e;
        }
	}
	/**
	 * Merges three levels with increasing priority: component definition, instance definition,
	 * then preferences. Example: definition width=100, instance width=200 and preferences
	 * width=300 gives width=300. Never returns null; with no level present an empty config element
	 * is returned.
	 */
	static AXml getDockableComponentConfigXml(AXml componentXml, AXml componentDefXml, AXml componentPrefXml)
    {
        // Get component configuration from definition, instance and preferences

        // component definition
        AXml configXml = componentDefXml.find("config");

        // component instance definition
        configXml = mergeConfigXMLs(componentXml.find("config"), configXml);

        // component preferences
        if (componentPrefXml != null) {
            configXml = mergeConfigXMLs(componentPrefXml, configXml);
        }

        if (configXml == null)
            configXml = AXml.createElement("config");

        return configXml;
    }
    /**
     * Merge first 2 XMLs by taking values from 'from' XML element to element 'to'.
     * @param fromXml
     * @param toXml
     * @return element 'to' modified by merge
     */
    private static AXml mergeConfigXMLs(AXml fromXml, AXml toXml)
    {
        if (fromXml == null)
            return toXml;
        if (toXml == null)
            return fromXml;

        // An attached target is cloned first so the definition XML it belongs to is not modified
        // by the merge.
        if (toXml.getParentNode() != null)
            toXml = toXml.cloneMutableDeep();

        // merge attributes
        for (Node attr : fromXml.getAttributes()) {
            toXml.setAttr(attr.getNodeName(), attr.getNodeValueObject());
        }

        // merge child elements
        for (AXml childElement = fromXml.getFirstChildElement(); childElement != null; childElement = childElement.getNextSiblingElement()) {
            AXml nd = toXml.find(childElement.getNodeName());
            if (nd == null) {
                toXml.appendChild(childElement.cloneMutableDeep());
            } else {
                nd.replace(childElement.cloneMutableDeep());
            }
        }

        return toXml;
    }

    @Override
    public int getComponentCount()
    {
        return components.size();
    }
	/**
	 * Updates all UIActions of the entire window.
	 */
	public void updateUIActions()
	{
		CSSwingUtilities.checkOnEDT();
		for (ComponentPeer compInfo : components) {
			compInfo.getContext().getUIActionController().updateUIActions();
		}
	}
	public void updateUIActions(Class<?> uiActionClass)
	{
		CSSwingUtilities.checkOnEDT();
		for (ComponentPeer compInfo : components) {
			compInfo.getContext().getUIActionController().updateUIActions(uiActionClass);
		}
	}
	public void getUIActions(Collection<? super UIAction> result)
	{
		CSSwingUtilities.checkOnEDT();
		for (ComponentPeer compInfo : components) {
			compInfo.getContext().getUIActionController().getUIActions(result);
		}
	}
	public void updateUIActions(String key)
	{
		CSSwingUtilities.checkOnEDT();
		for (ComponentPeer compInfo : components) {
			compInfo.getContext().getUIActionController().updateUIActions(key);
		}
	}
	public void enableUIActions(Object context, boolean enable)
	{
		CSSwingUtilities.checkOnEDT();
		for (ComponentPeer compInfo : components) {
			compInfo.getContext().getUIActionController().enableUIActions(context, enable);
		}
	}
	@Override
    public Iterable<DockableComponent> getComponents()
    {
		CSSwingUtilities.checkOnEDT();
    	// The returned object is its own iterator and restarts on every iterator() call, so it
    	// must not be iterated by two loops at once; it reads the live component list and does not
    	// support remove().
    	return new ComponentsIterator();
    }
    /**
     * Private implementation of components iterator.
     */
    private final class ComponentsIterator implements Iterable<DockableComponent>, Iterator<DockableComponent>
    {
    	private Iterator<ComponentPeer> iter;
    	@Override
    	public Iterator<DockableComponent> iterator()
    	{
    		iter = components.iterator();
    		return this;
    	}
		@Override
		public boolean hasNext()
		{
			return iter.hasNext();
		}
		@Override
		public DockableComponent next()
		{
			return iter.next().getComponent();
		}
		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
    }
    public ComponentPeer getPeerById(CRef id)
    {
		CSSwingUtilities.checkOnEDT();
		for (ComponentPeer peer : components) {
			if (peer.getId().equals(id)) {
				return peer;
			}
		}
		return null;
    }
    /**
     * An instance reference is matched exactly first; if that fails, or for a group reference, the
     * first component of the same group is returned.
     */
    private ComponentPeer getPeerByRef(CRef ref)
    {
		CSSwingUtilities.checkOnEDT();

		if (ref.isInstanceReference()) {
			for (ComponentPeer peer : components) {
				if (peer.getId().equals(ref)) {
					return peer;
				}
			}
		}
		ref = ref.getGroupRef();
		for (ComponentPeer peer : components) {
			if (peer.getId().getGroupRef().equals(ref)) {
				return peer;
			}
		}
		return null;
    }
    @Override
    public DockableComponent getComponentById(CRef id)
    {
		CSSwingUtilities.checkOnEDT();
		ComponentPeer peer = getPeerById(id);
		return peer != null ? peer.getComponent() : null;
    }
	@Override
	public DockableComponent getComponentByKey(String key)
	{
		CSSwingUtilities.checkOnEDT();
		for (ComponentPeer peer : components) {
			if (peer.getId().getKey().equals(key)) {
				return peer.getComponent();
			}
		}
		return null;
	}
	@Override
	public List<DockableComponent> getComponentsByKey(String key)
	{
		CSSwingUtilities.checkOnEDT();
		List<DockableComponent> result = new LinkedList<DockableComponent>();
		for (ComponentPeer peer : components) {
			if (peer.getId().getKey().equals(key)) {
				result.add(peer.getComponent());
			}
		}
		return result;
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DockableComponent> T getComponentByClass(Class<T> serviceClass)
	{
		CSSwingUtilities.checkOnEDT();
		for (ComponentPeer peer : components) {
			if (serviceClass.isAssignableFrom(peer.getComponent().getClass())) {
				return (T)peer.getComponent();
			}
		}
		return null;
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DockableComponent> List<T> getComponentsByClass(Class<T> serviceClass)
	{
		CSSwingUtilities.checkOnEDT();
		List<T> result = new LinkedList<T>();
		for (ComponentPeer peer : components) {
			if (serviceClass.isAssignableFrom(peer.getComponent().getClass())) {
				result.add((T)peer.getComponent());
			}
		}
		return result;
	}
	@Override
	public DockableComponent getComponentByService(Class<? extends AppService> serviceClass)
	{
		CSSwingUtilities.checkOnEDT();
		// Entries are packed, so the first null slot ends the search.
		synchronized (serviceMap) {
			ServiceList list = serviceMap.get(serviceClass);
			if (list != null) {
				for (ServiceEntry entry : list.getEntries()) {
					if (entry == null) {
						return null;
					}
					// return first dockable component found (there may be services of non-dockable owners)
					if (entry.owner instanceof DockableComponent) {
						return (DockableComponent)entry.owner;
					}
				}
				return null;
			}
		}
		return null;
	}
	@Override
	public List<DockableComponent> getComponentsByService(Class<? extends AppService> serviceClass)
	{
		CSSwingUtilities.checkOnEDT();
		List<DockableComponent> result = new LinkedList<DockableComponent>();
		synchronized (serviceMap) {
			ServiceList list = serviceMap.get(serviceClass);
			if (list != null) {
				for (ServiceEntry entry : list.getEntries()) {
					if (entry == null) {
						break;
					}
					// add all dockable components found (there may be services of non-dockable owners)
					if (entry.owner instanceof DockableComponent) {
						result.add((DockableComponent)entry.owner);
					}
				}
			}
		}
		return result;
	}
	/**
     * Finds the dockable component whose component tree contains the given AWT component.
     * @param component AWT component to check
     * @return dockable component owning the AWT component, null if not found
     */
    public DockableComponent findDockableComponentForAWTComponent(Component component)
    {
		CSSwingUtilities.checkOnEDT();
        for (ComponentPeer peer : components) {
            // Walks up from the AWT component to each component root; the first dockable component
            // containing it wins.
            if (isDescendant(peer.getComponent().getComponent(), component)) {
                return peer.getComponent();
            }
        }
        return null;
    }
    private boolean isDescendant(JComponent parent, Component component)
    {
        while (component != null) {
            if (component == parent)
                return true;
            component = component.getParent();
        }
        return false;
    }
    public ComponentState getComponentState(DockableComponent component)
    {
        ComponentPeer peer = getPeer(component);
        if (peer == null)
            return new ComponentState();    // state "unknown"
        return peer.getState();
    }
    private void registerComponent(ComponentPeer peer)
    {
        components.add(peer);
    }
    private void unregisterComponent(ComponentPeer peer)
    {
        components.remove(peer);
    }
    /**
     * Notifies only on a real change. The component and the global listeners are not notified when
     * leaving the uninitialized state, so the component sees no callback before init() completes;
     * global listeners are skipped while the window is closing. Exceptions from listeners are
     * logged so every listener still gets called.
     */
    private void setComponentState(ComponentPeer peer, ComponentState newState)
    {
        ComponentState oldState = peer.getState();
        if (!oldState.equals(newState)) {
            peer.setState(newState);

            if (!oldState.isUninitialized()) {

                // notify component
                try {
                    peer.getComponent().componentStateChanged(oldState, newState);
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "Error in state change notification: " + e.getMessage(), e);
                }

                // notify global state listeners (except when in closing state)
                if (!window.isClosing()) {
                    for (ComponentStateListener listener : getServices(ComponentStateListener.class)) {
                        try {
                            listener.componentStateChanged(peer.getComponent(), oldState, newState);
                        } catch (Throwable e) {
                            logger.log(Level.WARNING, "Error in state change notification: " + e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }
    /**
     * Sets the state of a component.
     * Note that this controller (and not the dockable component itself) controls the state!
     * @param component component to change the state for (must be a registered component)
     * @param newState new state to set
     */
    public void setComponentState(DockableComponent component, ComponentState newState)
    {
        ComponentPeer peer = getPeer(component);
        if (peer == null) {
            // ignore state changes of unregistered components
            return;
        }
        setComponentState(peer, newState);
    }
    @Override
    public void dock(DockableComponent component, DockingPanel dockingPanel, int index)
    {
		// Only tabbed panes support insertion at an index.
		if (dockingPanel instanceof DTabbedPane == false)
			throw new UnsupportedOperationException("dockComponent currently only supported for tabbed panes");
		DTabbedPane tabbedPane = (DTabbedPane)dockingPanel;

        tabbedPane.addChild(index, component, null); // add component to docking panel
        dock(component, tabbedPane);
		tabbedPane.activateComponent(component);
    }
    /**
     * Called back when a component was docked to a docking panel.
     * @param component component that got docked
     * @param dockingPanel panel the component was docked to
     */
    void dock(DockableComponent component, AbstractDockingPanel dockingPanel)
	{
        ComponentPeer peer = getPeerEx(component);
        if (!peer.getState().isUndocked())
            throw new IllegalStateException("dock called for component " + component + " in state " + peer.getState());

        getPeer(component).setDockingPanel(dockingPanel);
        setComponentState(peer, peer.getState().setDocked());
    }
    /**
     * Called back when a component is removed from the docking framework and moved to another location.
     * @param component the component being moved
     * @param dockingPanel the source dockingpanel the component is moved from
     */
    void undock(DockableComponent component, AbstractDockingPanel dockingPanel)
    {
        ComponentPeer peer = getPeerEx(component);
        ComponentState state = peer.getState();
        if (state.isInitialized() || state.isUndocked() || state.isDisposed()) {
            throw new IllegalStateException("undock called for component " + component + " in state " + state);
        }
        setComponentState(peer, state.setUndocked());
    }
    public DLayout getGlobalLayoutDefinition()
    {
        AXml windowDef = window.getWindowDefinition();
        AXml layoutXml = windowDef.find("dlayout");
        if (layoutXml == null)
            return null;    // no docking layout defined
        return new DLayoutImpl(layoutXml);
    }
    /**
     * Prefers the layout saved in the window preferences, falling back to the global definition
     * when the saved one is no longer valid; an invalid saved layout is deleted from the
     * preferences.
     */
    public DLayout getLayoutDefinition()
    {
        DLayout globalLayout = getGlobalLayoutDefinition();
        if (globalLayout == null)
            return null;    // no docking layout defined

    	DLayout layout = globalLayout;
    	AXml windowElement = window.getInstancePreferenceElement(true);
    	AXml layoutXml = windowElement.find("dlayout");
    	if (layoutXml != null) {
    		layout = new DLayoutImpl(layoutXml);
    		if (!checkLayoutForValidity(layout, globalLayout)) {
    			logger.warning("must reset layout (version saved in preferences is no longer valid)");
    			layout = globalLayout;
    			// delete saved preference layout
    			layoutXml.remove();
    		}
    	}
    	return layout;
    }
    /**
     * A saved layout is valid only if its version matches the global layout, every component
     * reference resolves to a component of this window that still has an instance definition, and
     * it references at least one component. Hidden references are included in the check. Any
     * exception counts as invalid.
     */
    private boolean checkLayoutForValidity(DLayout layout, DLayout globalLayout)
    {
    	try {
    		if (globalLayout.getVersionNumber() != layout.getVersionNumber()) {
    			// version no longer valid (probably old preferences)
    			return false;
    		}
            List<AXml> refList = new ArrayList<AXml>();
	        findComponentRefs(layout.toXml(), refList, true);
	    	int countComponents = 0;
	        for (AXml componentRef : refList) {
	    		CRef ref = createReferenceFromComponentRef(componentRef);
	    		if (ref == null) {
	   				return false;
	    		}
	    		if (!window.getKey().equals(ref.getWindowKey())) {
	   				return false;
	    		}
	    		if (DockingUtil.getComponentInstanceDefinition(ref) == null) {
	    			return false;
	    		}
	    		countComponents++;
			}
			if (countComponents == 0) {
    			return false;
			}
    		return true;
    	} catch (Throwable e) {
    		logger.warning("invalid layout: " + e.getMessage());
    		return false;
    	}
    }
	/**
	 * The layout must be a DLayoutImpl; it is kept for persistLayout().
	 */
	public DockingRootPane layoutComponents(DLayout layout, WindowFactory.StartupMode startupMode) throws Exception
    {
        if (layout == null)
            return null;    // no docking layout defined
        dockingLayout = (DLayoutImpl)layout;
        DockingLayoutManager layoutManager = new DockingLayoutManager(window, this);
        rootDockingPanel = layoutManager.layoutComponents(layout);
        return rootDockingPanel;
    }
    @SuppressWarnings("deprecation")
	public void registerListeners()
    {
        selectionListener = new SelectionListener() {	// forward selection changes to selection listeners of inner components
            @Override
            public void selectionChanged(Selection selection)
            {
            	// notify all registered listeners
                for (SelectionListener listener : getServices(SelectionListener.class)) {
                    listener.selectionChanged(selection);
                }
               	// notify all registered typed listeners
                for (@SuppressWarnings("unchecked") TypedSelectionListener listener : getServices((Class<TypedSelectionListener>)(Class<?>)TypedSelectionListener.class)) {
                	if (selection.getSelectionClass() == listener.getSelectionClass()) {
                		listener.selectionChanged(selection);
                	}
                }
            }
        };
        // The selection listener is attached either to the application-wide or to the window's
        // selections, never both.
        if (window.isListenToGlobalSelections()) {
        	// listen to the application-wide selections
        	AbstractUIApplication.getInstance().getSelections().addSelectionListener(selectionListener);
        } else {
        	window.getSelections().addSelectionListener(selectionListener);
        }
        cachedTablesListener = new CachedTablesListener() {
            @Override
            public void tablesChanged()
            {
                for (CachedTablesListener listener : getServices(CachedTablesListener.class)) {
                    listener.tablesChanged();
                }
            }

            @Override
            public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords)
            {
                for (CachedTablesListener listener : getServices(CachedTablesListener.class)) {
                    listener.tableChanged(tableName, changedRecords);
                }
            }
        };
        AbstractApplication.getInstance().getCachedTablesManager().addCachedTablesListener(cachedTablesListener);
        connectionListener = new ConnectionListener() {
            @Override
            public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect)
            {
                for (ConnectionListener listener : getServices(ConnectionListener.class)) {
                    listener.connectionStateChanged(appSession, isOnline, isReconnect);
                }
            }
        };
        AbstractApplication.getInstance().getConnectionObservable().addConnectionListener(connectionListener);
        preferencesListener = new UserPreferencesListener() {
            @Override
            public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml)
            {
                for (UserPreferencesListener listener : getServices(UserPreferencesListener.class)) {
                    listener.userPreferencesChanged(appSession, prefs, prefsXml);
                }
            }
        };
        AbstractApplication.getInstance().addUserPreferencesListener(preferencesListener);
        // Asset events are only forwarded when the application has an asset manager.
        DefaultAssetManager assetManager = AbstractApplication.getInstance().getAssetManager();
        if (assetManager != null) {
            assetEventListener = new AssetEventListener() {
                @Override
                public void assetsRemoved(AssetRef[] assetRefs)
                {
                    for (AssetEventListener listener : getServices(AssetEventListener.class)) {
                        listener.assetsRemoved(assetRefs);
                    }
                }
                @Override
                public void assetsNew(AssetRef[] assetRefs)
                {
                    for (AssetEventListener listener : getServices(AssetEventListener.class)) {
                        listener.assetsNew(assetRefs);
                    }
                }
                @Override
                public void assetsChanged(AssetRef[] assetRefs)
                {
                    for (AssetEventListener listener : getServices(AssetEventListener.class)) {
                        listener.assetsChanged(assetRefs);
                    }
                }
                @Override
                public void assetsAssigned(long[] assetIDs, int[] partyIDs)
                {
                    for (AssetEventListener listener : getServices(AssetEventListener.class)) {
                        listener.assetsAssigned(assetIDs, partyIDs);
                    }
                }
            };
            assetManager.addListener(assetEventListener);
        }

        // listen for focus changes within the window components
        for (ComponentPeer peer : components) {
            peer.attachComponentListener();
        }

        // The focus listener is registered globally with the keyboard focus manager and only when
        // there are components; it must be removed by unregisterListeners() or it keeps this
        // controller alive.
        if (!components.isEmpty()) {
	        // focus change listener is removed when closing the window (must call unregisterListeners())
	         focusChangeListener = new PropertyChangeListener() {
	        	@Override
	            public void propertyChange(PropertyChangeEvent e)
	            {
	         		if ("focusOwner".equals(e.getPropertyName())) {
	        			KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
	        			Window win = focusManager.getFocusedWindow();
	        			// Focus owner changes are reported for every window, so events of other
	        			// windows are mapped to a focus loss of this window's focused component.
	        			if (win == window.getWindowComponent()) {
	        				// AWT focus changed within a component of this window
	    	        		Object focused = e.getNewValue();
	    	        		if (focused instanceof Component) {
	    	        			focusChangedTo((Component)focused);
	    	        		}
	        			} else {
	        				// focus does not belong to this window - if we have a focused component, it loses the focus
	        				if (focusedDockableComponent != null) {
	        					componentLostFocus(focusedDockableComponent);
	        				}
	        			}
	        		}
	        	}
	        };
	        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(focusChangeListener);
        }
    }
    @SuppressWarnings("deprecation")
	public void unregisterListeners()
    {
        // selectionListener is only set by registerListeners(), so it marks whether there is
        // anything to remove. The selection listener is removed from both sources since only one
        // of them got it.
        if (selectionListener != null) {
            window.getSelections().removeSelectionListener(selectionListener);
            AbstractUIApplication.getInstance().getSelections().removeSelectionListener(selectionListener);
            AbstractApplication.getInstance().getCachedTablesManager().removeCachedTablesListener(cachedTablesListener);
            AbstractApplication.getInstance().getConnectionObservable().removeConnectionListener(connectionListener);
            AbstractApplication.getInstance().removeUserPreferencesListener(preferencesListener);
            if (assetEventListener != null) {
                AbstractApplication.getInstance().getAssetManager().removeListener(assetEventListener);
            }

            // stop listening to focus changes within the window components
            for (ComponentPeer peer : components) {
                peer.detachComponentListener();
            }
        	KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(focusChangeListener);
        }
    }
    @Override
	public DockableComponent getActiveDockableComponent()
    {
        return activeDockableComponent;
    }
    public void setActiveDockableComponent(DockableComponent dockableComponent)
    {
    	if (setActiveDockableComponentInternal(dockableComponent)) {
            if (dockableComponent != null) {
            	logger.fine("active component: " + dockableComponent.getId());
            } else {
            	logger.fine("active component: none");
            }
    	}
    }
    /**
     * Sets a new active dockable component and fires event listeners.
     * This is the internal implementation that doesn't change the focus. If this method returns true, the given
     * component was set to be the new active component and event listeners were fired.
     * @param dockableComponent the new active component, may be null
     * @return true if properties were set successfully, false if the given component was rejected
     */
	private boolean setActiveDockableComponentInternal(DockableComponent dockableComponent)
	{
		DockableComponent lastActiveComponent = activeDockableComponent;
        if (lastActiveComponent == dockableComponent)
        	return false;
    	if (dockableComponent != null && !(dockableComponent.canBecomeActive() && getComponentState(dockableComponent).isVisible())) {
        	// this component cannot be activated, because not fully initialized and/or not visible
        	return false;
        }
        activeDockableComponent = dockableComponent;
        if (lastActiveComponent != null) {
            fireComponentActiveStateChanged(lastActiveComponent, false);
        }
        if (dockableComponent != null) {
        	changeServicePriorityList(dockableComponent);
        	for (Selection selection : getPeer(dockableComponent).getSelections()) {
        		window.setSelection(selection);
        	}
            fireComponentActiveStateChanged(dockableComponent, true);
        }
        // UIActions depend on the active component and are refreshed asynchronously.
        updateUIActionsLater();
        return true;
	}
	private static final class ServiceChangeNotification
	{
		final Class<? extends AppService> serviceClass;
		final AppService previousService;
		final AppService newService;
		ServiceChangeNotification(Class<? extends AppService> serviceClass, AppService previousService, AppService newService)
		{
			this.serviceClass = serviceClass;
			this.previousService = previousService;
			this.newService = newService;
		}
	}
	/**
	 * Changes priority to give the service of the given component highest priority (service remains as before,
	 * but listeners may react to a new active service).
	 * @param activeComponent the component whose service gets active
	 */
	private void changeServicePriorityList(DockableComponent activeComponent)
	{
		List<ServiceChangeNotification> notifyList = null;	// may contain final list to notify for changes
		synchronized (serviceMap) {

			for (ServiceList serviceList : serviceMap.values()) {
				if (serviceList.size() > 1) {	// service registered twice or more
					ServiceEntry oldActiveEntry = serviceList.getActiveEntry();
					if (oldActiveEntry.owner == activeComponent)
						continue;	// first service of this component is already active
					ServiceEntry newActiveEntry = serviceList.markFirstEntryAsActive(activeComponent);
					if (newActiveEntry != null) {
						// Only changes someone listens for are queued.
						if (haveServiceListeners(newActiveEntry.service)) {
							if (notifyList == null) {
								notifyList = new ArrayList<ServiceChangeNotification>();
							}
							notifyList.add(new ServiceChangeNotification(serviceList.getServiceClass(), oldActiveEntry.service, newActiveEntry.service));
						}
					}
				}
			}
		}

		// notify service listeners if service has been changed

		if (notifyList != null) {	// activation changed
			final List<ServiceChangeNotification> l = notifyList;
			UIUtilities.invokeNoWait(new Task<Void>() {
				@Override
				public Void run() throws Exception
				{
					for (ServiceChangeNotification entry : l) {
						fireActiveServiceChanged(entry.serviceClass, entry.previousService, entry.newService);
					}
					return null;
				}
			});
		}
	}
	/**
     * Notifies the component that its active state changed.
     * @param component the component
     * @param active the new active state, true for active, false for inactive
     */
    private void fireComponentActiveStateChanged(DockableComponent component, boolean active)
	{
		try {
			ComponentState newState = component.getContext().getState().setActive(active);
			setComponentState(component, newState);
			// notify additional listeners of other components
			for (ComponentFocusListener listener : getServices(ComponentFocusListener.class)) {
				listener.componentActiveStateChanged(component, active);
			}
		} catch (Throwable e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
	}
    /**
     * Notifies the component that its focus state changed.
     * @param component the component to change focus (either gaining focus or loosing the focus)
     * @param hasFocus true if component gained focus, false if the component is now outside the focus
     */
    private void fireComponentFocusStateChanged(DockableComponent component, boolean hasFocus)
    {
    	try {
    		// notify component
	        ComponentState newState = component.getContext().getState().setFocused(hasFocus);
    		setComponentState(component, newState);
    		// notify additional listeners of other components
    		for (ComponentFocusListener listener : getServices(ComponentFocusListener.class)) {
    			listener.componentFocusStateChanged(component, hasFocus);
    		}
    		updateUIActionsLater();
    	} catch (Throwable e) {
			logger.log(Level.WARNING, e.getMessage(), e);
    	}
    }
	@Override
	public DockableComponent getFocusedDockableComponent()
	{
		return focusedDockableComponent;
	}
	/**
	 * Search for inner focus owner and adapt the DockableComponent that contains the focus owner to the active
	 * DockableComponent. Called back from the keyboard focus manager listener.
	 * @param focused the owner of the focus
	 */
	private void focusChangedTo(Component focused)
	{
		// Focus moving into a different dockable component first takes the focus from the old one,
		// so at most one component is focused; focus moving outside all components clears the
		// focus.
		DockableComponent dockableComponent = findDockableComponentForAWTComponent(focused);
		if (dockableComponent != null) {
			if (focusedDockableComponent != dockableComponent) {
				if (focusedDockableComponent != null) {
					componentLostFocus(focusedDockableComponent);
				}
				componentGotFocus(dockableComponent);
			}
		} else {
			if (focusedDockableComponent != null) {
				componentLostFocus(focusedDockableComponent);
			}
		}
	}
	private void componentGotFocus(DockableComponent dockableComponent)
	{
		// now, the DockableComponent receives the focus - change active component
		this.focusedDockableComponent = dockableComponent;
		setActiveDockableComponentInternal(dockableComponent);
		logger.fine("componentGotFocus: " + dockableComponent.getId() + " (active component: " + (activeDockableComponent != null ? activeDockableComponent.getId() : "none") + ")");
		fireComponentFocusStateChanged(dockableComponent, true);
	}
	private void componentLostFocus(DockableComponent dockableComponent)
	{
		logger.fine("componentLostFocus: " + dockableComponent.getId() + " (active component: " + (activeDockableComponent != null ? activeDockableComponent.getId() : "none") + ")");
		fireComponentFocusStateChanged(dockableComponent, false);
		// Cleared after the notification so listeners still see the component as focused while it
		// loses focus.
		this.focusedDockableComponent = null;
	}
	/**
	 * Coalesces requests: while an update is queued further calls schedule nothing, and the field
	 * is reset after the run, also when updateUIActions() throws.
	 */
	private void updateUIActionsLater()
	{
		if (uiActionUpdater == null) {
    		uiActionUpdater = new Runnable() {
				@Override
				public void run()
				{
					try {
						updateUIActions();
					} finally {
						uiActionUpdater = null;
					}
				}
			};
    		SwingUtilities.invokeLater(uiActionUpdater);
		}
	}
    /**
     * Called back when the window lost focus (this controller's window, not a component within this window).
     */
    public void windowLostFocus()
    {
        if (focusedDockableComponent != null) {
            componentLostFocus(focusedDockableComponent);
        }
    }
    public DLayout persistLayout()
    {
    	if (rootDockingPanel != null) {
    		DockingLayoutManager layoutManager = new DockingLayoutManager(window, this);
    		return layoutManager.persistLayout(dockingLayout, rootDockingPanel);
    	}
    	return null;
    }
    public void persistLayout(AXml windowPrefs)
    {
        if (rootDockingPanel != null) {
            DockingLayoutManager layoutManager = new DockingLayoutManager(window, this);
            DLayout layout = layoutManager.persistLayout(dockingLayout, rootDockingPanel);
            if (windowPrefs.find("dlayout") == null)
                windowPrefs.appendChild(layout.toXml());
            else
                windowPrefs.find("dlayout").replace(layout.toXml());
        }
    }
    /**
     * All components are first set to closing so state listeners stay quiet, then disposed one by
     * one. The loop takes the head until the list is empty, which also handles components added
     * during dispose; a failed dispose is unregistered so the loop cannot repeat it forever.
     */
    public void dispose()
	{
        for (ComponentPeer peer : components) {
        	setComponentState(peer, peer.getState().setClosing());
        }
        while (!components.isEmpty()) {	// also consider components added during their own dispose()
        	DockableComponent component = components.get(0).getComponent();
        	CRef componentId = component.getId();
			try {
				disposeComponent(component);
			} catch (Throwable e) {
				unregisterComponent(getPeer(component));
				e.printStackTrace();
				logger.log(Level.WARNING, "error during dispose of component " + componentId, e);
			}
        }
        components.clear();
		synchronized (serviceMap) {
			serviceMap.clear();
		}
        rootDockingPanel = null;
        dockingLayout = null;
        activeDockableComponent = null;
        focusedDockableComponent = null;
        focusChangeListener = null;
	}
	public <T extends AppService> void registerService(ServiceOwner owner, Class<T> serviceClass, T service)
	{
    	boolean isFirstService = false;
		// An owner is required so the service can later be removed together with its component.
		if (owner == null) {
			throw new IllegalArgumentException("no service owner given when registering service " + serviceClass.getName());
		}
    	synchronized (serviceMap) {
    		ServiceList list = serviceMap.get(serviceClass);
    		if (list == null) {
    			list = new ServiceList(serviceClass);
    		}
    		list.add(new ServiceEntry(owner, service));
    		serviceMap.put(serviceClass, list);
    		isFirstService = list.size() == 1;
    	}
		// Listeners are only told about the first provider of a class; later providers do not
		// change the active one until their component becomes active.
		if (isFirstService) {
			final boolean haveServiceAvailableListeners = haveServiceAvailableListeners(service);
			final boolean haveServiceListeners = haveServiceListeners(service);
			if (haveServiceListeners || haveServiceAvailableListeners) {
				UIUtilities.invokeNoWait(new Task<Void>() {
					@Override
					public Void run() throws Exception
					{
						// notify all registered listeners on this service
						if (haveServiceAvailableListeners) {
							fireServiceAvailable(serviceClass, service);
						}
						if (haveServiceListeners) {
							fireActiveServiceChanged(serviceClass, null, service);
						}
						return null;
					}
				});
			}
		}
	}
	public <T extends AppService> void deregisterService(Class<T> serviceClass, T service)
	{
		deregisterServiceI(serviceClass, service, true);
	}
	/**
	 * Removing a service that was not active changes nothing for listeners; otherwise listeners
	 * get the new active service, or null when none remains. notifyListeners false is used for the
	 * internal listener services so removing them does not trigger notifications.
	 */
	private <T extends AppService> void deregisterServiceI(Class<T> serviceClass, T service, boolean notifyListeners)
	{
		boolean wasActiveService = false;	// was this the currently active service?
		ServiceEntry newActiveService = null;	// if not null, the entry that is active after the removal
    	synchronized (serviceMap) {
    		ServiceList list = serviceMap.get(serviceClass);	// no typing possible within collection...
    		if (list != null) {
    			assert list.size() > 0;
    			// Must be read before the removal, since remove() moves the active index.
    			wasActiveService = list.getActiveEntry().service == service;
    			list.remove(service);
    			if (list.size() == 0) {
    				serviceMap.remove(serviceClass);
    			} else {
        			newActiveService = list.getActiveEntry();
    			}
    		}
    	}
    	if (notifyListeners && wasActiveService && haveServiceListeners(service)) {
    		// we removed the active service and have service listeners - notify

    		final AppService newService = newActiveService != null ? newActiveService.service : null;
    		UIUtilities.invokeNoWait(new Task<Void>() {
    			@Override
				public Void run() throws Exception
    			{
    				fireActiveServiceChanged(serviceClass, service, newService);
    				return null;
    			}
    		});
    	}
	}
	/**
	 * Drops all providers of the class at once and notifies a change from the previous active
	 * service to null.
	 */
	public <T extends AppService> void deregisterServices(Class<T> serviceClass)
	{
		AppService activeService = null;
		synchronized (serviceMap) {
			ServiceList list = serviceMap.remove(serviceClass);
			if (list != null) {
				assert list.size() > 0;
				activeService = list.getActiveEntry().service;
			}
		}
		if (activeService != null && haveServiceListeners(activeService)) {
			final AppService service = activeService;
			// signal deregistration of service
			UIUtilities.invokeNoWait(new Task<Void>() {
				@Override
				public Void run() throws Exception
				{
					fireActiveServiceChanged(serviceClass, service, null);
					return null;
				}
			});
		}
	}
	public <T extends AppService> T getService(Class<T> serviceClass) {
		AppService service;
    	synchronized (serviceMap) {
    		ServiceList list = serviceMap.get(serviceClass);
    		service = list != null ? list.getActiveService() : null;
    	}
    	@SuppressWarnings("unchecked") T result = (T)service;
    	return result;
	}
    public <T extends AppService> T getService(Class<T> serviceClass, FunctionalJava.F<T, Boolean> filter) {
    	synchronized (serviceMap) {
    		ServiceList list = serviceMap.get(serviceClass);
    		if (list == null)
    			return null;
    		// With one provider the filter is applied to the active service, which is the only
    		// entry.
    		if (list.size() == 1) {	// optimization - only one registered
        		@SuppressWarnings("unchecked") T service = (T)list.getActiveService();
        		return filter.f(service) ? service : null;
    		}
    		for (ServiceEntry entry : list.getEntries()) {
    			if (entry == null)	// unused entry (not registered)
    				break;
        		@SuppressWarnings("unchecked") T service = (T)entry.service;
        		if (filter.f(service)) {
        			return service;
        		}
    		}
    	}
    	return null;
    }
	/**
	 * Returns a snapshot, so listeners may register or remove services while the result is
	 * iterated; the order is registration order, not priority.
	 */
	public <T extends AppService> Iterable<T> getServices(Class<T> serviceClass)
	{
    	synchronized (serviceMap) {
    		ServiceList list = serviceMap.get(serviceClass);
    		if (list == null) {
    			return Collections.emptyList();
    		}
    		if (list.size() == 1) {	// optimization - only one registered
    			AppService service = list.getActiveService();
    			if (service == null) {
    				return Collections.emptyList();
    			}
        		@SuppressWarnings("unchecked") T item = (T)service;
        		return Collections.singleton(item);
    		}
    		List<T> services = new ArrayList<T>(list.size());
    		for (ServiceEntry entry : list.getEntries()) {
    			if (entry == null)	// unused entry (not registered)
    				break;
        		@SuppressWarnings("unchecked") T item = (T)entry.service;
        		services.add(item);
    		}
    		return services;
    	}
	}
    /**
     * Like {@link #getServices(Class)}, but returns only services of given component.
     * @param serviceClass class of the service to retrieve
     * @param component only services of this component are returned
     * @return all matching services (order of priority), never null
     */
    <T extends AppService> Iterable<T> getServicesOfComponent(Class<T> serviceClass, DockableComponent component)
    {
    	synchronized (serviceMap) {
    		ServiceList list = serviceMap.get(serviceClass);
    		if (list == null) {
    			return Collections.emptyList();
    		}
    		List<T> services = new ArrayList<T>(list.size());
    		for (ServiceEntry entry : list.getEntries()) {
    			if (entry == null)	// unused entry (not registered)
    				break;
        		if (entry.owner == component) {
            		@SuppressWarnings("unchecked") T item = (T)entry.service;
            		services.add(item);
        		}
    		}
    		return services;
    	}
    }
    /**
     * Like {@link #getService(Class)}, but returns only service of given component.
     * Should be called only by the window internally, services are private for components.
     * @param <T>
     * @param serviceClass class of the service to retrieve
     * @param component only services of this component are returned
     * @return found service, null if not found
     */
    <T extends AppService> T getServiceOfComponent(Class<T> serviceClass, DockableComponent component)
    {
    	synchronized (serviceMap) {
    		ServiceList list = serviceMap.get(serviceClass);
    		if (list == null) {
    			return null;
    		}
    		for (ServiceEntry entry : list.getEntries()) {
    			if (entry == null)	// unused entry (not registered)
    				break;
        		if (entry.owner == component) {
            		@SuppressWarnings("unchecked") T item = (T)entry.service;
            		return item;
        		}
    		}
    	}
    	return null;
    }
    /**
     * Wrapper registering a one-shot availability listener as a service of this controller, so
     * listeners share the service registry and its locking.
     */
    static private final class ServiceAvailableService<T extends AppService> extends Object implements AppService {
    	final Class<T> serviceClass;
    	final AppServiceAvailable<? super T> listener;

        public ServiceAvailableService(Class<T> serviceClass, AppServiceAvailable<? super T> listener)
        {
        	this.serviceClass = serviceClass;
        	this.listener = listener;
        }
    }
    /**
     * Wrapper registering a listener for active-service changes as a service of this controller.
     */
    static private final class ServiceListenerService<T extends AppService> extends Object implements AppService {
    	final Class<T> serviceClass;
    	final AppServiceListener<? super T> listener;

        public ServiceListenerService(Class<T> serviceClass, AppServiceListener<? super T> listener)
        {
        	this.serviceClass = serviceClass;
        	this.listener = listener;
        }
    }
	public <T extends AppService> void addServiceListener(Class<T> serviceClass, AppServiceListener<? super T> listener)
    {
    	registerService(this, ServiceListenerService.class, new ServiceListenerService<T>(serviceClass, listener));
    }
	public <T extends AppService> void removeServiceListener(AppServiceListener<T> listener)
    {
    	// Iterates a snapshot, so deregistering inside the loop is allowed; every registration of
    	// this listener instance is removed.
    	for (ServiceListenerService<?> service : getServices(ServiceListenerService.class)) {
    		if (service.listener == listener) {
    			deregisterServiceI(ServiceListenerService.class, service, false);
    		}
    	}
    }
	<T extends AppService> void whenServiceAvailable(Class<T> serviceClass, AppServiceAvailable<? super T> listener)
    {
        T service = getService(serviceClass);
        if (service != null) {
            listener.serviceAvailable(service);
            return;
        }
    	registerService(this, ServiceAvailableService.class, new ServiceAvailableService<T>(serviceClass, listener));
    }
    @Override
    public Object getProperty(String key)
    {
        return properties.get(key);
    }
    public Object getProperty(String key, Object defaultValue)
    {
        Object value = properties.get(key);
        return value != null ? value : defaultValue;
    }
    public void setProperty(String key, Object value)
    {
        properties.put(key, value);
        firePropertyChanged(key, value);
    }
    void firePropertyChanged(String key, Object value)
    {
        // notify all registered property change services
        for (com.evtator.client.uisupport.docking.PropertyChangeListener listener : getServices(com.evtator.client.uisupport.docking.PropertyChangeListener.class)) {
            listener.propertyChanged(key, value);
        }
    }
    /**
     * Shows the given component if not already visible. If not visible or not yet initialized, the component
     * is created from its definition and initialized, added to its docking panel (if defined or detected by
     * restoring window layout)
     * @param componentRef reference of component to initialize and show
     */
	@Override
    public void showComponent(CRef componentRef) throws Exception
    {
		DockableComponent component = null;
		ComponentPeer peer = getPeerByRef(componentRef);
		if (peer != null) {
			component = peer.getComponent();
			// Any state other than undocked means the component is already shown or not in a state
			// to be shown, so nothing is placed.
			if (!peer.getState().isUndocked()) {
				// component is already initialized and visible - ensure visibility
				if (peer.getState().isDocked()) {
					DockingPanel panel = peer.getContext().getDockingPanel();
					assert panel != null;
					panel.activateComponent(component);
				}
				return;
			}
		} else {
			CRef componentId = createUniqueComponentId(componentRef);
			component = createAndInitDockableComponent(componentId, componentRef);
			if (component == null) {
				return;
			}
		}
        DLayoutImpl layout = (DLayoutImpl)getGlobalLayoutDefinition();
        if (layout == null) {
            throw new ConfigError("no layout definition found for dockable components of window " + window.getKey());
        }
        String refName = componentRef.getRefName();
        DLayoutPath path = layout.getPathToComponentByRef(refName);
        // Components missing from the standard layout stay undocked.
        if (path == null) {
            logger.warning("component \"" + refName + "\" is not used in the standard layout definition");
            return;
        }
        new DockingLayoutManager(window, this).restoreComponentInLayout(layout, path, rootDockingPanel, component);
        // UIActions of the window may refer to the new component, so uninitialized ones get their
        // second init phase and the others are refreshed.
        for (UIAction uiAction : window.getUIActionController().getUIActions()) {
            if (!uiAction.isInitialized()) {
                uiAction.initPhase2();
            } else {
                uiAction.refresh();
            }
		}
    }
    /**
     * Checks if a shown component can be closed by the user (if it has a close button placed directly at the tab).
     * Components are closeable unless configured otherwise; non-closeable components allowing multiple instances
     * can be closed while other instances of their group exist. The last docked component can never be closed,
     * so the window cannot become empty.
     * @param componentId id of the component to check
     * @return true if the component can be closed
     */
    @Override
    public boolean isComponentCloseableByUser(CRef componentId)
    {
    	ComponentPeer peer = getPeerById(componentId);
        if (peer == null)
            return false;
    	// The window must keep at least one docked component, so the last one is never closeable.
    	boolean isLastDockedComponent = true;
    	for (ComponentPeer p : components) {
    		if (p != peer && p.getState().isDocked()) {
    			isLastDockedComponent = false;
    			break;
    		}
    	}
    	if (isLastDockedComponent) {
    		return false;	// cannot remove last docked component from a window
    	}

    	boolean closeable = TypeConversion.toBoolean(peer.getProperty("closeable"), true);
    	if (closeable) {
    		return true;
    	}
    	boolean multiInstancesAllowed = TypeConversion.toBoolean(peer.getProperty("multiInstances"), false);
    	if (!multiInstancesAllowed) {
    		return false;
    	}
		int countComponentsOfGroup = countComponentsOfGroup(componentId);
		// A non-closeable multi-instance component may be closed only while at least one other
		// instance of its group remains.
		return countComponentsOfGroup > 1;
    }
    /**
     * Closes the specified component and disposes it.
     * @param componentId id of the component to close and dispose
     */
    @Override
    public void closeComponent(CRef componentId)
    {
    	closeComponent(componentId, false, true);
    }
    /**
     * Closes the specified component and disposes it.
     * @param componentId id of the component to close and dispose
     * @param forceClose true to force a real close ignoring the 'keep-alive' propery
     * @param refreshGui true to refresh UIActions panel
     */
    public void closeComponent(CRef componentId, boolean forceClose, boolean refreshGui)
    {
        ComponentPeer peer = getPeerById(componentId);
        if (peer == null) {
            logger.warning("cannot close: unknown component \"" + componentId + "\"");
            return;
        }
        DockableComponent component = peer.getComponent();
        AXml componentDef = peer.getComponentDefinition();
        AXml instanceDef = peer.getComponentInstanceDefinition();

        boolean keepAlive = false;
        if (componentDef != null && instanceDef != null)
            keepAlive = instanceDef.getAttrBoolean("keep-alive", componentDef.getAttrBoolean("keep-alive", false));

        // check for the number of instances of this component - if more than one, we must make a real close instead of hiding
        // the component
    	int countComponentsOfGroup = countComponentsOfGroup(componentId);
        // A close hides the component instead of disposing it only if it is keep-alive, not forced
        // and the last instance of its group.
        boolean isRealClose = forceClose || !keepAlive || countComponentsOfGroup > 1;
        ComponentState state = peer.getState();
        // Only docked or undocked components can be closed; any other state is logged and ignored.
        if (state.isUninitialized() ||
        		state.isDisposed() ||
        		state.isInitialized() ||
        		state.isClosing()) {
            logger.warning("close called for component \"" + componentId + "\" in state " + state);
            return;
        }
        if (state.isUndocked() && !isRealClose)
            return;     // component is already hidden, nothing to do

        logger.info("closing component \"" + componentId + "\" in state " + state + " (real close=" + isRealClose + ")");

        // Only the last instance keeps its preferences; on a hide they stay tied to the instance,
        // on a real close they point to the group so a later instance can reuse them.
        if (countComponentsOfGroup == 1) {
            // last instance of its group - save its instance preferences
            savePreferencesOfComponent(component, !isRealClose);
        } else {
            // other instances of the group exist - drop the preferences of this instance
        	AXml configNd = peer.getInstancePreferences();
        	configNd.getParentNode().remove();
        }

		boolean mustRestoreDividers = false;	// set to true when divider locations must be restored after removing the component

        // save divider positions before the docking layout changes
		ComponentState oldState = state;
        // Divider positions are saved before the panel changes and restored afterwards, so
        // removing a component does not move other splitters.
        if (!oldState.isUndocked()) {
        	mustRestoreDividers = true;
			for (Splitable splitable : window.getSplitables()) {
				splitable.saveDividerPositions();
			}

			// change state to "closing"
			setComponentState(peer, oldState.setClosing());

            // remove the component from its docking panel
            try {
                AbstractDockingPanel panel = (AbstractDockingPanel)peer.getDockingPanel();
                if (panel != null) {
                    panel.removeChild(component);
                    peer.setDockingPanel(null);
                } else {
                    // this component is not part of the docking framework
                    logger.warning("close of component outside a DockingPanel: " + component);
                }
            } catch (Throwable e) {
                // Removal failed: the old state is restored so the component stays usable.
                logger.severe("Cannot close component \"" + componentId + "\":" + e.getMessage());
                setComponentState(peer, oldState);
                ExceptionDialog.showDialog(window, e, "", logger);
                return;
            }

            if (getActiveDockableComponent() == component) {
               	setActiveDockableComponent(null);
            }
            if (getFocusedDockableComponent() == component) {
                componentLostFocus(component);
            }
            if (!isRealClose) {
            	// this component is no longer part of the window/docking framework, it is
            	// only registered to perform initialization and storing data
            	// it is hidden and must re-initialize itself from its preferences when shown next
                setComponentState(peer, peer.getState().setUndocked());
            }
        }

        if (isRealClose) {
            disposeComponent(component);
        }

        if (refreshGui) {
        	// update UIActions (switch off/on) after dispose() or when undocking
        	window.getUIActionController().updateUIActions();
        }

        if (refreshGui && rootDockingPanel != null) {
            rootDockingPanel.getComponent().revalidate();
            rootDockingPanel.getComponent().repaint();
        }
		// Preferences are saved after the dividers are restored so the restored positions are
		// stored; without dividers the save is still deferred to the event queue.
		if (mustRestoreDividers) {
			DividerRestorer.restore(window.getSplitables(), new DividerRestorer.Callback() {
	            @Override
				public void dividersRestored()
	            {
	            	window.savePreferences();
	            }
	        });
		} else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
				public void run()
                {
                	window.savePreferences();
                }
            });
		}
    }
	/**
     * Disposes the given component and cleans up internal references and state.
     * @param component the component to dispose
     */
    private void disposeComponent(DockableComponent component)
    {
        ComponentPeer peer = getPeer(component);
        if (peer == null) {
            logger.warning("cannot dispose: unknown component \"" + component + "\"");
            return;
        }
        logger.info("disposing component " + component);

        peer.detachComponentListener();

        for (Selection selection : peer.getSelections()) {
        	if (selection instanceof Selection.Clearable) {
                ((Selection.Clearable)selection).clear();
        	}
        }
    	if (component instanceof Subscriber) {
    		NotificationCenter.defaultInstance().removeSubscriber((Subscriber)component);
    	}

        // unregister services of component (also done when the window is closing)
    	List<ServiceChangeNotification> notifyList = null;	// may contain final list to notify for changes
		synchronized (serviceMap) {
			for (Iterator<Map.Entry<Class<? extends AppService>, ServiceList>> iter = serviceMap.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<Class<? extends AppService>, ServiceList> entry = iter.next();
				ServiceList serviceList = entry.getValue();
				// Checked before the removal, since it moves the active index.
				boolean wasActiveService = serviceList.getActiveEntry() == null ? false : serviceList.getActiveEntry().owner == component;
				AppService activeService = serviceList.getActiveService();	// may be null
				serviceList.removeServicesOfComponent(component);
				// notify receivers if we must deregister a service while it is still active (but only if not in closing state)
				if (!window.isClosing() && wasActiveService && haveServiceListeners(activeService)) {
					if (notifyList == null) {
						notifyList = new ArrayList<ServiceChangeNotification>();
					}
					AppService newActiveService = (serviceList.size() == 0) ? null : serviceList.getActiveService();
					notifyList.add(new ServiceChangeNotification(serviceList.getServiceClass(), activeService, newActiveService));
				}
				if (serviceList.size() == 0) {
					iter.remove();
				}
			}
		}
		if (notifyList != null) {	// activation changed
			final List<ServiceChangeNotification> l = notifyList;
			UIUtilities.invokeNoWait(new Task<Void>() {
				@Override
				public Void run() throws Exception
				{
					for (ServiceChangeNotification entry : l) {
						fireActiveServiceChanged(entry.serviceClass, entry.previousService, entry.newService);
					}
					return null;
				}
			});
		}

		// remove selections of the component from the window
        for (Selection selection : peer.getSelections()) {
            window.getSelections().remove(selection);
        }

        // call dispose() of UIActions
        for (UIAction action : peer.getUIActionController().getUIActions()) {
            action.dispose();
        }

        // call dispose() on the DockableComponent instance
        JComponent jComponent = component.getComponent();
        // dispose() of the component is only called when it was initialized.
        if (!peer.getState().isUninitialized()) {
        	component.dispose();
        }
        peer.dispose();

        // do our own cleanup
        unregisterComponent(peer);
        setComponentState(peer, peer.getState().setDisposed());
        peer.fullDispose();
        if (jComponent != null) {
            if (jComponent.getParent() != null) {
                jComponent.getParent().remove(jComponent);
            }
        }
    }
    /* (non-Javadoc)
	 * @see com.evtator.client.uisupport.docking.DockableComponentsController#resetWindow()
	 */
	@Override
	public void resetWindow()
	{
		window.resetWindow();
	}
	/**
     * Stores the given component's current values in its instance preferences.
     * @param component the component to store preferences for
     * @param withObjectId false to point the preferences to the component group
     * @return the instance preferences node of the component
     */
    private AXml savePreferencesOfComponent(DockableComponent component, boolean withObjectId)
    {
        AXml configNd = component.getContext().getInstancePreferences();
		if (!withObjectId) {
    		// point the preferences to the component group
			AXml prefNd = configNd.getParentNode();
    		prefNd.setAttr("ref", component.getId().getGroupRef().toURI());
        }
        component.savePreferences(component.getContext().getPreferences(), configNd);
        SimpleDateFormat formatter = new SimpleDateFormat(PREF_TIMESTAMP_FORMAT);
        configNd.getParentNode().setAttr("timestamp", formatter.format(new Date()));
        return configNd;
    }
	public void savePreferencesOfComponents()
	{
		for (DockableComponent component : getComponents()) {
	        AXml configNd = component.getContext().getInstancePreferences();
			component.savePreferences(component.getContext().getPreferences(), configNd);
	        SimpleDateFormat formatter = new SimpleDateFormat(PREF_TIMESTAMP_FORMAT);
	        configNd.getParentNode().setAttr("timestamp", formatter.format(new Date()));
		}
	}
	@Override
	public Iterable<DockingPanel> getDockingPanels()
	{
		if (rootDockingPanel == null) {
			return Collections.emptyList();
		}
		ArrayList<DockingPanel> result = new ArrayList<DockingPanel>(30);
		collectDockingPanels(rootDockingPanel, result);
		return result;
	}
	Iterable<AbstractDockingPanel> getDockingPanelsI()
	{
		if (rootDockingPanel == null) {
			return Collections.emptyList();
		}
		ArrayList<AbstractDockingPanel> result = new ArrayList<AbstractDockingPanel>(30);
		collectDockingPanels(rootDockingPanel, result);
		return result;
	}
    private static void collectDockingPanels(AbstractDockingPanel panel, List<? super AbstractDockingPanel> result)
    {
    	result.add(panel);
        for (AbstractDockingPanel child : panel.getChildPanels()) {
            collectDockingPanels(child, result);
        }
    }
    DLayoutImpl getCurrentLayout()
    {
        return dockingLayout;
    }
	/**
	 * Returns null when the ref attribute is missing or names no component of this window.
	 */
	CRef createReferenceFromComponentRef(AXml componentRef)
    {
        return toGlobalReference(componentRef.getAttr("ref"));
    }
	/* (non-Javadoc)
	 * @see com.evtator.client.uisupport.docking.DockableComponentsController#toGlobalReference(java.lang.String)
	 */
	@Override
	public CRef toGlobalReference(String localReference)
	{
        if (localReference == null)
            return null;
        // References with the cref: prefix are already global; other values are matched against
        // the ref or key attributes of this window's component instances, first match wins.
        if (localReference.startsWith("cref:"))
        	return new CRef(localReference);

        for (AXml componentXml : DockingUtil.getComponentInstanceDefinitionsOfWindow(window.getKey())) {
            if (localReference.equals(componentXml.getAttr("ref")) || localReference.equals(componentXml.getAttr("key"))) {
                return createReferenceFromComponentInstanceDef(componentXml);
            }
        }
        return null;
	}
	CRef createReferenceFromComponentInstanceDef(AXml componentXml)
    {
        if (componentXml == null)
            return null;
        // Instances without a key cannot be referenced and yield null.
        String key = componentXml.getAttr("key", null);
        if (key == null)
            return null;
        String refName = componentXml.getAttr("ref", null);
        return new CRef(window.getKey(), key, refName, null);
    }
	@Override
	public Iterable<ComponentInfo> getComponentInfos()
    {
        List<ComponentInfo> result = new ArrayList<ComponentInfo>(getComponentCount());
        for (AXml componentXml : DockingUtil.getComponentInstanceDefinitionsOfWindow(window.getKey())) {
        	CRef ref = createReferenceFromComponentInstanceDef(componentXml);
        	AXml defXml = DockingUtil.getComponentDefinition(ref);
        	result.add(new ComponentInfo(ref, componentXml, defXml));
        }
        return result;
    }

    @Override
	public ComponentInfo getComponentInfo(CRef ref)
    {
        AXml defXml = DockingUtil.getComponentDefinition(ref);
        if (defXml == null) {
        	return null;
        }

        AXml componentXml = DockingUtil.getComponentInstanceDefinition(ref);
        return new ComponentInfo(ref, componentXml, defXml);
    }
	/**
	 * Forwards the given event to all dockable components of this controller.
	 * @param event application event to forward
	 */
	public final void applicationEvent(ApplicationEvent event)
	{
		// save the component preferences before the components are notified
		if (event.getKey() == ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED) {
			savePreferencesOfComponents();
		}
        for (ComponentPeer peer : components) {
        	peer.applicationEvent(event);
		}
        if (event.getKey() == ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED) {
	        for (AbstractDockingPanel panel : getDockingPanelsI()) {
	        	panel.windowDefinitionsChanged();
			}
        }
	}
	/**
	 * Collects all splitables of all components for divider positions storing and restoring.
	 * @return list of all splitables, never null
	 */
	public Collection<Splitable> getSplitables()
	{
    	List<Splitable> result = new ArrayList<Splitable>();
    	for (ComponentPeer peer : components) {
			List<Splitable> l = peer.getSplitables();
			if (!l.isEmpty()) {
	    		result.addAll(l);
			}
		}
		return result;
	}
	private boolean haveServiceAvailableListeners(final AppService service)
	{
		// Matches on the runtime class, so listeners registered for an interface or superclass
		// count too.
		final Class<? extends AppService> c = service.getClass();
		AppService foundService = getService(ServiceAvailableService.class,
				new FunctionalJava.F<ServiceAvailableService, Boolean>() {
			@Override
			public Boolean f(ServiceAvailableService listener) {
				return listener.serviceClass.isAssignableFrom(c);
			}
		});
		return foundService != null;
	}

	private boolean haveServiceListeners(final AppService service)
	{
		final Class<? extends AppService> c = service.getClass();
		AppService foundService = getService(ServiceListenerService.class,
				new FunctionalJava.F<ServiceListenerService, Boolean>() {
			@Override
			public Boolean f(ServiceListenerService listener) {
				return listener.serviceClass.isAssignableFrom(c);
			}
		});
		return foundService != null;
	}

	private void fireServiceAvailable(Class<? extends AppService> serviceClass, AppService service)
	{
		// Iterates a snapshot, so removing the listener while looping is allowed; an availability
		// listener fires only once.
		for (ServiceAvailableService listener : getServices(ServiceAvailableService.class)) {
			if (listener.serviceClass.isAssignableFrom(serviceClass)) {
				listener.listener.serviceAvailable(service);
				deregisterServiceI(ServiceAvailableService.class, listener, false);	// remove old service listener
			}
		}
	}
	private void fireActiveServiceChanged(Class<? extends AppService> serviceClass, AppService previousService, AppService newService)
	{
		for (ServiceListenerService listener : getServices(ServiceListenerService.class)) {
			if (listener.serviceClass.isAssignableFrom(serviceClass)) {
				listener.listener.activeServiceChanged(previousService, newService);
			}
		}
	}
	/**
	 * Reports every active service as newly activated from null, e.g. so listeners can learn the
	 * current state; skipped when no service listener is registered.
	 */
	public void fireActiveServiceChangedForAllServices()
	{
		if (getService(ServiceListenerService.class) == null) {
			// do not notify now if we do not have service listeners
			return;
		}

    	final List<ServiceChangeNotification> activeServices = new ArrayList<ServiceChangeNotification>(20);
		synchronized (serviceMap) {
			for (ServiceList serviceList : serviceMap.values()) {
    			activeServices.add(new ServiceChangeNotification(serviceList.getServiceClass(), null, serviceList.getActiveService()));
    		}
		}
    	if (!activeServices.isEmpty()) {
    		UIUtilities.invokeNoWait(new Task<Void>() {
				@Override
				public Void run() throws Exception {
					for (ServiceChangeNotification entry : activeServices) {
						fireActiveServiceChanged(entry.serviceClass, null, entry.newService);
					}
					return null;
				}
			});
    	}
	}
	/**
	 * Describes the registered services of this controller.
	 * @return XML element listing all registered services, never null
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public AXml debugWindowServices()
	{
		AXml xml = AXml.createElement("window-services");
		xml.setAttr("window-id", window.getID());
		xml.setAttr("window-key", window.getKey());
		xml.setAttr("window-class", window.getClass().getName());
		synchronized (serviceMap) {
			for (ServiceList serviceList : serviceMap.values()) {
				AXml serviceListNd = xml.create("service<*>");
				serviceListNd.setAttr("name", serviceList.getServiceClass().getName());
				serviceListNd.setAttr("entries", serviceList.size());
				serviceListNd.setAttr("active-index", serviceList.activeIndex);
				for (ServiceEntry entry : serviceList.getEntries()) {
					if (entry == null)	// unused entry (not registered)
						break;

					AXml serviceNd = AXml.createElement("provider");
					serviceListNd.appendChild(serviceNd);

					Class<? extends AppService> serviceImpl = entry.service.getClass();
					if (entry.service instanceof AppServiceProxy) {
						serviceImpl = (Class<? extends AppService>)((Object)((AppServiceProxy)entry.service).getServiceImpl()).getClass();
						serviceNd.setAttr("proxy", entry.service.getClass().getName());
					}
					serviceNd.setAttr("impl", serviceImpl.getName());

					if (entry.owner != null) {
						if (entry.owner instanceof DockableComponent) {
							DockableComponent component = (DockableComponent)entry.owner;
							serviceNd.setAttr("owner", component.getId());
							if (component.getContext().getState().isDisposed()) {
								serviceNd.setAttr("disposed", true);
							}
						} else {
							serviceNd.setAttr("owner", entry.owner.toString());
						}
					}
					if (serviceList.getActiveEntry() == entry) {
						serviceNd.setAttr("active", true);
					}
				}
			}
		}
		return xml;
	}
}
