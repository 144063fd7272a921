/*
 * Runs the life cycle of one application window, either a frame or a dialog, around a WindowImpl
 * that a subclass supplies. The constructor runs on the EDT and sets the id, key, session and
 * controllers. initWindow then merges the properties, creates the window component, restores or
 * copies the per-instance preferences, builds the panels, menu and toolbar, and calls the subclass
 * init hook. It then lays out the dockable components and registers listeners and services.
 * Services, properties, UI actions and selections are routed through the
 * DefaultComponentsController and MyUIActionController, which pass each call on to the window, its
 * components and any extra registered controllers. close runs the vetoes, saves or drops the
 * instance preferences, force-closes owned dialogs and releases the controllers; dispose then
 * nulls windowImpl, so isDisposed turns true and later calls return early or reach dummy
 * controllers.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.ActionCancelExecution;
import com.evtator.client.support.action.ActionOwner;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.action.ProgressStateImpl;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.CachedTablesManager;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.DefaultSelectionSet;
import com.evtator.client.support.application.EmptySelectionSet;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.application.SelectionSet;
import com.evtator.client.support.application.ServiceOwner;
import com.evtator.client.support.application.ServiceResolver;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.mac.UtilityWindowEmbeddedFrameInterface;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.util.Handover;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.uisupport.application.toolbar.ToolbarElement;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.docking.CRef;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.docking.DLayout;
import com.evtator.client.uisupport.docking.DividerRestorer;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.client.uisupport.docking.DockingPanel;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.client.uisupport.docking.Splitable;
import com.evtator.client.uisupport.docking.framework.DefaultComponentsController;
import com.evtator.client.uisupport.docking.framework.DockingRootPane;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Base class for application windows (frame or dialog).
 */
