package com.evtator.client.uisupport.treetable;

/**
 * Listener that is notified when the column names or column classes changes.
 */
public interface ColumnsChangeListener {

  /**
   * Invoked after the column names or column classes of the model change.
   */
  public void columnsChanged();
}
