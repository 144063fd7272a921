package renrirel.cbfsconnect;

/** These events enable implementers to fine-tune byte-range locking.  
 * 
 * 
 */
public interface ICBFileLockEvents {
	
    /** This event is fired when an application requests that a range of bytes in the file be locked.
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file. 
     * ByteOffset[in] [] - Byte offset (zero-based) of the range to be lock.
     * Length[in] [] - Length of the range to lock.
     * ExclusiveLock[in] [] - Specifies the type of operation to be used to perform the lock. 
     * FailImmediately[in] [] - This parameter is true if the API should return even if the lock cannot be acquired immediately.
     */
    void onLockFile(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo handleInfo, long byteOffset, long length, boolean exclusiveLock, boolean failImmediately) throws Exception;
	
    /** This event is fired when an application requests that a range of bytes in the file be unlocked.  
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file. 
     * ByteOffset[in] [] - Byte offset (zero-based) of the range to be unlocked.
     * Length[in] [] - Length of the range to unlock.
     */
	void onUnlockFile(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo handleInfo, long byteOffset, long length) throws Exception;
	
	
}
