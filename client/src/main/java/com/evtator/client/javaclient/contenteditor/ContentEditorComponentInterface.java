package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.uisupport.docking.DockableComponentsController;

import java.awt.Component;

/** Content editor component interface. */
public interface ContentEditorComponentInterface {

    /** @return controller */
    DockableComponentsController getController();

    /** @return the component */
    Component getComponent();

    /**
     * Stores the current content; implementations may do nothing for assets that cannot be saved
     * yet.
     */
    void save();

}
