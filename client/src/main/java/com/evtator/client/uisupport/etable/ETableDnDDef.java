package com.evtator.client.uisupport.etable;

import java.awt.datatransfer.Transferable;

public interface ETableDnDDef
{
	public enum DropMode
	{
		/** Dropping onto *.client.uisupport.etable.ETable is disallowed.<br/> */
		None,

		/** Allows a drop on the table itself, not a particular row, with method 
		 * {@link ETableDnDDef#handleDropOnTable(Transferable, int, int)}
		 */
		ON_TABLE,

		/** Allows dropping onto a row, handling with method 
		 * {@link ETableDnDDef#handleDropOnElement(Transferable, int, int, int)}.<br/> */
		ON_ELEMENT,

		/** Allows dropping between rows, handling with method 
		 * {@link ETableDnDDef#handleInsert(Transferable, int, int, int)}.<br/> */
		INSERT,

		/** Allows dropping between rows or onto a row, handling with method 
		 * {@link ETableDnDDef#handleInsert(Transferable, int, int, int)} 
		 * respectively {@link ETableDnDDef#handleDropOnElement(Transferable, int, int, int)}.<br/> 
		 * Between rows means the upper 25% and the lower 25% of a row.
		 */
		ON_ELEMENT_OR_INSERT;

		/**
		 * Convenience method to get the value, treated generously. If it does not match any DropMode,
		 * {@link DropMode#None} will be returned.
		 */
		public static DropMode valueOfSloppy(String v)
		{
			// A null argument throws inside the try and so also yields None, as does any unknown
			// name.
			try
			{
				// None is special due to upper/lower case
				if (v.equalsIgnoreCase("none"))
				{
					// The constant is mixed case, so the upper-cased lookup below would never find
					// it.
					return None;
				}
				// Upper-casing lets "insert" or "On_Element" match; an unknown name throws and
				// falls to None.
				return valueOf(v.toUpperCase());
			}
			catch (Throwable e)
			{
				// do nothing
			}

			// default
			return None;
		}
	}

	/**
	 * Checked against the current selection before a drag starts; anything but MULTI refuses a
	 * selection of more than one row.
	 */
	public enum DragMode
	{
		/** Dragging the table itself is disallowed */
		NONE,
		/** Single row drag is allowed */
		SINGLE,
		/** Multiple selection drag is allowed */
		MULTI;

		/**
		 * Convenience method to get the value, treated generously. If it does not
		 * match, {@link DragMode#NONE} is used as default.
		 */
		public static DragMode valueOfSloppy(String v)
		{
			try
			{
				// Upper-casing makes "multi" or "Single" match; null or an unknown name throws and
				// falls back to NONE.
				return valueOf(v.toUpperCase());
			}
			catch (Throwable e)
			{
				// do nothing
			}

			// default
			return NONE;
		}
	}

	/**
	 * Determines accepted drop mode and by that affects handling of the drop.
	 */
	DropMode getDropMode(Transferable transferable);

	/**
	 * Decide on what element can be dragged with one reference to one element
	 */
	DragMode getDragMode(Object[] dragElements);

	/**
	 * Handle a drop between rows. A copy has to be created if necessary. 
	 * @param transferable
	 * @param insertIndex inserts(!) at this row index
	 * @param dndAction
	 * @param modifiers
	 * @return true if the drop has been handled
	 */
	public boolean handleInsert(Transferable transferable, int insertIndex,
		int dndAction, int modifiers);

	/**
	 * Handle a drop on a row. A copy has to be created if necessary. 
	 * @param transferable
	 * @param dropRowIndex drop onto this row index
	 * @param dndAction
	 * @param modifiers
	 * @return true if the drop has been handled
	 */
	boolean handleDropOnElement(Transferable transferable, int dropRowIndex,
		int dndAction, int modifiers);

	/**
	 * Handle a drop directly on table. A copy has to be created if necessary. 
	 * @param transferable
	 * @param dndAction
	 * @param modifiers
	 * @return true if the drop has been handled
	 */
	boolean handleDropOnTable(Transferable transferable, int dndAction, int modifiers);

}
