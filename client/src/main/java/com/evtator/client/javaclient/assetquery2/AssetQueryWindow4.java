/*
 * Opens and configures docking frame windows for asset queries, baskets, collections and asset
 * version histories. Each public static opener first gets onto the Swing event dispatch thread,
 * either directly or by blocking in UIUtilities.invokeAndWait. A getXInstanceInEDT helper then
 * builds the window under a fixed key, calls initWindow with a properties map and then calls
 * showWindow. openNewQuery either opens a fresh window or docks a copy of an existing asset-query
 * component into the parent window's tabs, then runs the query through the resulting
 * AssetQueryInterface service. During layout validation the window prunes each tabbed pane so it
 * keeps at most one asset-query component reference.
 */
package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.javaclient.collection.CollectionQueryService;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.TemplateWindowInterface;
import com.evtator.client.uisupport.application.WindowFactory;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.docking.CRef;
import com.evtator.client.uisupport.docking.DLayout;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.client.uisupport.docking.DockingPanel;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * The window key passed to the constructor is what separates query, basket, collection and asset
 * version windows; all of them share this class and its layout pruning.
 */
public class AssetQueryWindow4 extends AbstractWindow
{
	/**
	 * Key used by the no-argument constructor, and so by every openQueryWindow variant and by new
	 * windows from openNewQuery.
	 */
	public static final String WINDOW_KEY = "asset-query-window";

	/** Basket window. */
	public static final String BASKET_WINDOW_KEY = "basket-window";

    /** Asset version window */
    public static final String ASSET_VERSION_WINDOW_KEY = "asset-version-window";

    /**
     * Key for windows built by getCollectionInstanceInEDT.
     */
    public static final String COLLECTION_WINDOW_KEY = "collection-window";

    /**
	 * internal! If this property is true the window is initialized in single query mode, that
	 * means each tabbed pane keeps only one asset query component. This is particularly useful
	 * for dialogs that show a single query.
	 */
	public static final String PROP_SINGLE_QUERY_WINDOW = "singleQueryWindow";

	protected AssetQueryWindow4()
	{
		this(WINDOW_KEY);
	}

	protected AssetQueryWindow4(String windowKey)
	{
		super(windowKey);
	}

    /**
     * Every window of this class, whatever its key, is hosted in a top-level frame.
     */
    @Override
    protected WindowImpl createWindowComponent()
    {
        return new FrameImpl(this);
    }

	/**
	 * Opens a new window in single query mode with no template, so validateLayout leaves one
	 * asset-query reference per tabbed pane.
	 */
	public static AbstractWindow openQueryWindow()
	{
        Map<String, Object> properties = Collections.singletonMap(PROP_SINGLE_QUERY_WINDOW, (Object)Boolean.TRUE);
        return openQueryWindow(properties, null);

	}

	/**
	 * Same as the no-argument variant, but the given window serves as template for the new one.
	 */
	public static AbstractWindow openQueryWindow(AssetQueryWindow4 templateWindow)
	{
        Map<String, Object> properties = Collections.singletonMap(PROP_SINGLE_QUERY_WINDOW, (Object)Boolean.TRUE);
        return openQueryWindow(properties, templateWindow);
	}

    /**
     * The caller's map is used as given, so single query mode is on only if the map itself sets
     * PROP_SINGLE_QUERY_WINDOW to true.
     */
    public static AbstractWindow openQueryWindow(final Map<String, Object> properties)
    {
        return openQueryWindow(properties, null);
    }

