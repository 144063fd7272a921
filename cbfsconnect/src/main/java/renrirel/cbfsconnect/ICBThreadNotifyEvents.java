package renrirel.cbfsconnect;

/** This class provides notification of the creation and termination of a thread. 
 * 
 * 
 */
public interface ICBThreadNotifyEvents {
	
    /** This event is fired at the start of a worker thread. This information is useful if the underlying file system needs to allocate buffers or other resources that it can free when the thread exits in the onWorkerThreadTerminating method.
     * 
     */
	void onWorkerThreadCreation(CBFSConnect volume);
	
    /** This event is fired at the end of a worker thread. This information is useful if operations need to be performed before the thread exits.
     * 
     */
	void onWorkerThreadTerminating(CBFSConnect volume);	

}
