package com.evtator.client.uisupport.xmleditor2.widgets;

import java.util.List;

/**
 * Special interface that must be implemented by widgets that are supported as target for a FilterWidget.
 */
public interface FilterableWidget {
  /**
   * Returns a list of all filterable columns.
   */
  List<FilterColumnDef> getFilterableColumns();
  /**
   * Reads the current filter back from the FilterWidget; a null filtered column means no filter.
   */
  void doFiltering();
  /**
   * Called with the clamped limit before every filter and removal.
   */
  void setRowLimit(int rowLimit);

  /**
   * A column definition: display name (displayName) and the name of the column (columnKey) in the backend.
   */
  public final static class FilterColumnDef {
    public final String columnKey;
    public final String displayName;
    public FilterColumnDef(String columnName, String displayName) {
      this.columnKey = columnName;
      this.displayName = displayName;
    }
    @Override
    public String toString() {
      // The display name is shown in the column combo box.
      return displayName;
    }
  }
  
  
}
