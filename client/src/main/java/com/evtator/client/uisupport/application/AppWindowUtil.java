package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.toolbar.ToolbarElement;
import com.evtator.support.xml.AXml;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

/**
 * AppWindow utility class. Helps to manage standard client window
 * functionality. Use instance of this class as delegate to your component.
 */
final class AppWindowUtil {

    /**
     * ID of the AppWindow
     */
    private int id;

    /**
     * Client window definition key
     */
    private String key;

    /**
     * Default window title
     */
    private String defaultTitle;

    /**
     * Client application session
     */
    private ApplicationSession appSession;

    /**
     * Window component
     */
    private AppWindow window;

    /**
     * Internal window controller
     */
    private WindowController frame;

    /**
     * Menu helper instance
     */
    private MenuHelper menuHelper;

    /**
     * Logger
     */
    private Logger logger;

    /**
     * Internal flag for initial window position
     */
    private boolean windowSizeSet = false;

    /**
     * Internal flag, indicates that AppWindow already closed (closeWindow already called for this window)
     */
    private boolean isClosed = false;

    /**
     * Internal flag, indicates that AppWindow disposed (logout: no valid window, logger, menuHelper etc. anymore)
     */
    private boolean isDisposed = false;

    /**
     * Constructor
     *
     * @param window
     *            the AppWindow.
     * @param key
     *            the window key.
     * @param appSession
     *            the session.
     * @param titleArgs
     *            the window title parameter.
     */
    public AppWindowUtil(AppFrame window, String key, ApplicationSession appSession, Object titleArgs) {
        // The logger and menu helper are taken from the frame before init runs, because init logs
        // a warning when no window or dialog definition exists.
        logger = window.getLogger();
        menuHelper = new MenuHelper(window, key);

        init(window, key, appSession, titleArgs);
    }

    /**
     * Initializes the window.
     *
     * @param window
     *            the AppWindow.
     * @param key
     *            the window key.
     * @param appSession
     *            the session.
     * @param titleArgs
     *            the window title parameter.
     */
    private void init(AppWindow window, String key, ApplicationSession appSession, Object titleArgs) {
        // EDT check
        CSSwingUtilities.checkOnEDT();

        // assign window
        this.window = window;
        // initialize components
        if (window instanceof WindowController) {
            // A window that already controls its own bounds and listeners is used directly. A
            // plain AWT window gets wrapped instead, and any other type is rejected.
            frame = (WindowController) window;
        } else {
            if (!(window instanceof Window))
                throw new IllegalArgumentException("Window must be an AWT window or a WindowController");
            frame = new AWTWindowController((Window) window);
        }
        // generate a new window id and initialize other attributes
        this.id = WindowRegistry.nextID++;
        this.key = key;
        this.appSession = appSession;

        // register window
        WindowRegistry.registerWindow(window);

        AXml winXml = AbstractUIApplication.getUIInstance().getWindowDef(key);
        // The title is built only from a window definition. A window that falls back to a dialog
        // definition keeps a null default title.
        if (winXml != null) {
            buildAndSetTitle(titleArgs);
        } else {
            // fallback: dialog definition
            // try to get dialog definition, if this fails, we have no window definition
            // so just use some dummy window size & log a warning
            try {
                // Any runtime failure here, including a missing dialog item, is treated the same
                // as having no definition.
                winXml = appSession.getDialogItemEx(key).getDialogXml();
            } catch (RuntimeException e) {
            } // no dialog definition available
        }

        if (winXml == null) {
            logger.info("warning: no definition found for window or dialog '" + key + "'");
            // An empty element stands in for the definition, so the size lookups below fall back
            // to 400x300.
            winXml = AXml.createElement("dummy");
        }

        // define size & position
        // override with window preferences
        Rectangle r = getBoundsFromPrefs();
        // Zero or negative saved sizes are ignored, and the default size is used instead.
        if (r != null && r.width > 0 && r.height > 0) {
            logger.info("set bounds from prefs for window '" + key + "': " + r);

            Rectangle totalScreenBounds = AbstractUIApplication.getUIInstance().getTotalScreenBounds(false);
            // Saved bounds that lie entirely off every screen, for example after a monitor was
            // removed, are discarded. They are still applied when the screen bounds are unknown.
            if (totalScreenBounds == null || totalScreenBounds.intersects(r)) {
                windowSizeSet = true;
                frame.setBounds(r);
            }
        }
        if (!windowSizeSet) {
            // default window size pref-xxx
            int prefWidth = winXml.getInt("@pref-width", winXml.getInt("@width", 400));
            int prefHeight = winXml.getInt("@pref-height", winXml.getInt("@height", 300));
            if (prefWidth > 0 && prefHeight > 0) {
                frame.setSize(prefWidth, prefHeight);
            }
            centerWindow();
        }
        // Maximized state is read only from the instances.instance child, and only AppFrame
        // windows can be maximized.
        if (window instanceof AppFrame && isMaximizedInPrefs(getPreferenceElement(true))) {
            ((AppFrame) window).setExtendedState(JFrame.MAXIMIZED_BOTH);
        }

        // minimum size is read but not applied
        winXml.getInt("@min-width");
        winXml.getInt("@min-height");

        // The window does not close itself. Closing is left to the listener created by the window,
        // so checks such as unsaved assets can veto it.
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        WindowListener winListener = window.createWindowListener();
        if (winListener != null)
            frame.addWindowListener(winListener);
    }

