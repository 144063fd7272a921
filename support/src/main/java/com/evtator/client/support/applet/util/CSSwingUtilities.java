/*
 * Static Swing helpers for the client UI: icon classes and factories, button panels and small
 * buttons styled per AppEnvironment (Macintosh, applet, isSynthetica), caret navigation for text
 * fields, popup-trigger and visibility hooks, and helpers that run work on or check the event
 * dispatch thread. The menu helpers form a chain. createMenuHierarchyItem parses a slash path, and
 * createMenuHierarchy builds nested JMenus from those paths. It fills each one with fillMenu,
 * which spills overflow into "more" submenus and turns SeparatorJMenuItem markers into separators,
 * and sortMenuHierarchy can reorder the result afterwards. State kept across calls is limited to
 * the logger, two fonts and three preset color icons held in static fields.
 */
package com.evtator.client.support.applet.util;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.AppletTimer;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.misc.TextUtil;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.overlay.OverlayComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.lang.reflect.InvocationTargetException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;

public class CSSwingUtilities
{
    /**
     * Receives the SEVERE reports from checkOnEDT and checkNotOnEDT.
     */
    private static final Logger logger = MiscUtil.getLogger();

    /**
     * Only SMALL and MINI change anything in setSizeVariant; REGULAR leaves the component as it
     * is.
     */
    public enum SizeVariant {REGULAR,SMALL,MINI};

    /**
     * Returned by getSmallSystemFont and applied by createMiniButton and setSizeVariant, so all of
     * them share this one instance.
     */
    private static final Font SMALL_SYSTEM_FONT = new Font("Dialog", Font.PLAIN, 9);
    private static final Font MEDIUM_SYSTEM_FONT = new Font("Dialog", Font.PLAIN, 12);

    /**
     * Preset 8x8 swatches handed out by the getters below; getColorIcon8x8 builds a new one for
     * any other color.
     */
    private static final Icon GREEN_ICON_8X8 = new ColorIcon(Color.GREEN);
    private static final Icon RED_ICON_8X8 = new ColorIcon(Color.RED);
    private static final Icon YELLOW_ICON_8X8 = new ColorIcon(Color.YELLOW);

    /**
     * Icon that fills one polygon in a fixed color; the points are in icon coordinates with (0,0)
     * at the icon's top-left, and width and height only report the size, they do not clip the
     * drawing.
     */
    public static class PolygonIcon implements Icon {
        private final int[] xPoints;
        private final int[] yPoints;
        private final int width;
        private final int height;
        private final Color color;

        public PolygonIcon(int[] xPoints, int[] yPoints, int width, int height, Color c) {
            this.xPoints = xPoints;
            this.yPoints = yPoints;
            this.width = width;
            this.height = height;
            this.color = c;
        }

        @Override
        public int getIconHeight()
        {
            return height;
        }

        @Override
        public int getIconWidth()
        {
            return width;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // Shifting the origin lets the stored points stay relative to the icon; color and
            // translation are undone afterwards so later painting with the same Graphics is
            // unaffected.
            g.translate(x, y);
            Color orgColor = g.getColor();
            g.setColor(color);
            // The point count comes from xPoints, so yPoints must be at least as long.
            g.fillPolygon(xPoints, yPoints, xPoints.length);
            g.setColor(orgColor);
            g.translate(-x, -y);
        }
    }

    /**
     * Shows the menu at the mouse location when an event is the platform's popup trigger; the menu
     * is fetched from menuVal on each trigger, so it can be rebuilt between clicks, and a null
     * value shows nothing.
     */
    public static void addPopupMenuMouseListener(final Component c, final Value<JPopupMenu> menuVal)
    {
        c.addMouseListener(
            new MouseAdapter()
            {
                // Both press and release are checked because platforms differ in which of the two
                // reports isPopupTrigger.
                @Override
                public void mousePressed(MouseEvent e)
                {
                    handle(e);
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    handle(e);
                }

                private void handle(MouseEvent e)
                {
                    if (e.isPopupTrigger())
                    {
                        JPopupMenu popupMenu = menuVal.get();
                        if (popupMenu != null) {
                            popupMenu.show(c, e.getX(), e.getY());
                        }
                    }
                }
            }
        );
    }

