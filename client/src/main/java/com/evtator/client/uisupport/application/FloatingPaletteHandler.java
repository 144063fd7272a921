package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.AppEnvironment;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the floating palettes (always on top) of the application out of the way of other
 * applications: when the application loses the activation to another one its visible palettes
 * are hidden, and shown again when one of its windows is activated. On macOS each palette
 * follows the activation of the application by itself.
 */
public class FloatingPaletteHandler {

    /** A floating palette window. */
    public interface Palette extends WindowImpl {
        /** Called (in the EDT) after a dialog owned by the palette was opened. */
        void dialogOpened(Window dialog);
    }

    /**
     * Shared instance. The lists are unsynchronized; the listener callbacks arrive on the event
     * dispatch thread.
     */
    private static final FloatingPaletteHandler instance = new FloatingPaletteHandler();

    private final List<Window> windows = new ArrayList<Window>();
    private final List<Window> hiddenPalettes = new ArrayList<Window>();
    private final ActivationListener listener = new ActivationListener();

    public static FloatingPaletteHandler getInstance() {
        return instance;
    }

    /** Watches the activation of the window (a palette or another window of the application). */
    public void add(Window window) {
        // A repeated add is ignored, so the listener is attached only once per window.
        if (!windows.contains(window)) {
            windows.add(window);
            window.addWindowListener(listener);
        }
    }

    /** The application lost the activation: hide its visible palettes. */
    void applicationDeactivated() {
        if (AppEnvironment.isMacintosh()) {
            return;
        }
        // A second deactivation does not add entries twice, because hidden palettes are no longer
        // visible.
        for (Window window : windows) {
            if (window instanceof Palette && window.isVisible()) {
                hiddenPalettes.add(window);
                window.setVisible(false);
            }
        }
    }

    /** A window of the application was activated: show the palettes hidden before. */
    void applicationActivated() {
        // The list is copied and cleared first, so each palette is shown again at most once per
        // deactivation.
        List<Window> palettes = new ArrayList<Window>(hiddenPalettes);
        hiddenPalettes.clear();
        for (Window palette : palettes) {
            // Palettes disposed in the meantime are skipped.
            if (palette.isDisplayable()) {
                // The reshown palette must not take focus from the window that was just activated.
                palette.setAutoRequestFocus(false);
                palette.setVisible(true);
            }
        }
    }

    private final class ActivationListener extends WindowAdapter {
        @Override
        public void windowActivated(WindowEvent e) {
            applicationActivated();
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
            // no opposite window: the activation went to another application
            if (e.getOppositeWindow() == null) {
                applicationDeactivated();
            }
        }

        @Override
        public void windowClosed(WindowEvent e) {
            // Closed windows leave both lists and stop being watched.
            Window window = e.getWindow();
            window.removeWindowListener(this);
            windows.remove(window);
            hiddenPalettes.remove(window);
        }
    }
}
