/*
 * Toolbar action that swaps the picture editor window's default edit mode for a crop or scale
 * mode, chosen by the action XML's mode attribute. The constructor reads and checks the mode, then
 * registers the action as a property listener on the window. Each 'edit-mode' change makes the
 * action refresh its enabled state, which calculateEnabledState ties to the default mode being
 * active.
 */
package com.evtator.client.javaclient.pictureeditor.uiactions;

import com.evtator.client.javaclient.pictureeditor.EditMode;
import com.evtator.client.javaclient.pictureeditor.PictureEditorWindow;
import com.evtator.client.javaclient.pictureeditor.editmode.CropEditMode;
import com.evtator.client.javaclient.pictureeditor.editmode.DefaultEditMode;
import com.evtator.client.javaclient.pictureeditor.editmode.ScaleEditMode;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Switches from the default edit mode to {@link CropEditMode} or {@link ScaleEditMode}.
 */
public class EditModeUIAction extends UIAction implements PropertyChangeListener {

  private PictureEditorWindow pictureEditorWindow;
  private String mode;

  public EditModeUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);

    // The window must wrap a PictureEditorWindow, or this cast throws ClassCastException.
    pictureEditorWindow = (PictureEditorWindow) window.getActualImplementation();

    mode = actionXml.getAttr("mode");
    // Only "crop" and "scale" pass this check.
    Check.isTrue("crop".equals(mode) || "scale".equals(mode), "illegal mode '{0}', must be one of 'default', 'crop', or 'scale'", new Object[]{mode});

    pictureEditorWindow.addPropertyChangeListener(this);
  }

  @Override
  public boolean calculateEnabledState() {
    if (!super.calculateEnabledState()) {
      return false;
    }
    // Enabled only while the window is in DefaultEditMode, so once cropping starts both the crop
    // and scale actions are disabled until the mode returns to default.
    if (pictureEditorWindow.getEditMode() instanceof DefaultEditMode) {
      return true;
    }
    return false;
  }

  @Override
  public void uiActionPerformed(ActionEvent event) throws Exception {
    // The mode may have changed since the enabled state was last computed, so an active crop or
    // scale mode is left untouched.
    if (!(pictureEditorWindow.getEditMode() instanceof DefaultEditMode)) {
      return;
    }

    EditMode editMode = null;
    if ("crop".equals(mode)) {
      editMode = new CropEditMode(pictureEditorWindow);
    } else if ("scale".equals(mode)) {
      editMode = new ScaleEditMode(pictureEditorWindow);
    }


    if (editMode != null) {
      pictureEditorWindow.setEditMode(editMode);
    } else {
      throw new RuntimeException("Unsupported edit mode: " + mode);
    }

  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Other property names are ignored because only the edit mode affects whether this action is
    // enabled.
    if ("edit-mode".equals(evt.getPropertyName())) {
      updateEnabledState();
    }
  }

}
