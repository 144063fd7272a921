/*
 * Forms the top of a docking panel tree, holding at most one child panel shown in the centre of a
 * BorderLayout JPanel. Its id is fixed at 0, it has no parent and refuses to get one, and it holds
 * no dockable components directly. Selection and layout persistence are delegated to the child.
 * Child changes keep the Swing container and the child's parent link in step.
 */
package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

/**
 * Root panel for the dockable components and their tab panes.
 */
public final class DockingRootPane extends AbstractDockingPanel {

    /**
     * Null when the layout defines no root box or after the child has been removed.
     */
    protected AbstractDockingPanel childPanel;

    /**
     * The null check runs only after the superclass and Swing component are set up. The child's
     * parent is set here, but its Swing component is added only by layoutComponents.
     */
    DockingRootPane(DefaultComponentsController controller, AXml layoutXml, AbstractDockingPanel childPanel) {
        super(0, controller, layoutXml);
        setSwingComponent(new JPanel(new BorderLayout()));
        if (layoutXml == null) {
            throw new IllegalArgumentException("no layoutXml");
        }
        this.childPanel = childPanel;
        if (childPanel != null) {
            childPanel.setParentPanel(this);
        }
    }

    @Override
    protected void dispose() {
        childPanel = null;
        super.dispose();
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public List<DockableComponent> getChildComponents() {
        return Collections.emptyList();
    }

    @Override
    public List<AbstractDockingPanel> getChildPanels() {
        if (childPanel == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(childPanel);
    }

    @Override
    public AbstractDockingPanel getParentPanel() {
        return null;
    }

    @Override
    public void setParentPanel(AbstractDockingPanel parent) {
        // The root is always the top of the tree, so any attempt to give it a parent is an error.
        throw new IllegalStateException("DockingRootPane must not have a parent");
    }

    /**
     * Must be called after construction for the child to appear.
     */
    public void layoutComponents() {
        if (childPanel != null) {
            component.add(childPanel.getComponent(), BorderLayout.CENTER);
        }
    }

    @Override
    public DockableComponent getSelectedDockableComponent() {
        return childPanel != null ? childPanel.getSelectedDockableComponent() : null;
    }

    @Override
    public AXml persistLayout() {
        if (childPanel == null) {
            return null;
        }
        return childPanel.persistLayout();
    }

    /**
     * The root holds no dockable components, so there is nothing to remove.
     */
    @Override
    public void removeChild(DockableComponent component) {
        // nothing to do here
    }

    /**
     * Only the current child is removed; any other panel is ignored, and its parent link is left
     * unchanged.
     */
    @Override
    public void removeChild(AbstractDockingPanel childPanel) {
        if (this.childPanel == childPanel) {
            Component comp = childPanel.getComponent();
            if (comp != null) {
                component.remove(comp);
            }
            this.childPanel = null;
            childPanel.setParentPanel(null);
        }
    }

    @Override
    public void replaceChild(AbstractDockingPanel childPanel, AbstractDockingPanel newPanel) {
        removeChild(childPanel);
        if (this.childPanel == null) {
            this.childPanel = newPanel;
            component.add(newPanel.getComponent(), BorderLayout.CENTER);
            newPanel.setParentPanel(this);
        }
    }

    @Override
    public void addChild(int index, DockableComponent component, DockingConstraints constraints) {
        throw new UnsupportedOperationException();
    }

    /**
     * The index and constraints are ignored, and the panel becomes the single child.
     */
    @Override
    public void addChild(int index, AbstractDockingPanel panel, DockingConstraints constraints) {
        this.childPanel = panel;
        component.add(panel.getComponent(), BorderLayout.CENTER);
        panel.setParentPanel(this);
    }

    @Override
    public void activateComponent(DockableComponent component) {
    }

    @Override
    public void setComponentTitle(DockableComponent component, String tabTitle) {
    }
}