    /**
     * For private use inside MenuHelper instances!!! There must be no dependency on other objects!
     */
    void initPhase2() {
        // Runs the second init phase of every UI action that exists at this moment. Actions
        // created later are not included.
        for (UIAction uiAction : menuHelper.getUIActionController().getUIActions()) {
            uiAction.initPhase2();
        }
    }

    /**
     * Generates and sets frames title
     *
     * @param titleArgs
     *            the title arguments.
     *
     * @return the title.
     */
    String buildAndSetTitle(Object... titleArgs) {
        // After dispose this returns null, not the last title.
        if (isDisposed)
            return null;
        AXml winXml = AbstractUIApplication.getUIInstance().getWindowDef(key);
        // Without a window definition the stored default title is returned and the window title is
        // left as it is.
        if (winXml == null)
            return defaultTitle;

        // Load session title from window xml
        String title = getTitle(winXml, titleArgs);
        if (title != null) {
            defaultTitle = title;
            window.setTitle(defaultTitle);
        }

        return defaultTitle;
    }

    private String getTitle(AXml xml, Object... args) {
        // title: get from title attribute or localized text-key
        String title = xml.get("@title");
        if (title != null) {
            // Arguments are formatted only when the pattern contains {0}. A pattern that uses only
            // {1} is returned unformatted.
            if (title.contains("{0}")) {
                title = MessageFormat.format(title, args);
            }
        } else {
            String textKey = xml.get("@text-key");
            if (textKey != null) {
                // Passing an empty array rather than null keeps the localized lookup from getting
                // a null argument list.
                if (args == null || args.length == 0)
                    title = ApplicationSession.getSession().getLocalizedString(textKey, new Object[0]);
                else
                    title = ApplicationSession.getSession().getLocalizedString(textKey, args);
            }
        }

        return title;
    }

    int getID() {
        return id;
    }

    /**
     * Internal flag for window close status
     */
    void close() {
        isClosed = true;
    }

    /**
     * Returns internal flag for window close status
     */
    boolean isClosed() {
        return isClosed;
    }

    /**
     * @return True if window size was explicitly set - else false.
     */
    public boolean isWindowSizeSet() {
        return windowSizeSet;
    }

    /**
     * @return The client application session.
     */
    public ApplicationSession getSession() {
        return appSession;
    }

    /**
     * Saves window preferences
     */
    void savePreferences() {
        String windowName = window.getKey();
        Rectangle bounds = frame.getBounds();

        // Storage of window position and size
        AXml windowElement = getPreferenceElement(true);
        // Zero-size bounds, as on a window that was never laid out, are not written, but the log
        // line still reports them.
        if (bounds.height > 0 && bounds.width > 0) {
            // Multi-instance windows store a single shared instances.instance slot, so the
            // instance saved last wins.
            if (!isMultiInstance(windowName)) {
                windowElement.put("@left", bounds.x);
                windowElement.put("@top", bounds.y);
                windowElement.put("@width", bounds.width);
                windowElement.put("@height", bounds.height);
            } else {
                windowElement.put("instances.instance@left", bounds.x);
                windowElement.put("instances.instance@top", bounds.y);
                windowElement.put("instances.instance@width", bounds.width);
                windowElement.put("instances.instance@height", bounds.height);
            }
        }
        logger.info("saved preferences for window '" + windowName + "': " + "bounds " + bounds);
    }

