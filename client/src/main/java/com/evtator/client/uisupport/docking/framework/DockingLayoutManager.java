/*
 * Builds a Swing docking panel tree from a layout XML, writes a live tree back to XML, and inserts
 * one component into an existing tree. layoutComponents strips hidden components, then
 * createDockingPanel recurses over the XML: a "dcomponent-ref" becomes a single-component
 * container, a "dsplitbox" becomes a split box whose children are built the same way, and a
 * "dtabbedpane" becomes a tabbed pane. An element that is experimental-only outside experimental
 * mode, unsupported or unknown yields null and is dropped by its parent, and a box or tab pane
 * left empty also yields null. Components are taken from the controller's undocked instances and
 * then docked into their new container. restoreComponentInLayout finds the deepest live ancestor
 * named by a DLayoutPath and uses document order in the target layout XML to append, insert, or
 * wrap an existing child in a new split box.
 */
package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.docking.CRef;
import com.evtator.client.uisupport.docking.DLayout;
import com.evtator.client.uisupport.docking.DividerRestorer;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.client.uisupport.docking.DockingPanel;
import com.evtator.client.uisupport.docking.Splitable;
import com.evtator.client.uisupport.swing.MultiSplitPane;
import com.evtator.support.xml.AXml;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JSplitPane;

/**
 * Class that reconstructs a docking root pane from a specified DLayout object.
 */
final class DockingLayoutManager {

    private static final Logger logger = Logger.getLogger(DockingLayoutManager.class.getName());

    /** The window for which the layout will be created. */
    private final AbstractWindow window;
    private final DefaultComponentsController controller;

    public DockingLayoutManager(AbstractWindow window, DockableComponentsController controller) {
        this.window = window;
        // The cast means the constructor throws ClassCastException for any other controller
        // implementation.
        this.controller = (DefaultComponentsController)controller;
    }

    /**
     * If the XML has no root element, the result is still a usable root pane, only with no child
     * panel.
     */
    public DockingRootPane layoutComponents(DLayout layout) throws Exception {
        // Hidden components are removed before anything is built, and the stripped layout is also
        // the definition stored in the root pane.
        layout = ((DLayoutImpl)layout).removeHiddenComponents();

        AXml layoutDefXml = layout.toXml();
        AXml rootBox = layoutDefXml.getFirstChildElement();
        if (rootBox == null) {
            logger.warning("cannot layout components for window " + window + ": invalid layout definition (no root box)");
            return new DockingRootPane(controller, layoutDefXml, null);
        }
        logger.info("layoutComponents started");
        AbstractDockingPanel panel = createDockingPanel(rootBox);
        DockingRootPane rootPanel = new DockingRootPane(controller, layoutDefXml, panel);
        // The root pane's constructor only links the child panel, and this call is what adds its
        // Swing component to the root.
        rootPanel.layoutComponents();
        logger.info("layoutComponents finished");
        return rootPanel;
    }

    /**
     * Unchecked, so it can leave the recursive builders without throws clauses; it is raised for a
     * component reference the controller cannot resolve.
     */
    private static final class ConfigError extends RuntimeException {
        ConfigError(String message) {
            super(message);
        }
    }

