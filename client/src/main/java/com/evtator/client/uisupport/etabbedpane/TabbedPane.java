/*
 * Provides a Swing tab container with a header strip on top (TabListPanel) and a CardLayoutPanel
 * below that holds one card per tab, each card wrapping the caller's component. tabInfoList is the
 * index-ordered model; addTab, closeTab and showTab keep that list, the cards, the header's
 * TabComponents and currentTab in step, and tell TabbedPaneListeners about vetoes, closes and
 * activation changes. Close requests go through a replaceable TabCloseRequestHandler, which by
 * default closes at once. A focus listener shared by every instance records the last focused
 * component inside each tab, so showTab can give focus back when a tab is shown again.
 */
package com.evtator.client.uisupport.etabbedpane;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.Generator;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.util.CardLayoutPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

@SuppressWarnings("serial")
public class TabbedPane extends TransparentPanel {

    /**
     * Client property for the tab's title string, set this on the tab Component
     */
    public static final String TAB_TITLE_CLIENT_PROPERTY = "tab-title-client-property";

    /**
     * Client property for the tab's icon, set this on the tab Component
     */
    public static final String TAB_ICON_CLIENT_PROPERTY = "tab-icon-client-property";

    /**
     * Client property for the tab's tooltip, set this on the tab Component
     */
    public static final String TAB_TOOLTIP_CLIENT_PROPERTY = "tab-tooltip-client-property";

    /**
     * Never null once construction finishes, because both init and the setter put the default
     * handler in place of null.
     */
    private TabCloseRequestHandler tabCloseRequestHandler;
    private Generator<JMenuItem> menuItemGenerator;
    /**
     * Changing this through setAddTabAction notifies tabPanel so the header can update.
     */
    private Action addTabAction;

    /**
     * Index-ordered model of the tabs; a position here is the tab index used by every public
     * method and listener event.
     */
    private List<TabInfo> tabInfoList = new ArrayList<TabbedPane.TabInfo>();
    private TabListPanel tabPanel;
    private CardLayoutPanel componentPanel;
    /**
     * Index of the active tab in tabInfoList, or -1 when none is active; inserts and removes
     * before it shift it to keep pointing at the same tab.
     */
    private int currentTab = -1;
    /**
     * Feeds createKey; it only ever increases, so card keys stay distinct even after tabs are
     * closed and new ones added.
     */
    private int nextTabID = 1;
    private List<TabbedPaneListener> listeners = new ArrayList<TabbedPaneListener>();

    /**
     * Copied from the builder in init; package-private.
     */
    boolean transparentHeader;



