package com.evtator.client.support.asset.control;

/**
 * Callback for progress on copy operations.
 */
public interface CopyProgress {

	/**
	 * Called with the number of bytes copied.
	 */
	void bytesCopied(long count);

}
