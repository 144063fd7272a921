/*
 * A static registry of every AppWindowBase known to the application, kept in registration order in
 * a single list that is guarded by synchronizing on the list itself. Registration and
 * deregistration are checked against the event dispatch thread, and they reject an AppWindow that
 * is not its own actual implementation. Lookups by AWT window, key, class or provided service scan
 * the list under the same lock and return first matches or new lists. GlobalServiceResolver
 * exposes service lookup across all windows. The class also maps window keys to XML nodes in user
 * preferences, fires AppWindowListener events, and derives instance numbers from a window's
 * position among windows with the same key.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ServiceResolver;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XmlIterator;

import java.awt.Point;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Window registry. Keeps track of all known application windows.
 */
public final class WindowRegistry {

    private static final Logger logger = Logger.getLogger(WindowRegistry.class.getName());


    private WindowRegistry() {
        // Throws even when called through reflection. Everything in this class is static.
        throw new IllegalStateException();
    }


    public static volatile int nextID = 1;


    /**
     * Resolves the given java.awt.Window to the corresponding known instance implementing AppWindowBase.
     */
    public static AppWindowBase resolve(Window window) {
        // A window matches when the AWT component of a registered entry is the same object as the
        // argument. An AppWindow entry is returned as its actual implementation. Null input, or no
        // match, gives null.
        if (window == null) {
            return null;
        }

        synchronized (windows) {
            for (AppWindowBase appWindow : windows) {
                if (appWindow.getWindowComponent() == window) {
                    if (appWindow instanceof AppWindow) {
                        return ((AppWindow) appWindow).getActualImplementation();
                    }
                    return appWindow;
                }
            }
        }
        return null;
    }


    /**
     * The reverse of resolve: an AbstractWindow entry is unwrapped to its AppWindow. Any other
     * entry is cast to AppWindow, which throws ClassCastException if the entry is neither type.
     */
    public static AppWindow resolveAppWindow(Window window) {
        if (window == null) {
            return null;
        }

        synchronized (windows) {
            for (AppWindowBase appWindow : windows) {
                if (appWindow.getWindowComponent() == window) {
                    if (appWindow instanceof AbstractWindow) {
                        return ((AbstractWindow) appWindow).getAppWindow();
                    }
                    return (AppWindow) appWindow;
                }
            }
        }
        return null;
    }


    /**
     * Counts registered entries whose isMainWindow is true. Visibility and closed state are not
     * checked.
     */
    public static int countOpenMainWindows() {
        int result = 0;

        synchronized (windows) {
            for (AppWindowBase win : windows) {
                if (win.isMainWindow()) {
                    result++;
                }
            }
        }

        return result;
    }


    /**
     * Moves newLocation in place by (20,20) until no other registered window sits exactly at it,
     * restarting the scan after each move. For example, with windows at (100,100) and (120,120), a
     * request for (100,100) becomes (120,120) and then (140,140). The current window and entries
     * without a component are ignored.
     */
    public static void checkWindowLocation(Point newLocation, AppWindow currWindow) {
        // synchronize so that no window will be registered in another thread during check
        synchronized (windows) {
            boolean finished = false;
            while (!finished) {
                finished = true;
                for (AppWindowBase window : windows) {
                    if ((window.getWindowComponent() != currWindow.getWindowComponent()) && (window.getWindowComponent() != null)) {
                        Point winLoc = window.getWindowComponent().getLocation();
                        if ((winLoc.x == newLocation.x) && (winLoc.y == newLocation.y)) {
                            newLocation.x += 20;
                            newLocation.y += 20;
                            finished = false;
                            break;
                        }
                    }
                }
            }//while
        }
    }


    /**
     * Registration order matters: the first-match lookups and getInstanceNumber depend on it.
     */
    private final static List<AppWindowBase> windows = new ArrayList<AppWindowBase>();

