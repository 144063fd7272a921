/*
 * Receives a task's lifecycle events: start, progress with message and float value, completion,
 * failure with two message texts, cancellation, warnings, pause and resume, each carrying the task
 * concerned.
 */
package com.evtator.client.support.applet.misc;

public interface TaskProgressListener {
	void handleTaskStarted(Task task);

	void handleTaskProgress(Task task, String statusMessage, float progress);

	void handleTaskCompleted(Task task);

	void handleTaskFailed(Task task, String statusMessage, String status);

	void handleTaskCanceled(Task task);

	void handleTaskWarning(Task task, String statusMessage);

	void handleTaskPaused(Task task);

	void handleTaskResumed(Task task);
}
