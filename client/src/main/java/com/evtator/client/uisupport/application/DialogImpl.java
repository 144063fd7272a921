/*
 * Wraps a modal JDialog as the top-level window of an AbstractWindow: the AbstractWindow holds the
 * logic, and this class supplies the Swing container, bounds and lifecycle hooks. The static
 * create method picks the constructor that matches the owner type. init must run before the dialog
 * is used, so that the close button is routed through the window listener. That listener passes
 * window events back to the AbstractWindow: it cancels the window on a close request and copies
 * its selections into the application-wide selection set on open and activation. dispose expects
 * the AbstractWindow to be closed first and logs a warning otherwise.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.DefaultSelectionSet;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JMenuBar;

/**
 * Implements JDialog as top-level window
 * <p>
 */
public class DialogImpl extends JDialog implements WindowImpl {

    protected final Logger logger;

    protected final AbstractWindow window;

    private final WindowAdapterImpl windowListener;

    public DialogImpl(AbstractWindow window, Frame owner) {
        super(owner);
        // The logger is assigned before setModal(true) below because the overridden setModal logs
        // through it when document modality cannot be set.
        logger = window.logger;
        this.window = window;
        this.windowListener = new WindowAdapterImpl();
        setModal(true);
        // A palette-window owner floats above other windows, so the dialog is kept on top too;
        // otherwise it could sit hidden behind its owner.
        if (AbstractWindow.isPaletteWindow(owner)) {
            setAlwaysOnTop(true);
        }
    }

    public DialogImpl(AbstractWindow window, Dialog owner) {
        super(owner);
        logger = window.logger;
        this.window = window;
        this.windowListener = new WindowAdapterImpl();
        setModal(true);
        if (AbstractWindow.isPaletteWindow(owner)) {
            setAlwaysOnTop(true);
        }
    }

    /**
     * A null owner takes the Frame branch, because casting null is allowed and JDialog accepts a
     * null Frame owner. Any other Window subtype is rejected with an IllegalArgumentException.
     */
    public static DialogImpl create(AbstractWindow window, Window owner) {
        if (owner instanceof Frame || owner == null) {
            return new DialogImpl(window, (Frame) owner);
        } else if (owner instanceof Dialog) {
            return new DialogImpl(window, (Dialog) owner);
        } else {
            throw new IllegalArgumentException("owner must be either Frame or Dialog: " + owner.getClass());
        }
    }

    /**
     * Override parent setter method to set correct modality
     *
     * @see java.awt.Dialog#setModal(boolean)
     */
    @Override
    public void setModal(boolean b) {
        // Document modality blocks only the windows that share this dialog's root owner. If the
        // platform silently ignores the request, the check below turns that into an exception. The
        // catch then falls back to the older setModal API, which makes the dialog modal with the
        // default modality type instead.
        if (b) {
            try {
                setModalityType(ModalityType.DOCUMENT_MODAL);
                if (getModalityType() != ModalityType.DOCUMENT_MODAL) {
                    // setModalityType might not fail if not supported on current platform
                    throw new Exception("Modality type could not be set");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to set dialog modality", e);
                // Try the old API as a fall-back
                super.setModal(true);
            }
        } else {
            super.setModal(false);
        }
    }

    @Override
    public void init() {
        // With DO_NOTHING_ON_CLOSE the close button only fires windowClosing, so a close request
        // goes through window.cancel() in the listener rather than Swing hiding the dialog.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(windowListener);
        window.installCloseByESC();
    }

    @Override
    public Rectangle getBoundsToSave() {
        return getBounds();
    }

    @Override
    public void dispose() {
        if (!window.isClosed()) {
            // The IllegalStateException is never thrown; it only puts the caller's stack trace
            // into the log.
            logger.log(Level.WARNING, "Probably close(...) instead of dispose() should have been called.", new IllegalStateException());
        }

        // The listener and the content components are detached from this dialog before
        // super.dispose() releases its native resources.
        removeWindowListener(windowListener);
        getContentPane().removeAll();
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
        return AppWindowBase.WindowType.DIALOG;
    }

    @Override
    public javax.swing.JMenuBar initMenu() {
        // nothing todo here so far
        return null;
    }

    @Override
    public javax.swing.JMenuBar rebuildMenu() {
        // nothing todo here so far
        return null;
    }

    @Override
    public void setExtendedState(int state) {
        // Dialogs have no extended state, and both accessors throw, so code that handles any
        // WindowImpl has to avoid them when getWindowType() returns DIALOG.
        throw new UnsupportedOperationException("DialogImpl.jave does not support setExtendedState");
    }

    @Override
    public int getExtendedState() {
        throw new UnsupportedOperationException("DialogImpl.jave does not support getExtendedState");
    }

    @Override
    public void refreshGUI() {
        getRootPane().revalidate();
        repaint();
    }

    protected class WindowAdapterImpl extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent we) {
            // Events that arrive while the AbstractWindow is already closing or disposed are
            // ignored; without this guard, a close request during an ongoing close would call
            // cancel() again.
            if (window.isClosing || window.isDisposed()) {
                return;
            }
            logger.info("event: windowClosing '" + window.getKey() + "': " + window);

            window.cancel();
        }

        @Override
        public void windowClosed(WindowEvent we) {
            logger.info("event: windowClosed '" + window.getKey() + "': " + window);
            // If windowClosed arrives while the AbstractWindow still reports itself as not closed,
            // the dialog was disposed without going through the window's close method; this case
            // is only logged.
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
            MacUIUtilities.activateApplication();
        }

        private void setGlobalSelection() {
            // update global selection set
            DefaultSelectionSet globalSelection = AbstractApplication.getInstance().getSelections();
            // The window's selections are merged into the application-wide selection set on every
            // open and activation, but not on deactivation.
            globalSelection.putAll(window.getSelections());
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
            if (window.isClosing || window.isDisposed()) {
                return;
            }
            logger.fine("event: windowDeactivated '" + window.getKey() + "': " + window);
            // Deactivation only notifies the platform helper and leaves the global selection set
            // as it is.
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