    /**
     * Returns client window definition key
     *
     * @return Window key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns default window title
     *
     * @return Default window title
     */
    public String getDefaultTitle() {
        return defaultTitle;
    }

    /**
     * @return boolean
     */
    public boolean isInWindowList() {
        return isInWindowList(window);
    }

    /**
     * @param win
     *            the window.
     *
     * @return True, if window is in window list - else false.
     */
    private static boolean isInWindowList(AppWindowBase win) {
        AXml winXml = AbstractUIApplication.getUIInstance().getWindowDef(win.getKey());
        // Windows without a definition are listed by default, and so are definitions without the
        // attribute.
        if (winXml == null)
            return true;

        return winXml.getBoolean("@is-in-window-list", true);
    }

    /**
     * Removes window from window manager's managed window
     */
    public void removeWindow() {
        WindowRegistry.deregisterWindow(window);
    }

    /**
     * Reads bounds from preference elements.
     *
     * @return Bounds.
     */
    public Rectangle getBoundsFromPrefs() {
        AXml windowElement = getPreferenceElement(false);
        if (windowElement == null)
            return null;

        int left, top, width, height;
        // The mode is decided from the stored name attribute here, but from the window key when
        // saving. The two must agree for bounds to round-trip.
        if (!isMultiInstance(windowElement.getAttr("name", ""))) {
            left = windowElement.getInt("@left");
            top = windowElement.getInt("@top");
            width = windowElement.getInt("@width");
            height = windowElement.getInt("@height");
        } else {
            // The value -1 marks an attribute that is absent. A genuinely saved coordinate of -1
            // is therefore also treated as having no prefs.
            left = windowElement.getInt("instances.instance@left", -1);
            top = windowElement.getInt("instances.instance@top", -1);
            width = windowElement.getInt("instances.instance@width", -1);
            height = windowElement.getInt("instances.instance@height", -1);
            if (left == -1 || top == -1 || width == -1 || height == -1)
                return null; // no preferences for new instance
        }
        Point loc = new Point(left, top);
        // This may move the location so that it does not exactly overlap another registered
        // window.
        checkWindowLocation(loc, window);
        return new Rectangle(loc.x, loc.y, width, height);
    }

    /**
     * @param windowElement
     *            The window element.
     *
     * @return True, if maximized in preferences - else false.
     */
    private static boolean isMaximizedInPrefs(AXml windowElement) {

        if (windowElement != null) {
            if (windowElement.find("instances.instance") != null) {
                return windowElement.find("instances.instance").getAttrBoolean("maximized", false);
            }
        }
        return false;
    }

    static private String ASSET_QUERY = "assetquery";

    /**
     * @param windowName
     *            the window name.
     *
     * @return True for asset queries - else false.
     */
    private boolean isMultiInstance(String windowName) {
        return windowName.startsWith(ASSET_QUERY);
    }

    /**
     * Centers the window on the primary display
     */
    public void centerWindow() {
        // Center on default screen
        Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        Point center = new Point((int) screen.getCenterX(), (int) screen.getCenterY());
        // The location is the top-left corner that centres the window. For example, an 800x600
        // window on a 1920x1080 screen goes to (560, 240).
        Point newLocation = new Point(center.x - (frame.getBounds().width / 2),
                center.y - (frame.getBounds().height / 2));
        checkWindowLocation(newLocation, window);
        // The window moves only if it fits entirely on the primary screen after any cascade shift.
        // Otherwise it keeps its current location.
        if (screen.contains(newLocation.x, newLocation.y, frame.getBounds().width, frame.getBounds().height)) {
            Rectangle newBounds = frame.getBounds();
            newBounds.x = newLocation.x;
            newBounds.y = newLocation.y;
            frame.setBounds(newBounds);
        }
    }

