package com.evtator.client.uisupport.listeditor;

/**
 * Interface for editing elements in a ListEditor.
 */
public interface ElementEditor
{
	/**
	 * To be implemented.
	 * 
	 * Called from the ListEditor when the user selected to edit rows. It
	 * must return true if the user accepted the changes in the dialog (elements
	 * are changed in the call) or false if the user requests canceling the
	 * changes.
	 * 
	 * Elements are stored in the model (=collection), the method showing the
	 * dialog doesn't have to care that it is called within a list editor.
	 * 
	 * This method is called back for one row selection and for multiple selection.
	 */
	public boolean edit(Object[] selectedElements, ListEditor listEditor);


	/**
	 * To be implemented.
	 * 
	 * Called from the ListEditor when the user selected to delete rows. Returns true
	 * if the elements are to be removed from the list. See edit().
	 */
	public boolean delete(Object[] selectedElements, ListEditor listEditor);
}
