/*
 * Shows a dockable side panel that lists the actions of the selected action menu as a vertical
 * tree of collapsible groups and left-aligned buttons. A selection listener registered in init
 * calls refresh, which rebuilds rootPanel from the menu's resolved children, hides buttons of
 * disabled actions and hides groups with no enabled child, then reapplies remembered expansion.
 * The expandedStates set is shared across rebuilds: it is seeded from instance preferences,
 * updated from the old tree before each rebuild and read by every group when restoring.
 * Preferences receive only the keys of groups flagged as having an external key.
 */
package com.evtator.client.uisupport.actioncomponent;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.AbstractSelectionListener;
import com.evtator.client.support.application.TypedSelectionListener;
import com.evtator.client.uisupport.application.MenuBuilder.CActionMenu;
import com.evtator.client.uisupport.application.MenuBuilder.CMenuThing;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.DockingConstants.MainActionsSelection;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class UIActionsPanel extends AbstractDockableComponent {

    /**
     * True only while refresh runs, so ActionButton.setEnabled skips the tree-wide visibility pass
     * for each new button; refresh runs that pass once itself.
     */
    private boolean refreshActive;
    private JPanel rootPanel = new JPanel();
    /**
     * Keys of groups to show expanded; it can hold both internal keys and the external keys loaded
     * from preferences.
     */
    private Set<String> expandedStates = new HashSet<String>();

    /**
     * Button for an action; it is only visible while the action is enabled.
     */
    public class ActionButton extends JButton {

        public ActionButton(UIAction action) {
            super(action);
            setHorizontalAlignment(SwingConstants.LEFT);
            setFocusable(false);
        }

        /**
         * Visibility follows the enabled state; outside a rebuild, a change in an action's enabled
         * state re-evaluates which groups have any enabled child.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setVisible(enabled);

            if (!refreshActive) {
                updateVisibilityStates();
            }
        }

    }

    /**
     * Lets createChildComponents add children either to rootPanel or to a group's componentPanel
     * without knowing which.
     */
    private interface ParentPanel {

        public void addChild(Component component);
    }

    public UIActionsPanel() {
        // init casts getComponent back to JPanel and adds to it with BorderLayout.CENTER, so this
        // must stay a BorderLayout JPanel.
        super(new JPanel(new BorderLayout()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        JPanel panel = (JPanel) getComponent();
        rootPanel.setLayout(new BoxLayout(rootPanel, BoxLayout.Y_AXIS));

        EScrollPane scrollPane = new EScrollPane(rootPanel);
        // With no horizontal scrolling, buttons shrink to the viewport width; their small
        // preferred width, set when they are built, allows this.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        AppletUtil.removeVisualMargin(scrollPane);
        panel.add(scrollPane, BorderLayout.CENTER);

        panel.setMinimumSize(new Dimension(0, 0));
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // Reads the same expanded-nodes/node-ref key layout that savePreferences writes; entries
        // without a key attribute are skipped.
        for (AXml xml : context.getInstancePreferences().findAll("expanded-nodes.node-ref")) {
            String key = xml.getAttr("key");
            if (key != null) {
                expandedStates.add(key);
            }
        }

        context.registerService(TypedSelectionListener.class, new AbstractSelectionListener<MainActionsSelection>(MainActionsSelection.class) {
            @Override
            public void selectionChanged(MainActionsSelection selection) {
                Iterable<CActionMenu> items = selection.getSelectedItems();
                // Only the first selected menu is shown; an empty selection clears the panel.
                if (items.iterator().hasNext()) {
                    refresh(items.iterator().next());
                } else {
                    refresh(null);
                }
            }
        });
    }

    private void saveExpandedStates(Set<String> expandedStates, boolean forPreferences) {
        int n = rootPanel.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component component = rootPanel.getComponent(i);
            // Only top-level groups are visited here; each group recurses into its own subgroups.
            if (component instanceof ExpandPanel) {
                ((ExpandPanel) component).saveExpandedStates(expandedStates, forPreferences);
            }
        }
    }

    private void restoreExpandedStates() {
        int n = rootPanel.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component component = rootPanel.getComponent(i);
            if (component instanceof ExpandPanel) {
                ((ExpandPanel) component).restoreExpandedStates();
            }
        }
    }

    /**
     * Rebuilds the panel; {@link #updateVisibilityStates()} is suppressed for buttons while this runs.
     * @param actionMenu menu node
     */
    private void refresh(CActionMenu actionMenu) {
        refreshActive = true;
        try {
            // Must run before removeAll, since it reads the expansion of the tree about to be
            // discarded; internal keys are used so title-based groups are remembered too.
            saveExpandedStates(this.expandedStates, false);

            rootPanel.removeAll();

            // A null menu leaves the panel empty; the finally block still clears refreshActive.
            if (actionMenu == null) {
                rootPanel.revalidate();
                rootPanel.repaint();
                return;
            }

            ParentPanel parentPanel = new ParentPanel() {
                public void addChild(Component component) {
                    rootPanel.add(component);
                }
            };

            createChildComponents(parentPanel, actionMenu);
            // Glue takes the extra height, keeping groups and buttons packed at the top.
            parentPanel.addChild(Box.createVerticalGlue());

            // Runs after the whole tree exists, because a group's visibility depends on all of its
            // descendants.
            updateVisibilityStates();

            restoreExpandedStates();

            rootPanel.revalidate();
            rootPanel.repaint();
        } finally {
            refreshActive = false;
        }
    }

    private void updateVisibilityStates() {
        int n = rootPanel.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component component = rootPanel.getComponent(i);
            // Top-level buttons are skipped because they already set their own visibility in
            // setEnabled.
            if (component instanceof ExpandPanel) {
                ((ExpandPanel) component).refresh();
            }
        }
    }

    /**
     * @param parentPanel parent component
     * @param actionGroupItem actions tree node
     */
    private void createChildComponents(ParentPanel parentPanel, CMenuThing actionGroupItem) {
        for (CMenuThing menuItem : actionGroupItem.getResolvedChildren()) {
            if ("actiongroup".equals(menuItem.getType())) {
                String key = menuItem.getKey();

                String title = menuItem.getTitle();
                // An empty title counts as no title, so it cannot serve as a key.
                if (title != null && title.length() == 0) {
                    title = null;
                }

                String myKey = key != null ? key : title;

                boolean haveExternalKey = false;

                // Example: top-level group with key "edit" gets "edit", external; child with key
                // "copy" gets "edit.copy", external; child with only title "More" gets
                // "edit.More", not external; its child with key "x" gets "edit.More.x", not
                // external. Any group under a keyless group gets null and is never remembered.
                if (myKey != null) {
                    if (parentPanel instanceof ExpandPanel) {
                        final ExpandPanel parentExpandPanel = (ExpandPanel) parentPanel;
                        if (parentExpandPanel.getExternalKey() != null && key != null) {
                            haveExternalKey = true;
                            myKey = parentExpandPanel.getExternalKey() + "." + key;
                        } else if (parentExpandPanel.getKey() != null) {
                            myKey = parentExpandPanel.getKey() + "." + myKey;
                        } else {
                            myKey = null;
                        }
                    } else {
                        // A top-level group keyed only by its title is remembered between rebuilds
                        // but never written to preferences.
                        haveExternalKey = key != null;
                    }
                }

                ExpandPanel group = new ExpandPanel(menuItem, myKey, haveExternalKey);

                // Children are built into the group before the group joins its parent.
                createChildComponents(group, menuItem);
                parentPanel.addChild(group);
            } else if (menuItem.getUIAction() != null) {
                UIAction uiAction = menuItem.getUIAction();

                ActionButton button = new ActionButton(uiAction);
                // Called before the button is added; refreshActive is true here, so only the
                // button's own visibility changes.
                button.setEnabled(uiAction.calculateEnabledState());

                parentPanel.addChild(button);

                // Full-width stretch and a small preferred width make the button follow the
                // container width instead of its text; heights keep the look-and-feel values.
                button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getMaximumSize().height));
                button.setMinimumSize(new Dimension(0, button.getMinimumSize().height));
                button.setPreferredSize(new Dimension(20, button.getPreferredSize().height));
            } else {
                // Entries that are neither groups nor actions are logged and skipped.
                logger.warning("Unsupported action menu entry: " + menuItem.getXml().cloneMutableFlat());
            }
        }
    }

    @Override
    public boolean canBecomeActive() {
        return false;
    }

    @Override
    public void savePreferences(AXml commonPrefXml, AXml instancePrefXml) {
        // instance: remember expanded nodes

        Set<String> expandedStates = new HashSet<String>();
        // A fresh set with forPreferences true collects only external keys; the removal step has
        // nothing to remove from an empty set.
        saveExpandedStates(expandedStates, true);

        // With nothing expanded the element is removed entirely rather than left empty.
        if (expandedStates.isEmpty()) {
            instancePrefXml.remove("expanded-nodes");
        } else {
            AXml expandedNodesXml = instancePrefXml.create("expanded-nodes");
            // Old children are cleared so the element holds only the keys collected now.
            expandedNodesXml.removeAllChildNodes();

            for (String key : expandedStates) {
                AXml nd = expandedNodesXml.newElement("node-ref");
                nd.setAttr("key", key);
                expandedNodesXml.appendChild(nd);
            }
        }
    }

    /**
     * Collapsible group of actions.
     */
    private class ExpandPanel extends JPanel implements ParentPanel {

        /**
         * Null means this group's expansion is not tracked.
         */
        private final String key;
        /**
         * When true, the key is built only from explicit menu keys and is fit to store in
         * preferences.
         */
        private final boolean isValidExternalKey;
        private final JPanel buttonPanel;
        private final JPanel componentPanel;
        private final JButton expandButton;
        private boolean expanded;

        ExpandPanel(CMenuThing menuItem, String key, boolean isValidExternalKey) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            this.key = key;
            this.isValidExternalKey = isValidExternalKey;

            buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            // Alignment 0 keeps header and children flush left inside the vertical BoxLayout.
            buttonPanel.setAlignmentX(0f);
            add(buttonPanel);

            componentPanel = new JPanel();
            componentPanel.setLayout(new BoxLayout(componentPanel, BoxLayout.Y_AXIS));
            componentPanel.setAlignmentX(0f);
            // The 20-pixel left inset indents each nesting level.
            componentPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
            add(componentPanel);

            // Paints only the icon, centered, with no border, background or text.
            expandButton = new JButton() {
                @Override
                public void paint(Graphics g) {
                    Icon icon = getIcon();
                    if (icon != null) {
                        int x = getWidth() / 2 - icon.getIconWidth() / 2;
                        int y = getHeight() / 2 - icon.getIconHeight() / 2;
                        icon.paintIcon(this, g, x, y);
                    }
                }
            };
            Icon icon = UIManager.getIcon("Tree.expandedIcon");
            expandButton.setText("");
            Dimension size1 = new Dimension(icon.getIconWidth(), icon.getIconHeight());
            Icon icon2 = UIManager.getIcon("Tree.collapsedIcon");
            Dimension size2 = new Dimension(icon2.getIconWidth(), icon2.getIconHeight());

            // Size is the larger of both tree icons, so toggling never changes the header layout.
            Dimension size = new Dimension(Math.max(size1.width, size2.width), Math.max(size1.height, size2.height));
            expandButton.setMinimumSize(size);
            expandButton.setMaximumSize(size);
            expandButton.setPreferredSize(size);
            expandButton.setBorderPainted(false);
            expandButton.setContentAreaFilled(false);
            expandButton.setFocusable(false);
            // expanded is still false here, so every group starts collapsed until
            // restoreExpandedStates runs.
            componentPanel.setVisible(expanded);

            if (expanded) {
                expandButton.setIcon(UIManager.getIcon("Tree.expandedIcon"));
            } else {
                expandButton.setIcon(UIManager.getIcon("Tree.collapsedIcon"));
            }
            expandButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setExpaned(!expanded);
                }
            });
            buttonPanel.add(expandButton);

            JLabel titleLabel = new JLabel(menuItem.getTitle());
            buttonPanel.add(titleLabel);
        }

        /**
         * @return the key
         */
        public String getKey() {
            return key;
        }

        /**
         * @return external key or null
         */
        public String getExternalKey() {
            // Same string as getKey, exposed only when the key qualifies for preferences.
            return this.isValidExternalKey ? this.key : null;
        }

        /**
         * @param expanded expanded state
         */
        private void setExpaned(boolean expanded) {
            // Updates only the view; the shared set learns of it on the next saveExpandedStates.
            this.expanded = expanded;
            componentPanel.setVisible(this.expanded);

            if (expanded) {
                expandButton.setIcon(UIManager.getIcon("Tree.expandedIcon"));
            } else {
                expandButton.setIcon(UIManager.getIcon("Tree.collapsedIcon"));
            }
        }


        /**
         * {@inheritDoc}
         */
        public void addChild(Component component) {
            componentPanel.add(component);
        }

        /**
         * Child groups are refreshed before their enabled flag is read, so the result works
         * bottom-up. A group with no children, or only disabled ones, is disabled and hidden.
         */
        public void refresh() {
            boolean haveEnabledChild = false;
            int n = componentPanel.getComponentCount();
            for (int i = 0; i < n; i++) {
                Component component = componentPanel.getComponent(i);
                if (component instanceof ExpandPanel) {
                    ((ExpandPanel) component).refresh();
                }

                if (component.isEnabled()) {
                    haveEnabledChild = true;
                }
            }
            setEnabled(haveEnabledChild);
            setVisible(haveEnabledChild);
        }

        public void saveExpandedStates(Set<String> expandedStates, boolean forPreferences) {
            // Removing first drops keys of groups now collapsed; the add step then re-adds only
            // those still expanded.
            removeOldStates(expandedStates);
            saveExpandedStatesI(expandedStates, forPreferences);
        }

        private void removeOldStates(Set<String> expandedStates) {
            String key = getKey();
            // Stopping at a keyless group loses nothing, because createChildComponents gives null
            // keys to every group beneath one.
            if (key != null) {
                expandedStates.remove(key);
                int n = componentPanel.getComponentCount();
                for (int i = 0; i < n; i++) {
                    Component component = componentPanel.getComponent(i);
                    if (component instanceof ExpandPanel) {
                        ((ExpandPanel) component).removeOldStates(expandedStates);
                    }
                }
            }
        }

        private void saveExpandedStatesI(Set<String> expandedStates, boolean forPreferences) {
            // Preferences use external keys; rebuilds use internal keys.
            String key = forPreferences ? getExternalKey() : getKey();
            if (key == null) {
                return;
            }

            // Subgroups of a collapsed group are not saved, and the removal step already dropped
            // them, so their expansion is forgotten.
            if (expanded) {
                expandedStates.add(key);

                int n = componentPanel.getComponentCount();
                for (int i = 0; i < n; i++) {
                    Component component = componentPanel.getComponent(i);
                    if (component instanceof ExpandPanel) {
                        ((ExpandPanel) component).saveExpandedStatesI(expandedStates, forPreferences);
                    }
                }
            }
        }

        public void restoreExpandedStates() {
            if (key != null) {
                // A keyless group keeps its current state; its children are still restored below.
                setExpaned(expandedStates.contains(key));
            }

            int n = componentPanel.getComponentCount();
            for (int i = 0; i < n; i++) {
                Component component = componentPanel.getComponent(i);
                if (component instanceof ExpandPanel) {
                    ((ExpandPanel) component).restoreExpandedStates();
                }
            }
        }

    }

}
