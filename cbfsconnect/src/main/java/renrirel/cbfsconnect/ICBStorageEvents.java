package renrirel.cbfsconnect;

/** This interface declares all the methods used for notification of Windows events that affect the file system. 
 * 
 * 
 */
public interface ICBStorageEvents {

	
     /** This event is fired the by the file system after mounting operation, i.e. after the storage device is created. This information is useful for the underlying file system.  
     * 
     */	
	void onMount(CBFSConnect volume)  throws Exception; 
	
     /** This event is fired by the file system before unmounting operation, i.e. before the storage device is destroyed. This information is useful for the underlying file system. 
     * 
     */
	void onUnmount(CBFSConnect volume) throws Exception;
		
    /** This event is fired when the storage is ejected.    
     * 
     */
	void onStorageEjected(CBFSConnect volume) throws Exception;
	
}
