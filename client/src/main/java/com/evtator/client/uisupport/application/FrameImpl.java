/*
 * Wraps a JFrame as the top-level window of an AbstractWindow, supplying the Swing container,
 * bounds, menu bar and lifecycle hooks. The constructor creates the window listener through an
 * overridable factory method. init installs that listener with DO_NOTHING_ON_CLOSE, so the close
 * button reaches window.cancel() instead of hiding the frame. The listener passes window events
 * back to the AbstractWindow and pushes its selections into the application-wide selection set on
 * open and activation. Frames are not modal here: setModal is ignored and isModal reports false.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.DefaultSelectionSet;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/**
 * Implements JFrame as top-level window
 * <p>
 */
public class FrameImpl extends JFrame implements WindowImpl {

    protected final Logger logger;

    protected final AbstractWindow window;

    protected final WindowListener windowListener;

    public FrameImpl(AbstractWindow window) {
        logger = window.logger;
        this.window = window;
        // The window field must be assigned before this call, because listeners from
        // createWindowListener, including subclass overrides, read it. Since the field is final,
        // each frame gets exactly one listener, and init and dispose both use that same instance.
        this.windowListener = createWindowListener();
        // Set the window icon (not on Mac).
        // Use same icon as main application window.
        if (!AppEnvironment.isMacintosh()) {
            // The application's icon is reused so that frames match the main window; on Mac no
            // icon is set.
            setIconImage(AbstractUIApplication.getInstance().getAppIcon());
        }
    }

    /**
     * Subclasses override this to extend event handling. It runs inside the FrameImpl constructor,
     * before any subclass fields are initialised.
     */
    protected WindowListener createWindowListener() {
        return new WindowAdapterImpl();
    }

    @Override
    public void init() {
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(windowListener);
    }

    @Override
    public Rectangle getBoundsToSave() {
        return getBounds();
    }

    @Override
    public void dispose() {
        if (!window.isClosed()) {
            // The IllegalStateException only records the caller's stack trace in the log; dispose
            // still proceeds.
            logger.log(Level.WARNING, "Probably close(...) instead of dispose() should have been called.", new IllegalStateException());
        }

        removeWindowListener(windowListener);
        getContentPane().removeAll();
        // Swapping in a fresh JPanel drops the old glass pane, and anything attached to it, before
        // the frame is released.
        setGlassPane(new JPanel());
        super.dispose();
    }

    @Override
    public Window getWindowComponent() {
        return this;
    }

    @Override
    public Container getWindowContentPane() {
        return getContentPane();
    }

    @Override
    public AppWindowBase.WindowType getWindowType() {
        return AppWindowBase.WindowType.FRAME;
    }

    @Override
    public void setModal(boolean b) {
        // not used here
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public JMenuBar initMenu() {
        // The menu is built from the window key and its action controller. If the builder returns
        // null, the frame keeps its current menu bar and the caller receives null.
        JMenuBar menuBar = MenuBuilder.createMenu(window.getKey(), window.getWindowUIActionController());
        if (menuBar != null) {
            setJMenuBar(menuBar);
        }
        return menuBar;
    }

    @Override
    public JMenuBar rebuildMenu() {
        // Rebuilding runs initMenu again, which installs a new bar, and revalidate then lays it
        // out; a null result leaves the existing bar untouched.
        JMenuBar menuBar = initMenu();
        if (menuBar != null) {
            menuBar.revalidate();
        }
        return menuBar;
    }

    @Override
    public void refreshGUI() {
        getRootPane().revalidate();
        repaint();
    }

    protected class WindowAdapterImpl extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent we) {
            // Events that arrive while the AbstractWindow is closing or already disposed are
            // ignored, so cancel() is not triggered a second time during an ongoing close.
            if (window.isClosing || window.isDisposed()) {
                return;
            }
            logger.info("event: windowClosing '" + window.getKey() + "': " + window);
            window.cancel();
        }

        @Override
        public void windowClosed(WindowEvent we) {
            logger.info("event: windowClosed '" + window.getKey() + "': " + window);
            // A windowClosed event without a prior close of the AbstractWindow means the frame was
            // disposed directly; this is logged but not corrected.
            if (!window.isClosed()) {
                logger.log(Level.WARNING, "windowClosed() called, but close method of window " + window.getKey() + " was not yet called", new IllegalStateException());
            }
        }

        @Override
        public void windowOpened(WindowEvent e) {
            if (window.isClosing || window.isDisposed()) {
                return;
            }
            logger.info("event: windowOpened '" + window.getKey() + "': " + window);
            setGlobalSelection();
        }

        private void setGlobalSelection() {
            // update global selection set
            DefaultSelectionSet globalSelection = AbstractApplication.getInstance().getSelections();
            globalSelection.putAll(window.getSelections());
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
            if (window.isClosing || window.isDisposed()) {
                return;
            }
            logger.fine("event: windowDeactivated '" + window.getKey() + "': " + window);
            MacUIUtilities.windowDeactivated(window.getAppWindowAdapter(), getRootPane());
        }

        @Override
        public void windowActivated(WindowEvent e) {
            if (window.isClosing || window.isDisposed()) {
                return;
            }
            logger.fine("event: windowActivated '" + window.getKey() + "': " + window);
            setGlobalSelection();
            MacUIUtilities.windowActivated(window.getAppWindowAdapter(), getRootPane());
        }
    }
}