    /**
     * Selects the whole text each time the component gains focus, so typing replaces the old
     * content; the listener stays attached for the component's lifetime.
     */
    public static void setAutoSelect(final JTextComponent textComponent)
    {
        textComponent.addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e)
            {
            }

            @Override
            public void focusGained(FocusEvent e)
            {
                textComponent.selectAll();
            }
        });
    }


    /**
     * Makes Up and Down reach the text ends: when the default caret move would not move (caret on
     * the first or last visual line), Down goes to the document length and Up to 0. This replaces
     * any navigation filter already set on the component.
     */
    public static void setupTextComponentNavigationAdditions(final JTextComponent text)
    {
        text.setNavigationFilter(new NavigationFilter() {
            @Override
            public int getNextVisualPositionFrom(JTextComponent text, int pos, Position.Bias bias, int direction, Position.Bias[] biasRet) throws BadLocationException
            {
                if (direction == SwingConstants.SOUTH) {
                    // The default move is computed first; an unchanged position means there is no
                    // line below, e.g. caret 12 on the last line of a 40-character document gives
                    // 12, so 40 is returned instead.
                    int dfltNewPos = super.getNextVisualPositionFrom(text, pos, bias, direction, biasRet);
                    if (dfltNewPos == pos) {
                        return text.getDocument().getLength();
                    }
                    else {
                        return dfltNewPos;
                    }
                }
                else if (direction == SwingConstants.NORTH) {
                    int dfltNewPos = super.getNextVisualPositionFrom(text, pos, bias, direction, biasRet);
                    if (dfltNewPos == pos) {
                        return 0;
                    }
                    else {
                        return dfltNewPos;
                    }
                }
                // Left, right and other directions keep the default behaviour.
                return super.getNextVisualPositionFrom(text, pos, bias, direction, biasRet);
            }

        });

        // A single-line field has no lines to move between, so Up and Down are bound directly to
        // actions that put the caret at the start or end, replacing whatever the focused input map
        // had for those keys.
        if (text instanceof JTextField)
        {
            InputMap im = text.getInputMap(JComponent.WHEN_FOCUSED);
            ActionMap am = text.getActionMap();
            String key;

            key = "move-to-beginning";
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), key);
            am.put(key,
                new AbstractAction()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // select(0, 0) both moves the caret and clears any selection.
                        text.select(0, 0);
                    }
                }
            );

            key = "move-to-end";
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), key);
            am.put(key,
                new AbstractAction()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // The length is read when the key is pressed, so it matches the current
                        // text.
                        int l = text.getDocument().getLength();
                        text.select(l, l);
                    }
                }
            );
        }
    }


    /**
     * Down-pointing triangle in a 10x6 icon: the top edge runs from (1,1) to (9,1) and the tip is
     * at (5,5).
     */
    public static Icon createDownArrowIcon(Color color)
    {
        int[] xPoints = new int[] {1, 9, 5};
        int[] yPoints = new int[] {1, 1, 5 };

        int width = 10;
        int height = 6;
        return new PolygonIcon(xPoints, yPoints, width, height, color);
    }

    /**
     * Right-pointing triangle in a 6x10 icon with its tip at (5,5).
     */
    public static Icon createRightArrowIcon(Color color)
    {
        int[] xPoints = new int[] {1, 1, 5};
        int[] yPoints = new int[] {1, 9, 5 };

        int width = 6;
        int height = 10;
        return new PolygonIcon(xPoints, yPoints, width, height, color);
    }

    /**
     * Left-pointing triangle in a 6x10 icon with its tip at (1,5).
     */
    public static Icon createLeftArrowIcon(Color color) {
        int[] xPoints = new int[] {1, 5, 5};
        int[] yPoints = new int[] {5, 1, 9 };

        int width = 6;
        int height = 10;
        return new PolygonIcon(xPoints, yPoints, width, height, color);

    }

    /**
     * On Macintosh the panel is right-aligned and Cancel is added before OK, so OK ends up
     * rightmost; elsewhere it is centred with OK first. Null buttons are skipped, so either may be
     * omitted.
     */
    public static JComponent createButtonPanel(JButton okButton, JButton cancelButton)
    {
        int align = AppEnvironment.isMacintosh() ? FlowLayout.RIGHT : FlowLayout.CENTER;

        JComponent result = new TransparentPanel(new FlowLayout(align));
        if (!AppEnvironment.isMacintosh())
        {
            if (okButton != null)
                result.add(okButton);
            if (cancelButton != null)
                result.add(cancelButton);
        }
        else
        {
            if (cancelButton != null)
                result.add(cancelButton);
            if (okButton != null)
                result.add(okButton);
        }
        return result;
    }

    /**
     * Same layout rules for any number of buttons: the given order is kept elsewhere and reversed
     * on Macintosh, e.g. (ok, apply, cancel) becomes cancel, apply, ok; null entries are skipped.
     */
    public static JComponent createButtonPanel(JButton... buttons)
    {
        int align = AppEnvironment.isMacintosh() ? FlowLayout.RIGHT : FlowLayout.CENTER;

        JComponent result = new TransparentPanel(new FlowLayout(align));
        if (!AppEnvironment.isMacintosh())
        {
            for (JButton button: buttons) {
                if (button != null)
                    result.add(button);
            }
        }
        else
        {
            for (int i=buttons.length-1; i>=0; --i) {
                if (buttons[i] != null)
                    result.add(buttons[i]);
            }
        }
        return result;
    }

    /**
     * Repaints with a delay of 0.
     */
    public static void repaintWithOverlays(Component c) {
        repaintWithOverlays(c, 0);
    }

    /**
     * Walks every ancestor and keeps the last OverlayComponent met, which is the outermost one, so
     * that whole component is repainted rather than just c; with no such ancestor c itself is
     * repainted. tm is the maximum delay in milliseconds handed to repaint.
     */
    public static void repaintWithOverlays(Component c, long tm) {
        for(Component parent = c.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof OverlayComponent) {
                c = parent;
            }
        }
        c.repaint(tm);
    }

    public static String createHtmlTooltipText(String bodyTextHTML)
    {
        // A fixed 400-pixel table makes long HTML tooltip text wrap; null input yields null rather
        // than an empty table.
        int width = 400;
        if (bodyTextHTML == null) return null;
        return "<html><table width=\"" + width + "\"><tr><td>" + bodyTextHTML + "</td></tr></table></html>";
    }

    /**
     * Debug dump to standard error, one line per component, depth-first through Containers, with
     * each nesting level indented two more spaces.
     */
    public static void printComponentHierarchy(Component component, String prefix)
    {
        System.err.println(prefix + component);

        if (component instanceof Container)
        {
            Container container = (Container) component;
            for (int i=0; i<container.getComponentCount(); ++i) {
                printComponentHierarchy(container.getComponent(i), prefix + "  ");
            }
        }
    }

    /**
     * On Macintosh, Control plus the primary button also counts as a popup trigger. It counts on
     * release when running as an applet and on press otherwise, so only one of the two events per
     * click matches; the platform's own isPopupTrigger still counts too.
     */
    public static boolean isPopupTrigger(MouseEvent e)
    {
        if (AppEnvironment.isMacintosh())
        {
            boolean b = AppEnvironment.isApplet() ? (e.getID() == MouseEvent.MOUSE_RELEASED) : (e.getID() == MouseEvent.MOUSE_PRESSED);
            boolean button1Pressed = b && (e.getButton() == MouseEvent.BUTTON1);
            // getModifiers reports the older mask constants, so CTRL_MASK is the matching bit.
            boolean ctrl = (e.getModifiers() & InputEvent.CTRL_MASK) != 0;
            return e.isPopupTrigger() || button1Pressed && ctrl;
        }
        else
            return e.isPopupTrigger();
    }


    /**
     * Runs r when c becomes showing. With invokeOnlyOnce false, r runs each time c becomes
     * showing again.
     */
    public static void onComponentBecomesVisible(Component c, final boolean invokeLater, final boolean invokeOnlyOnce, final Runnable r) {

        c.addHierarchyListener(new HierarchyListener()
        {
            // Per-listener flag; the listener is never removed, so with invokeOnlyOnce it keeps
            // receiving events but ignores them after the first run.
            private boolean hasRun;

            @Override
            public void hierarchyChanged(HierarchyEvent paramHierarchyEvent)
            {
                // Passes only events where the showing state changed and the component is now
                // showing; hide events and other hierarchy changes are ignored.
                if ((paramHierarchyEvent.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0 || !paramHierarchyEvent.getComponent().isShowing())
                    return;
                if (hasRun && invokeOnlyOnce)
                    return;
                // Set before r runs, so an exception from r still counts as a run.
                hasRun = true;
                // With invokeLater, r runs after the current event has finished instead of inside
                // the listener callback.
                if (invokeLater) {
                    SwingUtilities.invokeLater(r);
                } else {
                    r.run();
                }
            }
        });
    }

    /**
     * Runs synchronously when already on the event dispatch thread; otherwise queues the runnable
     * and returns at once without waiting.
     */
    public static void invokeOnEDT(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     *  Invoke on EDT and wait for done
     */
    public static void invokeOnEDTSync(Runnable runnable)
    {
        // Running directly on the EDT avoids SwingUtilities.invokeAndWait, which throws when
        // called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InvocationTargetException e) {
                // A RuntimeException from the runnable is rethrown unwrapped, so callers see the
                // same exception as on the EDT; any other cause is wrapped together with its
                // InvocationTargetException.
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                } else {
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                // An InterruptedException while waiting ends up here and is wrapped.
                throw new RuntimeException("invoke and wait failed", e);
            }
        }
    }

    /**
     * Queues the callable on the EDT even when already on it and returns its FutureTask at once;
     * get() blocks until it has run and yields the result or an ExecutionException. get() must not
     * be called from the EDT before the task has run, since the task only runs once the current
     * event returns.
     */
    public static <T> FutureTask<T> invokeLater(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<T>(callable);
        SwingUtilities.invokeLater(task);
        return task;
    }

    /**
     * Invoke on EDT and wait until done or exception is thrown.
     */
    public static <T> T invokeAndWait(Callable<T> callable) {
        try {
            // On the EDT the callable runs directly, since waiting there for a queued task would
            // never end.
            if (SwingUtilities.isEventDispatchThread()) {
                return callable.call();
            }
            return invokeLater(callable).get(); // block
        } catch (ExecutionException e) {
            // Off the EDT, failures arrive inside ExecutionException. A RuntimeException is
            // rethrown as it is, and any other cause is wrapped in RuntimeException. A cause that
            // is not already an InvocationTargetException is first wrapped in one, so a checked
            // exception e becomes RuntimeException(InvocationTargetException(e)).
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else if (t instanceof InvocationTargetException) {
                throw new RuntimeException(t);
            } else {
                throw new RuntimeException(new InvocationTargetException(t));
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * ScheduledRunnable sr that gets scheduled using AppletTimer.schedule() or invoked directly on EDT depending on delay
     */
    public static void schedule(final ScheduledRunnable sr, final int delay)
    {
        // Off the EDT the call re-posts itself, so the scheduled check and flag below are only
        // touched on the EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run()
                {
                    schedule(sr,delay);
                }
            });
            return;
        }
        // While sr is marked scheduled, further calls are ignored, so repeated requests before it
        // runs collapse into one execution.
        if (sr.isScheduled())
            return;
        sr.setScheduled();
        // A positive delay goes through the shared AppletTimer; zero or negative runs sr right
        // away, synchronously, because this point is always reached on the EDT.
        if (delay > 0) {
            AppletTimer.sharedInstance().schedule(delay, sr);
        } else {
            invokeOnEDT(sr);
        }
    }

    public static JButton createMiniButton(String text, Icon icon, Action action)
    {
        JButton button = new JButton(action);
        // Set after construction, so text and icon replace those the action supplied.
        button.setText(text);
        button.setIcon(icon);

        // A disabled icon is derived via AppletUtil only outside applets; in an applet none is set
        // here.
        if (!AppEnvironment.isApplet())
            button.setDisabledIcon(AppletUtil.createDeactivatedIcon(icon));

        button.setFont(getSmallSystemFont());

        // On Macintosh the button is made unfocusable and given the small size variant through
        // client properties the look and feel reads; the applet and non-applet branches set
        // different button-style properties and margins.
        if (AppEnvironment.isMacintosh())
        {
            button.setFocusable(false);
            button.putClientProperty("JComponent.sizeVariant", "small");
            if (AppEnvironment.isApplet())
            {
                button.setMargin(new Insets(1,0,1,0));
                button.putClientProperty("JButton.buttonType", "gradient");
            }
            else
            {
                button.putClientProperty("Quaqua.Button.style", "square");
                button.setMargin(new Insets(1,1,1,1));
                button.putClientProperty("Quaqua.Component.visualMargin", new Insets(0,1,0,1));
            }
        }
        else
            button.setMargin(new Insets(1,1,1,1));

        return button;
    }

    /**
     * Chooses margins and style per environment: when isSynthetica is true, insets of -2 on each
     * side; other Macintosh setups get the square button type; everything else gets a 1-pixel
     * margin. On Macintosh the button is also made unfocusable.
     */
    public static void setupToolbarButton(AbstractButton button)
    {
        if (AppEnvironment.isMacintosh())
        {
            button.setFocusable(false);
            if (AppEnvironment.isSynthetica())
                button.setMargin(new Insets(-2,-2,-2,-2));
            else
                button.putClientProperty("JButton.buttonType", "square");
        }
        else if (AppEnvironment.isSynthetica())
        {
            button.setMargin(new Insets(-2,-2,-2,-2));
        }
        else {
            button.setMargin(new Insets(1,1,1,1));
        }
    }

    /**
     * Adds a vertical list of message lines to vBox.
     * Splits the message at \n and additionally dots the end of super-long messages
     */
    public static void addMessageLines(JComponent vBox, String message)
    {
        // A null message throws here. Labels are added for at most 21 lines; if a 22nd line exists
        // it becomes a single "..." label and the rest are dropped, e.g. 30 lines give 21 labels
        // and "...".
        String[] messageLines = message.split("\n");
        int i = 0;
        for (String messageLine: messageLines)
        {
            if (i > 20)
            {
                JLabel messageLineLabel = new JLabel("...");
                messageLineLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
                vBox.add(messageLineLabel);
                break;
            }

            // Lines longer than 300 characters are cut to their first 97 characters followed by
            // "...", so a 500-character line becomes 100 characters.
            if (messageLine != null && messageLine.length() > 300) {
                messageLine = messageLine.substring(0, 97) + "...";
            }
            JLabel messageLineLabel = new JLabel(messageLine);
            messageLineLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            vBox.add(messageLineLabel);
            i++;
        }
    }

    /**
     * A 1x1 kernel of 0.5 multiplies each sample by one half, e.g. a red value of 200 becomes 100,
     * darkening the image; with a null destination filter returns a new image and leaves the input
     * unchanged.
     */
    public static BufferedImage createDeactivatedImage(BufferedImage image)
    {
        Kernel convolveKernel = new Kernel( 1, 1, new float[] { .5f } );
        ConvolveOp convolveOp = new ConvolveOp(convolveKernel);
        return convolveOp.filter(image, null);
    }

    // Avoids menus with hundreds of menu items
    public static void fillMenu(JMenu menu, List<JMenuItem> items) {
        // Allows 25 entries per menu level before the rest move into a "more" submenu.
        fillMenu(menu, items, 25);
    }

    public static void fillMenu(JMenu menu, List<JMenuItem> items, int limit) {
        fillMenu(menu, items, limit, 0, null);
    }

    /**
     * Adds items from startIndex on. If at most limit + 1 remain, they all go here, since a "more"
     * submenu would hold only one entry; otherwise the next limit items go here and the rest
     * recurse into a localized "more" submenu appended at the end. With limit 25, 26 items fit in
     * one menu, while 27 give 25 entries plus "more" holding 2. Separator markers count toward the
     * limit too.
     */
    private static void fillMenu(JMenu menu, List<JMenuItem> items, int limit, int startIndex, SeparatorJMenuItem separator) {
        if (startIndex >= items.size()) {
            return;
        } else if(items.size() - startIndex <= limit + 1) {
            for(int i = startIndex; i < items.size(); i++) {
                separator = fillMenu(menu, items.get(i), separator);
            }
        } else {
            for(int i = startIndex; i < startIndex+limit; i++) {
                separator = fillMenu(menu, items.get(i), separator);
            }
            JMenu moreMenu = new JMenu(Resources.getLocalizedString("more"));
            // The pending separator carries into the submenu, so a marker just before the split is
            // emitted before the submenu's first item.
            fillMenu(moreMenu, items, limit, startIndex + limit, separator);
            menu.add(moreMenu);
        }
    }

    /**
     * A SeparatorJMenuItem is not added but returned as pending and only emitted when the next
     * ordinary item arrives, so trailing markers are dropped and of consecutive markers only the
     * last is kept. A blank title gives a plain JSeparator; a titled marker is added itself as a
     * disabled label.
     */
    private static SeparatorJMenuItem fillMenu(JMenu menu, JMenuItem item, SeparatorJMenuItem separator) {
        if (item instanceof SeparatorJMenuItem) {
            return (SeparatorJMenuItem)item;
        } else {
            if (separator != null) {
                if (separator.getText() == null || separator.getText().length() == 0) {
                    menu.add(new JSeparator());
                } else {
                    menu.add(separator);
                }
            }
            menu.add(item);
            // Returning null clears the pending separator once it has been placed.
            return null;
        }
    }

    /**
     * Builds nested submenus under parentMenu from each item's menuPath and fills them, skipping
     * null items. An item with path [A, B] creates submenus for [A] and [A, B] and lands in the
     * one for [A, B]; an empty path puts the item directly into parentMenu. Each menu's items go
     * through fillMenu, so long lists get "more" submenus.
     */
    public static void createMenuHierarchy(JMenu parentMenu, List<MenuHierarchyItem> items) {
        // map menupathes to JMenux
        Map<List<String>,JMenu> menuMap = new LinkedHashMap<List<String>,JMenu>();
        // map menupathes to JMenuItems
        Map<List<String>,List<JMenuItem>> menuContentMap = new HashMap<List<String>,List<JMenuItem>>();

        // The empty list is the key for parentMenu itself, which receives first-level submenus and
        // items with empty paths.
        List<String> rootKey = Collections.emptyList();
        menuMap.put(rootKey, parentMenu);

        // create menus and fill content
        for (MenuHierarchyItem item: items)
        {
            if (item == null)
                continue;

            for (int i=1; i<=item.menuPath.size(); ++i)
            {
                // Keys are sublist views; List equality compares elements, so equal prefixes from
                // different items find the same entry.
                List<String> sss = item.menuPath.subList(0,i);

                if (menuMap.get(sss) == null)
                {
                    // Only the label is trimmed; keys keep their spaces, so "A" and "A " give two
                    // separate submenus both labelled "A".
                    String label = sss.get(sss.size()-1).trim();
                    JMenu subMenu = new JMenu(label);
                    menuMap.put(sss, subMenu);
                }
            }

            List<JMenuItem> menuItemList = menuContentMap.get(item.menuPath);
            if (menuItemList == null) {
                menuItemList = new ArrayList<JMenuItem>();
                menuContentMap.put(item.menuPath, menuItemList);
            }
            menuItemList.add(item.menuItem);
        }


        // fill menu hierarchy
        for (Entry<List<String>, JMenu> entry: menuMap.entrySet())
        {
            // Each non-root path is attached to the menu for its path minus the last element,
            // which exists because every prefix was inserted above; submenus are attached in
            // first-seen order, as the LinkedHashMap keeps it.
            List<String> menuPath = entry.getKey();
            if (menuPath.size() > 0) {
                List<String> parentMenuKey = menuPath.subList(0, menuPath.size()-1);
                menuMap.get(parentMenuKey).add(entry.getValue());
            }
        }

        // fill menus with leaf items
        for (Entry<List<String>, JMenu> entry: menuMap.entrySet())
        {
            // Runs after all submenus are attached, so within each menu its submenus come before
            // its leaf items.
            List<JMenuItem> menuItems = menuContentMap.get(entry.getKey());
            if (menuItems != null) {
                fillMenu(entry.getValue(), menuItems);
            }
        }
    }


    /**
     * Returns null for a null or empty path string, and createMenuHierarchy skips such null
     * entries.
     */
    public static MenuHierarchyItem createMenuHierarchyItem(JMenuItem menuItem, String menuPathStr)
    {
        if (menuPathStr == null || menuPathStr.length() == 0)
            return null;
        else
            return new MenuHierarchyItem(menuItem, menuPathStr);
    }

    /**
     * Pairs a menu item with the submenu path it belongs under.
     */
    public static final class MenuHierarchyItem
    {
        public final JMenuItem menuItem;
        public final List<String> menuPath;

        private MenuHierarchyItem(JMenuItem menuItem, String menuPathStr)
        {
            this.menuItem = menuItem;

            menuPathStr = menuPathStr.trim();

            // split the string into path elements
            if (menuPathStr.length() > 0 && menuPathStr.charAt(0) == '/')
                menuPathStr = menuPathStr.substring(1);
            // After trimming and dropping one leading slash, the string is split on "/" by
            // TextUtil.split, with "\\" as its third argument.
            List<String> menuPath = TextUtil.split(menuPathStr, "/", "\\");

            // remove an possible trailing '/'
            if (menuPath.size() > 0 && menuPath.get(menuPath.size()-1).trim().length() == 0)
                menuPath = menuPath.subList(0, menuPath.size()-1);

            // If the split gave a blank last element, one such element was removed above, so a
            // trailing "/" does not create an extra submenu level.
            this.menuPath = menuPath;
        }
    }

    /**
     * Marker consumed by fillMenu; disabled so that a titled one shows as a non-clickable heading.
     */
    public static class SeparatorJMenuItem extends JMenuItem
    {
        public SeparatorJMenuItem() {
            super("");
            setEnabled(false);
        }

        public SeparatorJMenuItem(String title) {
            super(title);
            setEnabled(false);
        }
    }

    /**
     * Sorts submenus and entries of an menu. Inserts submenus before direct entries
     * @param menu the menu to sort
     */
    public static void sortMenuHierarchy(JMenu menu)
    {
        // A new Collator-based comparator is built for each call, including each recursive call on
        // a submenu.
        Comparator<JMenuItem> menuComponentComparator = createMenuComponentComparator();
        sortMenuHierarchy(menu, menuComponentComparator);
    }

    private static Comparator<JMenuItem> createMenuComponentComparator()
    {
        // Collator compares text by the default locale's rules instead of by raw character codes.
        final Collator collator = Collator.getInstance();
        Comparator<JMenuItem> menuComponentComparator = new Comparator<JMenuItem>()
        {
            @Override
            public int compare(JMenuItem o1, JMenuItem o2)
            {
                return collator.compare(o1.getText(), o2.getText());
            }
        };
        return menuComponentComparator;
    }

    /**
     * Reads every current item, sorting each submenu recursively first, then empties the menu and
     * re-adds the submenus and then the plain items, each group sorted by its text.
     */
    private static void sortMenuHierarchy(JMenu menu, Comparator<JMenuItem> menuComponentComparator)
    {
        List<JMenuItem> subMenus = MiscUtil.newArrayList();
        List<JMenuItem> items = MiscUtil.newArrayList();
        for (int i=0; i<menu.getItemCount(); ++i)
        {
            JMenuItem item = menu.getItem(i);
            if (item instanceof JMenu) {
                sortMenuHierarchy((JMenu)item);
                subMenus.add(item);
            } else {
                items.add(item);
            }
        }

        Collections.sort(subMenus, menuComponentComparator);
        Collections.sort(items, menuComponentComparator);

        // Removing and re-adding moves the same item objects, so their actions and listeners stay
        // attached.
        menu.removeAll();
        for (Component c: subMenus) {
            menu.add(c);
        }
        for (Component c: items) {
            menu.add(c);
        }
    }

    /**
     * Screen resolution in dots per inch, as the default Toolkit reports it.
     */
    public static int getDPI()
    {
        return Toolkit.getDefaultToolkit().getScreenResolution();
    }

    public static Font getSmallSystemFont()
    {
        return SMALL_SYSTEM_FONT;
    }

    public static Font getMediumSystemFont()
    {
        return MEDIUM_SYSTEM_FONT;
    }

    public static Icon getGreenIcon8x8() {
        return GREEN_ICON_8X8;
    }

    public static Icon getRedIcon8x8() {
        return RED_ICON_8X8;
    }
    public static Icon getYellowIcon8x8() {
        return YELLOW_ICON_8X8;
    }

    /**
     * Each call makes a new icon, whereas the preset getters return shared instances.
     */
    public static Icon getColorIcon8x8(Color color) {
        return new ColorIcon(color);
    }

    /**
     * 8x8 swatch: a 6x6 filled square inset 2 pixels from the icon's top-left corner, outlined in
     * black; the Graphics color is left black after painting.
     */
    private static class ColorIcon implements Icon
    {
        private Color color;

        public ColorIcon(Color color)
        {
            this.color = color;
        }

        @Override
        public int getIconWidth()
        {
            return 8;
        }

        @Override
        public int getIconHeight()
        {
            return 8;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.setColor(color);
            g.fillRect(x + 2, y + 2, 6, 6);
            g.setColor(Color.BLACK);
            g.drawRect(x + 2, y + 2, 6, 6);
        }

    }

    /**
     * Null and REGULAR leave c unchanged. SMALL and MINI both set the small system font, and on
     * Macintosh they also set the sizeVariant client property to "small" or "mini" from the enum
     * name.
     */
    public static void setSizeVariant(JComponent c, SizeVariant v)
    {
        if (v == null)
            return;
        switch (v)
        {
        case SMALL:
        case MINI:
            c.setFont(SMALL_SYSTEM_FONT);
            if (AppEnvironment.isMacintosh())
                c.putClientProperty("JComponent.sizeVariant", v.toString().toLowerCase());
            break;
        }
    }

    /**
     * Throwing variant, for code that must not continue off the EDT.
     */
    public static void checkOnEDTEx()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            throw new RuntimeException("Not on EDT where we must be");
        }
    }

    /**
     * Logging variant: the new Throwable puts the caller's stack trace in the log, and execution
     * continues.
     */
    public static void checkOnEDT()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            logger.log(Level.SEVERE, "Not on EDT where we should be", new Throwable());
        }
    }

    /**
     * Throwing counterpart, for code that must not run on the EDT.
     */
    public static void checkNotOnEDTEx()
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            throw new RuntimeException("On EDT where we must not be");
        }
    }

    /**
     * Logs with a stack trace and continues.
     */
    public static void checkNotOnEDT()
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            logger.log(Level.SEVERE, "On EDT where we should not be", new Throwable());
        }
    }

    /**
     * Always defers through invokeLater, even on the EDT, so the request runs after events already
     * queued.
     */
    public static void requestFocusInWindowLater(final Component c)
    {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                c.requestFocusInWindow();
            }
        });
    }

    /**
     * Joins names with "+" for both the older modifier masks and the DOWN_MASK ones, in the order
     * Shift, Alt, Ctrl and then their D variants, ignoring any other bits. The trailing "+" is
     * then removed, e.g. SHIFT_MASK | CTRL_MASK gives "Shift+Ctrl", and 0 gives an empty string.
     */
    public static String getModifiersText(int modifiers)
    {
        StringBuilder sb = new StringBuilder();

        if ((modifiers & KeyEvent.SHIFT_MASK) != 0)
            sb.append("Shift+");
        if ((modifiers & KeyEvent.ALT_MASK) != 0)
            sb.append("Alt+");
        if ((modifiers & KeyEvent.CTRL_MASK) != 0)
            sb.append("Ctrl+");
        if ((modifiers & KeyEvent.SHIFT_DOWN_MASK) != 0)
            sb.append("ShiftD+");
        if ((modifiers & KeyEvent.ALT_DOWN_MASK) != 0)
            sb.append("AltD+");
        if ((modifiers & KeyEvent.CTRL_DOWN_MASK) != 0)
            sb.append("CtrlD+");
        if (sb.length() > 0) {
            sb.setLength(sb.length()-1);
        }
        return sb.toString();
    }

    /**
     * Creates a border that uses the backgroundColor of the specified JComponent
     * to paint a line of the specified thickness around the JComponent.
     */
    public static Border createBackgroundColorBorder(final JComponent c, final int size)
    {
        // One Insets object is created here and returned by every getBorderInsets call.
        final Insets insets = new Insets(size,size,size,size);

        return new Border()
        {
            @Override
            public void paintBorder(Component c2, Graphics g, int x, int y, int width, int height)
            {
                Color savedColor= g.getColor();
                // The color comes from c, the component given at creation, not from the component
                // being painted, and it is read on each paint, so later background changes show
                // up.
                g.setColor(c.getBackground());
                // top
                g.fillRect(x, y, width, size);
                // left
                g.fillRect(x, y + size, size, height);
                // down
                g.fillRect(x, y + height-size, width, size);
                // right
                g.fillRect(x + width - size, y, size, height);

                g.setColor(savedColor);
            }

            @Override
            public boolean isBorderOpaque()
            {
                return true;
            }

            @Override
            public Insets getBorderInsets(Component c)
            {
                return insets;
            }
        };
    }

}
