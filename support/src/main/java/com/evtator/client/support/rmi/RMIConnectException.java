package com.evtator.client.support.rmi;

/**
 * Exception to inform the user about a problem occured during connection process.
 */
public class RMIConnectException extends RMIClientCommandException {

	/**
	 * Defaults to true for the constructor that takes no flag.
	 */
	private boolean shouldShowDialog = true;

	public RMIConnectException(String message, boolean shouldShowDialog) {
		super(message);
		this.shouldShowDialog = shouldShowDialog;
	}

	public RMIConnectException(String message, Throwable ex) {
		super(message, ex);
	}

	public RMIConnectException(Throwable ex, boolean shouldShowDialog) {
		super(ex);
		this.shouldShowDialog = shouldShowDialog;
	}

	/**
	 * Returns true only at first call, returns always false later. Can be used to show dialog only once.
	 * 
	 * @return True only at first call, returns always false later.
	 */
	public synchronized boolean getAndClearShowDialogFlag() {
		// Synchronized, so when several threads ask, only one gets true.
		if (shouldShowDialog) {
			shouldShowDialog = false;
			return true;
		}
		return false;
	}
}