    public static void registerWindow(AppWindowBase window) {
        // The EDT check comes before any validation or change to the list.
        CSSwingUtilities.checkOnEDTEx();

        // Keeps only actual implementations in the list, so resolve and resolveAppWindow find each
        // window under its real object.
        if (window instanceof AppWindow && ((AppWindow) window).getActualImplementation() != window) {
            throw new IllegalStateException("window is neither an AbstractWindow nor an old AppWindow: " + window);
        }
        logger.info("registered window '" + window.getKey() + "' (" + window.getClass().getName() + ")");
        synchronized (windows) {
            // Duplicates are detected with contains, which uses equals, and a duplicate causes a
            // failure instead of a second entry.
            if (windows.contains(window)) {
                throw new IllegalStateException("window is already registered: " + window);
            }
            windows.add(window);
        }
    }


    public static void deregisterWindow(AppWindowBase window) {
        CSSwingUtilities.checkOnEDTEx();

        if (window instanceof AppWindow && ((AppWindow) window).getActualImplementation() != window) {
            throw new IllegalStateException("window is neither an AbstractWindow nor an old AppWindow: " + window);
        }
        logger.info("unregistered window '" + window.getKey() + "' (" + window.getClass().getName() + ")");
        synchronized (windows) {
            // Removing a window that was never registered changes nothing and raises no error.
            windows.remove(window);
        }
    }


    public static List<AppWindowBase> getWindows() {
        List<AppWindowBase> list;

        synchronized (windows) {
            // The copy lets callers iterate without holding the lock, and it is not affected by
            // later registrations.
            list = new ArrayList<AppWindowBase>(windows);
        }

        return list;
    }


    public static List<AppWindow> getAppWindows() {
        List<AppWindow> result = new ArrayList<AppWindow>();

        synchronized (windows) {
            for (AppWindowBase win : windows) {
                if (win instanceof AbstractWindow) {
                    // AbstractWindow entries are replaced by their AppWindow. Other entries are
                    // cast, which throws ClassCastException if an entry is neither type.
                    result.add(((AbstractWindow) win).getAppWindow());
                } else {
                    result.add((AppWindow) win);
                }
            }
        }

        return result;
    }


    public static List<AbstractWindow> getAbstractWindows() {
        return getWindows(AbstractWindow.class);
    }


    /**
     * Get list of registered windows with given key
     *
     * @param key key of window to search
     * @return list of windows with given key or empty list
     * @see AppWindowBase#getKey()
     */
    public static List<AppWindowBase> getWindows(String key) {
        // A null key returns the immutable Collections.emptyList(), while the other lookups return
        // a new ArrayList.
        if (key == null) {
            return Collections.emptyList();
        }

        List<AppWindowBase> result = new ArrayList<AppWindowBase>();

        synchronized (windows) {
            for (AppWindowBase win : windows) {
                if (key.equals(win.getKey())) {
                    result.add(win);
                }
            }
        }

        return result;
    }


    /**
     * Get list of registered windows with given key
     *
     * @param key key of window to search
     * @param clazz class to resolve, class of determined windows will be assignable to this class
     * @return list of windows with given key or empty list
     * @see AppWindowBase#getKey()
     */
    public static <T extends AppWindowBase> List<T> getWindows(String key, Class<T> clazz) {
        List<T> winList = new ArrayList<T>();

        if ((key == null) || (clazz == null)) {
            return winList;
        }

        synchronized (windows) {
            for (AppWindowBase win : windows) {
                // The unchecked cast is backed by the isAssignableFrom test on the entry's runtime
                // class.
                if (key.equals(win.getKey()) && clazz.isAssignableFrom(win.getClass())) {
                    winList.add((T) win);
                }
            }
        }
        return winList;
    }


    public static <T extends AppWindowBase> T getWindow(String key, Class<T> clazz) {
        List<T> windows = getWindows(key, clazz);
        // Returns the first match in registration order, or null.
        return !windows.isEmpty() ? windows.get(0) : null;
    }


    public static <T extends AppWindowBase> T getWindow(String key) {
        List<AppWindowBase> windows = getWindows(key);
        // The cast to T is unchecked, so a wrong T only fails with ClassCastException where the
        // caller uses the result.
        return windows.isEmpty() ? null : (T) windows.get(0);
    }