    /**
     * Registers one listener with the keyboard focus manager that is current when the class loads,
     * for all TabbedPanes. On each focus-owner change it climbs from the new owner to the nearest
     * enclosing TabInfoPanel and stores the owner in that tab's TabInfo, which showTab later uses
     * to restore focus.
     */
    static
    {
        PropertyChangeListener focusChangeListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent e) {
                if ("focusOwner".equals(e.getPropertyName())) {
                    KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                    Component focusOwner = kfm.getFocusOwner();

                    if (focusOwner != null) {
                        TabInfo tabInfo = getTabInfo(focusOwner);

                        if (tabInfo != null) {
                            tabInfo.lastFocusOwner = focusOwner;
                        }
                    }
                }
            }

        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(focusChangeListener);
    }



    /**
     * Fluent builder: each setter returns this, and build passes the collected options to the
     * protected constructor, where init applies them.
     */
    public static class TabbedPaneBuilder {

        protected TabCloseRequestHandler tabCloseRequestHandler;
        protected boolean transparentHeader;

        public TabbedPaneBuilder tabCloseRequestHandler(TabCloseRequestHandler tabCloseRequestHandler) {
            this.tabCloseRequestHandler = tabCloseRequestHandler;
            return this;

        }

        public TabbedPaneBuilder transparentHeader(boolean transparentHeader) {
            this.transparentHeader = transparentHeader;
            return this;
        }


        public TabbedPane build() {
            return new TabbedPane(this);
        }

    }



    /**
     * Same as building with an empty builder: default close handler and an opaque header.
     */
    public TabbedPane()
    {
        super(new BorderLayout());
        this.init(new TabbedPaneBuilder());
    }

    protected TabbedPane(TabbedPaneBuilder builder)
    {
        super(new BorderLayout());
        init(builder);
    }

    public static TabbedPaneBuilder builder() {
        return new TabbedPaneBuilder();
    }

    public CardLayoutPanel getComponentPanel() {
        return componentPanel;
    }

    /**
     * @param tabCloseRequestHandlerOpt the tab close handler to use or null for default handler
     */
    public void setTabCloseRequestHandler(TabCloseRequestHandler tabCloseRequestHandlerOpt) {
        if (tabCloseRequestHandlerOpt == null) {
            tabCloseRequestHandlerOpt = new DefaultTabCloseRequestHandler();
        }
        this.tabCloseRequestHandler = tabCloseRequestHandlerOpt;
    }

    public void setMenuItemGenerator(Generator<JMenuItem> generator) {
        this.menuItemGenerator = generator;
    }

    public Generator<JMenuItem> getMenuItemGenerator() {
        return this.menuItemGenerator;
    }

    /**
     * Relies on tabPanel, which init always creates during construction.
     */
    public void setAddTabAction(Action action) {
        this.addTabAction = action;
        this.tabPanel.handleAddTabActionChanged();
    }

    public Action getAddTabAction() {
        return this.addTabAction;
    }



    /**
     * Wires the header, the card area, their colours and the tab-switching keys; both constructors
     * call it before anything else can use the pane.
     */
    private void init(TabbedPaneBuilder builder) {
        TabCloseRequestHandler handler = builder.tabCloseRequestHandler;

        if (handler == null) {
            handler = new DefaultTabCloseRequestHandler();
        }
        setTabCloseRequestHandler(handler);

        transparentHeader = builder.transparentHeader;
        this.tabPanel = new TabListPanel(this);
        this.componentPanel = new CardLayoutPanel();

        // In a bright look and feel the card area gets left, bottom and right border lines and no
        // top line, so it joins the header.
        if (!Colors.isDarkLookAndFeel()) {
            this.componentPanel.setBorder(new BrightTabbedPaneBorder());
        }

        // With an opaque header the pane takes the dockable background colour if one is defined;
        // otherwise it keeps its inherited background and opacity.
        if (!builder.transparentHeader) {
            Color dockableBackground = Colors.getDockableBackground();

            if (dockableBackground != null) {
                setBackground(dockableBackground);
                setOpaque(true);
            }
        } else {
            setOpaque(false);
        }

        add(this.tabPanel, BorderLayout.NORTH);
        add(this.componentPanel, BorderLayout.CENTER);

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the shortcuts work while focus is anywhere
        // inside the pane, including the tab contents.
        InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = getActionMap();
        String actionKey;
        KeyStroke ks;

        actionKey = "next-tab";
        // Shift plus the platform menu shortcut modifier plus the right arrow goes to the next
        // tab; left goes to the previous tab.
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_MASK | getToolkit().getMenuShortcutKeyMask());
        actionMap.put(actionKey, new NextTabAction());
        inputMap.put(ks, actionKey);

        actionKey = "prev-tab";
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_MASK | getToolkit().getMenuShortcutKeyMask());
        actionMap.put(actionKey, new PrevTabAction());
        inputMap.put(ks, actionKey);

        // !!! Required to allow resize when multiple tabs have been added !!!
        this.tabPanel.setMinimumSize(new Dimension());
        this.componentPanel.setMinimumSize(new Dimension());
        this.setMinimumSize(new Dimension());
    }


    /**
     * Appends the tab after all existing ones.
     */
    public void addTab(TabItem tabItem) {
        addTab(tabItem, this.tabInfoList.size());
    }

    public void addTab(TabItem tabItem, int index) {
        // Keeps the same tab active when inserting at or before it: active 2, insert at 1, active
        // becomes 3.
        if (index <= this.currentTab) {
            this.currentTab++;
        }

        // The key links the card in componentPanel to this TabInfo; closeTab uses it to remove the
        // card.
        String key = createKey();
        TabComponent tabComponent = createTabComponent(tabItem);
        TabInfo tabInfo = new TabInfo(key, tabItem, tabComponent);
        this.tabInfoList.add(index, tabInfo);

        // The card is a TabInfoPanel rather than the bare component, so the focus listener and
        // setTabComponentAt can find the owning TabInfo.
        TransparentPanel tabComponentPanel = new TabInfoPanel(tabItem.component, tabInfo);
        tabComponentPanel.setOpaque(true);
        this.componentPanel.addCard(tabComponentPanel, key);

        this.tabPanel.addTabComponent(tabComponent, index);

        // The first tab is shown and fires events; otherwise activation is only refreshed with an
        // unchanged index, so no activeTabChanged fires, but every TabComponent gets its current
        // flag again.
        if (this.tabInfoList.size() == 1) {
            showTab(0);
        } else {
            updateTabActivation(this.currentTab);
        }
    }

    /**
     * Replaces the tab at index through the close handler and reinserts at the same position, then
     * reshows the tab that was active. If the active tab 2 is replaced, closing shows the tab that
     * slid into 2, inserting at 2 moves the active index to 3, and showTab(2) then shows the new
     * item.
     */
    public void setTab(TabItem tabItem, int index) {
        int savedCurrentTabIdx = this.currentTab;
        requestCloseTab(index);
        addTab(tabItem, index);
        showTab(savedCurrentTabIdx);
    }


    /**
     * Goes through the close handler, not straight to closeTab, so a custom handler can decide
     * whether and when to close.
     */
    public void requestCloseTab(int index) {
        this.tabCloseRequestHandler.handleTabCloseRequested(this, index);
    }


    /**
     * Removes the tab unless a listener vetoes, fixes currentTab, chooses a tab to show, then
     * reports tabClosed with the index the tab had before removal.
     */
    public void closeTab(int index) {

        // Listeners are asked in order and the first false stops the close with nothing changed;
        // later listeners are not asked.
        for (TabbedPaneListener listener : this.listeners) {
            if (! listener.canCloseTab(this, this.tabInfoList.get(index).tabItem, index)) {
                // Don't close tab if listener doesn't allow it
                return;
            }
        }

        TabInfo tabInfo = this.tabInfoList.remove(index);

        // Closing a tab before the active one shifts the active index down: active 2, close 0,
        // active becomes 1, and the same tab stays shown without an activeTabChanged event.
        if (index < this.currentTab) {
            this.currentTab--;
        }

        int nextTabIndex = this.currentTab;
        // When the active tab itself closes, the tab that slid into its place is shown, or the new
        // last tab if it was at the end. Closing the only tab makes -1 the active index
        // without firing activeTabChanged, since listeners map the new index to a tab.
        if (index == this.currentTab) {
            if (index < this.tabInfoList.size()) {
                nextTabIndex = index;
                // Resetting to -1 makes showTab treat the slid-in tab as newly shown, so
                // tabWillBeShown fires and activeTabChanged reports -1 as the previous index.
                this.currentTab = -1;
            } else if (this.tabInfoList.size() > 0) {
                nextTabIndex = this.tabInfoList.size() - 1;
            } else {
                this.currentTab = -1;
            }
        }

        this.componentPanel.removeCard(tabInfo.key);
        this.tabPanel.removeTabComponent(index);

        // Skips showing anything when no tabs remain; nextTabIndex is then the old index, which
        // equals the now-zero count.
        if (nextTabIndex < getTabCount()) {
            showTab(nextTabIndex);
        }

        for (TabbedPaneListener listener : this.listeners) {
            listener.tabClosed(this, tabInfo.tabItem, index);
        }
    }

    /** Removes all tabs from this TabbedPane. */
    public void removeAllTabs() {
        // Clears the model, cards and header without asking or telling any listener, and leaves
        // nextTabID as it is.
        this.tabInfoList.clear();
        this.currentTab = -1;
        this.componentPanel.removeAllCards();
        this.tabPanel.removeAllTabComponents();
    }

    /**
     * Shows the card for index, tells listeners beforehand when the tab changes, scrolls its
     * header entry into view, updates activation and restores focus.
     */
    public void showTab(int index) {
        // A negative index is accepted only when no tabs exist, and just sets activation to that
        // value; an index past the end fails in the list lookup.
        if (index < 0) {
            if (this.tabInfoList.size() > 0) {
                throw new IllegalArgumentException("Must give valid tab index if tabs are present");
            }

            updateTabActivation(index);
        } else {
            TabInfo tabInfo = this.tabInfoList.get(index);

            // tabWillBeShown fires only on a real change, before the card switches; showing the
            // tab already active skips it.
            if (this.currentTab != index) {
                for (TabbedPaneListener listener : this.listeners) {
                    listener.tabWillBeShown(this, index);
                }
            }

            this.componentPanel.showCard(tabInfo.key);
            tabInfo.tabComponent.scrollToVisible();

            updateTabActivation(index);

            // lastFocusOwner starts as the tab's zero-size focus target, so a tab that never had
            // focus still receives it.
            if (tabInfo.lastFocusOwner != null) {
                tabInfo.lastFocusOwner.requestFocusInWindow();
            }
        }
    }

    public int getTabCount() {
        return this.tabInfoList.size();
    }


    public TabItem getTabItem(int index) {
        return this.tabInfoList.get(index).tabItem;
    }


    /**
     * Sets the new active index, marks each TabComponent as current or not, repaints, and fires
     * activeTabChanged with the old and new index only when they differ.
     */
    private void updateTabActivation(int newActiveIndex) {
        int prevActiveIndex = this.currentTab;
        this.currentTab = newActiveIndex;

        for (int i = 0; i < this.tabInfoList.size(); i++) {
            this.tabInfoList.get(i).tabComponent.setIsCurrentTab(i == this.currentTab);
        }

        repaint();

        if (this.currentTab != prevActiveIndex) {
            for (TabbedPaneListener listener : this.listeners) {
                listener.activeTabChanged(this, prevActiveIndex, this.currentTab);
            }
        }
    }


    public int getActiveTabIndex() {
        return this.currentTab;
    }


    /**
     * Matches by identity against each TabItem's component and returns -1 when no tab holds it.
     */
    public int getIndexOfTabComponent(Component component) {
        for (int i = 0; i < this.tabInfoList.size(); i++) {
            if (this.tabInfoList.get(i).tabItem.component == component) {
                return i;
            }
        }

        return -1;
    }


    public Component getComponentAtIndex(int index) {
        return this.tabInfoList.get(index).tabItem.component;
    }


    /**
     * Turns the counter into a string key such as "1", "2" and so on, advancing it on each call.
     */
    private String createKey() {
        return "" + this.nextTabID++;
    }


    private TabComponent createTabComponent(TabItem tabItem) {
        return new TabComponent(this, tabItem);
    }


    public void setTabComponentAt(int index, Component c) {
        // Finds the card belonging to the tab at this index, independent of card order.
        TabInfo tabInfo = this.tabInfoList.get(index);
        for (Component card : this.componentPanel.getComponents()) {
            if (card instanceof TabInfoPanel && ((TabInfoPanel) card).tabInfo == tabInfo) {
                ((TabInfoPanel) card).setComponent(c);
            }
        }
    }


    /**
     * Per-tab record joining the caller's TabItem, its header component and its card key.
     */
    private class TabInfo {
        public final String key;
        public final TabItem tabItem;
        public final TabComponent tabComponent;
        /**
         * Written by TabInfoPanel's constructor and then by the class-wide focus listener; read by
         * showTab.
         */
        public Component lastFocusOwner;

        public TabInfo(String key, TabItem tabItem, TabComponent tabComponent) {
            this.key = key;
            this.tabItem = tabItem;
            this.tabComponent = tabComponent;
        }
    }


    /**
     * Adding the same listener twice makes it receive every event twice; remove takes out one
     * occurrence.
     */
    public void addListener(TabbedPaneListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(TabbedPaneListener listener) {
        this.listeners.remove(listener);
    }


    /**
     * Closes the tab right away; listeners can still veto inside closeTab.
     */
    private static class DefaultTabCloseRequestHandler implements TabCloseRequestHandler {

        @Override
        public void handleTabCloseRequested(TabbedPane eTabbedPane, int tabIndex) {
            eTabbedPane.closeTab(tabIndex);
        }

    }


    /**
     * Beeps instead of wrapping around when the first tab is active or there are no tabs
     * (currentTab -1).
     */
    private class PrevTabAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (currentTab > 0) {
                showTab(currentTab - 1);
            } else {
                getToolkit().beep();
            }
        }

    }


    /**
     * Beeps instead of wrapping around on the last tab; with no tabs, -1 + 1 is not below 0, so it
     * beeps too.
     */
    private class NextTabAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (currentTab + 1 < tabInfoList.size()) {
                showTab(currentTab + 1);
            } else {
                getToolkit().beep();
            }
        }

    }


    /**
     * Climbs the parent chain from c and returns the TabInfo of the nearest enclosing
     * TabInfoPanel, so with nested panes the innermost tab wins; null when c is inside no tab.
     */
    private static TabInfo getTabInfo(Component c) {
        while (c.getParent() != null) {
            if (c.getParent() instanceof TabInfoPanel) {
                return ((TabInfoPanel) c.getParent()).tabInfo;
            }

            c = c.getParent();
        }

        return null;
    }


    /**
     * Card that holds a tab's component in the centre and carries its TabInfo, which getTabInfo
     * looks for while walking up parents.
     */
    private static class TabInfoPanel extends TransparentPanel {
        public final TabInfo tabInfo;

        public TabInfoPanel(Component c, TabInfo tabInfo) {
            super(new BorderLayout());
            this.tabInfo = tabInfo;
            add(c, BorderLayout.CENTER);

            // Add a focusable (but size-zero) component to the bottom of the panel
            // that serves as the tab's initial focus owner.
            Dimension defaultFocusComponentDim = new Dimension(0, 0);
            // Zero in every size, so it takes no space yet can hold focus; it becomes the tab's
            // first lastFocusOwner.
            JComponent defaultFocusComponent = new JComponent() {

                @Override
                public Dimension getPreferredSize() {
                    return defaultFocusComponentDim;
                }

                @Override
                public Dimension getMinimumSize() {
                    return defaultFocusComponentDim;
                }

                @Override
                public Dimension getMaximumSize() {
                    return defaultFocusComponentDim;
                }

            };
            defaultFocusComponent.setFocusable(true);
            tabInfo.lastFocusOwner = defaultFocusComponent;
            add(defaultFocusComponent, BorderLayout.SOUTH);

            // Dark look and feel or slim Mac borders get a one-pixel line in the active tab
            // background; otherwise the four-pixel bright border is used.
            if (Colors.isDarkLookAndFeel() || MacUIUtilities.useSlimTabbedPaneBorders()) {
                setBorder(BorderFactory.createLineBorder(Colors.getActiveTabComponentBackground()));
            } else {
                setBorder(new BrightTabInfoPanelBorder());
            }
        }

        /**
         * Removes all children, places c in the centre, then lays out and repaints so the change
         * shows at once.
         */
        public void setComponent(Component c) {
            removeAll();
            add(c, BorderLayout.CENTER);
            validate();
            revalidate();
            repaint();
        }
    }


    /**
     * Demo: fifteen tabs, a listener that logs events and refuses to close the last remaining tab,
     * and a menu entry that adds tabs.
     */
    public static void main(String[] args) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                JFrame f = new JFrame("TabbedPane Test");
                final TabbedPane tabbedPane = new TabbedPane();
                Icon icon = null;

                for (int i = 1; i <= 15; i++) {
                    // Each tab gets a centred label, a boolean that is true for odd-numbered tabs,
                    // and a test menu generator.
                    TabItem tabItem = new TabItem("Tab " + i, icon, new JLabel("Tab " + i, SwingConstants.CENTER), i % 2 == 1,
                            new TestMenuItemGenerator(tabbedPane));
                    tabbedPane.addTab(tabItem, tabbedPane.getTabCount());
                }

                tabbedPane.addListener(new TabbedPaneListener() {

                    @Override
                    public void tabWillBeShown(TabbedPane tabbedPane, int index) {
                    }

                    // The count still includes the tab being closed, because the veto is asked
                    // before removal.
                    @Override
                    public boolean canCloseTab(TabbedPane tabbedPane, TabItem tabItem, int index) {
                        // Don't allow closing the last tab
                        return tabbedPane.getTabCount() > 1;
                    }


                    @Override
                    public void tabClosed(TabbedPane tabbedPane, TabItem tabItem, int index) {
                        System.err.println("[TabbedPane] Tab closed: " + index);
                    }


                    @Override
                    public void activeTabChanged(TabbedPane tabbedPane, int prevIndex, int newIndex) {
                        System.err.println("[TabbedPane] active tab changed: " + prevIndex + " -> " + newIndex);
                    }

                });

                JMenuBar menuBar = new JMenuBar();
                JMenu menu = new JMenu("Tabbed Pane");
                Action addAction = new AddTabAction(tabbedPane);
                menu.add(addAction);
                menuBar.add(menu);

                f.setJMenuBar(menuBar);
                f.getContentPane().add(tabbedPane);
                f.setSize(600, 400);
                f.setVisible(true);
            }

        };
        SwingUtilities.invokeLater(r);
    }


    private static class TestMenuItemGenerator implements Generator<JMenuItem> {

        private final TabbedPane tabbedPane;


        public TestMenuItemGenerator(TabbedPane tabbedPane) {
            this.tabbedPane = tabbedPane;
        }

        @Override
        public void generate(Handler<JMenuItem> handler) {
            handler.handle(new JMenuItem("Test 1"));
            handler.handle(new JMenuItem(new AddTabAction(this.tabbedPane)));
        }

    }


    /**
     * Demo action that appends a numbered tab, then schedules two later changes to it with the
     * same delay of 5000.
     */
    private static class AddTabAction extends AbstractAction {

        private final TabbedPane tabbedPane;
        int i = 1;

        public AddTabAction(TabbedPane tabbedPane) {
            super("Add tab");
            this.tabbedPane = tabbedPane;
            // "AcceleratorKey" is the key of Action.ACCELERATOR_KEY, so menus show and bind
            // Control+A.
            putValue("AcceleratorKey", KeyStroke.getKeyStroke("control A"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            final JLabel tabComponent = new JLabel("New Tab " + i, SwingConstants.CENTER);

            this.tabbedPane.addTab(new TabItem("New tab " + i, null, tabComponent,
                    new TestMenuItemGenerator(this.tabbedPane)), this.tabbedPane.getTabCount());

            i++;

            tabComponent.putClientProperty(TAB_TOOLTIP_CLIENT_PROPERTY, "Tool tip!");
            // Changes the title and tooltip client properties on the tab's component after the
            // delay.
            CSSwingUtilities.schedule(new ScheduledRunnable() {

                @Override
                public void execute() {
                    tabComponent.putClientProperty(TAB_TITLE_CLIENT_PROPERTY, "New tab title");
                    tabComponent.putClientProperty(TAB_TOOLTIP_CLIENT_PROPERTY, "New tool tip!");
                }

            }, 5000);


            // Replaces the whole tab through setTab, finding its current index by the label
            // component because other tabs may have moved it.
            CSSwingUtilities.schedule(new ScheduledRunnable() {

                @Override
                public void execute() {
                    TabItem tabItem = new TabItem("New tab title 2", null, new JLabel("New tab 2"),
                            new TestMenuItemGenerator(AddTabAction.this.tabbedPane));

                    AddTabAction.this.tabbedPane.setTab(
                            tabItem,
                            AddTabAction.this.tabbedPane.getIndexOfTabComponent(tabComponent));
                }
            }, 5000);
        }

    }


    /**
     * Border drawn in the tab component border colour on the left, bottom and right; the zero top
     * inset matches the missing top line.
     */
    private static class BrightTabbedPaneBorder implements Border {

        private final Insets insets = new Insets(0, 1, 1, 1);

        @Override
        public Insets getBorderInsets(Component c) {
            return this.insets;
        }


        @Override
        public boolean isBorderOpaque() {
            return true;
        }


        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Color sc = g.getColor();
            g.setColor(Colors.getTabComponentBorderColor());

            // For a 100 by 50 area at 0,0 this draws x=0 from y 0 to 49, y=49 from x 0 to 99, and
            // x=99 back up to y 0.
            g.drawLine(x, y, x, y + height - 1);
            g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            g.drawLine(x + width - 1, y + height - 1, x + width - 1, y);

            g.setColor(sc);
        }

    }


    /**
     * Four-pixel frame: three rings in the active tab background colour around one grey ring,
     * matching its insets of 4.
     */
    private static class BrightTabInfoPanelBorder implements Border {

        private final Insets insets = new Insets(4, 4, 4, 4);
        private final Color outerColor = Colors.getActiveTabComponentBackground();
        private final Color innerColor = new Color(190, 190, 190);

        @Override
        public Insets getBorderInsets(Component c) {
            return this.insets;
        }


        @Override
        public boolean isBorderOpaque() {
            return true;
        }


        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Color sc = g.getColor();


            g.setColor(this.outerColor);
            // drawRect covers width+1 pixels, so for width 100 the rings span 100, 98 and 96
            // pixels, each inset by one, and the grey ring spans 94.
            g.drawRect(x, y, width - 1, height - 1);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
            g.drawRect(x + 2, y + 2, width - 5, height - 5);

            g.setColor(this.innerColor);
            g.drawRect(x + 3, y + 3, width - 7, height - 7);

            g.setColor(sc);
        }

    }


    /**
     * These last members pass straight through to the header panel.
     */
    public void setActionListenerForTabPane (ActionListener listener) {
        this.tabPanel.setTabListListener(listener);
    }


    public TabComponent getActiveTabComponent() {
        return this.tabPanel.getActiveTabComponent();
    }


    public JComponent getTabListMenuComponent() {
        return this.tabPanel.getTabListMenuComponent();
    }


}
