package com.evtator.client.support.action;

/**
 * The progress interface. This interface allows to get information about the state of progress and to get control over this progress (stop action).
 * 
 */
public interface Progress {
	/**
	 * Progress state information.
	 */
	public interface ProgressState {
		/**
	 * Gets a progress message.
	 */
	public String getMessage();
	
	/**
		 * Returns percentage (0.0 - 1.0) of completion.
		 */ 
		public float getProgress();
		
		/**
			 * Returns true if this state is for a progress which length is indeterminate.
			 */
			public boolean isIndeterminate();
			
			/**
	 * Returns true if the operation was canceled by user. You should stop processing
			 * immediately in this case.
				 */
		public boolean isCanceled();
			
			/**
	 * Returns true if this progress is visible.
			 */
		public boolean isVisible();
			
		
			}

	/**
	 * return the information if this progress is canceled.
	 */
	boolean isCanceled();

	/**
	 * return the current state of this progress. 
	 */
	ProgressState getCurrentState();

	/**
	 * Set the cancel callback for this progress.
	 */
	void setCancelCallback(ActionCancelExecution executionListener);
	
	/**
	 * Signal the progress event and keep the state.
	 */
	void progressActive();

	/**
	 * Set the type of this progress.
	 *
	 * @param indeterminate if true this is a indeterminate progress without steps.
	 */
	void setIndeterminate(boolean indeterminate);

	/**
	 * Hide this progress.
	 */
	void hide();

	/**
	 * Show this progress. 
	 */
	void show(int size);

	/**
	 * Show a default progress.
	 */
	void show();

	/**
	 * Report the progress done as a fraction of the activity.
	 */
	void progress(float percent);

	/**
	 * Create a new progress as the child activity on this progress.
	 * Use this to split progress handling on various subtasks.
	 */
	public Progress createChildProgress(String infoText, Object ... infoTextArgs);
	
	/**
	 * Start a progress phase with defining ticks.
	 */
	public void progressStart(int size);
	
	/**
	 * Progress phase has ended.
	 */
	public void progressEnd();

	/**
	 * Log a formatted progress message.
	 */
	public void progressLog(String format, Object ... args);

	/**
	 * Progress a message in any case.
	 */
	public void progressMessage(String message);

}
