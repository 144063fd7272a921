package com.evtator.client.uisupport.etable;

/**
 * Specifies the table properties.
 */
public interface SortedTable
{
   
   /**
    * True, if the table is sortable.
    * 
    * @return is sortable
    */
   public boolean isSortable();
   
   /**
    * Returns the key of the currently sorted column.
    * 
    * @return sort column
    */
   public String getSortColumnKey();
   
   /**
    * Returns the key of the secondary sort column.
    * 
    * @return secondary sort column
    */
   public String getSecondarySortColumnKey();
   
   /**
    * Returns the sort order of the currently sorted column.
    * 
    * @return true if sorting of the primary sort column is ascending
    */
   public boolean isSortOrderAscending();
   
   /**
    * Returns the sort order of the secondary sort column.
    * 
    * @return true if sorting of the secondary sort column is ascending
    */
   public boolean isSecondarySortOrderAscending();

   /**
    * Sets the key of the column to be sorted.
    * 
    * @param key sort columnKey
    * @param prima true=primary sort column 
    */
   public void setSorting(String key, boolean prima);
   
}
