/*
 * Observed int; setValue stores and notifies listeners only when the new value differs from the
 * current one.
 */
package com.evtator.client.support.applet.misc.var;

public class IntVar extends AbstractVar {
	private int value;

	public IntVar() {
		this(0);
	}

	public IntVar(int initValue) {
		value = initValue;
	}

	public void setValue(int newValue) {
		if (newValue == value) {
			return;
		}
		value = newValue;
		fireVarChanged();
	}

	public int getValue() {
		return value;
	}
}
