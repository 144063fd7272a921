/*
 * Toolbar action that, while the picture editor is in its default edit mode, adds a
 * RotateOperation of -90 or 90 degrees to the window's edits. The direction comes from the action
 * XML's mode attribute, which is checked once in the constructor. The action listens to the window
 * and refreshes its enabled state on each 'edit-mode' change.
 */
package com.evtator.client.javaclient.pictureeditor.uiactions;

import com.evtator.client.javaclient.pictureeditor.PictureEditorWindow;
import com.evtator.client.javaclient.pictureeditor.editmode.DefaultEditMode;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.pictureeditor.EditOperation;
import com.evtator.client.support.pictureeditor.RotateOperation;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Rotates the preview left or right.
 */
public class RotateUIAction extends UIAction implements PropertyChangeListener {

  private PictureEditorWindow pictureEditorWindow;
  private String mode;

  public RotateUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);

    // The window must wrap a PictureEditorWindow, or this cast throws ClassCastException.
    pictureEditorWindow = (PictureEditorWindow) window.getActualImplementation();

    mode = actionXml.getAttr("mode");
    // Only "left" and "right" pass this check.
    Check.isTrue("left".equals(mode) || "right".equals(mode), "illegal mode '{0}', must be one of 'left' or 'right'", new Object[]{mode});

    pictureEditorWindow.addPropertyChangeListener(this);
  }

  @Override
  public boolean calculateEnabledState() {
    if (!super.calculateEnabledState()) {
      return false;
    }
    // Rotation is offered only in DefaultEditMode, not while a crop or scale mode is active.
    if (pictureEditorWindow.getEditMode() instanceof DefaultEditMode) {
      return true;
    }
    return false;
  }

  @Override
  public void uiActionPerformed(ActionEvent event) throws Exception {
    // The enabled state can lag behind the current mode, so this guard repeats the mode check
    // before any edit is added.
    if (!(pictureEditorWindow.getEditMode() instanceof DefaultEditMode)) {
      return;
    }

    int degrees;
    // "left" maps to -90 degrees; any other mode, which after the constructor check is "right",
    // maps to 90 degrees.
    if ("left".equals(mode)) {
      degrees = -90;
    } else {
      degrees = 90;
    }

    EditOperation operation = new RotateOperation(degrees);
    // Each click appends a separate quarter-turn operation, so four clicks in one direction add
    // four operations.
    pictureEditorWindow.addEditOperation(operation);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Only edit mode changes can alter the enabled state, so other properties are ignored.
    if ("edit-mode".equals(evt.getPropertyName())) {
      updateEnabledState();
    }
  }
}
