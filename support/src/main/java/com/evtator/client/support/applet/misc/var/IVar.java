/*
 * Contract for observed values: listeners can be added, removed and listed.
 */
package com.evtator.client.support.applet.misc.var;

/**
 * Generic interface for observed values.
 * 
 *
 */
public interface IVar {
	public void addChangeListener(VarChangeListener l);

	public void removeChangeListener(VarChangeListener l);
	
	public Iterable<VarChangeListener> getChangeListeners();
}
