/*
 * Observed pair of doubles that are set together, so one call produces at most one notification.
 * setValue returns early only when both coordinates match; a change to either one notifies.
 */
package com.evtator.client.support.applet.misc.var;

public class VectorVar extends AbstractVar 
{
	private double xValue;
	private double yValue;

	public VectorVar() {
		this(0.0, 0.0);
	}

	public VectorVar(double initXValue, double initYValue) {
		xValue = initXValue;
		yValue = initYValue;
	}

	public void setValue(double newXValue, double newYValue) {
		if (newXValue == xValue && newYValue == yValue) {
			return;
		}
		xValue = newXValue;
		yValue = newYValue;
		fireVarChanged();
	}

	public double getXValue() {
		return xValue;
	}	
	
	public double getYValue() {
		return yValue;
	}	
}
