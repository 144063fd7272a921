package com.evtator.client.support.print;

import java.awt.Graphics2D;

/**
 * A Box represents a graphical element that can be printed to a {@link Graphics2D} context.<br>
 *
 * This interface assumes that text is rendered on baselines. Hence it provides a method {@link #getBaselineOffset()} for
 * retrieving the baseline offset.
 */
public interface Box {

	/**
	 * Get the graphical element's width.
	 */
	public double getWidth();

	/**
	 * Get the graphical element's height.
	 */
	public double getHeight();

	/**
	 * Get the graphical element's baseline offset.
	 */
	public double getBaselineOffset();

	/**
	 * Print this element at the given position.
	 * @param g Current graphics context
	 * @param x Horizontal position
	 * @param y Vertical position
	 */
	public void print(Graphics2D g, double x, double y);
}
