package com.evtator.client.support.util;

/**
 * Defines an asynchronous command.
 * 
 *
 */
public interface AsyncCommand {
  
  /**
   * Callback to get informed about progress of the asynchronous command.
   * Execution of the calling thread continues before callback methods getting called.
   * 
   * 
   */
  public interface AsyncCommandCallback {
    
    /**
     * Called when command could be finished, so that results can be retrieved.  
     * @param command invoking command
     */
    public void commandFinished(AsyncCommand command);

    /**
     * Called when command could not be finished.  
     * @param command invoking command
     * @param t cause exception 
     */
    public void commandFailed(AsyncCommand command, Throwable t);
    
    /**
     * Called when command is canceled.  
     * @param command invoking command
     */
    public void commandCanceled(AsyncCommand command);

  }
  
  /**
   * Executes the command asynchronously.
   * There is no guarantee when command is actually started (i.e. scheduled on some thread).
   * So the execution may still in progress when this method returns.
   * The events <b>commandXxx</b> must be reported in this order:
   * <ol><li><b>commandFinished</b> or <b>commandFailed</b>: Status of the command, operation has finished.
   * <li><b>commandCanceled</b>: Optional
   * 
   * @param callback the callback which receives the command status.
   */
  void execute(AsyncCommandCallback callback);

  /**
   * Returns the result of the command. To be called after {@link AsyncCommandCallback#commandFinished(AsyncCommand)} was called.
   * @return
   */
  Object getResult();

}
