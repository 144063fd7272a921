package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.MouseInputAdapter;

/**
 * Static helpers for Swing: EDT invocation, popup menus, key bindings, fonts and small dialogs.
 */
public final class UIUtilities {
    private static final Logger logger = Logger.getLogger(UIUtilities.class.getName());

    /** Files larger than this are not accepted by {@link #checkFileSizes(FileBase[])}. */
    static final long MAX_FILE_SIZE = 2L * 1024 * 1024 * 1024;

    /** Menu items per (sub)menu in {@link #fillMenu(ApplicationSession, JMenu, List)}. */
    static final int MAX_MENU_ITEMS = 30;

    /** A runnable that may throw. */
    public interface RunnableEx {
        void run() throws Exception;
    }

    private UIUtilities() {
    }

    /** Runs the runnable in the EDT and waits; runs it directly when already in the EDT. */
    public static void invokeAndWait(Runnable runnable) {
        // SwingUtilities.invokeAndWait must not be called from the event dispatch thread, so the
        // runnable runs directly there.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the checked exception is turned into an unchecked
            // one.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw unchecked(e.getCause());
        }
    }

    /** Runs the task in the EDT and returns its result; a checked exception is rethrown unchecked. */
    public static <T> T invokeAndWait(Task<T> task) {
        try {
            return invokeAndWaitEx(task);
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    public static void invokeAndWaitEx(final RunnableEx runnable) throws Exception {
        invokeAndWaitEx(new Task<Void>() {
            public Void run() throws Exception {
                runnable.run();
                return null;
            }
        });
    }

    /** Runs the task in the EDT and returns its result; any exception of the task is rethrown as is. */
    public static <T> T invokeAndWaitEx(final Task<T> task) throws Exception {
        // SwingUtilities.invokeAndWait must not be called from the event dispatch thread, so the
        // task runs directly there.
        if (SwingUtilities.isEventDispatchThread()) {
            return task.run();
        }
        // The result and the exception leave the anonymous runnable through these one-element
        // arrays. Catching inside keeps a checked exception from being wrapped in
        // InvocationTargetException, so it is rethrown as is.
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        result[0] = task.run();
                    } catch (Exception e) {
                        error[0] = e;
                    }
                }
            });
        } catch (InvocationTargetException e) {
            // Only an Error gets here, because the runnable catches every Exception itself.
            throw unchecked(e.getCause());
        }
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Queues the runnable in the EDT without waiting. */
    public static void invokeNoWait(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    /** Runs the runnable in the EDT after delayMs milliseconds. */
    public static void invokeNoWait(final Runnable runnable, int delayMs) {
        if (delayMs <= 0) {
            invokeNoWait(runnable);
            return;
        }
        // The Timer fires on the event dispatch thread, and only once because repeats are off.
        Timer timer = new Timer(delayMs, e -> runnable.run());
        timer.setRepeats(false);
        timer.start();
    }

    public static void invokeNoWait(Task<?> task) {
        invokeNoWait(task, 0);
    }

    /** Runs the task in the EDT after delayMs milliseconds; an exception of the task is logged. */
    public static void invokeNoWait(final Task<?> task, int delayMs) {
        invokeNoWait(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "task failed in EDT", e);
                }
            }
        }, delayMs);
    }

    /**
     * Returns rather than throws, so callers write "throw unchecked(..)". An Error is thrown here
     * directly instead of being wrapped.
     */
    private static RuntimeException unchecked(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }

    /** True for the context menu gesture of the platform. */
    public static boolean isPopupEvent(MouseEvent e) {
        if (e.isPopupTrigger()) {
            return true;
        }
        return AppEnvironment.isMacintosh() && MacUIUtilities.isPopupEvent(e);
    }

    /** True for a click that adds or removes one item from a selection (command on macOS, control elsewhere). */
    public static boolean isSelectionToggleEvent(MouseEvent e) {
        return AppEnvironment.isMacintosh() ? e.isMetaDown() : e.isControlDown();
    }

    /**
     * Shows the popup at x, y of the invoker, moved so that it stays within the screen of the invoker.
     */
    public static void showPopupMenu(JPopupMenu menu, Component invoker, int x, int y) {
        // Without a screen location the point cannot be converted, so the popup is shown
        // unadjusted.
        if (!invoker.isShowing()) {
            menu.show(invoker, x, y);
            return;
        }
        Dimension size = menu.getPreferredSize();
        Point p = new Point(x, y);
        SwingUtilities.convertPointToScreen(p, invoker);
        Rectangle screen = getScreenBounds(invoker.getGraphicsConfiguration());
        // Clamps the popup into the usable screen. Example: screen x 0, width 1920, menu width
        // 200, p.x 1850 gives 1720. A menu wider than the screen starts at screen.x.
        p.x = Math.max(screen.x, Math.min(p.x, screen.x + screen.width - size.width));
        p.y = Math.max(screen.y, Math.min(p.y, screen.y + screen.height - size.height));
        SwingUtilities.convertPointFromScreen(p, invoker);
        menu.show(invoker, p.x, p.y);
    }

    /** Usable bounds of the screen (without task bar and menu bar). */
    static Rectangle getScreenBounds(GraphicsConfiguration gc) {
        Rectangle bounds = gc.getBounds();
        // Example: 1080 high with a 40 pixel task bar at the bottom gives a usable height of 1040.
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        return new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
                bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
    }

    /** Binds the key stroke to the action for the whole window of the root pane. */
    public static void setupWindowKeybordAction(JRootPane rootPane, KeyStroke keyStroke, String actionName, Action action) {
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, actionName);
        rootPane.getActionMap().put(actionName, action);
    }

    /**
     * Binds the typed character with the modifiers to the action for the whole window. Shift is
     * ignored, as the character already shows it (e.g. '+' on keyboards where it needs Shift).
     */
    public static void setupWindowKeyboardAction(JRootPane rootPane, char key, int modifiers, Action action) {
        Object name = action.getValue(Action.NAME);
        // Without a NAME the name is built from the key, e.g. '+' with modifiers 128 gives
        // "key-+-128". Both strokes below share it.
        String actionName = name != null ? name.toString() : "key-" + key + "-" + modifiers;
        setupWindowKeybordAction(rootPane, KeyStroke.getKeyStroke(Character.valueOf(key), modifiers), actionName, action);
        setupWindowKeybordAction(rootPane, KeyStroke.getKeyStroke(Character.valueOf(key), modifiers | InputEvent.SHIFT_DOWN_MASK),
                actionName, action);
    }

    /** Binds the key stroke to the action while the component or one of its children has the focus. */
    public static void setupComponentKeybordAction(JComponent component, KeyStroke keyStroke, String actionName, Action action) {
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, actionName);
        component.getActionMap().put(actionName, action);
    }

    /** Disables the key stroke for the component only (the shared look-and-feel bindings stay untouched). */
    public static void removeKeyBinding(JComponent component, KeyStroke keyStroke) {
        int[] conditions = {JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, JComponent.WHEN_IN_FOCUSED_WINDOW};
        for (int condition : conditions) {
            InputMap map = component.getInputMap(condition);
            // InputMap.get also looks in the parent (shared) map. "none" is only put into the
            // component's own map, where it shadows that entry, and only when a binding exists.
            if (map.get(keyStroke) != null) {
                map.put(keyStroke, "none");
            }
        }
    }

    public static void removeKeyBindings(JComponent component, KeyStroke... keyStrokes) {
        for (KeyStroke keyStroke : keyStrokes) {
            removeKeyBinding(component, keyStroke);
        }
    }

    /** Readable text of a key stroke, e.g. "Ctrl+Shift+F". */
    public static String getKeyStrokeText(KeyStroke keyStroke) {
        String modifiers = KeyEvent.getModifiersExText(keyStroke.getModifiers());
        String key = keyStroke.getKeyCode() != KeyEvent.VK_UNDEFINED
                ? KeyEvent.getKeyText(keyStroke.getKeyCode()) : String.valueOf(keyStroke.getKeyChar());
        // Without modifiers only the key is shown, e.g. "F5".
        return modifiers.isEmpty() ? key : modifiers + "+" + key;
    }

    /** The configuration to create a dialog with on the screen of its owner (null without owner). */
    public static GraphicsConfiguration getGraphicsConfiguration(Window owner) {
        return owner != null ? owner.getGraphicsConfiguration() : null;
    }

    /** Centers the window on the parent, or on the screen without a showing parent, keeping it on screen. */
    public static void centerOnParentComponent(Window window, Component parent) {
        if (parent == null || !parent.isShowing()) {
            WindowUtils.centerWindow(window);
        } else {
            window.setLocationRelativeTo(parent);
        }
        // Centering on a parent near the screen edge can push the window partly off screen.
        WindowUtils.moveWindowToVisibleArea(window, 0);
    }

    /** Marks the window of the component as (un)modified and sets its title. */
    public static void setContentModified(Component component, boolean modified, String title) {
        JRootPane rootPane = component instanceof JRootPane ? (JRootPane) component : SwingUtilities.getRootPane(component);
        if (rootPane != null) {
            // Set before the title check, so the flag changes even when the title is null.
            rootPane.putClientProperty("Window.documentModified", Boolean.valueOf(modified));
        }
        if (title == null) {
            return;
        }
        Window window = component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
        if (window instanceof java.awt.Frame) {
            ((java.awt.Frame) window).setTitle(title);
        } else if (window instanceof java.awt.Dialog) {
            ((java.awt.Dialog) window).setTitle(title);
        }
    }

    /** Passes the mouse events of the component on to its parent (e.g. for dragging or selecting by a label). */
    public static void addMouseEventForwarder(final JComponent component) {
        MouseInputAdapter forwarder = new MouseInputAdapter() {
            private void forward(MouseEvent e) {
                Container parent = component.getParent();
                if (parent != null) {
                    // Converted so the coordinates are relative to the parent and not to the
                    // component.
                    parent.dispatchEvent(SwingUtilities.convertMouseEvent(component, e, parent));
                }
            }

            public void mouseClicked(MouseEvent e) { forward(e); }
            public void mousePressed(MouseEvent e) { forward(e); }
            public void mouseReleased(MouseEvent e) { forward(e); }
            public void mouseEntered(MouseEvent e) { forward(e); }
            public void mouseExited(MouseEvent e) { forward(e); }
            public void mouseDragged(MouseEvent e) { forward(e); }
            public void mouseMoved(MouseEvent e) { forward(e); }
        };
        component.addMouseListener(forwarder);
        component.addMouseMotionListener(forwarder);
    }

    /**
     * Updates the tooltip of a component in a scroll pane when it scrolls under the resting mouse
     * (Swing only updates it on mouse moves).
     */
    public static void fixTooltipsForScrolledComponent(final JComponent component) {
        listenToViewport(component);
        component.addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
                listenToViewport(component);
            }
        });
    }

    /** Sends a mouse move to the component when the viewport it is in scrolls (once per viewport). */
    private static void listenToViewport(final JComponent component) {
        Container parent = component.getParent();
        // The client property holds the viewport already listened to, so a parent change back to
        // the same viewport adds no second listener.
        if (parent instanceof JViewport && component.getClientProperty("tooltipFix") != parent) {
            component.putClientProperty("tooltipFix", parent);
            ((JViewport) parent).addChangeListener(ce -> {
                // Null when the mouse is not over the component. The synthetic move lets the
                // tooltip be recomputed for what is now under the mouse.
                Point mouse = component.getMousePosition();
                if (mouse != null) {
                    component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_MOVED,
                            System.currentTimeMillis(), 0, mouse.x, mouse.y, 0, false));
                }
            });
        }
    }

    public static void initIconButton(JButton button) {
        if (AppEnvironment.isMacintosh()) {
            MacUIUtilities.initIconButton(button);
        } else {
            // Zero margin keeps the button as small as its icon.
            button.setMargin(new Insets(0, 0, 0, 0));
        }
    }

    public static void initTextButton(JButton button) {
        MacUIUtilities.initTextButton(button);
    }

    public static Font getMonospacedFont() {
        return new Font(Font.MONOSPACED, Font.PLAIN, getSystemFontSize());
    }

    public static Font getSmallMonospacedFont() {
        // Two points smaller than the label font.
        return new Font(Font.MONOSPACED, Font.PLAIN, getSystemFontSize() - 2);
    }

    public static Font getSmallSystemFont() {
        Font font = UIManager.getFont("Label.font");
        // Two points smaller than the label font, or 10 points when the look and feel has none.
        return font != null ? font.deriveFont(font.getSize2D() - 2) : new Font(Font.DIALOG, Font.PLAIN, 10);
    }

    private static int getSystemFontSize() {
        Font font = UIManager.getFont("Label.font");
        return font != null ? font.getSize() : 12;
    }

    /** Opens activated links of the pane in the browser of the system. */
    public static void addHyperLinkListener(JEditorPane editorPane) {
        editorPane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                try {
                    // Failures are only logged, and the user gets no message.
                    Desktop.getDesktop().browse(URI.create(e.getURL().toExternalForm()));
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Could not open link " + e.getURL(), ex);
                }
            }
        });
    }

    /** Opens the file with the application the system associates with it. */
    public static void launchFile(FileBase file) throws IOException {
        if (!Desktop.isDesktopSupported()) {
            throw new IOException("Opening files is not supported on this system: " + file.getPath());
        }
        Desktop.getDesktop().open(new File(file.getPath()));
    }

    /**
     * Returns the files not larger than the size limit. If some are larger the user is told and
     * may cancel: then null is returned.
     */
    public static FileBase[] checkFileSizes(FileBase[] files) {
        List<FileBase> accepted = new ArrayList<FileBase>();
        StringBuilder tooLarge = new StringBuilder();
        for (FileBase file : files) {
            // A file of exactly the limit is accepted.
            if (file.length() > MAX_FILE_SIZE) {
                tooLarge.append('\n').append(file.getName());
            } else {
                accepted.add(file);
            }
        }
        // When headless no one is asked, and the large files are dropped silently.
        if (tooLarge.length() > 0 && !AppEnvironment.isHeadless()) {
            // The shift turns bytes into megabytes: 2 GiB gives 2048 MB.
            String message = "These files are larger than " + (MAX_FILE_SIZE >> 20) + " MB and are left out:" + tooLarge;
            // On cancel null is returned, so callers must handle null apart from an empty array.
            if (!DialogFactory.showWarningCancelDialog("Files too large", message, null)) {
                return null;
            }
        }
        return accepted.toArray(new FileBase[accepted.size()]);
    }

    /** Shows the text pane in a non-modal dialog whose size is kept in prefXml. */
    public static void showDebugDialog(JTextPane textPane, final AXml prefXml, String title, Window owner) {
        final JDialog dialog = new JDialog(owner, title);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().add(new JScrollPane(textPane));
        // Defaults to 800 by 600 when no size is kept yet.
        dialog.setSize(prefXml.getAttrInt("width", 800), prefXml.getAttrInt("height", 600));
        dialog.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // Every resize writes both attributes into prefXml.
                prefXml.setAttr("width", dialog.getWidth());
                prefXml.setAttr("height", dialog.getHeight());
            }
        });
        centerOnParentComponent(dialog, owner);
        dialog.setVisible(true);
    }

    /** Scrolls the enclosing scroll panes so that the component of the widget is visible. */
    public static void scrollWidgetToVisible(XMLWidget widget) {
        JComponent component = widget.getSwingComponent();
        if (component != null) {
            // The rectangle is in the component's own coordinates, covering all of it.
            component.scrollRectToVisible(new Rectangle(0, 0, component.getWidth(), component.getHeight()));
        }
    }

    /** True if the component is showing and a part of it is not hidden by a scroll pane or split pane. */
    public static boolean isVisible(Component component) {
        if (!component.isShowing()) {
            return false;
        }
        // A showing component that is not a JComponent always counts as visible.
        return !(component instanceof JComponent) || !((JComponent) component).getVisibleRect().isEmpty();
    }

    /** Fixes the size of the component. */
    public static void setComponentSize(JComponent component, Dimension size) {
        component.setMinimumSize(size);
        component.setPreferredSize(size);
        component.setMaximumSize(size);
    }

    public static void setNonfocusableRec(JComponent component) {
        component.setFocusable(false);
        // Only JComponent children are followed, so AWT children keep their focusability.
        for (Component child : component.getComponents()) {
            if (child instanceof JComponent) {
                setNonfocusableRec((JComponent) child);
            }
        }
    }

    public static void removeMouseListenersRec(JComponent component) {
        for (MouseListener l : component.getMouseListeners()) {
            component.removeMouseListener(l);
        }
        for (MouseMotionListener l : component.getMouseMotionListeners()) {
            component.removeMouseMotionListener(l);
        }
        for (Component child : component.getComponents()) {
            if (child instanceof JComponent) {
                removeMouseListenersRec((JComponent) child);
            }
        }
    }

    /** Adds the items to the menu; beyond {@link #MAX_MENU_ITEMS} the rest goes into "more" submenus. */
    public static void fillMenu(ApplicationSession appSession, JMenu menu, List<JMenuItem> items) {
        JMenu target = menu;
        int count = 0;
        for (JMenuItem item : items) {
            // Checked before adding, so exactly 30 items make no "more" submenu. Each "more"
            // submenu is the 31st entry of its menu and is nested in it. Example: 75 items give 30
            // in the menu, 30 in the first "more" and 15 in the second.
            if (count == MAX_MENU_ITEMS) {
                JMenu more = new JMenu(appSession.getLocalizedString("more"));
                target.add(more);
                target = more;
                count = 0;
            }
            target.add(item);
            count++;
        }
    }
}
