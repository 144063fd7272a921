package com.evtator.client.uisupport.docking;

import com.evtator.support.xml.AXml;

import java.util.List;

import javax.swing.JComponent;

/**
 * A docking panel on the UI.
 */
public interface DockingPanel {

    /**
     * Numeric id of the panel within its controller.
     */
    int getId();

    /**
     * Gets the Swing component of this docking panel, i.e. this method returns the GUI representation
     * of a DockingPanel.
     */
    JComponent getComponent();

    AXml getContainerDefXml();

    DockableComponent getSelectedDockableComponent();

    /**
     * May be empty when nothing is docked in this panel.
     */
    List<DockableComponent> getDockedComponents();

    void activateComponent(DockableComponent tab);

    AXml persistLayout();

}
