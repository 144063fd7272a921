/*
 * Lets running work check for cancellation and report progress as a float, along with warnings.
 */
package com.evtator.client.support.applet.misc;

public interface TaskProgress {
	boolean isCanceled();

	void taskProgress(String statusMessage, float progress);

	void taskWarning(String statusMessage);
}
