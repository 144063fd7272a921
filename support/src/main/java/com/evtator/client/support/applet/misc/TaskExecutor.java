/*
 * Accepts a Task for execution; when and on which thread it runs is left to the implementation.
 */
package com.evtator.client.support.applet.misc;

public interface TaskExecutor {
	void scheduleTask(Task task);
}