    /**
     * Get the first registered window of the given class.
     */
    public static <T extends AppWindowBase> T getWindow(Class<T> clazz) {
        List<T> windows = getWindows(clazz);
        return !windows.isEmpty() ? windows.get(0) : null;
    }


    /**
     * Get list of all registered windows which can be assigned to given class
     */
    public static <T extends AppWindowBase> List<T> getWindows(Class<T> clazz) {
        List<T> winList = new ArrayList<T>();

        if (clazz == null) {
            return winList;
        }

        synchronized (windows) {
            for (AppWindowBase win : windows) {
                if (clazz.isAssignableFrom(win.getClass())) {
                    winList.add((T) win);
                }
            }
        }
        return winList;
    }


    public static <T extends AppWindowBase> List<T> getWindowsProvidingService(Class<? extends AppService> serviceClass) {
        List<T> winList = new ArrayList<T>();

        if (serviceClass == null) {
            return winList;
        }

        synchronized (windows) {
            for (AppWindowBase win : windows) {
                // A window is included when its getService returns a non-null result for the
                // class.
                if (win.getService(serviceClass) != null) {
                    winList.add((T) win);
                }
            }
        }
        return winList;
    }


    public static DockableComponent getComponentProvidingService(Class<? extends AppService> serviceClass) {
        List<DockableComponent> components = getComponentsProvidingService(serviceClass);
        return components.isEmpty() ? null : components.get(0);
    }


    public static List<DockableComponent> getComponentsProvidingService(Class<? extends AppService> serviceClass) {
        List<DockableComponent> result = new ArrayList<DockableComponent>();

        if (serviceClass == null) {
            return result;
        }

        synchronized (windows) {
            for (AppWindowBase win : windows) {
                // Only AbstractWindow entries have a dockable-component controller. Components are
                // collected only from windows that report the service themselves.
                if (win instanceof AbstractWindow && win.getService(serviceClass) != null) {
                    DockableComponentsController controller = ((AbstractWindow) win).getDockableComponentsController();
                    result.addAll(controller.getComponentsByService(serviceClass));
                }
            }
        }

        return result;
    }


    private static final ServiceResolver globalServiceResolver = new GlobalServiceResolver();

    /**
     * Delegates to the static global lookups, so resolution spans every registered window and
     * returns the first match in registration order.
     */
    private static class GlobalServiceResolver implements ServiceResolver {

        @Override
        public <T extends AppService> Iterable<T> getServices(Class<T> cl) {
            return WindowRegistry.getGlobalServices(cl);
        }


        public <T extends AppService> T getService(Class<T> cl) {
            return WindowRegistry.getGlobalService(cl);
        }


        public <T extends AppService> T getService(Class<T> cl, FunctionalJava.F<T, Boolean> filter) {
            return WindowRegistry.getGlobalService(cl, filter);
        }

    }


    public static ServiceResolver getGlobalServiceResolver() {
        return globalServiceResolver;
    }


    public static <T extends AppService> List<T> getGlobalServices(Class<T> serviceClass) {
        List<T> result = new ArrayList<T>();

        if (serviceClass == null) {
            return result;
        }

        synchronized (windows) {
            for (AppWindowBase win : windows) {
                // Concatenates the services of each window in registration order, and the services
                // of one window in the order that window yields them.
                for (T service : win.getServices(serviceClass)) {
                    result.add(service);
                }
            }
        }

        return result;
    }


    public static <T extends AppService> T getGlobalService(Class<T> serviceClass) {
        if (serviceClass == null) {
            return null;
        }

        synchronized (windows) {
            for (AppWindowBase win : windows) {
                T service = win.getService(serviceClass);
                if (service != null) {
                    return service;
                }
            }
        }

        return null;
    }


    public static <T extends AppService> T getGlobalService(Class<T> serviceClass, FunctionalJava.F<T, Boolean> filter) {
        if (serviceClass == null) {
            return null;
        }

        synchronized (windows) {
            for (AppWindowBase win : windows) {
                // The filter is passed on to each window's own getService. The first non-null
                // result wins.
                T service = win.getService(serviceClass, filter);
                if (service != null) {
                    return service;
                }
            }
        }

        return null;
    }


