package com.evtator.client.support.action;

/**
 * Delegate class for {@link Action}'s canceling functionality.
 * Implementation class for canceling 
 * as a confined, single access object regardless of number of objects 
 * to cancel in fact.
 */
public class CancelerImpl implements Canceler, CancelableObject {
	private  Action action; // null after dispose
	private volatile CancelableObject toCancel; // null after dispose
	private volatile boolean canceled;
	
	public CancelerImpl(Action action) {
		this.action = action;
		// Registers with the action right away; dispose() must run to remove it again.
		action.addCancellableObject(this);
	}
	
	/** @see com.evtator.client.support.action.Canceler#dispose() */
	public void dispose() {	
		action.removeCancellableObject(this);
		// Calling dispose twice throws NullPointerException because the action is already null.
		action = null;
		toCancel = null;
	}
	
	/** @see com.evtator.client.support.action.Canceler#setToCancel(com.evtator.client.support.action.CancelableObject) */
	public void setToCancel(CancelableObject toCancel) {
		this.toCancel = toCancel;
		// cancel() may already have run, so a late target is cancelled immediately.
		if (canceled) {
			// cancel() might have been called before the object to cancel 
			// was registered, so it must be canceled here.
			toCancel.cancel();
		}		
	}

	/** @see com.evtator.client.support.action.CancelableObject#cancel() */
	public void cancel() { 
		try {
			// Mind that toCancel can concurrently be set to null on dispose.
			canceled = true;
			if (toCancel != null) {
				toCancel.cancel();
			}
		}
		catch (Throwable ex) {
			// don't pass on any exception when canceling
		}
	}
}
