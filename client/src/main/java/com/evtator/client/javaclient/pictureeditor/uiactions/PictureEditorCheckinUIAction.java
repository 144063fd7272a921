/*
 * Check-in action for the picture editor that stays disabled unless the window is in its default
 * edit mode. It registers on the window for property changes and refreshes its enabled state on
 * each 'edit-mode' event. The check-in itself is done by the inherited CheckinUIAction.
 */
package com.evtator.client.javaclient.pictureeditor.uiactions;

import com.evtator.client.javaclient.pictureeditor.PictureEditorWindow;
import com.evtator.client.javaclient.pictureeditor.editmode.DefaultEditMode;
import com.evtator.client.javaclient.uiactions.CheckinUIAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Same as {@link CheckinUIAction} but enables/disables itself depending on the edit mode.
 */
public class PictureEditorCheckinUIAction extends CheckinUIAction implements PropertyChangeListener {

  private PictureEditorWindow pictureEditorWindow;

  public PictureEditorCheckinUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);

    // The window must wrap a PictureEditorWindow, or this cast throws ClassCastException.
    pictureEditorWindow = (PictureEditorWindow) window.getActualImplementation();
    pictureEditorWindow.addPropertyChangeListener(this);
  }

  @Override
  public boolean calculateEnabledState() {
    if (!super.calculateEnabledState()) {
      return false;
    }
    // Both the inherited condition and DefaultEditMode are required, so check-in stays off while a
    // crop or scale mode is active.
    if (pictureEditorWindow.getEditMode() instanceof DefaultEditMode) {
      return true;
    }
    return false;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Refreshing on 'edit-mode' lets the button re-enable as soon as a crop or scale mode ends.
    if ("edit-mode".equals(evt.getPropertyName())) {
      updateEnabledState();
    }
  }

}
