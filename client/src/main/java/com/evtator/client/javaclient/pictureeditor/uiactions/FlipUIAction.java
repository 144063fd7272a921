/*
 * Toolbar action that, while the picture editor is in its default edit mode, adds a horizontal or
 * vertical FlipOperation to the window's edits. The orientation comes from the action XML's mode
 * attribute, which is checked once in the constructor. The action listens to the window and
 * refreshes its enabled state whenever the 'edit-mode' property changes.
 */
package com.evtator.client.javaclient.pictureeditor.uiactions;

import com.evtator.client.javaclient.pictureeditor.PictureEditorWindow;
import com.evtator.client.javaclient.pictureeditor.editmode.DefaultEditMode;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.pictureeditor.EditOperation;
import com.evtator.client.support.pictureeditor.FlipOperation;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Flips the preview horizontally or vertically
 */
public class FlipUIAction extends UIAction implements PropertyChangeListener {

  private PictureEditorWindow pictureEditorWindow;
  private String mode;

  public FlipUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);

    // The window must wrap a PictureEditorWindow, or this cast throws ClassCastException.
    pictureEditorWindow = (PictureEditorWindow) window.getActualImplementation();

    mode = actionXml.getAttr("mode");
    // Only "horizontal" and "vertical" pass this check.
    Check.isTrue("horizontal".equals(mode) || "vertical".equals(mode), "illegal mode '{0}', must be one of 'horizontal' or 'vertical'", new Object[]{mode});

    pictureEditorWindow.addPropertyChangeListener(this);
  }

  @Override
  public boolean calculateEnabledState() {
    if (!super.calculateEnabledState()) {
      return false;
    }
    // Flipping is offered only in DefaultEditMode, not while a crop or scale mode is active.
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

    EditOperation operation = null;
    // Any mode other than "horizontal" produces a vertical flip.
    if ("horizontal".equals(mode)) {
      operation = new FlipOperation(FlipOperation.Orientation.HORIZONTAL);
    } else {
      operation = new FlipOperation(FlipOperation.Orientation.VERTICAL);
    }

    // Each click appends a new operation, so flipping twice adds two operations rather than
    // removing the first.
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
