/*
 * Holds the listener list shared by all observed values. Subclasses call fireVarChanged after
 * changing their state, and each listener receives this instance in registration order.
 */
package com.evtator.client.support.applet.misc.var;

import com.evtator.client.support.applet.util.MiscUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractVar implements IVar 
{
	private static final Logger logger = MiscUtil.getLogger();

	/**
	 * Null until the first listener is added and set back to null when the last one is removed, so
	 * getChangeListeners may return null.
	 */
	private List<VarChangeListener> changeListeners;

	protected void fireVarChanged() {
		if (changeListeners != null) {
			for (VarChangeListener l : changeListeners) {
				l.varChanged(this);
			}
		}
	}

	/**
	 * A null listener is logged with a stack trace and ignored; the same listener added twice is
	 * notified twice.
	 */
	public void addChangeListener(VarChangeListener l) {
		if (l == null) {
			logger.log(Level.WARNING, "Ignore null listener", new Throwable());
			return;
		}
		if (changeListeners == null) {
			changeListeners = MiscUtil.newArrayList();
		}
		changeListeners.add(l);
	}

	public void removeChangeListener(VarChangeListener l) {
		if (l == null) {
			logger.log(Level.WARNING, "Ignore null listener", new Throwable());
			return;
		}
		if (changeListeners == null) {
			return;
		}
		changeListeners.remove(l);
		if (changeListeners.size() == 0) {
			changeListeners = null;
		}
	}

	public Iterable<VarChangeListener> getChangeListeners() {
		return changeListeners;
	}

}
