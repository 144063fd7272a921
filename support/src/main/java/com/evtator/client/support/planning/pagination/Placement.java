/*
 * Pairs a layout object with the x and y coordinates where it is placed.
 */
package com.evtator.client.support.planning.pagination;

public class Placement {
	public final LayoutObject object;
	public final double x;
	public final double y;

	public Placement(LayoutObject object, double x, double y) {
		super();
		this.object = object;
		this.x = x;
		this.y = y;
	}

}