    /**
     * Shifts the location diagonally until it no longer matches the location
     * of another registered window.
     *
     * @param newLocation
     *            the new location.
     * @param currWindow
     *            the current window.
     *
     */
    private static void checkWindowLocation(Point newLocation, AppWindow currWindow) {
        boolean ok;
        do {
            ok = true;
            for (AppWindowBase win : WindowRegistry.getWindows()) {
                // The window itself is skipped, and so are windows without a component.
                if (win.getWindowComponent() == currWindow.getWindowComponent()
                        || win.getWindowComponent() == null) {
                    continue;
                }

                // check window positions
                Point winLoc = win.getWindowComponent().getLocation();
                if (winLoc.x == newLocation.x && winLoc.y == newLocation.y) {
                    // The location is shifted 20 pixels diagonally and the scan restarts from the
                    // first window, because the new spot may collide with a window already
                    // checked.
                    newLocation.x += 20;
                    newLocation.y += 20;
                    ok = false;
                    break;
                }
            }

        } while (!ok);
    }

    /**
     * Utility which retrieves the preferences element for the component with the given name.
     *
     * @param create
     *            True, if new preference elements might get created - else false.
     *
     * @return Preference element.
     */
    public AXml getPreferenceElement(boolean create) {
        return getPreferenceElement(window, create);
    }

    /**
     * Utility which retrieves the preferences element for the component with the given name.
     *
     * @param win
     *            the window.
     * @param create
     *            True, if new preference elements might get created - else false.
     *
     * @return Preference element.
     */
    private static AXml getPreferenceElement(AppWindow win, boolean create) {
        return WindowRegistry.getPreferenceElement(win.getKey(), create);
    }

    /**
     * Internal class for AppWindowBase if used with an AWT Window
     */
    private class AWTWindowController implements WindowController {

        /**
         * the AWT window.
         */
        Window awtWindow;

        /*
         * (non-Javadoc)
         * 
         * @see com.evtator.client.uisupport.application.WindowController#getWindowComponent()
         */
        @Override
        public Window getWindowComponent() {
            return awtWindow;
        }

