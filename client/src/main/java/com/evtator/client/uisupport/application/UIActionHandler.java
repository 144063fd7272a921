/*
 * Performs a UI action for an event and reports whether that action is enabled.
 */
package com.evtator.client.uisupport.application;

import java.awt.event.ActionEvent;

public interface UIActionHandler {
    void uiActionPerformed(UIAction action, ActionEvent e) throws Exception;

    boolean isUIActionEnabled(UIAction action);
}