    public static AXml getPreferenceElement(AppWindow win, boolean create) {
        return getPreferenceElement(win.getKey(), create);
    }


    public static AXml getPreferenceElement(String windowKey, boolean create) {
        UserPreferences prefs = ApplicationSession.getSession().getUserPreferences();
        // Looks up the window element whose name attribute equals windowKey. If none exists and
        // create is true, a new window element is created and named. Otherwise the result may be
        // null.
        AXml prefElement = prefs.getXml().find("windowmanager.window@name", windowKey);
        if ((prefElement == null) && create) {
            prefElement = prefs.getXml().create("windowmanager.window<*>");
            prefElement.put("@name", windowKey);
        }
        return prefElement;
    }


    public static AXml getInstancePreferenceElement(String windowKey, int instanceNo, boolean create) {
        AXml windowPrefs = getPreferenceElement(windowKey, create);
        if (windowPrefs == null) {
            return null;
        }
        String instanceKey = "instances.instance<" + instanceNo + ">";
        // With create set, create is called for the instance path, and without it find is called.
        // If the window element is missing and create is false, the result is null.
        return create ? windowPrefs.create(instanceKey) : windowPrefs.find(instanceKey);
    }


    public static XmlIterator<AXml> getAllWindowPreferences() {
        UserPreferences prefs = ApplicationSession.getSession().getUserPreferences();
        return prefs.getXml().findAll("windowmanager.window");
    }


    private static final ThreadSafeListeners<AppWindowListener> listeners = new ThreadSafeListeners<AppWindowListener>("AppWindowListener");

    public static void addAppWindowListener(AppWindowListener listener) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("addAppWindowListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
        }
        listeners.addListener(listener);
    }


    public static void removeAppWindowListener(AppWindowListener listener) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("removeAppWindowListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
        }
        listeners.removeListener(listener);
    }


    public static void fireWinCreated(AppWindow win) {
        logger.fine("fireWinCreated: " + win);
        for (AppWindowListener listener : listeners) {
            listener.winCreated(win);
        }
    }


    /**
     * Every listener is asked even after one refuses, because &= evaluates both sides. For
     * example, answers true, false, true give false. With no listeners, the result is true.
     */
    public static boolean fireWinClosing(AppWindow win) {
        logger.fine("fireWinClosing: " + win);
        boolean result = true; // if no listener, allow closing
        for (AppWindowListener listener : listeners) {
            result &= listener.winClosing(win);
        }
        return result;
    }


    public static void fireWinClosed(AppWindow win) {
        logger.fine("fireWinClosed: " + win);
        for (AppWindowListener listener : listeners) {
            listener.winClosed(win);
        }
    }


    public static void fireTitleChanged(AppWindow win, String newTitle) {
        logger.fine("fireTitleChanged: " + win);
        for (AppWindowListener listener : listeners) {
            listener.titleChanged(win, newTitle);
        }
    }


    /**
     * Get instance count for windows with given key
     *
     * @param key key of window to get instance count
     * @return number of instances
     */
    public static int getInstanceCount(String key) {
        int count = 0;
        synchronized (windows) {
            for (AppWindowBase win : windows) {
                // Calls getKey().equals on each entry, so a null key argument counts nothing.
                if (win.getKey().equals(key)) {
                    count++;
                }
            }
        }
        return count;
    }


    /**
     * Get instance number for window instance with given window
     *
     * @param window window to get instance number for
     * @return number of windows with the same key registered before the given window
     */
    public static int getInstanceNumber(AppWindowBase window) {
        // Counts entries with the same key that were registered before this window, starting from
        // zero. For example, with the list A1, B, A2, window A2 gets 1. A window that is not
        // registered gets the count of all entries with its key.
        String key = window.getKey();
        int number = 0;
        synchronized (windows) {
            for (AppWindowBase win : windows) {
                if (win == window) {
                    break;
                }
                if (win.getKey().equals(key)) {
                    number++;
                }
            }
        }
        return number;
    }

}
