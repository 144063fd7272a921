package com.evtator.client.uisupport.docking;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Dockable component wrapping a plain Swing component.
 */
public class DockableSwingComponent extends AbstractDockableComponent {

    public DockableSwingComponent(JComponent swingComponent) {
        // The wrapped component becomes getComponent() and receives enable calls directly.
        super(swingComponent);

        // otherwise splitters of left/right windows cannot be made narrow enough.
        // simply set these to (0,0) here. The split pane algorithm will make sure that
        // initially the set divider positions are visible.
        swingComponent.setMinimumSize(new Dimension(0,0));
        // Together with the zero minimum size this lets split panes give the component any size.
        swingComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
    }

    /**
     * Called for simple DockingTabs with a wrapping DockableSwingComponent. If not overriden
     * the call is dispatched to the wrapped Swing component. This allows using simple JComponents
     * like JLists, JTrees, etc to easily receive such signals without the need to implement a
     * real AbstractDockableComponent class.
     */
    @Override
    public void setComponentEnabled(Object context, boolean enabled) {
        // The context argument is ignored; only the Swing enabled flag is switched.
        getComponent().setEnabled(enabled);
    }

}
