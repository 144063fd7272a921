package com.evtator.client.uisupport.util;

import com.evtator.client.uisupport.dnd.CueMarker;

import javax.swing.JComponent;

/**
 * Implemented by components that take part in drag and drop with a drop cue.
 */
public interface DnDPane {

  /**
   * Get the JComponent to be used as target of drag and drop and receive drag event from the
   * DropTarget.
   * @return component to receive drop
   */
  public JComponent getComponent();

  /**
   * Set the CueMarker to be used to visualize drag and drop.
   * @param cueMarker the CueMarker
   */
  public void setCueMarker(CueMarker cueMarker);
}
