package com.evtator.client.uisupport.etree;

import java.awt.datatransfer.Transferable;

public interface ETreeDnDDef {
  
  
  /**
   * The constant None is spelled differently from the others and callers compare against it by
   * name, so renaming it breaks them.
   */
  public static enum DropMode {
    None,
    ON_TREE,
    ON_ELEMENT,
    INSERT,
    ON_ELEMENT_OR_INSERT
  }

  
  public DropMode getDropMode(Transferable transferable);
  
  
  /**
   * The row is an insert position from 0 to the row count, where the row count means after the
   * last row.
   */
  public boolean handleInsert(Transferable transferable, int row, int action, int modifiers);
  
  
  /**
   * The row is the index of an existing visible row.
   */
  public boolean handleDropOnElement(Transferable transferable, int row, int action, int modifiers);
  
  
  public boolean handleDropOnTree(Transferable transferable, int action, int modifiers);
  
  
  /**
   * Checked together with the tree's own drag flag; both must allow dragging before any items are
   * offered.
   */
  public boolean isDragEnabled();
  
  
  /**
   * Called by Mac OS X when files have been received on the local filesystem.
   * 
   * @param dropLocationPath File path at which the files have been put.
   * @param items Array of items being dragged / dropped.
   */
  public void handlePromisedFilesDrop(String dropLocationPath, Object[] items);
  
  
}
