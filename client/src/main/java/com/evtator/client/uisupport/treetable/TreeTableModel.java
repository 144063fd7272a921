package com.evtator.client.uisupport.treetable;

import javax.swing.tree.TreeModel;

/**
 * TreeTableModel is the model used by an JTreeTable.
 *
 */

public interface TreeTableModel extends TreeModel {

  /**
   * @return the number of item definitions to display.
   */
  int getItemDefCount();

  /**
   * @return the name for column <code>col</code>.
   */
  String getColumnName(int col);

  /**
   * Returns the type for column <code>col</code>.
   */
  Class<?> getColumnClass(int col);

  /**
   * Returns the value to be displayed for node <code>node</code>, at column number <code>col</code>.
   */
  Object getValueAt(Object node, int col);

  /**
   * @return true if the cell (<code>node</code>, <code>col</code>) is editable. Otherwise, setValueAt on the cell will
   *         not change the value of that cell.
   */
  boolean isCellEditable(Object node, int col);

  /**
   * Sets the value for the cell (<code>node</code>, <code>col</code>) to
   * <code>aValue</code>.
   */
  void setValueAt(Object aValue, Object node, int col);

  /**
   * Registers a listener for changes of the column names or column classes.
   */
  void addColumnsChangeListener(ColumnsChangeListener l);

  void removeColumnsChangeListener(ColumnsChangeListener l);
  
}
