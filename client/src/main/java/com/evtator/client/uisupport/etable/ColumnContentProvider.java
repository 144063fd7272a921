package com.evtator.client.uisupport.etable;

import java.awt.Color;

import javax.swing.Icon;

/**
 * Defines methods to retrieve a cell object in a column to display it as text.
 * <p>
 * This class also defines methods to retrieve the cell's foreground and
 * background color and an icon. This base implementation returns {@code null}
 * for all of them.
 *
 */
public class ColumnContentProvider {

	/**
	 * Returns an icon to draw in front of the text content in the table cell.
	 *
	 * @param value model object that represents the row
	 * @param row row index
	 * @return icon to show, or {@code null} to not show an icon
	 */
	public Icon getIcon(Object value, int row) {
		// All getters here return null, so subclasses override only the parts they need and null
		// means no icon, text or color.
		return null;
	}

	/**
	 * Returns the text to display.
	 *
	 * @param value model object that represents the row
	 * @param row row index
	 * @return text to display
	 */
	public String getText(Object value, int row) {
		return null;
	}

	/**
	 * Returns the cell's foreground color.
	 *
	 * @param value model object that represents the row
	 * @param row row index
	 */
	public Color getFgColor(Object value, int row) {
		return null;
	}

	/**
	 * Returns the cell's background color.
	 *
	 * @param value model object that represents the row
	 * @param row row index
	 */
	public Color getBgColor(Object value, int row) {
		return null;
	}
	
	/**
	 * Returns the cell's selection foreground color.
	 *
	 * @param value model object that represents the row
	 * @param row row index
	 */
	public Color getSelectionFgColor(Object value, int row) {
		return null;
	}

	/**
	 * Returns the cell's selection background color.
	 *
	 * @param value model object that represents the row
	 * @param row row index
	 */
	public Color getSelectionBgColor(Object value, int row) {
		return null;
	}
	
}
