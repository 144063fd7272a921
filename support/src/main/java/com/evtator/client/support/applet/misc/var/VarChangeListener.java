package com.evtator.client.support.applet.misc.var;

/**
 * Notifies about changes of the value of a Var.
 *
 * @see IVar#addChangeListener(VarChangeListener)
 */
public interface VarChangeListener {
	/**
	 * Is called when the variable has changed.
	 */
	public void varChanged(IVar changedVar);
}
