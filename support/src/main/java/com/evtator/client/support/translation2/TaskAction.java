/*
 * Runs a Task as an Action: execute signals the start and then runs the task's main work. schedule
 * hands this action to ActionManager together with a listener that turns each final action state
 * into the matching task callback. The task learns of success, cancellation or failure only when
 * it was started through schedule.
 */
package com.evtator.client.support.translation2;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.misc.Task;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientCommandException;

/**
 * Wraps a {@link Task} into an {@link Action}. The task is scheduled
 * via {@link #schedule()} and notified about the resulting action state.
 *
 **/
public class TaskAction extends Action {

	private Task task;

	public TaskAction(ApplicationSession appSession, Task task) {
		super(appSession);
		this.task = task;
	}


	@Override
	protected void execute() throws UserCancelledException, Throwable {
		task.taskStarted();
		task.main();
	}

	public void schedule () {
		ActionStateListener asl = new ActionStateListener() {

			@Override
			public boolean invokeOnEDT() {
				return false;
			}

			@Override
			public boolean invokeAndWait() {
				return false;
			}

			@Override
			public void stateChanged(Action action, ActionState newState) {
				switch(newState){
				case CANCELED: task.taskCanceled(); break;
				case COMPLETED: task.taskCompleted(); break;
				// A MessageException's message reaches the task as is, with no stack trace.
				case ERROR: Throwable t = action.lastException();
					if(t instanceof MessageException)
						task.taskFailed(t.getMessage(), null);
					else{
					// Other errors get the localized "error" prefix, a message from
					// getErrorMessage and the full stack trace.
					String message = appSession.getLocalizedString("error") + ": " + getErrorMessage(t);
					task.taskFailed(message, AppletUtil.getStackTraceAsString(t));
					}
					break;
				// States other than canceled, completed and error leave the task untouched.
				default: break;
				}
			}

		};
		ActionManager.execute(this, null, asl);
	}

	private String getErrorMessage(Throwable t) {
		if (t instanceof RMIClientCommandException) {
			RMIClientCommandException e = (RMIClientCommandException) t;
			// An RMI error becomes the class's simple name, its error code in brackets and the
			// message, e.g. "RMIClientCommandException [5]: text" for error code 5.
			return t.getClass().getSimpleName() + " ["+e.getErrorCode()+"]: " + t.getMessage();
		} else {
			return t.toString();
		}
	}
}
