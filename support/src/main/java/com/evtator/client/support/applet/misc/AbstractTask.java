package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract {@link Task} implementation propagating task progress to the event dispatcher thread (AWT/EDT).
 * It calls its overridable <code>handleTask...</code> methods (on EDT) before notifying the
 * {@link TaskProgressListener progress listeners} which allows the <code>Task</code> to process the notification
 * before the listeners do.
 */
public abstract class AbstractTask implements Task, TaskProgressListener {
	private final String title;
    
    /**
     * Plain list read on the EDT by every notification; adding or removing a listener from inside
     * a handler during iteration throws ConcurrentModificationException.
     */
    private List<TaskProgressListener> listeners = new ArrayList<TaskProgressListener>();
    
    /**
     * Guarded by this object's monitor, so a cancel from a worker thread is seen by isCanceled on
     * any other thread.
     */
    private boolean isCanceled;

    /**
     * Written only inside EDT runnables: reset when a run starts, set when completion was
     * delivered.
     */
    private boolean progressCompleted;

    /**
     * The task title given in the constructor.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Constructor.
     * @param title The task title, used to display task progress.
     */
    public AbstractTask(String title) {
        this.title = title;
    }
    
    /**
     * Implements {@link Task#addProgressListener(TaskProgressListener)}.
     */
    public void addProgressListener(TaskProgressListener progress) {
		listeners.add(progress);
	}
    
    /**
     * Implements {@link Task#removeProgressListener(TaskProgressListener)}.
     */
    public void removeProgressListener(TaskProgressListener progress) {
		listeners.remove(progress);
	}
    
    /**
     * Implements {@link Task#cancel()}.
     */
    public synchronized void cancel() {
        isCanceled = true;
    }