    /**
     * Window creation has to happen on the EDT; a caller on another thread blocks in invokeAndWait
     * until the window is shown and then receives it.
     */
    private static AbstractWindow openQueryWindow(final Map<String, Object> properties, final TemplateWindowInterface templateWindow)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            return getInstanceInEDT(properties, templateWindow);
        }
        else
        {
            return UIUtilities.<AssetQueryWindow4>invokeAndWait(new Task<AssetQueryWindow4>()
            {
                @Override
				public AssetQueryWindow4 run()
                {
                    return getInstanceInEDT(properties, templateWindow);
                }
            });
        }
    }

	/**
	 * Lets saved preferences XML act as the template instead of a live window: the anonymous
	 * template hands back that XML and contributes an empty property map.
	 */
	public static AbstractWindow openQueryWindow(final AXml templateWindowPrefs)
	{
        Map<String, Object> properties = Collections.singletonMap(PROP_SINGLE_QUERY_WINDOW, (Object)Boolean.TRUE);
		TemplateWindowInterface template = new TemplateWindowInterface()
		{
            @Override
			public Map<? extends String, ? extends Object> getProperties()
			{
				return new HashMap<String, Object>();
			}

            @Override
			public AXml getInstancePreferenceElement(boolean returnClone)
			{
				return templateWindowPrefs;
			}
		};
        return openQueryWindow(properties, template);
	}

    /**
     * Always builds a new window under WINDOW_KEY and never reuses one that is already open;
     * initWindow runs before showWindow.
     */
    private static AssetQueryWindow4 getInstanceInEDT(Map<String, Object> properties, TemplateWindowInterface templateWindow)
    {
        AssetQueryWindow4 window = new AssetQueryWindow4();
        window.initWindow(properties, templateWindow);
        window.showWindow();
        return window;
    }

    /**
     * Opens a new query and executes it.
     * If no AppWindowBase instance is given or openInNewWindow parameter is true a new window is opened,
     * else a new query tab is opened in the parent window.
     */
    public static AssetQueryInterface openNewQuery(final AssetQuery query, final AppWindowBase parentWindow, final boolean openInNewWindow)
    {
        // Every failure, including exceptions thrown inside the EDT task, is shown in an exception
        // dialog owned by parentWindow and reported as a null return, so callers must handle null.
        try
        {
            return openNewQueryEx(query, parentWindow, openInNewWindow);
        }
        catch (Throwable e)
        {
            ExceptionDialog.showDialog(parentWindow, e, "", Logger.getLogger(AssetQueryWindow4.class.getName()));
            return null;
        }
    }

    /**
     * Uses invokeAndWaitEx rather than invokeAndWait because openNewQueryInEDT can throw checked
     * exceptions.
     */
    private static AssetQueryInterface openNewQueryEx(final AssetQuery query, final AppWindowBase parentWindow, final boolean openInNewWindow) throws Exception
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            return openNewQueryInEDT(query, parentWindow, openInNewWindow);
        }
        else
        {
            return UIUtilities.<AssetQueryInterface>invokeAndWaitEx(new Task<AssetQueryInterface>()
            {
                @Override
                public AssetQueryInterface run() throws Exception
                {
                    return openNewQueryInEDT(query, parentWindow, openInNewWindow);
                }
            });
        }
    }

    private static AssetQueryInterface openNewQueryInEDT(final AssetQuery query, AppWindowBase parentWindow, boolean openInNewWindow) throws Exception
    {
        // New query windows are always in single query mode; startupMode is stored as NONE here,
        // and windowRealized later resets that property to null.
        Map<String, Object> properties = new HashMap<String, Object>(2);
        properties.put(PROP_SINGLE_QUERY_WINDOW, Boolean.TRUE);
        properties.put("startupMode", WindowFactory.StartupMode.NONE);

        AssetQueryComponent templateComponent = null;

        // A new window is forced when the caller asks for one, when there is no parent, or when
        // the parent cannot be cast to AbstractWindow. For example, a null parentWindow gives true
        // whatever the flag says.
        openInNewWindow = openInNewWindow || parentWindow == null || AbstractWindow.cast(parentWindow) == null;
        if (!openInNewWindow)
        {
            templateComponent = findTemplateComponent(AbstractWindow.cast(parentWindow));
            if (templateComponent == null)
            {
                // A usable parent that holds no asset-query component to copy still leads to a new
                // window.
                openInNewWindow = true;
            }
        }

        final AbstractWindow targetWindow;
        final AssetQueryInterface service;

        if (openInNewWindow)
        {
            targetWindow = new AssetQueryWindow4();
            // The parent serves as template only when it is itself an AssetQueryWindow4; for any
            // other window type no template is passed.
            AbstractWindow templateWindow = AbstractWindow.cast(parentWindow);
            if (!(templateWindow instanceof AssetQueryWindow4))
            {
                templateWindow = null;
            }

            targetWindow.initWindow(properties, templateWindow);
            targetWindow.showWindow();
            // The query service comes from the services registered by the newly shown window.
            service = targetWindow.getService(AssetQueryInterface.class);
        }
        else
        {
            // add component to tab
            assert templateComponent != null;

            targetWindow = AbstractWindow.cast(parentWindow);
            DockableComponentsController controller = targetWindow.getDockableComponentsController();

            // The copy goes into the same docking panel that holds the template component, so it
            // appears as a sibling tab.
            DockingPanel panel = templateComponent.getContext().getDockingPanel();
            assert panel != null: "dockingPanel not found for component " + templateComponent;

            AssetQueryComponent newComponent = (AssetQueryComponent) controller.instantiateComponent(templateComponent);
            Logger.getLogger(AssetQueryWindow4.class.getName()).info("add component to tab: " + newComponent.getId() + " (template " + templateComponent.getId() + ")");
            controller.dock(newComponent, panel, -1);
            service = newComponent.getQueryService();
        }

        // Both branches must produce a service; a missing one is rejected by Check.notNull, with
        // the target window key in the message.
        Check.notNull(service, "service 'AssetQueryInterface' is not provided by window {0}", targetWindow.getKey());

        // The query runs with the target window as execution context and that window's default
        // action state listener. The same service is returned so the caller can keep working with
        // the running query.
        service.executeQuery(query, new AssetQueryInterface.ExecutionParams(targetWindow, targetWindow.getDefaultActionStateListener()));
        return service;
    }

	/**
	 * Tab path of openNewQueryInEDT for this window alone: it copies a template asset-query
	 * component into that component's panel but runs no query. It returns null when the window has
	 * no asset-query component.
	 */
	public AssetQueryComponent openNewQueryTab() throws Exception
	{
		AssetQueryComponent templateComponent = findTemplateComponent(this);
		if (templateComponent == null)
		{
			return null;
		}
		DockableComponentsController controller = getDockableComponentsController();
		DockingPanel panel = templateComponent.getContext().getDockingPanel();
		assert panel != null : "dockingPanel not found for component " + templateComponent;

		AssetQueryComponent newComponent = (AssetQueryComponent) controller.instantiateComponent(templateComponent);
		Logger.getLogger(AssetQueryWindow4.class.getName()).info("add component to tab: " + newComponent.getId() + " (template " + templateComponent.getId() + ")");
		controller.dock(newComponent, panel, -1);
		return newComponent;
	}

	/**
	 * Picks the component to copy. It takes the active component if its ref name is asset-query,
	 * else the first visible asset-query component in controller order, else the last asset-query
	 * component seen, else null. Example with no active match: [A hidden, B visible, C hidden]
	 * gives B, while all hidden gives C.
	 */
	private static AssetQueryComponent findTemplateComponent(AbstractWindow parentWindow)
	{
		AssetQueryComponent templateComponent = null;
		// first try to open a new tab in the active component
		DockableComponent activeComponent = parentWindow.getDockableComponentsController().getActiveDockableComponent();
		if (activeComponent != null && "asset-query".equals(activeComponent.getId().getRefName()))
		{
			templateComponent = (AssetQueryComponent)activeComponent;
			return templateComponent;
		}
		// prefer a visible asset query component, else take the last one found
		for (DockableComponent component: parentWindow.getDockableComponentsController().getComponents())
		{
			if ("asset-query".equals(component.getId().getRefName()))
			{
				templateComponent = (AssetQueryComponent)component;
				if (component.getContext().getState().isVisible())
				{
					return templateComponent;
				}
			}
		}
		return templateComponent;
	}


    /**
     * Basket windows use BASKET_WINDOW_KEY; the optional assetRef and the read-only flag reach the
     * window through its properties.
     */
    public static AbstractWindow openBasketWindow(Map<String, Object> properties, final AssetRef assetRef, final boolean isReadOnly)
    {
        // Final copy so the anonymous Task can capture the map.
        final Map<String, Object> _properties = properties;

        if (SwingUtilities.isEventDispatchThread())
        {
            return getBasketInstanceInEDT(_properties, assetRef, isReadOnly);
        }
        else
        {
            return UIUtilities.<AssetQueryWindow4>invokeAndWait(new Task<AssetQueryWindow4>()
            {
                @Override
				public AssetQueryWindow4 run()
                {
                    return getBasketInstanceInEDT(_properties, assetRef, isReadOnly);
                }
            });
        }
    }

	/**
	 * No extra properties, no asset, and not read-only.
	 */
	public static AbstractWindow openBasketWindow()
	{
        return openBasketWindow(null, null, false);
	}

    public static AbstractWindow openBasketWindow(Map<String, Object> properties)
    {
    	return openBasketWindow(properties, null, false);
    }

    /**
     * Same pattern as openBasketWindow, but the window uses COLLECTION_WINDOW_KEY and the asset is
     * stored as collectionAssetRef.
     */
    public static AbstractWindow openCollectionWindow(Map<String, Object> properties, final AssetRef assetRef, final boolean isReadOnly)
	{
        final Map<String, Object> _properties = properties;

        if (SwingUtilities.isEventDispatchThread())
        {
            return getCollectionInstanceInEDT(_properties, assetRef, isReadOnly);
        }
        else
        {
            return UIUtilities.<AssetQueryWindow4>invokeAndWait(new Task<AssetQueryWindow4>()
            {
                @Override
				public AssetQueryWindow4 run()
                {
                    return getCollectionInstanceInEDT(_properties, assetRef, isReadOnly);
                }
            });
        }
	}

	public static AbstractWindow openCollectionWindow(Map<String, Object> properties)
	{
		return openCollectionWindow(properties, null, false);
	}

    private static AssetQueryWindow4 getBasketInstanceInEDT(Map<String, Object> properties, AssetRef assetRef, boolean isReadOnly)
    {
        AssetQueryWindow4 window = new AssetQueryWindow4(BASKET_WINDOW_KEY);
        // Works on a copy of the caller's map, or on a new empty one, so adding keys never changes
        // the caller's map and also works when an unmodifiable map such as
        // Collections.singletonMap is passed.
        if (properties == null)
        {
        	properties = new HashMap<String, Object>();
        }
        else
        {
        	properties = new HashMap<String, Object>(properties);
        }
        // basketAssetRef is set only when an asset is given, while readonly is always set;
        // openBasketWindow() therefore yields {readonly=false}.
        if (assetRef != null)
        {
        	properties.put("basketAssetRef", assetRef);
        }
        properties.put("readonly", isReadOnly);
        // Single-argument initWindow, so basket windows get no template window.
        window.initWindow(properties);
        window.showWindow();
        return window;
    }
 
    private static AssetQueryWindow4 getCollectionInstanceInEDT(Map<String, Object> properties, AssetRef assetRef, boolean isReadOnly)
	{
		if (properties == null)
		{
			properties = new HashMap<String, Object>();
		}
		else
		{
			properties = new HashMap<String, Object>(properties);
		}
		if (assetRef != null)
		{
			properties.put("collectionAssetRef", assetRef);
		}
		properties.put("readonly", isReadOnly);
		AssetQueryWindow4 window = new AssetQueryWindow4(COLLECTION_WINDOW_KEY);
        window.initWindow(properties);
        window.showWindow();

        // After showing, the window must provide CollectionQueryService; only the window is
        // returned, not the service.
        CollectionQueryService service = window.getService(CollectionQueryService.class);
        Check.notNull(service, "service 'AssetCollectionWindowInterface' is not provided by window {0}", window.getKey());
        return window;
	}

    // Factory for opening the Asset Version Window
    public static AbstractWindow openAssetVersionWindow(final AssetRef assetRef)
    {
        // Runs on the caller's thread, so a missing asset is rejected before any work is scheduled
        // on the EDT.
        Check.notNull(assetRef, "attempt to create asset version window without an asset");
        if (SwingUtilities.isEventDispatchThread())
        {
            return getAssetVersionInstanceInEDT(assetRef);
        }
        else
        {
            return UIUtilities.<AssetQueryWindow4>invokeAndWait(new Task<AssetQueryWindow4>()
            {
                @Override
                public AssetQueryWindow4 run()
                {
                    return getAssetVersionInstanceInEDT(assetRef);
                }
            });
        }
    }

    private static AssetQueryWindow4 getAssetVersionInstanceInEDT(AssetRef assetRef)
    {
        Map<String, Object> properties = new HashMap<String, Object>();
        if (assetRef != null)
        {
            // Stored under the key that AssetVersionQueryComponent reads in both init and
            // componentRealized.
            properties.put(AssetVersionQueryComponent.PROPERTY_ASSET_REF, assetRef);
        }

        AssetQueryWindow4 window = new AssetQueryWindow4(ASSET_VERSION_WINDOW_KEY);
        window.initWindow(properties);
        window.showWindow();

        AssetQueryInterface service = window.getService(AssetQueryInterface.class);
        Check.notNull(service, "service 'AssetQueryInterface' is not provided by window {0}", window.getKey());
        return window;
    }

	@Override
    protected void init(Map<String, Object> properties)
	{
    	// set the default state for the initial selection
    	selectionChanged(getAssetSelection());
	}

	@Override
	public boolean isRefreshable()
	{
		return true;
	}

	@Override
	protected void windowRealized()
	{
		super.windowRealized();
        // Clears the startupMode property once the window is realized, so a value put there by
        // openNewQueryInEDT does not stay on the window afterwards.
        setProperty("startupMode", null);
	}

    /**
     * Single query mode takes precedence over startup mode. With PROP_SINGLE_QUERY_WINDOW true (a
     * missing property counts as false), duplicate asset-query references are pruned by CRef key.
     * Otherwise, unless the layout was RESTORED, they are pruned by ref name, and restored layouts
     * are left alone. The pruning works on layout.toXml(), and the same layout object is returned.
     */
    @Override
    protected DLayout validateLayout(WindowFactory.StartupMode startupMode, DLayout layout)
    {
        if (TypeConversion.toBoolean(getProperty(PROP_SINGLE_QUERY_WINDOW), false))
        {
            createSingleQueryLayout(layout.toXml());
        }
        else if (startupMode != WindowFactory.StartupMode.RESTORED)
        {
            createStartupQueryLayout(layout.toXml());
        }
        return layout;
    }

    /**
     * Depth-first walk: a dtabbedpane node is handed to createSingleAssetQueryTab and is not
     * descended into further, while any other node recurses into its children.
     */
    private void createSingleQueryLayout(AXml node)
    {
        if ("dtabbedpane".equals(node.getNodeName()))
        {
            createSingleAssetQueryTab(node);
        }
        else
        {
            for (AXml child: node.findAll())
            {
                createSingleQueryLayout(child);
            }
        }
    }

    /**
     * Keeps the first dcomponent-ref in the pane whose CRef key is asset-query and removes every
     * later one; for example refs [asset-query, basket, asset-query] become [asset-query, basket].
     */
    private void createSingleAssetQueryTab(AXml tabbedPane)
    {
        boolean haveQueryComponent = false;
        for (AXml n: tabbedPane.findAll())
        {
            if ("dcomponent-ref".equals(n.getNodeName()))
            {
                // A reference that yields no CRef (null) is never removed.
                CRef ref = createReferenceFromComponentRef(n);
                if (ref != null && ref.getKey().equals("asset-query"))
                {
                    if (haveQueryComponent)
                    {
                        n.remove();
                    }
                    else
                    {
                        haveQueryComponent = true;
                    }
                }
            }
        }
    }

    /**
     * Same walk as createSingleQueryLayout, handing each tabbed pane to createStartupAssetQueryTab
     * instead.
     */
    private void createStartupQueryLayout(AXml node)
    {
        if ("dtabbedpane".equals(node.getNodeName()))
        {
            createStartupAssetQueryTab(node);
        }
        else
        {
            for (AXml child: node.findAll())
            {
                createStartupQueryLayout(child);
            }
        }
    }

    /**
     * Same pruning as createSingleAssetQueryTab, but it matches on the reference's ref name rather
     * than its key.
     */
    private void createStartupAssetQueryTab(AXml tabbedPane)
    {
        boolean haveQueryComponent = false;
        for (AXml n: tabbedPane.findAll())
        {
            if ("dcomponent-ref".equals(n.getNodeName()))
            {
                CRef ref = createReferenceFromComponentRef(n);
                if (ref != null && ref.getRefName().equals("asset-query"))
                {
                    if (haveQueryComponent)
                    {
                        n.remove();
                    }
                    else
                    {
                        haveQueryComponent = true;
                    }
                }
            }
        }
    }
}
