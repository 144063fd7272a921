package com.evtator.client.support.print;

/**
 * Supplies the box that is printed as a page header or footer.
 */
public interface HeaderFooter {

	/**
	 * Returns a Box for a page.
	 * @param printDocument The PrintDocument
	 * @return The Box for the page
	 */
	public Box getBox(PrintDocument printDocument);
}