    /**
     * Implements {@link Task#isCanceled()}.
     */
    public synchronized boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Implements {@link Task#main()}.
     * Subclasses need to implement this method.
     */
    public abstract void main() throws Throwable;
    
    /**
     * Calls {@link TaskProgressListener#handleTaskCompleted(Task)) on all listeners 
     * registered with {@link #addProgressListener(TaskProgressListener)}.
     */
    protected void progressCompleted() {
		// Unlike taskCompleted, this skips this task's own handleTaskCompleted and notifies only
		// the registered listeners.
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					for (TaskProgressListener listener : listeners) {
						listener.handleTaskCompleted(AbstractTask.this);
					}
				}
				catch (Exception e) {
					AppletUtil.showErrorDialog(null, e);
				}
				// Set even when a listener threw, because the flag sits after the try/catch;
				// taskCompleted sets it only on success.
				progressCompleted = true;
			}
		};
		// Runs synchronously on the EDT, so the caller returns only after every listener has been
		// notified.
		CSSwingUtilities.invokeOnEDTSync(runnable);
	}
	
	/**
	 * Calls {@link TaskProgressListener#handleTaskStarted(Task)) on this class and all listeners 
     * registered with {@link #addProgressListener(TaskProgressListener)}.
     */
	@SuppressWarnings("synthetic-access")
	public final void taskStarted() {
		Runnable runnable = new Runnable() {
			public void run() {
				// Cleared before any handler runs so a restarted task does not report the previous
				// completion.
				progressCompleted = false;
				// The task's own hook runs first so it can update state before listeners see the
				// event.
				handleTaskStarted(AbstractTask.this);
				for (TaskProgressListener listener : listeners) {
					listener.handleTaskStarted(AbstractTask.this);
				}
			}
		};
		CSSwingUtilities.invokeOnEDTSync(runnable);
	}
	
	/**
	 * Calls {@link TaskProgressListener#handleTaskProgress(Task, String, float)) on this class and all listeners 
     * registered with {@link #addProgressListener(TaskProgressListener)}.
     * @param phase An informational phases description (to show the user what's going on)
     * @param percent The progress in percent from 0.0 to 1.0.
     */
	public final void taskProgress(final String phase, final float percent) {
		Runnable runnable = new Runnable() {
			public void run() {
				// Nothing here catches, so an exception from a handler is not turned into an error
				// dialog and leaves the listener loop early.
				handleTaskProgress(AbstractTask.this, phase, percent);
				for (TaskProgressListener listener : listeners) {
					listener.handleTaskProgress(AbstractTask.this, phase, percent);
				}
			}
		};
		CSSwingUtilities.invokeOnEDTSync(runnable);
	}

	/**
	 * Not final and without error handling, unlike its sibling notifiers; a failing handler stops
	 * the remaining listeners.
	 */
	public void taskWarning(final String warning) {
		Runnable runnable = new Runnable() {
			public void run() {
				handleTaskWarning(AbstractTask.this, warning);
				for (TaskProgressListener listener : listeners) {
					listener.handleTaskWarning(AbstractTask.this, warning);
				}
			}
		};
		CSSwingUtilities.invokeOnEDTSync(runnable);
	}

	/**
	 * Calls {@link TaskProgressListener#handleTaskCompleted(Task) on this class and all listeners
     * registered with {@link #addProgressListener(TaskProgressListener)}.
     */
	@SuppressWarnings("synthetic-access")
	public final void taskCompleted() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// One failing listener skips the later listeners and leaves progressCompleted
					// false; the error goes to a dialog instead.
					handleTaskCompleted(AbstractTask.this);
					for (TaskProgressListener listener : listeners) {
						listener.handleTaskCompleted(AbstractTask.this);
					}
					progressCompleted = true;
				}
				catch (Exception e) {
					AppletUtil.showErrorDialog(null, e);
				}
			}
		};
		CSSwingUtilities.invokeOnEDTSync(runnable);
	}

	/**
	 * Calls {@link TaskProgressListener#handleTaskFailed(Task, String, String) on this class and all listeners 
     * registered with {@link #addProgressListener(TaskProgressListener)}.
     * @param text A text which informs the user about the task failed.
     * @param tbText In some case the text is the name of a command, but here the exception stacktrace could be given...
     */
	@SuppressWarnings("synthetic-access")
	public final void taskFailed(final String text, final String tbText) {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					handleTaskFailed(AbstractTask.this, text, tbText);
					for (TaskProgressListener listener : listeners) {
						listener.handleTaskFailed(AbstractTask.this, text, tbText);
					}
				}
				catch (Exception e) {
					AppletUtil.showErrorDialog(null, e);
				}
			}
		};
		CSSwingUtilities.invokeOnEDTSync(runnable);
	}

	/**
	 * Calls {@link TaskProgressListener#handleTaskCanceled(Task) on this class and all listeners 
     * registered with {@link #addProgressListener(TaskProgressListener)}.
     */
	@SuppressWarnings("synthetic-access")
	public final void taskCanceled() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					handleTaskCanceled(AbstractTask.this);
					for (TaskProgressListener listener : listeners) {
						listener.handleTaskCanceled(AbstractTask.this);
					}
				}
				catch (Exception e) {
					AppletUtil.showErrorDialog(null, e);
				}
			}
		};
		CSSwingUtilities.invokeOnEDTSync(runnable);
	}
    
	/**
	 * Pauses the task i.e. calls {@link TaskProgressListener#handleTaskPaused(Task)} on this class and all regsitered
	 * listeners (on EDT).
	 * @see #resume()
	 */
	@SuppressWarnings("synthetic-access")
	public final void pause() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					handleTaskPaused(AbstractTask.this);
					for (TaskProgressListener listener : listeners) {
						listener.handleTaskPaused(AbstractTask.this);
					}
				}
				catch (Exception e) {
					AppletUtil.showErrorDialog(null, e);
				}
			}
		};
		CSSwingUtilities.invokeOnEDTSync(runnable);
	}

	/**
	 * Resumes the task i.e. calls {@link TaskProgressListener#handleTaskResumed(Task)} on this class and all regsitered
	 * listeners (on EDT).
	 * @see #pause()
	 */
	@SuppressWarnings("synthetic-access")
	public final void resume() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					handleTaskResumed(AbstractTask.this);
					for (TaskProgressListener listener : listeners) {
						listener.handleTaskResumed(AbstractTask.this);
					}
				}
				catch (Exception e) {
					AppletUtil.showErrorDialog(null, e);
				}
			}
		};
		CSSwingUtilities.invokeOnEDTSync(runnable);
	}


	/* default implementations */
	public void handleTaskStarted(Task task) {
	}

	/**
	 * Empty hooks so subclasses override only the events they care about.
	 */
	public void handleTaskProgress(Task task, String text, float percent) {
	}

	public void handleTaskCompleted(Task task) {
	}

	public void handleTaskFailed(Task task, String text, String tbText) {
	}

	public void handleTaskCanceled(Task task) {
	}

	public void handleTaskWarning(Task task, String warning) {
	}

	public void handleTaskPaused(Task task) {
	}

	public void handleTaskResumed(Task task) {
	}
}
