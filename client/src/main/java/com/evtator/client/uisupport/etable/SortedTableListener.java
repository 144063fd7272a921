package com.evtator.client.uisupport.etable;

/**
 * Listener that is notified when the sorting of a sorted table changes.
 */
public interface SortedTableListener
{
   
   /**
    * Notifies that the sorting has changed.
    * 
    * @param sortedTable sorted table
    */
   public void sortingChanged(SortedTable sortedTable);
   
}
