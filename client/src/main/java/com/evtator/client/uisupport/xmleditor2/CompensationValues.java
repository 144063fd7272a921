/*
 * Groups a dpi default of 72 with two factor and additive pairs, all public and mutable.
 */
package com.evtator.client.uisupport.xmleditor2;

public class CompensationValues {

	public int dpi = 72;
	public double emFactor = 1.0;
	public double emAdditive = 4.0;
	public double lnFactor = 1.0;
	public double lnAdditive = 0.0;
}
