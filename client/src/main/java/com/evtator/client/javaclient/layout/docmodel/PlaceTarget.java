package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.client.javaclient.layout.FileLink;

/**
 * Interface defining the target of placements, can be an element which can be placed in
 */
public interface PlaceTarget
{
	/**
	 * Returns the LayoutDocument of this target.
	 *
	 * @return the LayoutDocument of this target.
	 */
	public abstract LayoutDocument getDocument();

	/**
	 * Return the FileLink of this target.
	 *
	 * @return the FileLink of this target
	 */
	public abstract FileLink getFileLink();

	/**
	 * Return the first box.
	 *
	 * @return the first box for this target.
	 */
	public abstract LayoutElementBox getBox();

	/**
	 * Returns all boxes, of which getBox is the first.
	 */
	public abstract Iterable<LayoutElementBox> getBoxes();

	/**
	 * Returns this target viewed as the given LayoutPathQueryElement type.
	 */
	public abstract <T extends LayoutPathQueryElement> T saveCast(Class<T> clazz);
}