public abstract class AbstractWindow implements 
	AppWindowBase, 
	AssetOwner, 
	ActionOwner, 
	ServiceOwner, ServiceResolver,
	TemplateWindowInterface {

	/**
	 * Abstracts a tool bar row.
	 */
	public interface ToolBarRow {

		/**
		 * Returns the component to be inserted as a tool bar row.
		 */
		public JComponent getToolBarRowComponent();

		/**
		 * Returns the container where tool bar elements should be added.
		 */
		public Container getToolBarContainer();
	}

	/**
	 * Called when a dialog window is closed with OK or cancelled.
	 */
	public interface DialogCloseHandler {
		void onOk(AbstractWindow dialog);

		void onCancel(AbstractWindow dialog);
	}

	/**
	 * Path prefix for one window instance's preference element. getInstancePreferenceElement
	 * appends the instance number in angle brackets, so instance 2 uses the path
	 * "instances.instance<2>".
	 */
	public static final String INSTANCES_INSTANCE = "instances.instance";
	/**
	 * Minimum height in pixels that createDefaultToolBarContainer gives to every tool bar row.
	 */
	public static final int DEFAULT_TOOLBAR_HEIGHT = 26;
    
    /**
     * Property name (boolean) to make window a JFX window.
     */
    public static final String PROPERTY_JFX_WINDOW = "jfxWindow";

	/**
	 * An instance field despite its upper-case name, so each window holds its own object. It is an
	 * anonymous AbstractWindowEditActions that overrides nothing, and getWindowEditActions returns
	 * it unless a subclass overrides that method.
	 */
	protected WindowEditActions DEFAULT_EDIT_ACTIONS = new AbstractWindowEditActions() {};

	/**
	 * Logger for this window instance.
	 */
	protected final Logger logger = Logger.getLogger(this.getClass().getName());
	/**
	 * Window id. Unique within one vm session.
	 */
	protected final int id;
	/**
	 * Window key that connects this window with preferences.
	 */
	protected final String windowKey;
	/**
	 * The actual window component (JFrame or JDialog).
	 */
	protected WindowImpl windowImpl;

	/**
	 * UI action controller.
	 */
	protected UIActionController uiActionController;

	/**
	 * Controller for the tool bar.
	 */
	protected ToolBarController toolbarController;

	/**
	 * Session object.
	 */
	protected ApplicationSession appSession;
	/**
	 * Presents this window's AssetSelection to callers even when none is stored. registerListeners
	 * adds it as a selection listener, and dispose sets the field to null.
	 */
	private AssetSelectionDelegator assetSelectionDelegator = new AssetSelectionDelegator();

	/**
	 * Becomes true only when restoreWindowBounds applied bounds read from preferences. If it stays
	 * false, the size comes from the window definition and the window is centered.
	 */
	private boolean windowSizeSet;

	/**
	 * Outer panel in the content pane's center. Tool bar rows go in its NORTH slot and mainPane in
	 * its CENTER slot.
	 */
	protected JPanel internalMainPane;
	/**
	 * Holds the root docking panel in its CENTER slot; setRootDockingPanel swaps that child.
	 */
	private TransparentPanel mainPane;
	/**
	 * Holds all tool bar rows = JPanels
	 */
	protected TransparentPanel multiRowToolBarPanel;
	/**
	 * Null unless hasStatusPanel returned true and the application's factory returned a bar, so
	 * most users check it before use.
	 */
	private StatusBar statusPanel;

	/**
	 * Window-local selection set. setSelection also copies each selection into the
	 * application-wide set. dispose sets it to null, and AssetSelectionDelegator falls back to a
	 * dummy selection in that case.
	 */
	private DefaultSelectionSet selections = new DefaultSelectionSet();

	private ActionStateListener defaultActionStateListener = new DefaultActionStateListener(this, logger);

	/**
	 * Closing state flags.
	 */
	volatile boolean isClosing;
	/**
	 * isClosing becomes true once close has passed its vetoes, and isClosed after the cleanup
	 * phase. Both are volatile, so threads other than the EDT, such as callers of getService, see
	 * the latest values.
	 */
	private volatile boolean isClosed;

    /**
     * Last value passed to setWindowEnabled; it starts out true.
     */
    private boolean windowEnabled = true;

    /**
     * AppWindow view of this window that is handed to WindowRegistry and listeners. cast and
     * resolve map it back through getActualImplementation.
     */
    private AppWindow appWindowAdapter = new AppWindowAdapter(this);

    /**
     * Set at the very end of initWindowInternal. initWindow uses it to refuse a second
     * initialization, and showWindow uses it through checkInitialized.
     */
    private boolean isInitialized;

	/**
	 * False until showWindow runs for the first time. It controls isInitializationActive, the
	 * single fireWinCreated call and the display of collected init exceptions.
	 */
	private boolean wasVisible;

    /**
     * When true, initWindowInternal fires every application-wide selection once. The subclass init
     * hook runs before that step, so it can still set this flag.
     */
    private boolean listenToGlobalSelections;

    /**
     * Kept in a field so that unregisterListeners can remove the same instance that
     * registerListeners added to the CachedTablesManager.
     */
    private CachedTablesListener cachedTablesListener;

    /**
     * Central store for properties, services, dockable components and layout. dispose sets it to
     * null, which is why the service getters check for null.
     */
    private DefaultComponentsController componentsController;

    /** Docking panel that contains all editable dockable components of this window. */
	private DockingRootPane rootDockingPanel;

    /**
     * Handler entries that getResponsibleUIActionHandler searches in registration order. close
     * clears the list and dispose sets it to null.
     */
    private List<UIActionHandlerEntry> uiActionHandlers = new LinkedList<AbstractWindow.UIActionHandlerEntry>();

    /**
     * Splitables added through registerSplitable. getSplitables adds those found on components, on
     * the controller and on docking panels.
     */
    private List<Splitable> splitables = new LinkedList<Splitable>();

	/**
	 * Extra asset owners whose assets closeInEDT removes from AssetRegistry, along with the
	 * window's own assets.
	 */
	private List<AssetOwner> registeredAssetOwners = new LinkedList<AssetOwner>();

    /** FX window mode. */
    private boolean jfxWindow;

	/**
	 * Exceptions collected while dockable components are created. They are not thrown; showWindow
	 * (before the first show) or resetWindowPhase3 displays them in dialogs and then clears the
	 * list.
	 */
	private Collection<DetailedException> initExceptions = new LinkedList<DetailedException>();

	/** Generic result data of dialog execution. */
	protected final Handover<Object> result = new Handover<Object>();

	static {
		// The listener's constructor adds itself to the application's connection observable. One
		// listener per class load therefore passes connection changes to every registered
		// AbstractWindow, and an AbstractApplication instance must exist when this class is first
		// loaded.
		new WindowConnectionListener();
	}
	//-----------------------------------------------------------------------------------
	//-- abstract methods
	//-----------------------------------------------------------------------------------

	/**
	 * Creates the window instance. This method is called once for every window.
	 */
	protected abstract WindowImpl createWindowComponent();

	/**
	 * Deferred init method, called during {@link #initWindow(Map)} method.
	 * @param properties window properties passed in
	 */
	protected abstract void init(Map<String, Object> properties);

	//-----------------------------------------------------------------------------------
	//-- Methods to access the AbstractWindow given an AppWindow.
	//-----------------------------------------------------------------------------------

	/**
	 * Safely and efficiently casts a {@link AppWindowBase} reference to {@link AbstractWindow}
	 * (handles null).
	 */
	public static AbstractWindow cast(AppWindowBase win) {
		// A direct AbstractWindow is returned as is, and an AppWindow adapter is unwrapped through
		// cast(AppWindow). Anything else, including null (instanceof is false for null), yields
		// null.
		if (win instanceof AbstractWindow)
			return (AbstractWindow)win;
		if (win instanceof AppWindow)
			return cast((AppWindow)win);
		return null;
	}

	/**
	 * Safely and efficiently casts a {@link AppWindow} reference to {@link AbstractWindow}.
	 */
	public static AbstractWindow cast(AppWindow win) {
		// getActualImplementation is called twice; the result counts only when it is an
		// AbstractWindow.
		if (win != null && win.getActualImplementation() instanceof AbstractWindow)
			return (AbstractWindow) win.getActualImplementation();
		return null;
	}

	/**
	 * Safely and efficiently casts a {@link AppWindow} reference to the passed window class
	 * (handles null).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends AbstractWindow> T cast(AppWindowBase win, Class<T> windowClass) {
		// resolve unwraps adapters first. isAssignableFrom also accepts subclasses of windowClass,
		// so asking for a base class matches any derived window.
		AbstractWindow abstractWindow = resolve(win);
		if (abstractWindow == null)
			return null;
		if (windowClass.isAssignableFrom(abstractWindow.getClass()))
			return (T)abstractWindow;
		return null;
	}

	/**
	 * Safely and efficiently casts a {@link AppWindow} reference to the passed window class
	 * (handles null).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends AbstractWindow> T cast(AppWindow win, Class<T> windowClass) {
		// Same check as the AppWindowBase overload; a window of an unrelated class yields null
		// instead of a ClassCastException.
		AbstractWindow abstractWindow = resolve(win);
		if (abstractWindow == null)
			return null;
		if (windowClass.isAssignableFrom(abstractWindow.getClass()))
			return (T)abstractWindow;
		return null;
	}

	//-----------------------------------------------------------------------------------
	//-- framework methods
	//-----------------------------------------------------------------------------------

	/**
	 * Basic constructor for windows.
	 *
	 * @param key window key
	 */	
	protected AbstractWindow(String key) {
		// Checked before anything else so that no field is set and no controller is created when
		// there is no display.
		if (AppEnvironment.isHeadless()) {
			throw new IllegalStateException("Attempt to create window " + key + " (" + this.getClass() +
				") in headless (no GUI) mode");
		}
		// The assertion runs only when assertions are enabled; otherwise a call from another
		// thread goes unchecked.
		assert SwingUtilities.isEventDispatchThread() : "AbstractWindow constructor not called in EDT";
		// careful! don't call abstract methods that may try to access instance fields in the constructor
		id = WindowRegistry.nextID++;
		// The id above takes the current value of WindowRegistry's shared counter and advances it
		// by one per construction.
		windowKey = key;
		appSession = ApplicationSession.getSession();

		// Field initializers run before this body, so appWindowAdapter already exists when
		// MyUIActionController builds its DefaultUIActionController from it.
		uiActionController = new MyUIActionController();
		toolbarController = new DefaultToolBarController(this);

		// The controller is created without properties; initWindowInternal supplies the merged map
		// before anything reads them.
		componentsController = new DefaultComponentsController(this);
	}

	/**
	 * Creates the content of the window.
	 */
	public final void initWindow() {
		initWindow(null);
	}

	/**
	 * Creates the content of the window.
	 * @param properties passed properties
	 */
	public final void initWindow(Map<String, Object> properties) {
		// Both short overloads lead here with null arguments, so a window without a template
		// starts from an empty property map.
		initWindow(properties, null);
	}

	/**
	 * Creates the content of the window.
	 * @param properties passed properties
	 * @param templateWindow window whose properties and preferences are used as template, may be null
	 */
	public final void initWindow(Map<String, Object> properties, TemplateWindowInterface templateWindow) {
		if (isInitialized)
			throw new IllegalStateException("window is already initialized: " + this);
		// Any failure is logged, and the window's preference element is removed so the next
		// attempt starts without the stored preferences. The window is then deregistered and
		// disposed. Errors and RuntimeExceptions are rethrown unchanged, and checked exceptions
		// are wrapped in a RuntimeException.
		try {
			initWindowInternal(properties, templateWindow);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Cannot init window " + getKey(), e);
			AXml windowPref = getPreferenceElement(false);
			if (windowPref != null)
				windowPref.remove();
			WindowRegistry.deregisterWindow(this);
			dispose();
			if (e instanceof Error)
				throw (Error)e;
			if (e instanceof RuntimeException)
				throw (RuntimeException)e;
			throw new RuntimeException(e);
		}
	}

	/**
	 * Internal init method. Do not call that directly.
	 */
	private void initWindowInternal(Map<String, Object> givenProperties, TemplateWindowInterface templateWindow) throws Exception {
		logger.info("initializing window " + windowKey + "(" + getClass().getName() + ")");

        Map<String, Object> properties;
        // Template properties are copied first and the given ones overwrite them key by key. For
        // example, template {a=1, b=2} with given {b=3} yields {a=1, b=3}. A new HashMap is built
        // in every branch, so the caller's maps are not changed.
        if (templateWindow != null) {
            properties = new HashMap<String, Object>(templateWindow.getProperties());
            if (givenProperties != null) {
                properties.putAll(givenProperties);
            }
        } else {
            if (givenProperties != null) {
                properties = new HashMap<String, Object>(givenProperties);
            } else {
                properties = new HashMap<String, Object>();
            }
        }
        componentsController.setProperties(properties);

        // Only a value equal to Boolean.TRUE turns JFX mode on; the string "true" or Boolean.FALSE
        // leaves it off.
        if (properties.containsKey(PROPERTY_JFX_WINDOW) && properties.get(PROPERTY_JFX_WINDOW).equals(Boolean.TRUE)) {
            jfxWindow = true;
        }
		// createWindowComponent is called only here. windowImpl must exist before getWindowType,
		// getRootPane and the preference helpers are used below.
		windowImpl = createWindowComponent();
		windowImpl.init();

		// background color part I
		Color dockableBg = Colors.getDockableBackground();
		// When the look and feel provides no dockable background, the window and root pane keep
		// their default colors.
		if (dockableBg != null) {
			windowImpl.getWindowComponent().setBackground(dockableBg);
			windowImpl.getRootPane().setBackground(dockableBg);
			windowImpl.getRootPane().setOpaque(true);
		}

		// JFX windows skip drag-and-drop registration; dispose checks the same flag before
		// unregistering.
		if (!jfxWindow) {
            DnDUtil.registerDnDFrame(windowImpl.getWindowComponent(), isDropEnabled());
        }

		// read preferences
		AXml windowPrefs = getInstancePreferenceElement(false);

		// This instance has no preferences yet. An element is created for it, filled from a
		// template when one is available.
		if (windowPrefs == null) {
			AXml templatePrefs = null;
			// Instance numbers come from WindowRegistry. A value above 0 means other windows with
			// the same key are open or were opened before.
			int instanceNo = getInstanceNumber();

			// first save the prefs of other open windows
			if (instanceNo > 0) {
				// Every open window with this key saves its state first, so the element copied
				// below reflects its current layout and bounds.
				for (AbstractWindow w : WindowRegistry.getWindows(getKey(), AbstractWindow.class)) {
					w.savePreferences();
				}
			}

			// now use the prefs of the previous instance (or the template window's prefs if given) as a
			// template for our new instance:
			if (templateWindow != null) {
				// An explicit template window wins, and its instance preferences are created if it
				// has none yet.
				templatePrefs = templateWindow.getInstancePreferenceElement(true);
			} else if (instanceNo > 0) {
				// The element for this instance is created first, and the element just before it,
				// belonging to the previous instance, becomes the template. The assertion only
				// documents that this sibling exists.
				templatePrefs = getInstancePreferenceElement(true).getPreviousSiblingElement();
				assert templatePrefs != null;
			}

			windowPrefs = getInstancePreferenceElement(true);
			if (templatePrefs != null) {
				// The template is deep-cloned and swapped in for the empty element, so windowPrefs
				// now refers to the clone that sits in the preference tree.
				templatePrefs = templatePrefs.cloneMutableDeep();
				windowPrefs.replace(templatePrefs);  // replace empty prefs by template prefs
				windowPrefs = templatePrefs;
			}
		}
		// Sets open=true on the parent of the instance element. closeInEDT sets it back to false
		// when the last instance closes.
		windowPrefs.getParentNode().setAttr("open", true);

		// The definition element is never null (see getWindowDefinition), so restoreWindowBounds
		// can read its size attributes directly.
		AXml winDefXml = getWindowDefinition();
		// set window title

		buildAndSetTitle();

		// set window bounds
		restoreWindowBounds(winDefXml);

		// Maximizing applies only to frames; platforms that reject the extended state throw
		// UnsupportedOperationException, which is ignored.
		if ((getWindowType() == WindowType.FRAME) && isMaximizedInPrefs(windowPrefs)) {
            try {
                windowImpl.setExtendedState(Frame.MAXIMIZED_BOTH);
            } catch (UnsupportedOperationException ex) {
                // ignore, not supported

            }
        }

		// Layout tree: content pane CENTER holds internalMainPane (tool bar rows NORTH, mainPane
		// CENTER) and content pane SOUTH holds the status bar.
		Container contentPane = windowImpl.getWindowContentPane();
		contentPane.setLayout(new BorderLayout());

		internalMainPane = new TransparentPanel(new BorderLayout());
		if (Colors.isDarkLookAndFeel()) {
			internalMainPane.setOpaque(true);
			internalMainPane.setBackground(Colors.getPanelBackground());
		}
		contentPane.add(internalMainPane, BorderLayout.CENTER);

		multiRowToolBarPanel = new TransparentPanel();
		multiRowToolBarPanel.setLayout(new BoxLayout(multiRowToolBarPanel, BoxLayout.Y_AXIS));
		internalMainPane.add(multiRowToolBarPanel, BorderLayout.NORTH);

		// hasStatusPanel is true for frames by default; the application factory may still return
		// null, in which case no bar is added.
		if (hasStatusPanel()) {
			statusPanel = AbstractUIApplication.getInstance().createStatusBarForWindow(this);
			if (statusPanel != null)
			    contentPane.add(statusPanel, BorderLayout.SOUTH);
		}

		mainPane = new TransparentPanel(new BorderLayout());
		if (Colors.isDarkLookAndFeel()) {
			mainPane.setOpaque(true);
			mainPane.setBackground(Colors.getPanelBackground());
		}

		// Border widths: a frame gets 6 pixels on every side except a bottom of 0 when a status
		// bar exists. A dialog gets 14 top and 20 at the sides, with a bottom of 14 with a status
		// bar and 20 without.
		switch (getWindowType()) {
			case FRAME:
				Color borderColor = Colors.isDarkLookAndFeel() ? Colors.getPanelBackground() : Colors.getDockableBackground();
				Border border = BorderFactory.createMatteBorder(6, 6, (statusPanel != null) ? 0 : 6, 6, borderColor);
				mainPane.setBorder(border);
				break;
			case DIALOG:
				mainPane.setBorder(BorderFactory.createMatteBorder(14, 20, (statusPanel != null) ? 14 : 20, 20, Colors.getDockableBackgroundOpaque()));
				break;
		}
		internalMainPane.add(mainPane, BorderLayout.CENTER);

		// The key bindings go on the root pane, which exists only after windowImpl.init.
		installKeyboardShortcuts();

		// Menu and tool bar are built before the subclass init hook runs. That hook receives the
		// same merged map that componentsController holds.
		initMenu();
		toolbarController.initToolBar2();

		init(properties);

        // A startupMode property of another type causes a ClassCastException here, which
        // initWindow catches, after which it disposes the window.
        WindowFactory.StartupMode startupMode = (WindowFactory.StartupMode) getProperty("startupMode", WindowFactory.StartupMode.NONE);
        DLayout layout = componentsController.getLayoutDefinition();
        // Without a layout definition no dockable components and no root docking panel are
        // created, and mainPane stays empty. validateLayout may replace the layout, and component
        // creation errors go into initExceptions instead of aborting the window.
        if (layout != null) {
            layout = validateLayout(startupMode, layout);
            componentsController.createAndInitDockableComponents(layout, initExceptions);
        }
        // Checked again because validateLayout may return a different layout object.
        if (layout != null) {
            DockingRootPane rootDockingPanel = componentsController.layoutComponents(layout, startupMode);
            setRootDockingPanel(rootDockingPanel);
        }

		// The window is registered with WindowRegistry, WindowManager and the palette handler
		// here. If a later step throws, initWindow undoes the registry entry through
		// deregisterWindow.
		registerListeners();

		// scan selections for initialization purpose
		for (Selection selection : selections) {
			// Firing each local selection once lets the listeners registered just above compute
			// their initial state.
			selection.fireSelectionChanged();
		}

		if (isListenToGlobalSelections()) {
			for (Selection selection : AbstractUIApplication.getInstance().getSelections()) {
				selection.fireSelectionChanged();
			}
		}

		// Service listeners receive an initial active-service notification for every registered
		// service.
		componentsController.fireActiveServiceChangedForAllServices();

		// Second init phase for every UI action: the window's own, those of the components, and
		// those of the extra registered controllers.
		for (UIAction uiAction : uiActionController.getUIActions()) {
			uiAction.initPhase2();
		}

		// One adapter serves as both window listener and focus listener.
		WindowAdapter windowAdapter = new WindowAdapter() {

			public void windowOpened(WindowEvent e) {
                // Events that arrive after closing has started or after dispose are ignored.
                if (isClosing || isDisposed()) return;

                // Removed only as a window listener, so windowOpened is handled once; it stays
                // registered as a focus listener for windowLostFocus.
                windowImpl.removeWindowListener(this);
                SwingUtilities.invokeLater(new Runnable() {
                    // The runnable counts down from 2. The first run decrements to 1 and posts
                    // itself again, and the second run reaches 0 and calls windowRealized.
                    // Realization therefore happens two EDT turns after the window opened, and
                    // only if the window was not closed meanwhile.
                    int cycles = 2;

                    @Override
                    public void run() {
                        if (--cycles > 0) {
                            SwingUtilities.invokeLater(this);
                        } else if (!isClosing && !isDisposed()) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.info("window realized: " + AbstractWindow.this);
                            }
                            windowRealized();
                        }
                    }
                });
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
                if (isClosing || isDisposed()) return;

                // Guards against a window already disposed, because dispose sets
                // componentsController to null.
                if (componentsController != null) {
                    componentsController.windowLostFocus();
                }
			}
		};
		windowImpl.addWindowListener(windowAdapter);
		windowImpl.addWindowFocusListener(windowAdapter);

		// Registers three services owned by this window: a MenuController that delegates to
		// windowImpl.initMenu, the tool bar controller and the UI action controller.
		registerService(MenuController.class,
			new MenuController() {
				@Override
				public JMenuBar initMenu() {
					return windowImpl.initMenu();
				}
		});
		registerService(ToolBarController.class, toolbarController);
		registerService(UIActionController.class, uiActionController);

        // First restoration of divider positions. windowRealized runs DividerRestorer again once
        // the window is on screen.
        for (Splitable splitable : getSplitables()) {
            splitable.restoreDividerPositions();
        }

        // Set last, so a throw in any earlier step leaves the window uninitialized and disposed.
        isInitialized = true;

        logger.info("window " + this + " created");
	}

    protected boolean isDropEnabled() {
        return true;
    }

	/**
	 * Reads the "ref" attribute of a component reference element and turns it into a global CRef
	 * through the controller.
	 */
	public CRef createReferenceFromComponentRef(AXml componentRef) {
		return toGlobalReference(componentRef.getAttr("ref"));
	}

	public CRef toGlobalReference(String localReference) {
		return componentsController.toGlobalReference(localReference);
	}

    /**
     * Default implementation of this method does nothing.
     */
    protected DLayout validateLayout(WindowFactory.StartupMode startupMode, DLayout layout) {
        // Hook that lets a subclass swap or adjust the layout for a given startup mode before the
        // components are created.
        return layout;
    }

	public String getTitle() {
		// Returns null after dispose.
		return (windowImpl != null) ? windowImpl.getTitle() : null;
	}

	protected JMenuBar initMenu() {
		return windowImpl.initMenu();
	}

	public WindowType getWindowType() {
		// Throws before createWindowComponent has run in initWindow and after dispose.
		// hasStatusPanel and isMainWindow depend on this method.
		if (windowImpl == null) {
			throw new IllegalStateException("window type not yet known (windowImpl not set)");
		}
		return windowImpl.getWindowType();
	}

	/**
	 * Hook method.
	 */
	protected void windowRealized() {
        // Each component is told the window is realized, then DividerRestorer runs over every
        // splitable. Its callback calls dividersRestored (by default savePreferences) unless the
        // window started closing in between.
        for (DockableComponent component : componentsController.getComponents()) {
            component.windowRealized();
        }

        new DividerRestorer(getSplitables(), new DividerRestorer.Callback() {
			@Override
			public void dividersRestored() {
                if (isClosing || isDisposed())
                    return;
                AbstractWindow.this.dividersRestored();
            }
		}).run();
	}

	protected void installCloseByESC() {
		// Binds ESC on the root pane with WHEN_IN_FOCUSED_WINDOW to cancelByESC. By default that
		// calls cancel(), which closes the window and sets a null result. Nothing is bound when
		// there is no root pane.
		JRootPane rootPane = getRootPane();
		if (rootPane != null) {
			final KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			String triggerKey = "escape";
			inputMap.put(ks, triggerKey);
			ActionMap actionMap = rootPane.getActionMap();
			actionMap.put(triggerKey, new AbstractAction() { // ESCAPE
				@Override
				public void actionPerformed(ActionEvent e) {
					cancelByESC();
				}
			});
		}
	}

	protected void cancelByESC() {
		cancel();
	}

    /**
     * Hook method. Called after the divider positions of all child components have been restored
     * after window layout.
     */
    protected void dividersRestored() {
        // The default writes the restored divider positions straight back into the preferences.
        savePreferences();
    }

    public void registerSplitable(Splitable splitable) {
        splitables.add(splitable);
    }

    /**
     * Returns all splitables of this window: the registered ones, the splitable components,
     * the controller's splitables and the splitable docking panels.
     */
    public Iterable<Splitable> getSplitables() {
        // The capacity is only a hint. The order is: registered splitables, Splitable components,
        // the controller's splitables, then Splitable docking panels. An object that is both
        // registered and a Splitable component appears twice.
        List<Splitable> result = new ArrayList<Splitable>(componentsController.getComponentCount() + splitables.size());
        result.addAll(splitables);
        for (DockableComponent component : componentsController.getComponents()) {
            if (component instanceof Splitable)
                result.add((Splitable)component);
        }

        result.addAll(componentsController.getSplitables());
        for (DockingPanel panel : componentsController.getDockingPanels()) {
            if (panel instanceof Splitable)
                result.add((Splitable)panel);
        }

        return result;
	}

    /**
     * Swaps the root docking panel in mainPane's center. revalidate and repaint run only when an
     * earlier panel was replaced, as resetWindowPhase3 does; the first install happens before the
     * window is shown.
     */
    void setRootDockingPanel(DockingRootPane dockingPanel) {
        boolean isRefresh = false;
        if (rootDockingPanel != null) {
            isRefresh = true;
            mainPane.remove(rootDockingPanel.getComponent());
        }
        rootDockingPanel = dockingPanel;
        mainPane.add(dockingPanel.getComponent(), BorderLayout.CENTER);

        if (isRefresh) {
            mainPane.revalidate();
            mainPane.repaint();
        }
    }

    private void checkInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException("window " + windowKey + " is not yet initialized (method initWindow not called)");
        }
    }
	/**
	 * Shows the window.
	 */
	public void showWindow()
	{
        // showWindow requires a completed initWindow.
        checkInitialized();

		// Init exceptions are shown only before the first show. The task is queued ahead of
		// setVisible, so for a modal dialog it runs inside the nested event loop that setVisible
		// starts.
		if (!wasVisible && !initExceptions.isEmpty()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					for (Throwable ex : initExceptions) {
						ExceptionDialog.showDialog(AbstractWindow.this, ex, null, logger);
					}
					initExceptions.clear();
				}
			});
		}

		// For a modal dialog, setVisible(true) blocks until the dialog closes, so the palette
		// notice and fireWinCreated have to happen before it.
		if (getWindowImpl().isModal()) {
			if (windowImpl.getWindowComponent() instanceof Dialog) {
				Dialog dialog = (Dialog)windowImpl.getWindowComponent();
				Window parentWindow = dialog.getOwner();
				if (parentWindow instanceof FloatingPaletteHandler.Palette) {
					DialogFactory.signalDialogOpenedToPalette((FloatingPaletteHandler.Palette)parentWindow, dialog);
				}
			}

			wasVisible = true;
			WindowRegistry.fireWinCreated(getAppWindowAdapter());

    		windowImpl.setVisible(true);
		} else {
			// A non-modal window is shown and brought to front, and fireWinCreated is sent only on
			// its first show.
			windowImpl.setVisible(true);
			windowImpl.toFront();

			boolean first = !wasVisible;
			wasVisible = true;
			if (first) {
				WindowRegistry.fireWinCreated(getAppWindowAdapter());
			}
		}
		// On macOS focus is also requested explicitly.
		if (AppEnvironment.isMacintosh() && windowImpl != null) {
			windowImpl.requestFocus();
		}
	}
	
	// ------------------------------------------------------------------- 
	// -- edit actions
	// ------------------------------------------------------------------- 
	
	/**
	 * Returns the actions of this window that control
	 * cutting, copying, selecting and pasting of elements.
	 */
	public WindowEditActions getWindowEditActions() {
		return DEFAULT_EDIT_ACTIONS;
	}
	
	// ------------------------------------------------------------------- 
	// -- UIActionController
	// ------------------------------------------------------------------- 

	/**
	 * Returns the controller of the tool bar.
	 */
	public ToolBarController getToolBarController() {
		return toolbarController;
	}

	/**
	 * Return the controller that is used to perform UI Actions.
	 */
	public UIActionController getUIActionController() {
		return uiActionController;
	}

	/**
	 * Returns only the window's own DefaultUIActionController, not the combined view. After
	 * dispose the dummy is not a MyUIActionController, so the dummy itself is returned.
	 */
	public final UIActionController getWindowUIActionController() {
		if (uiActionController instanceof MyUIActionController) {
			return ((MyUIActionController)uiActionController).windowUIActionController;
		}
		return uiActionController;
	}

	/**
	 * Returns true until the window has been shown for the first time.
	 */
	public boolean isInitializationActive() {
		// Stays true until showWindow has run once.
		return (!wasVisible);
	}

	/**
	 * Returns the actual window implementation.
	 */
	public final WindowImpl getWindowImpl() {
		return windowImpl;
	}

	public final String getKey() {
		return windowKey;
	}

	public final int getID() {
		return id;
	}

	protected boolean isInWindowList() {
		AXml winXml = getWindowDefinition();
		// The attribute "is-in-window-list" defaults to true for non-modal windows and false for
		// modal ones.
		boolean defaultValue = !windowImpl.isModal();
		return winXml.getAttrBoolean("is-in-window-list", defaultValue);
	}

	/**
	 * Hook method to allow information for debugging purposes for this window.
	 * @return null if not implemented
	 */
	protected String debugWindow() {
		return null;
	}

	/**
	 * Returns the main content pane.
	 */
	public JPanel getMainPane() {
		return mainPane;
	}

	public boolean isMainWindow() {
		return (getWindowType() == WindowType.FRAME);
	}

    public <T extends AppService> T getService(Class<T> serviceClass) {
        // Copied into a local because dispose may set the field to null. The method returns null
        // once the window is closed or disposed.
        DefaultComponentsController controller = componentsController;
        if (isClosed || controller == null)
            return null;

        return controller.getService(serviceClass);
	}

    public <T extends AppService> Iterable<T> getServices(Class<T> serviceClass) {
        // After close or dispose an empty list is returned instead of reaching the controller.
        if (isClosed || componentsController == null)
            return Collections.emptyList();

        return componentsController.getServices(serviceClass);
    }

	public <T extends AppService> T getService(Class<T> serviceClass, FunctionalJava.F<T, Boolean> filter) {
        // Same guard as getService; the filter is applied by the controller.
        if (isClosed || componentsController == null)
		return null;

        return componentsController.getService(serviceClass, filter);
	}

    /** Registers a service available for this window. */
    public <T extends AppService> void registerService(Class<T> serviceClass, T service) {
        // The owner recorded for the service is this window.
        componentsController.registerService(this, serviceClass, service);
    }

    /** Registers a service available for this window. */
    public <T extends AppService> void registerService(ServiceOwner owner, Class<T> serviceClass, T service) {
        componentsController.registerService(owner, serviceClass, service);
    }

    /** Deregisters a service of this window. */
    public <T extends AppService> void deregisterService(Class<T> serviceClass, T service) {
        componentsController.deregisterService(serviceClass, service);
    }

    /**
     * Registers a listener on the service with the passed class.
     */
    public <T extends AppService> void addServiceListener(Class<T> serviceClass, AppServiceListener<? super T> listener) {
        componentsController.addServiceListener(serviceClass, listener);
    }

    /** Deregisters an already registered service listener. */
    public <T extends AppService> void removeServiceListener(AppServiceListener<T> listener) {
        componentsController.removeServiceListener(listener);
    }

    /** Provides access to the docking components of this window. */
    public DockableComponentsController getDockableComponentsController() {
        return componentsController;
    }

	public AXml getPreferenceElement(boolean create) {
		// Window-level preference element looked up by WindowRegistry through the adapter. With
		// create false the result may be null.
		return WindowRegistry.getPreferenceElement(getAppWindowAdapter(), create);
	}

	/**
	 * Returns the window instance number.
	 *
	 * @return window instance number
	 */
	public int getInstanceNumber() {
		// Position of this window among the windows sharing its key, as WindowRegistry counts it.
		return WindowRegistry.getInstanceNumber(this);
	}

	/**
	 * Returns the number of windows with this window's key already opened.
	 */
	public int getInstanceCount() {
		// Counts the open windows with this key, this one included, as closeInEDT's check for a
		// value of 1 assumes.
		return WindowRegistry.getInstanceCount(getKey());
	}

	public AXml getInstancePreferenceElement(boolean create) {
		// Returns null when the window-level element is missing and create is false.
		AXml windowXml = WindowRegistry.getPreferenceElement(getAppWindowAdapter(), create);
		if (windowXml == null) {
            return null;
        }

		int instanceNumber = getInstanceNumber();
		if (create) {
			// With create true the path "instances.instance<n>" is created if needed, for example
			// "instances.instance<0>" for the first instance; otherwise it is only looked up and
			// may be null.
			return windowXml.create(INSTANCES_INSTANCE + "<" + instanceNumber + ">");
		} else {
			return windowXml.find(INSTANCES_INSTANCE + "<" + instanceNumber + ">");
		}
	}

	public AXml getWindowDefinition() {
		// Fallback chain: the application's window definition, then the session's dialog item,
		// whose RuntimeExceptions are swallowed, then an empty element named "dummy". Callers
		// therefore get a non-null element.
		AXml winXml = AbstractUIApplication.getUIInstance().getWindowDef(windowKey);
		if (winXml == null) {
			try {
				winXml = appSession.getDialogItemEx(windowKey).getDialogXml();
			} catch (RuntimeException e) {
			}
			if (winXml == null) {
				winXml = AXml.createElement("dummy");
			}
		}
		return winXml;
	}

	private void restoreWindowBounds(AXml winXml) {
		// Preference bounds are used only with a positive size and when they intersect the total
		// screen bounds, or when those bounds are unknown, so a window stored on a disconnected
		// monitor is not placed off screen.
		Rectangle r = getBoundsFromPrefs();
		if (r != null) {
		    if (r.width > 0 && r.height > 0) {
		    	logger.info("set bounds from prefs for window '" + windowKey + "': " + r);

		    	Rectangle totalScreenBounds = AbstractUIApplication.getUIInstance().getTotalScreenBounds(false);
				if (totalScreenBounds == null || totalScreenBounds.intersects(r)) {
					windowSizeSet = true;
					windowImpl.setBounds(r);
				}
	        }
		}
		// Fallback sizing uses pref-width, then width, then 400, and pref-height, then height,
		// then 300. For example, a definition with only width="800" gives 800 by 300; the window
		// is then centered.
		if (!windowSizeSet) {
	    	int prefWidth = winXml.getInt("@pref-width", winXml.getInt("@width", 400));
	    	int prefHeight = winXml.getInt("@pref-height", winXml.getInt("@height", 300));
	    	if (prefWidth > 0 && prefHeight > 0) {
	    		windowImpl.setSize(prefWidth, prefHeight);
	    	}
	        centerWindow();
		}
	}

	/**
	 * True only when restoreWindowBounds applied preference bounds.
	 */
	protected boolean isWindowSizeSet() {
	    return windowSizeSet;
	}

	/**
	 * Tries to resurrect the bounds of this window from preferences.
	 * The location is checked by {@link WindowRegistry#checkWindowLocation}.
	 * @return bounds from preferences, null if no bounds are present at the moment
	 */
	public Rectangle getBoundsFromPrefs() {
		AXml windowElement = getInstancePreferenceElement(false);
		if (windowElement == null) {
			return null;
		}

	    // The value -1 marks a missing attribute, so all four must be present; a stored value of
	    // exactly -1 counts as missing too.
	    int left = windowElement.getAttrInt("left", -1);
	    int top = windowElement.getAttrInt("top", -1);
	    int width = windowElement.getAttrInt("width", -1);
	    int height = windowElement.getAttrInt("height", -1);

	    if (left != -1 && top != -1 && width != -1 && height != -1) {
		    // checkWindowLocation may move the point; width and height pass through unchanged and
		    // may be 0, which restoreWindowBounds filters out.
		    Point loc = new Point(left, top);
			WindowRegistry.checkWindowLocation(loc, getAppWindowAdapter());
		    return new Rectangle(loc.x, loc.y, width, height);
	    }
	    return null;
	}

	/**
	 * Hook called from method {@link #initWindow(Map)}.
	 * Register listeners.
	 * Derived classes should overwrite.
	 */
	public void registerListeners() {
		Window window = getWindowComponent();

		// Registers the window so instance counting and registry lookups see it.
		WindowRegistry.registerWindow(this);

		WindowManager.getInstance().addWindow(window);
		FloatingPaletteHandler.getInstance().add(window);

		// Forwards every change in this window's selections to the selectionChanged hook.
		getSelections().addSelectionListener(
			new SelectionListener() {
				public void selectionChanged(Selection selection) {
					AbstractWindow.this.selectionChanged(selection);
				}
		});
		
		getSelections().addSelectionListener(assetSelectionDelegator);

		// Passes cached-table changes to every UI action. The controller is fetched at each event,
		// so after dispose the dummy supplies an empty list.
		cachedTablesListener = new CachedTablesListener() {
				@Override
				public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
					for (UIAction uiAction : getUIActionController().getUIActions()) {
						uiAction.cachedTableChanged(tableName, changedRecords);
					}
				}

				@Override
				public void tablesChanged() {
					for (UIAction uiAction : getUIActionController().getUIActions()) {
						uiAction.cachedTablesChanged();
					}
				}
			};

		CachedTablesManager cachedTablesManager = appSession.getApplication().getCachedTablesManager();
		cachedTablesManager.addCachedTablesListener(cachedTablesListener);

        componentsController.registerListeners();
	}

	/**
	 * Hook called during {@link #close(CloseParameters)}.
	 * Unregister listeners.
	 * Derived classes should overwrite.
	 * @see #initWindow(Map)
	 */
	public void unregisterListeners() {
        // Removes only the component listeners and the cached-tables listener; the selection
        // listeners go away when closeInEDT disposes the selection set.
        componentsController.unregisterListeners();

		appSession.getApplication().getCachedTablesManager().removeCachedTablesListener(cachedTablesListener);
	}

	public AppWindow getAppWindow() {
		return getAppWindowAdapter();
	}

	public final void setSelection(Selection selection) {
		// Putting into both sets means other windows that listen to global selections also see
		// this selection.
		selections.put(selection);
		AbstractApplication.getInstance().getSelections().put(selection);
	}

	/**
	 * Called by the window after a Selection has changed.
	 */
	protected void selectionChanged(Selection selection) {
	}

	//-----------------------------------------------------------------------------------
	//-- closing windows
	//-----------------------------------------------------------------------------------

	private void installKeyboardShortcuts() {
		JRootPane rootPane = getRootPane();
		if (rootPane != null) {
			// F5 refreshes all refreshable services.
			KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
            Action refreshAction = new AbstractAction("refresh") {

                public void actionPerformed(ActionEvent evt) {
                    logger.info("F5-Refresh");
                    refresh(true);
                }
            };
			UIUtilities.setupWindowKeybordAction(rootPane, ks, "refresh", refreshAction);

			// Ctrl+Alt+D and Ctrl+Alt+F6 both open the debug text. They do nothing in secure mode
			// or when debugWindow returns null. The dialog keeps its own preferences under
			// "debug-window-dialog" below the window element.
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK);
            Action debugInfoAction = new AbstractAction("debuginfo") {

                public void actionPerformed(ActionEvent evt) {
                    if (AppEnvironment.isSecureMode()) {
                        return;
                    }

                    String debugInfo = debugWindow();
                    if (debugInfo != null) {
                        JTextPane ta = new JTextPane();
                        ta.setText(debugInfo);
                        AXml prefXml = getPreferenceElement(true).create("debug-window-dialog");
                        String title = "Debugging info for '" + getTitle() + "'";
                        UIUtilities.showDebugDialog(ta, prefXml, title, getWindowComponent());
                    }
                }
			};
			UIUtilities.setupWindowKeybordAction(rootPane, ks, "debuginfo", debugInfoAction);

			UIUtilities.setupWindowKeybordAction(rootPane, KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK),
					"debuginfo", debugInfoAction);
		}
	}

	/**
	 * Returns true, if this window is closed.
	 * @see #close()
	 */
	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Returns true, if this window is closing.
	 * @see #close()
	 */
	public boolean isClosing() {
		return isClosing;
	}

	/**
	 * Returns true, if this window may be closed. If an asset edit window is involved, it is asked.
	 * @return true, if this window may be closed.
	 */
	protected boolean canClose() {
		AssetEditWindow editWindow;
		// The window itself may be the edit window; otherwise one is looked up among its services.
		if (this instanceof AssetEditWindow)
			editWindow = (AssetEditWindow)this;
		else
			editWindow = getService(AssetEditWindow.class);

		if (editWindow != null) {
			// The close counts as a shutdown when the application is shutting down or this is the
			// last open main window. For example, with one main window open, countOpenMainWindows
			// returns 1, so isShutdown is true.
			boolean isShutdown = AppEnvironment.isShutdown() || (isMainWindow() && WindowRegistry.countOpenMainWindows() <= 1);
			return AssetEditWindowUtil.canCloseWindow(appSession, editWindow, isShutdown);
		}
		return true;
	}

	/**
	 * Returns the result of some action/dialog execution.
	 * @see #getBooleanResult()
	 */
	public synchronized Object getResult() {
		return result.getObject();
	}

	public boolean getBooleanResult() {
		// A null result, as cancel sets, converts to false.
		return TypeConversion.toBoolean((getResult()), false);
	}

	/**
	 * Waits for result. If called on the EDT while no result is available yet, an
	 * IllegalStateException is thrown (waiting on EDT would cause a deadlock).
	 * @return the result, null if interrupted
	 */
	public synchronized Object waitForResult() {
		// Waiting is refused on the EDT only while no result exists; once a result is set, the EDT
		// gets it without blocking. An interrupt returns null.
		if (!result.isObjectAvailable() && SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("waitForResult called on EDT, but result is not yet available (potential deadlock)");
		}

		try {
			return result.waitForObject();
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * Cancels the dialog.
	 */
	public void cancel() {
		// The null result is set even when close returned false because of a veto, so threads in
		// waitForResult wake up in either case.
		close();
		// signal that the result is ready
		result.setObject(null);
	}

	/**
	 * Closes the window.
     *
     * @return true, if close was successful
	 */
	public final boolean close() {
		return close(null);
	}

	/**
	 * Closes the window.
     *
	 * @param params close parameters, may be null
     * @return true, if close was successful
	 */
	public boolean close(final CloseParameters params) {
		// Off the EDT a warning with a stack trace is logged, and the close runs through
		// invokeAndWait; the caller blocks until it finishes.
		if (SwingUtilities.isEventDispatchThread()) {
			return closeInEDT(params);
		} else {
			logger.log(Level.WARNING, "close not called in EDT", new IllegalStateException());
			return UIUtilities.invokeAndWait(new Task<Boolean>() {
				@Override
				public Boolean run() throws Exception {
					return closeInEDT(params);
				}
			});
		}
	}

	/**
	 * Actual close logic, must always be called in EDT.
     *
     * @return true, if close was successful
	 */
	private boolean closeInEDT(CloseParameters params) {
		if (params == null) {
			// A null argument means the default CloseParameters.
			params = new CloseParameters();
		}

		try {
            // A second call while closing returns true at once, so nested closes, for example from
            // owned dialogs, do not run the cleanup twice.
            if (isClosing) {
				return true;
            }

			logger.finer("window closing - start: " + getKey());

			// A forced close skips all three vetoes: registry listeners, each component, and
			// canClose.
			if (!params.force) {
			    if (!WindowRegistry.fireWinClosing(getAppWindowAdapter())) {
					logger.info("window listener has given its veto ==> can't close window");
					return false;
				}

    			for (DockableComponent component : componentsController.getComponents()) {
    				if (!component.canClose()) {
    					logger.info("component has given its veto ==> can't close window");
    					return false;
    				}
    			}

    			if (!canClose()) {
                    return false;
                }
			}

			// Set before cleanup so refresh, setWindowEnabled and the window listeners stop acting
			// on this window.
			isClosing = true;
			unregisterListeners();
			uiActionHandlers.clear();

			if (params.savePreferences) {
				// The last open instance saves its preferences and marks the window closed. Other
				// instances remove their own element; for example, with two windows of one key,
				// the first to close removes its instance entry.
				if (getInstanceCount() == 1) {
					savePreferences();
					AXml windowElement = getInstancePreferenceElement(true);
					windowElement.getParentNode().setAttr("open", false);
				} else {
					getInstancePreferenceElement(true).remove();
				}
			}

			// force close of the dialogs owned by this window
			for (Window win : windowImpl.getOwnedWindows()) {
				AppWindowBase winBase = WindowRegistry.resolve(win);
				if (winBase != null) {
					logger.info("closing open dialog " + winBase);
					CloseParameters param = new CloseParameters();
					param.force = true;
					winBase.close(param);
				}
			}

			selections.dispose();

			// Each cleanup step has its own try block, so one failure does not skip the remaining
			// steps.
			try {
				uiActionController.dispose();
			} catch (Throwable e) {
				logger.log(Level.WARNING, "error during cleanup", e);
			}

			try {
				componentsController.dispose();
			} catch (Throwable e) {
				logger.log(Level.WARNING, "error during cleanup", e);
			}

			try {
				cleanupOnClose();  // hook
			} catch (Throwable e) {
				logger.log(Level.WARNING, "error during cleanup", e);
			}

			// Removes the assets of this window and of every registered asset owner from the
			// registry.
			AssetRegistry.unregisterAllAssetsOf(this);
			for (AssetOwner owner : registeredAssetOwners) {
				AssetRegistry.unregisterAllAssetsOf(owner);
			}
		} catch (Throwable e) {
			// Failures in the first phase are logged and the second phase still runs. A veto
			// returns false earlier, inside the try block, and never reaches this point.
			logger.log(Level.WARNING, "exception while closing window " + getKey(), e);
		}

        // isClosing is set again because an exception may have been thrown before it was set
        // above.
        isClosing = true;
        isClosed = true;

		try {
            WindowRegistry.deregisterWindow(this);
            WindowManager.getInstance().removeWindow(getWindowComponent());

            WindowRegistry.fireWinClosed(getAppWindowAdapter());
            // During a forced shutdown the components are not disposed, but the windowClosed hook
            // still runs. The method returns true even when cleanup threw.
            if (!AppEnvironment.isForceShutdown()) {
				dispose();
            }
			windowClosed();
		} catch (Throwable e) {
			logger.log(Level.WARNING, "exception while closing window " + getKey(), e);
		}
		logger.info("window closed: " + this);
		return true;
	}

	/**
	 * Hook method that is called just during closing the window before releasing all used resources.
	 */
	protected void cleanupOnClose() {
	}

	/**
	 * Hook method.
	 * Called after a window has been removed from the window list.
	 */
	protected void windowClosed() {
	}

	/**
	 * Removes all references of main components to allow the garbage collector to clean up.
	 */
	protected void dispose() {
		// DnD unregistration mirrors the registration in initWindowInternal, including the JFX
		// exception.
		if (!jfxWindow) {
            DnDUtil.unregisterDnDFrame(getWindowComponent());
            DnDContext.clear();
        }

		if (statusPanel != null) {
			try {
				statusPanel.dispose();
			} catch (Throwable e) {
				logger.log(Level.WARNING, "error during cleanup", e);
			}
		}

		// Each release step is wrapped so a failing one does not stop the rest or the reference
		// clearing below.
		try {
            if (toolbarController != null)
                toolbarController.disposeToolbar();
		} catch (Throwable e) {
			logger.log(Level.WARNING, "error during cleanup", e);
		}

		try {
			if (windowImpl != null) {
				windowImpl.dispose();
			}
		} catch (Throwable e) {
			logger.log(Level.WARNING, "error during cleanup", e);
		}

		if (rootDockingPanel != null) {
		    try {
                rootDockingPanel.disposeRecursive();
		    } catch (Throwable e) {
		        logger.log(Level.WARNING, "error during cleanup", e);
		    }
		}

		// support GC
		windowImpl = null;

		// The dummies let late calls through getUIActionController or getToolBarController return
		// empty results instead of failing on null.
		uiActionController = new DummyUIActionController();
		toolbarController = new DummyToolBarController();
		appSession = null;

		assetSelectionDelegator = null;

		if (internalMainPane != null) {
			internalMainPane.removeAll();
		}
		internalMainPane = null;
		if (mainPane != null) {
			mainPane.removeAll();
		}
		mainPane = null;
		if (multiRowToolBarPanel != null) {
		    multiRowToolBarPanel.removeAll();
		}

		multiRowToolBarPanel = null;
		statusPanel = null;
		selections = null;
		defaultActionStateListener = null;
		cachedTablesListener = null;
        componentsController = null;
		rootDockingPanel = null;
		uiActionHandlers.clear();
		uiActionHandlers = null;
		splitables.clear();
		splitables = null;
		// This list is cleared but, unlike uiActionHandlers and splitables, stays non-null.
		registeredAssetOwners.clear();
	}

	private final class DummyUIActionController implements UIActionController {

		public Object getContext() {
			return null;
		}

		public AppWindow getAppWindow() {
			return appWindowAdapter;
		}

		public UIAction getUIActionInstance(AXml menuItemXml) {
			return null;
		}

		public UIAction getOrCreateUIActionInstance(AXml menuItemXml) {
			return null;
		}

		public UIAction getUIAction(String actionKey) {
			return null;
		}

		public UIAction getUIActionNoCreate(String key) {
			return null;
		}

		public Iterable<UIAction> getUIActions() {
			return Collections.emptySet();
		}

		public void getUIActions(Collection<? super UIAction> result) {
		}

		public void updateUIAction(String key) {
		}

		public void updateUIActions(String key) {
		}

		public void updateUIActions(Class<?> uiActionClass) {
		}

		public void updateUIActions() {
		}

		public void enableUIActions(Object context, boolean enable) {
		}

		public SelectionSet getSelections() {
			return new EmptySelectionSet();
		}

		public void dispose() {
		}
	}

	private static final class DummyToolBarController implements ToolBarController {

		public ToolBar getToolbar() {
			return null;
		}

		public ToolbarElement[] getToolbarElements() {
			return new ToolbarElement[0];
		}

		public ToolBar initToolBar2() {
			return null;
		}

		public void rebuildToolBar() {
		}

		public void resetToolbarToDefault() {
		}

		public void setToolBar(ToolBar toolBar) {
		}

		public void updateToolbar() {
		}

		public void disposeToolbar() {
		}
	}

	/**
	 * Returns true, if the window is disposed.
	 * @return true, if disposed
	 */
	public boolean isDisposed() {
		// windowImpl is null only before createWindowComponent and after dispose, so this also
		// returns true for a window not yet initialized.
		return windowImpl == null;
	}

	/**
	 * Hook method, does nothing by default.
	 */
	public void actionFinished(com.evtator.client.support.action.Action.ActionState newState,
			com.evtator.client.support.action.Action action) {
	}

	/**
	 * Returns null after dispose.
	 */
	public Window getWindowComponent() {
		if (windowImpl == null) {
            return null;
        }
		return windowImpl.getWindowComponent();
	}

	public final JRootPane getRootPane() {
		if (windowImpl == null) {
            return null;
        }
		return windowImpl.getRootPane();
	}

	/**
	 * Returns content pane.
	 */
	public Container getWindowContentPane() {
		return windowImpl != null ? windowImpl.getWindowContentPane() : null;
	}

	/**
	 * Returns the selections of this window.
	 */
	public final SelectionSet getSelections() {
		return selections;
	}

	public final AssetSelection getAssetSelection() {
		return assetSelectionDelegator;
	}

	/**
	 * Override to return false to not close window when the connection goes offline.
	 */
	protected boolean isCloseInOfflineMode() {
		// When this returns true, going offline force-closes the window without saving
		// preferences.
		return true;
	}

	public void connectionStateChanged(boolean isOnline, boolean isReconnect) {
		// Only the change to offline acts here; the UI actions were already updated by
		// WindowConnectionListener for both directions.
		if (!isOnline && !isClosing() && !isClosed()) {
			if (isCloseInOfflineMode()) {
				CloseParameters params = new CloseParameters();
				params.force = true;
				params.savePreferences = false;
				close(params);
			} else {
				if (statusPanel != null)
					statusPanel.update();
			}
		}
	}
	/**
	 * Place window at center of screen.
	 */
	public void centerWindow() {
		// Uses the primary screen size from the toolkit. For example, on a 1920 by 1080 screen the
		// center is (960, 540), so a 400 by 300 window is placed at (760, 390), which
		// checkWindowLocation may adjust.
		Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		Point center  = new Point((int)(screen.getCenterX()), (int)(screen.getCenterY()));
		Point newLocation = new Point(center.x - windowImpl.getBounds().width / 2,
				center.y - windowImpl.getBounds().height / 2);
		WindowRegistry.checkWindowLocation(newLocation, getAppWindowAdapter());

		// The window moves only when it fits completely within the screen rectangle at the
		// adjusted location; a window larger than the screen keeps its position.
		if (screen.contains(newLocation.x, newLocation.y, windowImpl.getBounds().width,
				windowImpl.getBounds().height))
		{
			Rectangle newBounds = windowImpl.getBounds();
			newBounds.x = newLocation.x;
			newBounds.y = newLocation.y;
			windowImpl.setBounds(newBounds);
		}
	}

	/**
	 * Sets the title of the window as defined in the XML.
	 * @returns the title set to the window
	 */
	protected String buildAndSetTitle(Object... titleArgs) {
		String title = getDefaultTitle(titleArgs);
		// A null title leaves the current window title unchanged.
		if (title != null) {
			setTitle(title);
		}
		return title;
	}

	/**
	 * Set the title of the window to a string.
	 *
	 * @param title
	 *            the title to set the window to.
	 */
	public void setTitle(String title) {
		// After dispose this does nothing; otherwise the registry is told about the new title.
		if (windowImpl == null) {
			return;
		}
		windowImpl.setTitle(title);
		WindowRegistry.fireTitleChanged(getAppWindowAdapter(), title);
	}

	/**
	 * Sets the modality of the window. See {@link WindowImpl#setModal(boolean)}.
	 */
	public void setModal(boolean modal) {
		// Must run after initWindow has created windowImpl and before dispose.
		if (windowImpl == null) {
			throw new IllegalStateException("setModal called before actual window instance was created");
		}
		windowImpl.setModal(modal);
	}

	/**
	 * Returns true, if the window is maximized in its window preferences.
	 */
	private static boolean isMaximizedInPrefs(AXml windowElement) {
		// A missing element or attribute counts as not maximized.
		return (windowElement != null) ? windowElement.getAttrBoolean("maximized", false) : false;
	}

	// ------------------------------------------------------------
	// -- status bar
	// ------------------------------------------------------------

	/**
	 * Override and return false to disable the status bar below the main window.
	 */
	protected boolean hasStatusPanel() {
		// Defaults to frames; a dialog gets no status bar unless a subclass overrides this.
		return (getWindowType() == WindowType.FRAME);
	}

	protected final StatusBar getStatusPanel() {
		return statusPanel;
	}

	//-----------------------------------------------------------------------------------
	//-- connection listener
	//-----------------------------------------------------------------------------------

	private static final class WindowConnectionListener implements ConnectionListener {

		public WindowConnectionListener() {
			// Registration happens in the constructor, which the static initializer of the outer
			// class calls once.
			AbstractApplication.getInstance().getConnectionObservable().addConnectionListener(this);
		}

		@Override
		public void connectionStateChanged(ApplicationSession appSession, final boolean isOnline, final boolean isReconnect) {
			// Runs on the EDT. For each window in the registry it first updates the UI actions and
			// then calls the window's own handler. A disposed window still in the list reaches its
			// dummy controller.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
                    for (AbstractWindow window : WindowRegistry.getAbstractWindows()) {
                        window.uiActionController.updateUIActions();
                        window.connectionStateChanged(isOnline, isReconnect);
                    }
                }
			});
		}
	}

	// ------------------------------------------------------------
	// -- static methods
	// ------------------------------------------------------------

	/**
	 * Resolves the passed window to an {@link AbstractWindow} (handles null).
	 */
	public static AbstractWindow resolve(AppWindowBase appWindow) {
		if (appWindow != null) {
			// An AppWindow adapter is replaced by its implementation; the instanceof test then
			// accepts only an AbstractWindow, and null yields null.
			if (appWindow instanceof AppWindow)
				appWindow = ((AppWindow)appWindow).getActualImplementation();
			if (appWindow instanceof AbstractWindow)
				return (AbstractWindow)appWindow;
		}
		return null;
	}

	/**
	 * Resolves the passed AWT window to an {@link AbstractWindow} (handles null).
	 */
	public static AbstractWindow resolve(Window window) {
		if (window != null) {
			// WindowRegistry maps the AWT window; only a result that is an AbstractWindow is
			// returned.
			AppWindowBase base = WindowRegistry.resolve(window);
			if (base instanceof AbstractWindow)
				return (AbstractWindow)base;
		}
		return null;
	}

	// ------------------------------------------------------------
	// -- implementation of interface AppWindow, AppComponent
	// ------------------------------------------------------------

	public final AppWindow getAppWindowAdapter() {
		return appWindowAdapter;
	}
	
    public AssetApplication getAssetApplication() {
        // No asset application by default; subclasses that edit assets override this.
        return null;
    }

	public ActionStateListener getDefaultActionStateListener() {
		return defaultActionStateListener;
	}

	public final ApplicationSession getSession() {
		return appSession;
	}

	public boolean isContextMenuEnabled() {
		return true;
	}

	public boolean isReadOnly() {
		return false;
	}

	public boolean isRefreshable() {
        // True when any Refreshable service reports itself refreshable. This reads
        // componentsController directly, without the closed check that getServices has.
        for (Refreshable refreshable : componentsController.getServices(Refreshable.class)) {
            if (refreshable.isRefreshable())
                return true;
        }
		return false;
	}

	public void refresh(boolean showProgressDialog) {
		// Does nothing while closing. Otherwise each Refreshable service that reports itself
		// refreshable is refreshed.
		if (isClosing)
			return;
		for (Refreshable refreshable : getServices(Refreshable.class)) {
			if (refreshable.isRefreshable())
				refreshable.refresh();
		}
	}

    @Override
    public void setWindowEnabled(Object context, boolean enabled) {
        // The context passes through to the components and UI actions; disableWindowDuringAction
        // uses the top-level action as context.
        if (isClosing)
            return;

        this.windowEnabled = enabled;

        for (DockableComponent component : componentsController.getComponents()) {
            component.setComponentEnabled(context, enabled);
        }

        getUIActionController().enableUIActions(context, enabled);
	}

    public boolean isWindowEnabled() {
        return windowEnabled;
    }

    public void savePreferences() {
		// Does nothing once closed or disposed, because windowImpl may be null.
		if (isClosed() || isDisposed()) {
            return;
        }

        String windowName = getKey();

        // bounds to save
		Rectangle bounds = windowImpl.getBoundsToSave();

		// check if the window exists in the preferences file
		AXml windowElement = getPreferenceElement(false);
		// Without an "instances" child the whole window element is dropped and created again
		// below. Otherwise every attribute except "name" and "corpus:dto_flags" is cleared, so the
		// instance elements survive.
		if (windowElement != null) {
		    // without instances the whole element is removed, otherwise all attributes
		    // except name and flags are cleared
            if (windowElement.find("instances") == null) {
                windowElement.remove();
            } else {
                for (String attrName : windowElement.getAttrNames()) {
                    if ("name".equals(attrName) || "corpus:dto_flags".equals(attrName))
                        continue;
                    windowElement.setAttr(attrName, null);
                }
            }
		}
		windowElement = getPreferenceElement(true);
		AXml windowInstanceElement = getInstancePreferenceElement(true);

		// save bounds, if valid
		if (bounds.height > 0 && bounds.width > 0) {
			// Bounds are written only when both width and height are positive.
			windowInstanceElement.put("@left", bounds.x);
			windowInstanceElement.put("@top", bounds.y);
			windowInstanceElement.put("@width", bounds.width);
			windowInstanceElement.put("@height", bounds.height);
		}

		// The maximized flag is written only on Windows; on other platforms any earlier
		// "maximized" attribute of the instance element stays as it was.
		if (AppEnvironment.isWindows()) {
	        try {
                if ((windowImpl.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
                    windowInstanceElement.setAttr("maximized", "true");
                } else {
                    windowInstanceElement.setAttr("maximized", "false");
                }
            } catch (UnsupportedOperationException ex) {
                // ignore, not supported
            }
		}

        // Component preferences go first, then the layout into the instance element, then the
        // subclass hook. Marking the user preferences as changed comes last.
        componentsController.savePreferencesOfComponents();
        componentsController.persistLayout(windowInstanceElement);
        savePreferences(windowElement, windowInstanceElement);

		appSession.getUserPreferences().setChanged(true);

		logger.info("saved preferences for window '" + windowName + "': bounds " + bounds);

	}

	/**
	 * Hook that receives the window-level and instance-level elements after the base state is
	 * written.
	 */
	protected void savePreferences(AXml windowPrefXml, AXml instancePrefXml) {
	    // this hook can be overwritten by derived windows
	}

	public void fireApplicationEvent(ApplicationEvent event, EventScope scope) {
		// Both arguments are required; COMPONENT scope is rejected because a window has no single
		// component target.
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		if (scope == null) {
			throw new IllegalArgumentException("scope is null");
		}

		switch (scope) {
		case WINDOW:
			// A disposed window ignores window-scoped events.
			if (!isDisposed()) {
	        	applicationEvent(event);
	        }
	        break;
		case GLOBAL:
			AbstractUIApplication.getInstance().fireApplicationEvent(event);
			break;
		case COMPONENT:
			throw new IllegalArgumentException("component scope not allowed here");
		}
	}

	/**
	 * Dispatches an ApplicationEvent to this window, its components and listeners.
	 */
	public final void applicationEvent(ApplicationEvent event) {
		// Must run on the EDT. Changed definitions cause the UI actions to be disposed and the
		// menu, tool bar and status bar to be rebuilt. The event then goes to the components, the
		// subclass hook and every ApplicationEventListener service.
		CSSwingUtilities.checkOnEDTEx();
		boolean mustRefresh = false;

		logger.info("send application event to window " + this + ": " + event);
		if (event.getKey() == ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED) {
			mustRefresh = true;
			uiActionController.dispose();
			rebuildMenu();
			rebuildToolBar();
			if (statusPanel != null) {
				statusPanel.update();
			}
		} else if (event.getKey() == ApplicationEventKey.WINDOW_CONTENT_CHANGED) {
			mustRefresh = true;
		}

        componentsController.applicationEvent(event);
		applicationEventSub(event);

        for (ApplicationEventListener listener : getServices(ApplicationEventListener.class)) {
            listener.applicationEvent(event);
        }

		// After a definition or content change, all UI actions run their second init phase again
		// and the GUI is refreshed.
		if (mustRefresh) {
			for (UIAction uiAction : uiActionController.getUIActions()) {
				uiAction.initPhase2();
			}
			windowImpl.refreshGUI();
		}
	}

	protected void applicationEventSub(ApplicationEvent event) {
	}

	protected JMenuBar rebuildMenu() {
		// Rebuilt by the window implementation, as applicationEvent and resetWindowPhase3 require.
		return windowImpl.rebuildMenu();
	}

	protected void rebuildToolBar() {
        toolbarController.rebuildToolBar();
	}

	/**
	 * Creates a new tool bar row.
	 */
	protected final JComponent createDefaultToolBarContainer() {
		// Horizontal box row. The current minimum width is kept and the height is raised to
		// DEFAULT_TOOLBAR_HEIGHT.
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
		pane.setMinimumSize(new Dimension(pane.getMinimumSize().width, DEFAULT_TOOLBAR_HEIGHT));
		return pane;
	}

	protected final ToolBarRow createNextToolBarRow() {
		ToolBarRow row = newToolBarRow();
		// Rows stack top to bottom in the vertical box panel, which exists only after initWindow
		// built it.
		multiRowToolBarPanel.add(row.getToolBarRowComponent());
		return row;
	}

	protected ToolBarRow newToolBarRow() {
		final JComponent pane = createDefaultToolBarContainer();
		// The same panel serves as row component and element container; an override may wrap the
		// container in a larger row.
		return new ToolBarRow() {

			@Override
			public JComponent getToolBarRowComponent() {
				return pane;
			}
			@Override
			public Container getToolBarContainer() {
				return pane;
			}
		};
	}
	
	// -----------------------------------------------------------------
	// -- Window.UIActionController
	// -----------------------------------------------------------------

	protected class MyUIActionController implements UIActionController {
		/**
		 * Holds the window's own actions; uiActionControllers holds the extra registered
		 * controllers, and the components are reached through componentsController.
		 */
		private final DefaultUIActionController windowUIActionController;
		private final List<UIActionController> uiActionControllers = new ArrayList<UIActionController>();

		public MyUIActionController() {
			windowUIActionController = new DefaultUIActionController(getAppWindow());
		}

		void registerUIActionController(UIActionController controller) {
			// contains uses equals, so an equal controller is not added twice.
			if (!uiActionControllers.contains(controller)) {
				uiActionControllers.add(controller);
			}
		}

		void deregisterUIActionController(UIActionController controller) {
			uiActionControllers.remove(controller);
		}

		public AppWindow getAppWindow() {
		    return AbstractWindow.this.appWindowAdapter;
		}

		public void dispose() {
			// Disposes the registered controllers too and then forgets them, so they must be
			// registered again after a dispose.
			windowUIActionController.dispose();
			for (UIActionController controller : uiActionControllers) {
				controller.dispose();
			}
			uiActionControllers.clear();
		}

		public Object getContext() {
			return windowUIActionController.getContext();
		}

		@Override
		public UIAction getUIActionNoCreate(String key) {
			// The window's own controller is searched first, then each component's controller in
			// order, and the first hit wins. The extra registered controllers are not searched
			// here.
			UIAction uiAction = windowUIActionController.getUIActionNoCreate(key);
			if (uiAction == null) {
			    for (DockableComponent component : componentsController.getComponents()) {
					uiAction = component.getContext().getUIActionController().getUIActionNoCreate(key);
					if (uiAction != null) {
						return uiAction;
					}
				}
			}
			return uiAction;
		}

		public UIAction getUIActionInstance(AXml menuItemXml) {
			// Same search order as getUIActionNoCreate, but keyed by the menu item definition.
			UIAction uiAction = windowUIActionController.getUIActionInstance(menuItemXml);
			if (uiAction == null) {
			    for (DockableComponent component : componentsController.getComponents()) {
					uiAction = component.getContext().getUIActionController().getUIActionInstance(menuItemXml);
					if (uiAction != null) {
						return uiAction;
					}
				}
			}
			return uiAction;
		}

		public UIAction getOrCreateUIActionInstance(AXml menuItemXml) {
			// When no existing action is found, the window's own controller creates it.
			UIAction uiAction = getUIActionInstance(menuItemXml);
			if (uiAction == null) {
				uiAction = windowUIActionController.getOrCreateUIActionInstance(menuItemXml);
			}
			return uiAction;
		}

		public UIAction getUIAction(String key) {
			// When nothing exists anywhere, the window's own getUIAction decides, and it may
			// create the action.
			UIAction uiAction = getUIActionNoCreate(key);
			if (uiAction == null) {
				return windowUIActionController.getUIAction(key);
			} else {
				return uiAction;
			}
		}

		public void getUIActions(Collection<? super UIAction> result) {
			// Collects from the window, then the components, then the extra controllers; the
			// caller's collection is filled in that order.
			windowUIActionController.getUIActions(result);
			componentsController.getUIActions(result);
			for (UIActionController controller : uiActionControllers) {
				controller.getUIActions(result);
			}
		}

		public Iterable<UIAction> getUIActions() {
			// Returns a new list on each call, with an initial capacity of 64 as a size hint.
			ArrayList<UIAction> result = new ArrayList<UIAction>(64);
			getUIActions(result);
			return result;
		}

		@Deprecated
		public void updateUIAction(String key) {
			updateUIActions(key);
		}

		public void updateUIActions() {
			windowUIActionController.updateUIActions();
			componentsController.updateUIActions();
			for (UIActionController controller : uiActionControllers) {
				controller.updateUIActions();
			}
		}

		public void updateUIActions(Class<?> uiActionClass) {
			windowUIActionController.updateUIActions(uiActionClass);
			componentsController.updateUIActions(uiActionClass);
			for (UIActionController controller : uiActionControllers) {
				controller.updateUIActions(uiActionClass);
			}
		}

		public void updateUIActions(String key) {
			// The window controller gets the single-key call, while components and extra
			// controllers get the plural form with the same key.
			windowUIActionController.updateUIAction(key);
			componentsController.updateUIActions(key);
			for (UIActionController controller : uiActionControllers) {
				controller.updateUIActions(key);
			}
		}

		public void enableUIActions(Object context, boolean enable) {
			windowUIActionController.enableUIActions(context, enable);
			componentsController.enableUIActions(context, enable);
			for (UIActionController controller : uiActionControllers) {
				controller.enableUIActions(context, enable);
			}
		}

		public SelectionSet getSelections() {
			// This controller keeps no selection set; the window's selections come from
			// AbstractWindow.getSelections.
			return null;
		}
	}

	@Override
	public String toString() {
		// getSimpleName returns an empty string for anonymous classes, so the full name is used
		// then. A typical result is "#3 editor (EditorWindow)".
		String className = getClass().getSimpleName();
		if (className.length() == 0)
			className = getClass().getName();
		return "#" + id + " " + windowKey + " (" + className + ")";
	}

	public Progress getProgressListener(com.evtator.client.support.action.Action action, boolean disableWindow) {
		// A null action or a disposed window gets a progress object that does nothing.
		if (action == null || isDisposed()) {
			return new com.evtator.client.support.action.Action.DummyProgressListener();
		}
		if (action.getOwner() == null) {
			action.setOwner(this);
		}

		// Without a status panel a progress dialog over the window is returned; with one, an
		// ActionProgress that only keeps the state.
		if (getStatusPanel() == null) {
			return new DefaultProgressDialog(appSession, getWindowComponent(), null, null, action);
		} else {
			return new ActionProgress(action);
		}
	}

	public final Progress getProgressDialog(com.evtator.client.support.action.Action action) {
		return getProgressListener(action, false);
	}

	/**
	 * Keeps progress as immutable ProgressState snapshots that are replaced on every change. The
	 * volatile fields let polling threads see the latest snapshot, and the stack saves parent
	 * states while child progress runs.
	 */
	private static final class ActionProgress implements Progress {

		private volatile com.evtator.client.support.action.Action action;
		/**
		 * Constructor order, as the calls below show: message, progress, indeterminate, canceled,
		 * visible. The start state is an empty message, 0, indeterminate, not canceled, visible.
		 */
		private volatile ProgressState state = new ProgressStateImpl("", 0, true, false, true);
		private Stack<ProgressState> stack = new Stack<ProgressState>();
		private volatile boolean isVisible = true;

		/*package*/
		ActionProgress(com.evtator.client.support.action.Action action) {
			this.action = action;
		}

		@Override
		public String toString() {
			return "ActionProgress (stack #" + stack.size() + "): " + state;
		}

		public ProgressState getCurrentState() {
			return state;
		}

		public void setCancelCallback(ActionCancelExecution cancel) {
			// Only the action this progress was created for is accepted as the cancel callback.
			if (cancel != action) {
				throw new IllegalStateException("wrong cancel callback: " + cancel);
			}
		}

		private void setValue(float value) {
			ProgressState currentState = state;
			// A new snapshot is made only when the value changes, and it picks up the action's
			// current cancel flag.
			if (currentState.getProgress() != value) {
				state = new ProgressStateImpl(
					currentState.getMessage(), value, currentState.isIndeterminate(), action.isCanceled(),
						isVisible);
			}
		}

		public void progressActive() {
			ProgressState currentState = state;
			// Copies the action's cancellation into the state once; later calls change nothing.
			if (action.isCanceled() && !currentState.isCanceled()) {
				state = new ProgressStateImpl(
					currentState.getMessage(), currentState.getProgress(), currentState.isIndeterminate(),
					true, isVisible);		// cancel
			}
		}

		public void setIndeterminate(boolean value) {
			ProgressState currentState = state;
			if (currentState.isIndeterminate() != value) {
				state = new ProgressStateImpl(currentState.getMessage(), currentState.getProgress(), value, action.isCanceled(), isVisible);
			}
		}

		public void hide() {
			// The field changes first so later snapshots stay hidden; a new snapshot is made only
			// when the current one was visible.
			isVisible = false;
			ProgressState currentState = state;
			if (currentState.isVisible()) {
				state = new ProgressStateImpl(
					currentState.getMessage(), currentState.getProgress(), currentState.isIndeterminate(),
					action.isCanceled(), isVisible);
			}
		}

		public void show(int delayMs) {
			// Only a hidden progress is shown; a positive delay posts show() through invokeNoWait
			// after delayMs.
			if (!isVisible) {
				if (delayMs <= 0) {
					show();
				} else {
					UIUtilities.invokeNoWait(new Runnable() {
						public void run() {
							show();
						}
					}, delayMs);
				}
			}
		}

		public void show() {
			// Mirror of hide: the field changes first, and a new snapshot is made only when the
			// current one was hidden.
			isVisible = true;
			ProgressState currentState = state;
			if (!currentState.isVisible()) {
				state = new ProgressStateImpl(
					currentState.getMessage(), currentState.getProgress(), currentState.isIndeterminate(),
					action.isCanceled(), isVisible);
			}
		}

        @Override
        public void progress(float currProgress) {
            setValue(currProgress);
        }

		public Progress createChildProgress(String messageKey, Object... params) {
			ProgressState currentState = state;
			// The parent state is pushed and replaced by a localized, indeterminate state at 0.
			// The same object is returned, so child and parent share the one state.
			stack.push(currentState);
			state = new ProgressStateImpl(
				ApplicationSession.getSession().getLocalizedString(messageKey, params), 0, true,
				action.isCanceled(), isVisible);
			return this;
		}

		public void progressStart(int actionID) {
			// A mismatching ID is only logged with a stack trace; no exception is thrown.
			if (actionID != action.getID()) {
				action.getLogger().log(
					Level.WARNING, "progressStart(" + actionID + ") called for action with ID " + action.getID(),
					new IllegalStateException());
			}
		}

		public void progressEnd() {
			ProgressState currentState = state;
			// Without cancellation the parent state is restored. With two nested children, one end
			// returns to the first child's state. Once canceled the stack is emptied and the
			// current state is kept.
			boolean canceled = (currentState.isCanceled() || action.isCanceled());
			if (!canceled && !stack.isEmpty()) {
				state = stack.pop();
			} else {
				stack.clear();
			}
		}

		public boolean isCanceled() {
			return action.isCanceled();
		}

		public void progressLog(String messageKey, Object... params) {
			progressMessage(ApplicationSession.getSession().getLocalizedString(messageKey, params));
		}

		public void progressMessage(String message) {
			ProgressState currentState = state;
			// Null and the empty string compare as equal, but the new snapshot stores the message
			// as given, null included.
			String m1 = (message == null) ? "" : message;
			String m2 = (currentState.getMessage() == null) ? "" : currentState.getMessage();
			if (!m1.equals(m2)) {
				state = new ProgressStateImpl(
					message, currentState.getProgress(), currentState.isIndeterminate(), action.isCanceled(),
					isVisible);
			}
		}
	}

	/**
	 * Enables the progress bar of this window's status panel, if there is one.
	 */
	public void setProgressEnabled(boolean enable) {
		// Without a status panel this does nothing.
		if (statusPanel != null)
			statusPanel.setProgessEnabled(enable);
	}

	/**
	 * Sets the status panel text.
	 */
	public void setStatusText(String text) {
        // This calls the status panel without a null check, so it needs a window that has a status
        // bar.
        statusPanel.setText(text);
    }

	/**
	 * Sets the status panel text temporary.
	 */
	public void setStatusText(String text, int showDurationMS) {
		// Same precondition as the single-argument form; the text is passed to the bar together
		// with showDurationMS.
		statusPanel.setText(text, showDurationMS);
	}

	/**
	 * Selection implementation for asset selections. The window itself can register
	 * {@link SelectionListener} for its selections.
	 */
	protected class AssetSelectionDelegator implements AssetSelection, SelectionListener, Selection.Clearable {

		/**
		 * Empty selection that ignores listener registration; it is used when no selection set
		 * exists or it holds no AssetSelection.
		 */
		private final AssetSelection dummySelection = new AssetSelectionImpl() {
			@Override
			public void addSelectionListener(SelectionListener listener) {
			};
		};

		/**
		 * Listeners of the delegator itself, notified only for asset selection changes.
		 */
		private ThreadSafeListeners<SelectionListener> listeners = new ThreadSafeListeners<SelectionListener>(SelectionListener.class.getSimpleName());

		// ------------------
		// -- AssetSelectionDelegator
		// ------------------

		@Override
		public Class<AssetSelection> getSelectionClass() {
			return AssetSelection.class;
		}

		public Iterable<AssetRef> getSelectedItems() {
			// Every query is delegated to the currently stored AssetSelection or to the dummy.
			return getAssetSelection().getSelectedItems();
		}

		public void addSelectionListener(SelectionListener listener) {
			listeners.addListener(listener);
		}

		public void removeSelectionListener(SelectionListener listener) {
			listeners.removeListener(listener);
		}

		// ------------------
		// -- SelectionListener
		// ------------------

		public void selectionChanged(Selection selection) {
			// Only AssetSelection changes are passed on, and the listeners receive the original
			// selection object.
			if (selection instanceof AssetSelection) {
				for (SelectionListener listener : listeners) {
					listener.selectionChanged(selection);
				}
			}
		}

		// ------------------
		// -- AssetSelection
		// ------------------

		private AssetSelection getAssetSelection() {
		    // Looked up on every call, so an AssetSelection put into the set later is found. After
		    // dispose the set is null and the dummy answers.
		    if (selections == null) {
                return dummySelection;
            }
		    AssetSelection selection = selections.get(AssetSelection.class);
			return selection != null ? selection : dummySelection;
		}

		public AssetSelectionNode[] getAllNodes() {
			return getAssetSelection().getAllNodes();
		}
		public AssetRef[] getAssets() {
			return getAssetSelection().getAssets();
		}
		public AssetRef[] getParentAssets() {
			return getAssetSelection().getParentAssets();
		}
		public TreeNode<AssetRef> getRootNode() {
			return getAssetSelection().getRootNode();
		}
		public AssetSelectionNode[] getRootNodes() {
			return getAssetSelection().getRootNodes();
		}
		public AssetSelectionNode[] getSelectedNodes() {
			return getAssetSelection().getSelectedNodes();
		}
		public boolean isEnabled() {
			return getAssetSelection().isEnabled();
		}
		public boolean isOnline() {
			return getAssetSelection().isOnline();
		}
		public void setEnabled(boolean enabled) {
			getAssetSelection().setEnabled(enabled);
		}
		public AXml toXmlTree() {
			return getAssetSelection().toXmlTree();
		}
		public void fireSelectionChanged() {
			getAssetSelection().fireSelectionChanged();
		}
		public boolean isEmpty() {
			return getAssetSelection().isEmpty();
		}
		public int size() {
			return getAssetSelection().size();
		}
		public void clear() {
			// Cleared only when the underlying selection supports Selection.Clearable; otherwise
			// nothing happens.
			AssetSelection as = getAssetSelection();
			if (as instanceof Selection.Clearable)
				((Selection.Clearable)as).clear();
		}
	}

    /**
     * One registration: action key, handler, and an optional component the handler is preferred
     * for.
     */
    private static final class UIActionHandlerEntry {

        public String actionKey;
        public UIActionHandler handler;
        public DockableComponent component;

        @Override
        public String toString() {
            return actionKey + ":" + ((component != null) ? component.getId() : "");
        }
    }

    /**
     * Registers a UIActionHandler for the passed action key. If a component is provided,
     * the passed handler is preferred for UIActions coming from that component.
     */
    public void registerUIActionHandler(String actionKey, UIActionHandler handler, DockableComponent component) {
        // Entries are appended and never replaced; all UI actions are updated so their state
        // reflects the new handler.
        UIActionHandlerEntry entry = new UIActionHandlerEntry();
        entry.actionKey = actionKey;
        entry.handler = handler;
        entry.component = component;
        uiActionHandlers.add(entry);
        getUIActionController().updateUIActions();
    }

    public UIActionHandler getResponsibleUIActionHandler(UIAction uiAction) {
        // After dispose the list is null; this is logged with a stack trace and null is returned.
        if (uiActionHandlers == null) {
            logger.log(Level.SEVERE, "getResponsibleUIActionHandler called for disposed window", new Throwable());
            return null;
        }

        if (uiActionHandlers.isEmpty())
            return null;

        String actionKey = uiAction.getActionKey();
        if (actionKey == null)
            return null;

        UIActionHandler foundHandler = null;
        // A component-matched entry wins; otherwise the first entry with the key does. For
        // example, with entries (save, h1, none) and (save, h2, compA), an action from compA gets
        // h2 and an action from compB gets h1.
        for (UIActionHandlerEntry entry : uiActionHandlers) {
            if (actionKey.equals(entry.actionKey)) {
                if (foundHandler == null) {
                    foundHandler = entry.handler;
                }
                if (entry.component != null && entry.component == uiAction.getComponent()) {
                    return entry.handler;
                }
            }
        }

        return foundHandler;
    }

    /**
     * Resets the window to the default by closing all components and restoring the default layout.
     */
    public void resetWindow() {
    	// The reset runs in three phases, each queued on the EDT after the previous one finishes.
    	resetWindowPhase1();
    }

    private void resetWindowPhase1() {
        List<DockableComponent> closeComponents = new ArrayList<DockableComponent>();
        // Only docked or floating components are collected before closing, so the component list
        // is not changed while it is being iterated.
        for (DockableComponent component : componentsController.getComponents()) {
            ComponentState state = component.getContext().getState();
            if (state.isDocked() || state.isFloating()) {
                closeComponents.add(component);
            }
        }

        for (DockableComponent component : closeComponents) {
            componentsController.closeComponent(component.getId(), true, false);
        }

        // The UI actions are disposed before the window preferences are removed through the
        // user-preferences handler.
        uiActionController.dispose();

        // remove old preferences
        AXml windowPrefs = getPreferenceElement(true);
		appSession.getUserPreferences().modifyAndUpdatePreferences(windowPrefs, new UserPreferences.PreferencesHandler() {
			public void handle(AXml prefNode) {
		        prefNode.remove();
            }
        });

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                resetWindowPhase2();
            }
        });
    }

    private void resetWindowPhase2() {
        AXml defXml = getWindowDefinition();
        // The window is resized only when both pref-width and pref-height are positive; it is not
        // centered again.
        int width = defXml.getAttrInt("pref-width", 0);
        int height = defXml.getAttrInt("pref-height", 0);
        if (width > 0 && height > 0) {
            getWindowImpl().setSize(width, height);
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                resetWindowPhase3();
            }
        });
    }

	private void resetWindowPhase3() {
	    rebuildMenu();
	    rebuildToolBar();
	    initExceptions.clear();
	    try {
	        // The components are recreated from the global layout definition and laid out with
	        // startup mode NONE. Preferences are saved one EDT turn later, and a failure is shown
	        // in an exception dialog.
	        DLayout layout = componentsController.getGlobalLayoutDefinition();
	    	componentsController.createAndInitDockableComponents(layout, initExceptions);

	        DockingRootPane rootDockingPanel = componentsController.layoutComponents(layout, WindowFactory.StartupMode.NONE);
	        // The local variable hides the field; setRootDockingPanel updates the field.
	        if (rootDockingPanel != null)
	        	setRootDockingPanel(rootDockingPanel);

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
	            	savePreferences();
	           	}
			});
		} catch (Exception e) {
			ExceptionDialog.showDialog(this, e, "", logger);
		}

        // Runs even when the layout failed, so the rebuilt menu and tool bar actions complete
        // their second init phase.
        for (UIAction uiAction : uiActionController.getUIActions()) {
            uiAction.initPhase2();
        }

		// Component creation errors collected in this phase are shown after the current EDT event.
		if (!initExceptions.isEmpty()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					for (Throwable ex : initExceptions) {
						ExceptionDialog.showDialog(AbstractWindow.this, ex, null, logger);
					}
					initExceptions.clear();
				}
			});
		}
    }

	// ------------------------------------------------------------
	// -- properties
	// ------------------------------------------------------------

    /** Property map for this window. */
    public void setProperty(String key, Object value) {
        // Properties live in componentsController, so they are unavailable after dispose.
        componentsController.setProperty(key, value);
    }

    public Object getProperty(String key) {
        return componentsController.getProperty(key);
    }

    public Object getProperty(String key, Object defaultValue) {
        Object value = componentsController.getProperty(key);
        // A missing key and a stored null both give the default value.
        return (value != null) ? value : defaultValue;
    }

    public Map<String, Object> getProperties() {
        // Read-only view; changes go through setProperty.
        return Collections.unmodifiableMap(componentsController.getProperties());
    }

    public boolean isListenToGlobalSelections() {
        return listenToGlobalSelections;
    }

    public final void setListenToGlobalSelections(boolean v) {
        this.listenToGlobalSelections = v;
    }

    /**
     * Returns the title defined in the window definition with key getKey(), see
     * getTitleFromXml(AXml xml, Object... args).
     */
    public String getDefaultTitle(Object... titleArgs) {
        // Unlike getWindowDefinition there is no fallback: without a window definition the title
        // is null.
        AXml winXml = AbstractUIApplication.getUIInstance().getWindowDef(getKey());
        if (winXml == null)
            return null;

        return getTitleFromXml(winXml, titleArgs);
    }

    /**
     * Helper method for getDefaultTitle(Object... titleArgs): reads the title attribute,
     * or else localizes the text key attribute.
     */
    private static String getTitleFromXml(AXml xml, Object... args) {
        String title = xml.get("@title");
		if (title != null) {
			// The title is formatted only when arguments are given and it contains "{0}". "Edit
			// {0}" with "Foo" gives "Edit Foo", while a title with only "{1}" stays unformatted.
			if (args.length > 0 && title.contains("{0}")) {
				title = MessageFormat.format(title, args);
			}
		} else {
			ApplicationSession appSession = ApplicationSession.getSession();
            // Without a title attribute the text key is localized, with the arguments if any; with
            // neither attribute the result is null.
            String textKey = xml.get("@text-key");
            if (textKey != null)
            	if (args == null || args.length == 0)
            		title = appSession.getLocalizedString(textKey);
                else
                	title = appSession.getLocalizedString(textKey, args);
        }
        return title;
    }

    public void registerAssetOwner(AssetOwner owner) {
		// Null is ignored and an owner already in the list is not added twice.
		if (owner != null && !registeredAssetOwners.contains(owner)) {
			registeredAssetOwners.add(owner);
		}
	}

	public void deregisterAssetOwner(AssetOwner owner) {
		if (owner != null) {
			registeredAssetOwners.remove(owner);
		}
	}

	public void registerUIActionController(UIActionController controller) {
		// After dispose the controller is a dummy, so registration and deregistration do nothing.
		if (uiActionController instanceof MyUIActionController) {
			((MyUIActionController)uiActionController).registerUIActionController(controller);
		}
	}

	public void deregisterUIActionController(UIActionController controller) {
		if (uiActionController instanceof MyUIActionController) {
			((MyUIActionController)uiActionController).deregisterUIActionController(controller);
		}
	}

	/**
	 * Disables this window while the passed action is running.
	 */
	public void disableWindowDuringAction(final com.evtator.client.support.action.Action action) {
		// Runs on the EDT and waits for it to finish.
		UIUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				disableWindowDuringActionEDT(action);
			}
		});
	}

	private void disableWindowDuringActionEDT(final com.evtator.client.support.action.Action action) {
		// The context belongs to the top-level action. When it has none, a new one is created and
		// attached to the passed action.
		com.evtator.client.support.action.Action topLevelAction = action.getTopLevelAction();
		com.evtator.client.support.action.Action.ActionContext context = topLevelAction.getActionContext();
		if (context == null) {
			context = new com.evtator.client.support.action.Action.ActionContext(action.getDescription(), null);
			action.setActionContext(context);
		}

		// The key depends on the window key, for example "disabled-window-editor". One action
		// context therefore disables a given window key only once, and a second window with the
		// same key is skipped.
		String propertyKey = "disabled-window-" + getKey();
		if (context.getProperty(propertyKey) != null) {
			return;
		}

		logger.info("Disabling window " + this + " for action " + topLevelAction);

		context.setProperty(propertyKey, this);
		setWindowEnabled(topLevelAction, false);

		// When the top-level action reaches a complete state, the window is enabled again with the
		// same context, unless it is closing or disposed by then.
		topLevelAction.addStateListener(new AbstractActionStateListener(true, false) {
            @Override
			public void stateChanged(com.evtator.client.support.action.Action action,
					com.evtator.client.support.action.Action.ActionState newState) {
				if (newState.isCompleteState()) {
					final AbstractWindow window = AbstractWindow.this;
                    if (window.isClosing() || window.isDisposed())
                        return;
					logger.info("Enabling window " + window + " for finished action " + topLevelAction);
					window.setWindowEnabled(topLevelAction, true);
				}
			}
		});
	}

	public static boolean isPaletteWindow(Window window) {
		// True for floating palettes and embedded utility frames; null yields false.
		return window instanceof FloatingPaletteHandler.Palette || window instanceof UtilityWindowEmbeddedFrameInterface;
	}

	public boolean isPaletteWindow() {
		// Checks this window's AWT component, which is null after dispose, so the result is then
		// false.
		return isPaletteWindow(getWindowComponent());
	}
}