        /**
         * Creates a new instance of AWTWindowController.
         *
         * @param window
         *            the AWT window.
         */
        public AWTWindowController(Window window) {
            awtWindow = window;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.evtator.client.uisupport.application.WindowController#getBounds()
         */
        @Override
        public Rectangle getBounds() {
            return awtWindow.getBounds();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.evtator.client.uisupport.application.WindowController#setBounds(java.awt.Rectangle)
         */
        @Override
        public void setBounds(Rectangle r) {
            awtWindow.setBounds(r);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.evtator.client.uisupport.application.WindowController#setSize(int, int)
         */
        @Override
        public void setSize(int width, int height) {
            awtWindow.setSize(width, height);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.evtator.client.uisupport.application.WindowController#addComponentListener(java.awt.event.ComponentListener)
         */
        @Override
        public void addComponentListener(ComponentListener listener) {
            awtWindow.addComponentListener(listener);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.evtator.client.uisupport.application.WindowController#addWindowListener(java.awt.event.WindowListener)
         */
        @Override
        public void addWindowListener(WindowListener listener) {
            awtWindow.addWindowListener(listener);
        }
    }

    /**
     * Context menu changed
     */
    public void contextMenuChanged() {
        if (isDisposed)
            return;
        menuHelper.contextMenuChanged();
    }

    /**
     * @return True, if the window defines its own menu bar - else false
     */
    public boolean definesOwnMenuBar() {
        if (isDisposed)
            return false;
        return menuHelper.definesOwnMenuBar();
    }

    /**
     * Enables or disables all actions in current client window based on the given context
     *
     * @param context
     *            context object to enable the actions for
     * @param enable
     *            true to enable, false to disable
     */
    public void enableActions(Object context, boolean enable) {
        if (isDisposed)
            return;
        menuHelper.getUIActionController().enableUIActions(context, enable);
    }

    /**
     * Returns the UIAction instance for the given definition or NULL if it does not exist
     *
     * @param xml
     *            UI action XML
     * @return UIAction instance
     */
    public UIAction getUIActionInstance(AXml xml) {
        if (isDisposed)
            return null;
        return menuHelper.getUIActionController().getUIActionInstance(xml);
    }

    /**
     * @param xml
     *            UI action XML
     * @return UIAction instance
     */
    public UIAction getOrCreateUIActionInstance(AXml xml) {
        if (isDisposed)
            return null;
        return menuHelper.getUIActionController().getOrCreateUIActionInstance(xml);
    }

    /**
     * @param uiKey
     *            UI key
     * @return UIAction instance
     */
    public UIAction getUIAction(String uiKey) {
        if (isDisposed)
            return null;
        return menuHelper.getUIActionController().getUIAction(uiKey);
    }

    /**
     * @param uiKey
     *            UI key
     * @return UIAction instance
     */
    public UIAction getUIActionNoCreate(String uiKey) {
        if (isDisposed)
            return null;
        return menuHelper.getUIActionController().getUIActionNoCreate(uiKey);
    }

    /**
     * @return the map of UIAction instances
     */
    public Map<String, UIAction> getUIActionMap() {
        if (isDisposed)
            return null;
        return menuHelper.getUIActionMap();
    }

    /**
     * @param uiKey
     *            UI key
     */
    public void updateUIAction(String uiKey) {
        if (isDisposed)
            return;
        menuHelper.getUIActionController().updateUIActions(uiKey);
    }

    /**
     * @param uiActionClazz
     *            the class.
     */
    public void updateUIActions(Class<?> uiActionClazz) {
        if (isDisposed)
            return;
        menuHelper.getUIActionController().updateUIActions(uiActionClazz);
    }

    /**
     * Update all UIActions
     */
    public void updateUIActions() {
        if (isDisposed)
            return;
        menuHelper.getUIActionController().updateUIActions();
    }

    /**
     * Gets the default menu bar.
     *
     * @return the menu bar or null
     */
    public JMenuBar getDefaultMenuBar() {
        if (isDisposed)
            return null;
        return menuHelper.getDefaultMenuBar();
    }

    /**
     * Gets the toolbar elements of this window.
     *
     * @return array of toolbar elements
     */
    public ToolbarElement[] getToolbarElements() {
        if (isDisposed)
            return null;
        return menuHelper.getToolbarElements();
    }

    /**
     * Initializes all popup menus which are defined in the window definition.
     *
     * @param comp
     *            The component having a definition.
     *
     * @return the owner component of the pop-ups if only one pop-up was created; null otherwise
     */
    public JComponent initContextMenu(JComponent comp) {
        if (isDisposed)
            return null;
        return menuHelper.initContextMenu(comp);
    }

    /**
     * Tries to read menu definition from the window definition and
     * construct a new menu bar accordingly.
     *
     * @return created menu bar
     */
    public JMenuBar initMenu() {
        if (isDisposed)
            return null;
        return menuHelper.initMenu();
    }

    /**
     * Initializes all toolbars defined in the window definition.
     *
     * @param leftToolBar
     *            left customizable (JToolBar) or static toolbar.
     * @param rightToolBar
     *            right static toolbar.
     *
     * @return Toolbar parent component.
     */
    public JComponent initToolBar(JToolBar leftToolBar, JToolBar rightToolBar) {
        if (isDisposed)
            return null;
        return menuHelper.initToolBar(leftToolBar, rightToolBar);
    }

    /**
     * Initializes the default toolbar defined in app window.
     *
     * @return Toolbar component.
     */
    public ToolBar initToolBar2() {
        if (isDisposed)
            return null;
        return menuHelper.initToolBar2();
    }

    /**
     * Reinitialize all UIActions for this window
     */
    public void reinitializeUIActions() {
        if (isDisposed)
            return;
        menuHelper.reinitializeUIActions();
    }

    /**
     * Resets the toolbar to its default
     */
    public void resetToolbarToDefault() {
        if (isDisposed)
            return;
        menuHelper.resetToolbarToDefault();
    }

    /**
     * Updates the toolbar to reflect the current state of the UIActions.
     */
    public void updateToolbar() {
        if (isDisposed)
            return;
        menuHelper.updateToolbar();
    }

    /**
     * Saves the given toolbar to preferences
     * 
     * @param toolbar
     *            the toolbar
     */
    public void saveToolbarToPrefs(ToolBar toolbar) {
        if (isDisposed)
            return;
        menuHelper.saveToolbarToPrefs(toolbar);
    }

    /**
     * Disposes the UI actions
     */
    public void disposeUIActions() {
        if (isDisposed)
            return;
        // Only the menu helper is released here. The disposed flag is set separately by dispose or
        // fullDispose.
        menuHelper.dispose();
    }

    /**
     * Marks the AppWindowUtil as disposed
     */
    public void dispose() {
        isDisposed = true;
    }

    /**
     * Disposes last references, if possible
     */
    public void fullDispose() {
        // The flag is set before the references are nulled, so the guarded methods above return
        // early instead of dereferencing null fields.
        isDisposed = true;
        menuHelper = null;
        window = null;
        frame = null;
        appSession = null;
    }

}
