package com.evtator.client.support.layouteditor.model;

import java.awt.Image;

/**
 * Properties describing a previewable component.
 */
public interface ComponentPreview extends Preview {

	/**
	 * Gets the image of this preview element.
	 * @return the image
	 */
	@Override
	Image getImage();

	/**
	 * Gets the preview width of the component.
	 * @return width
	 */
	double getWidthPt();

	/** Gets the preview height of the component.
	 * @return height
	 */
	double getHeightPt();

	/** Gets the preview x-offset of the component.
	 * @return x-offset
	 */
	double getXOffsetPt();

	/** Gets the preview y-offset of the component.
	 * @return y-offset
	 */
	double getYOffsetPt();

	/**
	 * Gets information if the preview should clip the preview content at width and height of this element (otherwise - when false
	 * - drawn images may be larger than the element bounds).
	 * @return {@code true} when content should be clipped, otherwise {@code false}
	 */
	boolean mustClip();

	/**
	 * Gets the relative image path of the current preview element.
	 * @return the relative image path
	 */
	String getRelPath();
}
