/*
 * Observed double whose setValue notifies listeners only when the new value is not == the current
 * one.
 */
package com.evtator.client.support.applet.misc.var;

public class DoubleVar extends AbstractVar 
{
	private double value;

	public DoubleVar() {
		this(0.0);
	}

	public DoubleVar(double initValue) {
		value = initValue;
	}

	public void setValue(double newValue) {
		if (newValue == value) {
			return;
		}
		value = newValue;
		fireVarChanged();
	}

	public double getValue() {
		return value;
	}	
}
