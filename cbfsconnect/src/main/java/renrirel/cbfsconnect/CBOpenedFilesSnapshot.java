package renrirel.cbfsconnect;

/** Not thread-safe.
 * The public methods on this class should not be accessed from multiple threads simultaneously. The CBFSConnect component is capable of 
 * supporting multiple volumes mounted simultaneously; however, all the instances and events should be handled from within the same 
 * thread that handles the main message loop. If this is not possible, then appropriate synchronization mechanisms need to be added.
 * 
 * 
 */
public class CBOpenedFilesSnapshot { 
	
	private CBFSConnect mParent;
	private long mHandle; 
	private String mFileName;
	private boolean mHandleClosed;
	private long mProcessId;
	private String mProcessName;
	
    /**
     * Holds a native snapshot handle taken from Parent; zero means none or already closed.
     */
    protected CBOpenedFilesSnapshot(CBFSConnect Parent, long Handle) {
    	mParent = Parent; 
    	mHandle = Handle; 
    }

    @Override
    protected void finalize() throws Throwable {
    	close();
    }
    
    /**
     * Can be called more than once: the handle is released only while it is nonzero and then set
     * to zero. finalize calls this too, so an explicit close stops a second release.
     */
    public void close() throws Throwable { 
		if(mHandle != 0)
			mParent.CloseHandle(mHandle);
        mHandle = 0; 
	}

    /**
     * After close the handle is zero, and that zero is passed on to the parent.
     */
    public boolean getNextOpenedFile() throws ECBFSConnectError {
    	return mParent.GetNextOpenedFile(this, mHandle);
    }	
	
    public long getHandleCount() throws ECBFSConnectError {
    	return mParent.GetOpenedHandleCount(mHandle);
    }
    
    public long getOpenCount() throws ECBFSConnectError {
    	return mParent.GetOpenedOpenCount(mHandle);
    }
    
    public String getFileName() {
    	return mFileName; 
    }    
    
    public boolean getHandleClosed() {
    	return mHandleClosed; 
    }

    public long getProcessId() {
    	return mProcessId; 
    } 

    public String getProcessName() {
    	return mProcessName; 
    } 
    
}
