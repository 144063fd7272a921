/*
 * Tracks which application window was activated last and relays application-wide definition and
 * content changes to every registered main window. The single instance is built when the class
 * loads and is refused in headless mode. One internal listener is attached to each window passed
 * to addWindow; it records the last activated window and main window, and it forwards activation
 * and deactivation events to listeners added through addWindowListener. Change notifications from
 * ApplicationDefListener run on the event dispatch thread, and the caller waits until every
 * AppWindow from WindowRegistry has been notified. Static helpers scan Frame.getFrames() and
 * owned-window trees for the active window, for a visible main window, or to log the whole
 * hierarchy.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationDefListener;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Manage open windows/dialogs. Register window state listeners, notify windows on
 * application notifications like window definition or content changes.
 */
public final class WindowManager implements ApplicationDefListener {

    private static final Logger logger = Logger.getLogger(WindowManager.class.getName());

    private static final WindowManager instance;

    static {
      // The check runs during class initialization, so the first use of WindowManager in headless
      // mode fails with ExceptionInInitializerError, and any later use fails with
      // NoClassDefFoundError.
      if (AppEnvironment.isHeadless()) {
          throw new IllegalStateException("Attempt to access WindowManager in headless mode");
      }
      instance = new WindowManager();
    }

    /**
     * Singleton access
     */
    public static WindowManager getInstance() {
        return instance;
    }


    /**
     * A single shared listener instance is used, so removeWindow detaches exactly the listener
     * that addWindow attached.
     */
    private WindowListener windowListener = new MyWindowListener();
    /**
     * Read by index from the window event callbacks. Listeners receive events in the order they
     * were added.
     */
    private List<WindowListener> forwardWindowListeners = new ArrayList<WindowListener>();

    /**
     * Set only when an activated window resolves to a main AppWindow. It is cleared on
     * windowClosed, or lazily in its getter once the window reports that it is closed.
     */
    private AppWindow lastActivatedMainWindow; // last activated, already known AppWindow
    private Window lastActivatedWindow; // filled for all activated windows


    private WindowManager() {
        logger.info("WindowManager installed");
    }

    /**
     * No AbstractWindow wrapper.
     *
     * @return the tracked last activated main window (not dialog or internal frame), or <code>null</code> if
     *         it has been closed.
     */
    public AppWindow getLastActivatedMainWindow() {
        // This lazy reset also covers windows whose close event never reached MyWindowListener,
        // for example windows never passed to addWindow.
        if (lastActivatedMainWindow != null && lastActivatedMainWindow.isClosed()) {
            lastActivatedMainWindow = null;
        }
        return lastActivatedMainWindow;
    }


    /**
     * @return the last activated window of any kind (e.g. dialog, frame, internal frame).
     */
    public Window getLastActivatedWindow() {
        return lastActivatedWindow;
    }


