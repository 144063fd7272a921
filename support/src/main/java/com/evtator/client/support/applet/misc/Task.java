/*
 * Unit of work with a title and a throwing main body, combining progress reporting and
 * cancellation with listener registration and callbacks for start, cancel, completion and failure.
 */
package com.evtator.client.support.applet.misc;

public interface Task extends TaskProgress, Cancelable {
	String getTitle();

	void addProgressListener(TaskProgressListener listener);

	void removeProgressListener(TaskProgressListener listener);

	void main() throws Throwable;

	void taskStarted();

	void taskCanceled();

	void taskCompleted();

	void taskFailed(String statusMessage, String message);
}