    /**
     * Returns null rather than throwing for skipped, unsupported or unknown elements, so callers
     * must treat null as "no panel".
     */
    private AbstractDockingPanel createDockingPanel(final AXml componentXml) {
        try {
            String nodeName = componentXml.getNodeName();

            boolean isExperimental = componentXml.getAttrBoolean("experimental-mode-only", false);
            if (isExperimental && !AppEnvironment.isExperimentalMode()) {
                logger.fine("Skipping experimental component: " + nodeName);
                return null;
            }

            // handle dockable-component-reference
            if ("dcomponent-ref".equals(nodeName)) {
                return createDockableComponentWrapper(componentXml);

            } else if ("dsplitbox".equals(nodeName)) {
                return createSplitBox(componentXml);

            } else if ("dbox".equals(nodeName)) {
                logger.warning("\"dbox\" containers not yet supported");
                return null;

            } else if ("dtabbedpane".equals(nodeName)) {
                return createTabbedPane(componentXml);

            } else {
                logger.warning("unknown element \"" + nodeName + "\" in layout definition of window " + window);
                return null;
            }
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE,
                       "error creating layout: " + e.getMessage() + "\n  " + componentXml.cloneMutableFlat(), e);
            throw e;
        }
    }

    /**
     * Only "dcomponent-ref" children are read and other child elements are ignored. An unmatched
     * reference is skipped with a warning, but one the controller cannot parse throws ConfigError.
     */
    private AbstractDockingPanel createTabbedPane(AXml tabPaneXml) {
        int id = tabPaneXml.getIntEx("@id");
        logger.info("create tabbed pane: id=" + id);
        DTabbedPane tabbedPane = new DTabbedPane(id, controller, tabPaneXml);
        for (AXml componentRefXml : tabPaneXml.findAll("dcomponent-ref")) {
            boolean isExperimental = componentRefXml.getAttrBoolean("experimental-mode-only", false);
            if (isExperimental && !AppEnvironment.isExperimentalMode()) {
                logger.fine("Skipping experimental component: " + componentRefXml.getAttr("ref"));
                continue;
            }
            DockableComponent component = getUndockedComponentByReference(componentRefXml);
            if (component != null) {
                logger.info("add component to tab: " + component);
                tabbedPane.addComponent(component);
                controller.dock(component, tabbedPane);
            } else {
                logger.warning("unknown component referenced in layout: " + componentRefXml.cloneMutableFlat());
            }
        }
        // An empty tab pane is discarded unlaid-out, so the enclosing split box does not receive
        // it.
        if (tabbedPane.getChildComponents().isEmpty()) {
            return null;
        }
        tabbedPane.layoutComponents(controller);
        return tabbedPane;
    }

    /**
     * Any orientation other than "vertical", including a missing attribute, gives a horizontal
     * (X_AXIS) box.
     */
    private AbstractDBox createSplitBox(AXml boxXml) {
        int id = boxXml.getIntEx("@id");
        MultiSplitPane.Align align = "vertical".equals(boxXml.getAttr("orientation")) ?
                                      MultiSplitPane.Align.Y_AXIS : MultiSplitPane.Align.X_AXIS;
        logger.info("create split box: id=" + id + ", align=" + align);
        AbstractDBox box = new DSplitBox(id, controller, align, boxXml);
        // One constraints object serves every child, so it is cleared and fully refilled each
        // time; a size attribute that is absent becomes -1.
        AbstractDBox.ComponentConstraints c = new AbstractDBox.ComponentConstraints();
        for (AXml childXml : boxXml.findAll()) {
            AbstractDockingPanel child = createDockingPanel(childXml);
            if (child != null) {
                c.clear();
                c.width = childXml.getAttrInt("width", -1);
                c.height = childXml.getAttrInt("height", -1);
                c.minWidth = childXml.getAttrInt("minwidth", -1);
                c.minHeight = childXml.getAttrInt("minheight", -1);
                c.maxWidth = childXml.getAttrInt("maxwidth", -1);
                c.maxHeight = childXml.getAttrInt("maxheight", -1);
                box.addDockingPanel(child, c);
            }
        }
        // Because empty boxes return null, a chain of nested boxes with no surviving leaves
        // collapses all the way up.
        if (box.getChildPanels().isEmpty()) {
            return null;
        }
        box.layoutComponents();
        return box;
    }

    /**
     * The decorator comes from the component's own instance definition and defaults to "tab".
     * "none" and "border" give a transparent panel, with the flag set only for "border"; any other
     * value gives a one-tab tabbed pane.
     */
    private AbstractDockingPanel createDockableComponentWrapper(AXml componentRefXml) {
        int panelId = componentRefXml.getIntEx("@panel-id");
        DockableComponent component = getUndockedComponentByReference(componentRefXml);
        if (component == null) {
            logger.warning("unknown component referenced in layout: " + componentRefXml.cloneMutableFlat());
            return null;
        }
        logger.info("create tabbed pane #" + panelId + " for component " + component);

        // check for decorator
        AXml xml = component.getContext().getComponentInstanceDefinition();
        String decoratorAttr = xml.getAttr("decorator", "tab");
        if ("none".equals(decoratorAttr) || "border".equals(decoratorAttr)) {
            DTransparentPanel container = new DTransparentPanel(panelId, controller, null, "border".equals(decoratorAttr));
            container.setComponent(component);
            controller.dock(component, container);
            container.layoutComponents(controller);
            return container;
        } else {
            DTabbedPane container = new DTabbedPane(panelId, controller, null);
            container.addComponent(component);
            controller.dock(component, container);
            container.layoutComponents(controller);
            return container;
        }
    }

    /**
     * Returns the first instance of the referenced group whose state is undocked, or null when all
     * are docked. For a group of two instances where the first is docked and the second undocked,
     * the second is returned.
     */
    private DockableComponent getUndockedComponentByReference(AXml componentRefXml) {
        CRef ref = controller.createReferenceFromComponentRef(componentRefXml);
        if (ref == null) {
            throw new ConfigError("wrong component reference: " + componentRefXml);
        }
        DockableComponent component = null;
        for (DockableComponent comp : controller.getComponentsOfGroup(ref)) {
            if (comp.getContext().getState().isUndocked()) {
                component = comp;
                break;
            }
        }
        return component;
    }

    /**
     * The version number is carried over from the old layout. If the tree yields no XML, the
     * result is a "dlayout" with no child, which layoutComponents treats as having no root box.
     */
    public DLayout persistLayout(DLayout oldLayout, AbstractDockingPanel rootPanel) {
        AXml layoutNd = AXml.createElement("dlayout");
        layoutNd.setAttr("version-number", oldLayout.getVersionNumber());
        AXml panelXml = rootPanel.persistLayout();
        if (panelXml != null) {
            layoutNd.appendChild(panelXml);
        }
        return new DLayoutImpl(layoutNd);
    }

    /**
     * The "panel-id" written here is read back by createDockableComponentWrapper as the id of the
     * container it creates.
     */
    static AXml persistComponentRef(AbstractDockingPanel parentPanel, DockableComponent component) {
        AXml xml = AXml.createElement("dcomponent-ref");
        xml.setAttr("ref", component.getId());
        xml.setAttr("panel-id", parentPanel.getId());
        return xml;
    }

    /**
     * BEFORE and BEHIND place the new component's container as a sibling of an existing child. The
     * SPLIT variants replace that child with a new split box holding both, with the new one first
     * or second.
     */
    private enum InsertionPoint {
       BEFORE, BEHIND, SPLIT_INSERT_BEFORE, SPLIT_INSERT_BEHIND
    }

    public void restoreComponentInLayout(DLayout dlayout, DLayoutPath path, DockingPanel rootDockingPanel,
            DockableComponent newComponent) throws Exception
    {
        // Divider positions are saved before the tree changes so DividerRestorer can restore them
        // afterwards.
        for (Splitable splitable : window.getSplitables()) {
            splitable.saveDividerPositions();
        }

        // get docking reference constraints from new component
        AXml prefs = newComponent.getContext().getInstancePreferences();
        // Built from the new component's instance preferences; its splitRatio sets the divider
        // when a new split box is created.
        DockingConstraints constraints = DockingConstraints.createFromXml(prefs);

        // traverse new layout from bottom to top to search for parent panel, which already exists
        DLayoutImpl layout = (DLayoutImpl)dlayout;
        AbstractDockingPanel parentPanel = null;
        // Walks the path from the leaf upwards; the first panel id that already exists in the live
        // tree becomes the parent, and the path is cut at that entry.
        for (DLayoutPath.DPathEntry entry : path.getEntriesBottomUp()) {
            int panelId = entry.getPanelId();
            parentPanel = getDockingPanelById((AbstractDockingPanel)rootDockingPanel, panelId);
            if (parentPanel != null) {
                // parent panel exists => keep it
                path = path.subPath(entry);
                break;
            }
        }
        assert parentPanel != null; // the root node always exists, so we should have found it

        // The leaf entry describes the container the new component should get, and its panel id is
        // reused for that container.
        DLayoutPath.DPathEntry componentEntry = path.getLeaf();
        List<AbstractDockingPanel> childPanels = parentPanel.getChildPanels();
        // A tabbed pane parent just receives the component as its last tab, which is then made
        // active.
        if (parentPanel instanceof DTabbedPane) {
            // simply add component to DTabbedPane
            parentPanel.addChild(parentPanel.getChildComponents().size(), newComponent, constraints);
            controller.dock(newComponent, parentPanel);
            parentPanel.activateComponent(newComponent);

        } else if (!childPanels.isEmpty()) {
            // if there is at least one existing child panel in parent panel, we use the same for the new
            // component
            AbstractDockingPanel wrappedComponent = createWrapper(componentEntry.getPanelId(), newComponent);
            AbstractDockingPanel lastChildPanel = childPanels.get(childPanels.size() - 1);

            // look for first existing child panel that is behind new component item
            int index = 0;
            for (AbstractDockingPanel childPanel : childPanels) {
                InsertionPoint insert = whereToInsert(componentEntry, layout, childPanel);
                if (insert == InsertionPoint.BEFORE) {
                    // the component must be inserted before the child panel
                    parentPanel.addChild(index, wrappedComponent, constraints);
                    break;

                } else if (insert != InsertionPoint.BEHIND) {
                    // insert it in new box
                    AXml boxXml = layout.findPanel(childPanel.getId());
                    assert boxXml != null;
                    boxXml = findCommonParentPanel(componentEntry.getXml(), boxXml);
                    assert DockingUtil.isBox(boxXml) : "parent panel is not a box: " + boxXml.cloneMutableFlat();
                    // The dummy panel keeps the child's slot in the parent while the child is
                    // moved into the new box, and the finished box then takes that slot.
                    AbstractDockingPanel dummyPanel = AbstractDockingPanel.createDummyPanel(controller);
                    // Read before the child is moved, so it is the size of the area the new box
                    // takes over.
                    Dimension parentSize = childPanel.getComponent().getSize();
                    parentPanel.replaceChild(childPanel, dummyPanel);
                    AbstractDBox box;
                    if (insert == InsertionPoint.SPLIT_INSERT_BEFORE) {
                        box = createBox(boxXml, wrappedComponent, childPanel);
                    } else {
                        box = createBox(boxXml, childPanel, wrappedComponent);
                    }
                    parentPanel.replaceChild(dummyPanel, box);

                    // restore divider positions
                    if (box instanceof DSplitBox) {
                        DSplitBox splitPanel = (DSplitBox)box;
                        // The divider sits at the split ratio of the old child's extent, centred
                        // on the divider. A width of 800, a ratio of 0.5 and a divider size of 6
                        // give 400 - 3 = 397.
                        int size = splitPanel.getAlign() == MultiSplitPane.Align.X_AXIS ?
                                   parentSize.width : parentSize.height;
                        JSplitPane jSplitPane = splitPanel.getSplitPane().getSplitPane(0);
                        jSplitPane.setDividerLocation((int)Math.round(size * constraints.splitRatio - jSplitPane.getDividerSize() / 2d));
                        splitPanel.saveDividerPositions();
                    }
                    break;

                } else if (childPanel == lastChildPanel) {
                    parentPanel.addChild(index + 1, wrappedComponent, constraints);
                    break;
                }
                index++;
            }
        } else {
            // parent panel has no child panels yet: add the wrapped component as first child
            parentPanel.addChild(0, createWrapper(componentEntry.getPanelId(), newComponent), constraints);
        }
        // Revalidate and repaint are needed because children were added or replaced inside an
        // already displayed hierarchy.
        rootDockingPanel.getComponent().revalidate();
        rootDockingPanel.getComponent().repaint();

        // Preferences are saved only in the callback, so the stored divider positions are the
        // restored ones.
        DividerRestorer.restore(window.getSplitables(), new DividerRestorer.Callback()
        {
            @Override
            public void dividersRestored() {
                window.savePreferences();
            }
        });
    }

    /**
     * Unlike createSplitBox, this takes two existing panels and reads their size constraints from
     * each panel's own container definition. It always builds a DSplitBox, which the divider code
     * in restoreComponentInLayout relies on.
     */
    private AbstractDBox createBox(AXml boxXml, AbstractDockingPanel leftPanel, AbstractDockingPanel rightPanel)
            throws Exception
    {
        int id = boxXml.getIntEx("@id");
        MultiSplitPane.Align align = "vertical".equals(boxXml.getAttr("orientation")) ?
                                      MultiSplitPane.Align.Y_AXIS : MultiSplitPane.Align.X_AXIS;
        logger.info("create split box: id=" + id + ", align=" + align);
        DSplitBox box = new DSplitBox(id, controller, align, boxXml);
        AbstractDBox.ComponentConstraints c = new AbstractDBox.ComponentConstraints();
        for (AbstractDockingPanel child : Arrays.asList(leftPanel, rightPanel)) {
            AXml childXml = child.getContainerDefXml();
            c.clear();
            c.width = childXml.getAttrInt("width", -1);
            c.height = childXml.getAttrInt("height", -1);
            c.minWidth = childXml.getAttrInt("minwidth", -1);
            c.minHeight = childXml.getAttrInt("minheight", -1);
            c.maxWidth = childXml.getAttrInt("maxwidth", -1);
            c.maxHeight = childXml.getAttrInt("maxheight", -1);
            box.addDockingPanel(child, c);
        }
        box.layoutComponents();
        return box;
    }

    /**
     * Always a tabbed pane, whatever decorator the component's definition names.
     */
    private DTabbedPane createWrapper(int panelId, DockableComponent component) {
        DTabbedPane tabbedPane = new DTabbedPane(panelId, controller, null);
        tabbedPane.addComponent(component);
        controller.dock(component, tabbedPane);
        tabbedPane.layoutComponents(controller);
        return tabbedPane;
    }

    /**
     * Depth-first search that returns the first panel with the given id, or null if the subtree
     * has none.
     */
    private static AbstractDockingPanel getDockingPanelById(AbstractDockingPanel panel, int id) {
        if (id == panel.getId()) {
            return panel;
        }
        for (AbstractDockingPanel child : panel.getChildPanels()) {
            AbstractDockingPanel result = getDockingPanelById(child, id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Both nodes must be in the same document and have parents. The search climbs from the first
     * node's parent until it reaches the second node's parent or an ancestor of it. For a
     * reference under split1/split2 and a tab under split1, the parents are split2 and split1, and
     * the climb stops at split1.
     */
    private AXml findCommonParentPanel(AXml layoutNode1, AXml layoutNode2) {
        assert layoutNode1.getRootNode() == layoutNode2.getRootNode();
        assert layoutNode1.getParentNode() != null;
        assert layoutNode2.getParentNode() != null;

        layoutNode1 = layoutNode1.getParentNode();
        layoutNode2 = layoutNode2.getParentNode();

        while (layoutNode1 != layoutNode2 && !isDescendant(layoutNode1, layoutNode2)) {
            layoutNode1 = layoutNode1.getParentNode();
        }
        assert layoutNode1 != null;
        return layoutNode1;
    }

    /**
     * This is a strict test: a node is not its own descendant. The result comes from walking up
     * from the descendant until the parent or the document top is reached.
     */
    private boolean isDescendant(AXml parent, AXml descendant) {
        if (descendant == parent) {
            return false;
        }
        while (descendant != null && descendant != parent) {
            descendant = descendant.getParentNode();
        }
        return descendant == parent;
    }

    /**
     * A child missing from the target layout, or whose live parent is missing from it, is stepped
     * over as BEHIND. A split is needed when the common ancestor of the child and the component in
     * the XML lies strictly below the live parent's node, i.e. the layout groups them in a box
     * that does not exist yet.
     */
    private InsertionPoint whereToInsert(DLayoutPath.DPathEntry componentEntry, DLayoutImpl layout,
            AbstractDockingPanel childPanel) {
        AXml childPanelXml = layout.findPanel(childPanel.getId());
        if (childPanelXml == null) {
            return InsertionPoint.BEHIND;
        }
        AbstractDockingPanel parentPanel = childPanel.getParentPanel();
        assert parentPanel != null;
        AXml parentPanelXml = layout.findPanel(parentPanel.getId());
        if (parentPanelXml == null) {
            return InsertionPoint.BEHIND;
        }
        AXml commonParentPanelXml = findCommonParentPanel(childPanelXml, componentEntry.getXml());
        boolean mustSplit = isDescendant(parentPanelXml, commonParentPanelXml);
        InsertionPoint beforeOrBehind = isBeforeOrBehind(layout.toXml(), componentEntry.getXml(), childPanelXml);
        assert beforeOrBehind != null;
        if (mustSplit) {
            return beforeOrBehind == InsertionPoint.BEFORE ? InsertionPoint.SPLIT_INSERT_BEFORE : InsertionPoint.SPLIT_INSERT_BEHIND;
        }
        return beforeOrBehind;
    }

    /**
     * Pre-order search from the node: if the first of the two nodes is met first it returns
     * BEFORE, if the second is met first it returns BEHIND, and if neither is found it returns
     * null.
     */
    private static InsertionPoint isBeforeOrBehind(AXml node, AXml node1, AXml node2) {
        if (node1 == node) {
            return InsertionPoint.BEFORE;
        }
        if (node2 == node) {
            return InsertionPoint.BEHIND;
        }
        for (AXml child : node.findAll()) {
            InsertionPoint result = isBeforeOrBehind(child, node1, node2);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