    /**
     * Notify all main window about some changes in the dialog definitions.
     */
    public void windowDefinitionsChanged() {
        // Runs directly when already on the dispatch thread, because SwingUtilities.invokeAndWait
        // throws an Error if it is called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            iWindowDefinitionsChanged();
        } else {
            Runnable ra = new Runnable() {
                @Override
                public void run() {
                    iWindowDefinitionsChanged();
                }
            };
            try {
                // Blocks the calling thread until every window has been notified. An interruption,
                // or an exception thrown by a window during notification, is caught and dropped
                // here.
                SwingUtilities.invokeAndWait(ra);
            } catch (Exception e) {
            }
        }
    }

    private void iWindowDefinitionsChanged() {
        // getAppWindows returns a copy, so windows that register or deregister while a
        // notification is running do not disturb this loop.
        for (AppWindow window : WindowRegistry.getAppWindows()) {
            logger.info("windowDefinitionsChanged --> notify " + window);
            // When AbstractWindow.cast yields a wrapper, the change arrives as an ApplicationEvent
            // with a key. Otherwise the AppWindow's own callback is invoked.
            AbstractWindow abstractWindow = AbstractWindow.cast(window);
            if (abstractWindow != null) {
                abstractWindow.applicationEvent(new ApplicationEvent(this, ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED));
            } else {
                window.windowDefinitionsChanged();
            }
        }
    }


    /**
     * Notify all main windows to update their content.
     */
    public void windowContentChanged() {
        if (SwingUtilities.isEventDispatchThread()) {
            iWindowContentChanged();
        } else {
            Runnable ra = new Runnable() {
                @Override
                public void run() {
                    iWindowContentChanged();
                }
            };
            try {
                SwingUtilities.invokeAndWait(ra);
            } catch (Exception e) {
            }
        }
    }

    private void iWindowContentChanged() {
        for (AppWindow window : WindowRegistry.getAppWindows()) {
            logger.info("windowContentChanged --> notify " + window);
            AbstractWindow abstractWindow = AbstractWindow.cast(window);
            if (abstractWindow != null) {
                abstractWindow.applicationEvent(new ApplicationEvent(this, ApplicationEventKey.WINDOW_CONTENT_CHANGED));
            } else {
                window.windowContentChanged();
            }
        }
    }


    /**
     * Return the active window.
     */
    public static Window getActiveWindow() {
        // Each top-level frame is searched depth-first through its owned windows. A frame is
        // tested before its dialogs, and the first match is returned. The result is null when no
        // window of the application is active, for example while another application has focus.
        Frame[] frames = Frame.getFrames();

        for (int i = 0; i < frames.length; i++) {
            Window w = getActiveOwnedWindow(frames[i]);
            if (w != null) {
                logger.fine("getActiveWindow(): found instance of " + w.getClass().getName());
                return w;
            }
        }
        logger.warning("getActiveWindow(): no active window found!");
        return null;
    }


    /**
     * A window counts as active only if it is active, displayable and visible at the same time.
     * Otherwise the owned windows are searched recursively, and the first active one is returned.
     */
    private static Window getActiveOwnedWindow(Window w) {
        if (w.isActive() && w.isDisplayable() && w.isVisible()) {
            return w;
        }

        Window[] owned = w.getOwnedWindows();

        for (int i = 0; i < owned.length; i++) {
            Window ow = getActiveOwnedWindow(owned[i]);
            if (ow != null) {
                return ow;
            }
        }
        return null;
    }


    /**
     * Return any visible Swing-based main window.
     */
    public static AppWindowBase getAnyVisibleMainWindow() {
        // Only frames are scanned, so dialogs are never returned. A frame qualifies only if the
        // registry maps it to a FRAME-type main window that is not closed.
        for (Frame frame : Frame.getFrames()) {
            if (frame.isDisplayable() && frame.isVisible()) {
                AppWindowBase appWindow = WindowRegistry.resolve(frame);
                if ((appWindow != null) && (appWindow.getWindowType() == AppWindowBase.WindowType.FRAME) && appWindow.isMainWindow() && !appWindow.isClosed()) {
                    return appWindow;
                }
            }
        }

        logger.warning("getAnyVisibleMainWindow(): no window found!");
        return null;
    }


    @Override
    public void applicationDefChanged() {
        logger.info("application definitions have changed");
        windowDefinitionsChanged();
    }

    @Override
    public void dialogsChanged() {
        logger.info("window and dialog definitions have changed");
        windowDefinitionsChanged();
    }

    /**
     * A locale change triggers no window notification here.
     */
    @Override
    public void localeChanged(Locale locale) {
    }

    @Override
    public void contentChanged() {
        logger.info("window content has changed");
        windowContentChanged();
    }

    /**
     * Convenient method to add the internal window listener to the window.
     */
    public void addWindow(Window w) {
        // Activation tracking and event forwarding only see windows that have been passed to this
        // method.
        w.addWindowListener(windowListener);
    }


    public void removeWindow(Window w) {
        w.removeWindowListener(windowListener);
    }

    public void addWindowListener(WindowListener listener) {
        forwardWindowListeners.add(listener);
    }

    public void removeWindowListener(WindowListener listener) {
        forwardWindowListeners.remove(listener);
    }

    /**
     * An own internal listener to get informed over all application's windows and their state.
     */
    private class MyWindowListener extends WindowAdapter {

        /**
         * Any activated window is recorded. The main-window field changes only when the window
         * resolves to a main AppWindow, so activating a dialog keeps the previous main window.
         */
        @Override
        public void windowActivated(WindowEvent e) {
            logger.fine("WindowManager: forward window activation event");
            lastActivatedWindow = e.getWindow();
            AppWindow appWindow = WindowRegistry.resolveAppWindow(lastActivatedWindow);
            if ((appWindow != null) && appWindow.isMainWindow()) {
                lastActivatedMainWindow = appWindow;
            }
            for (int i = 0; i < forwardWindowListeners.size(); i++) {
                WindowListener listener = forwardWindowListeners.get(i);
                listener.windowActivated(e);
            }
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
            logger.fine("WindowManager: forward window deactivation event: " + e.getWindow().getClass());
            for (int i = 0; i < forwardWindowListeners.size(); i++) {
                WindowListener listener = forwardWindowListeners.get(i);
                listener.windowDeactivated(e);
            }
        }

        /**
         * References are cleared by identity with the closed AWT window. Close events are not
         * forwarded to the listeners.
         */
        @Override
        public void windowClosed(WindowEvent e) {
            if (lastActivatedWindow == e.getWindow()) {
                lastActivatedWindow = null;
            }
            if ((lastActivatedMainWindow != null) && (lastActivatedMainWindow.getWindowComponent() == e.getWindow())) {
                lastActivatedMainWindow = null;
            }
        }
    }

    /**
     * Each top-level frame is logged, then its owned windows, indented by two more spaces at each
     * ownership level.
     */
    public void logWindowHierarchy() {
        Frame[] allFrames = Frame.getFrames();
        if (allFrames != null) {
            for (int i = 0; i < allFrames.length; i++) {
                logger.info("Frame '" + allFrames[i].getTitle() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                logOwnedWindows(allFrames[i], "  "); //$NON-NLS-1$
            }
        }
    }


    private void logOwnedWindows(Window w, String indent) {
        Window[] ownedWindows = w.getOwnedWindows();
        if (ownedWindows == null) {
            return;
        }
        for (int i = 0; i < ownedWindows.length; i++) {
            logger.info(indent + toString(ownedWindows[i]));
            logOwnedWindows(ownedWindows[i], indent + "  "); //$NON-NLS-1$
        }
    }


    /**
     * Produces the label used in the hierarchy log: frames and dialogs by their title, any other
     * window by its class name.
     */
    private String toString(Window w) {
        if (w instanceof Frame) {
            return "Frame '" + ((Frame) w).getTitle() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        } else if (w instanceof Dialog) {
            return "Dialog '" + ((Dialog) w).getTitle() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return "Window (" + w.getClass().getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
