package renrirel.cbfsconnect;

/** Not thread-safe.
 * The public methods on this class should not be accessed from multiple threads simultaneously. The CBFSConnect component is capable of 
 * supporting multiple volumes mounted simultaneously; however, all the instances and events should be handled from within the same 
 * thread that handles the main message loop. If this is not possible, then appropriate synchronization mechanisms need to be added.
 *
 */
public class CBHandleInfo implements ICBHandleInfo { 

	private CBEnumerationInfo pEnumInfo;
	private long mFileOpenFlags;
	private Object HandleContext;
	private boolean mOnCloseCallbackCalled; 
	private boolean mOnCleanupCallbackCalled; 
	private long mCCB;
	
	/**
	 * These native methods need the jnicbfsconnect library, which the constructor loads before any
	 * of them can be called.
	 */
	private native long GetCreatorProcessId() throws ECBFSConnectError;
	private native long GetCreatorThreadId() throws ECBFSConnectError;
	private native String GetCreatorProcessName() throws ECBFSConnectError;
	private native long GetCreatorToken() throws ECBFSConnectError;
	
	public CBHandleInfo(long MaxFileNameLength, long FileOpenFlags) { 
		// Loaded on every construction; the JVM skips the load when the library is already loaded
		// in the same class loader.
		System.loadLibrary("jnicbfsconnect");
		HandleContext = null;
		mFileOpenFlags = FileOpenFlags; 
		// The name-length limit is passed into the enumeration state, which is created once for
		// each handle.
		pEnumInfo = new CBEnumerationInfo(MaxFileNameLength);
		mOnCloseCallbackCalled = false; 
		mOnCleanupCallbackCalled = false; 
		mCCB = 0; 
	}

	@Override
	protected void finalize() {
		// Drops the reference to the enumeration state when the object is finalized; getEnumInfo
		// returns null after that.
		pEnumInfo = null; 
	}
	

	
	CBEnumerationInfo getEnumInfo() {
		return pEnumInfo; 
	}

	long getFileOpenFlags() {
		return mFileOpenFlags;
	}
	
    public Object getUserContext() {
    	return HandleContext; 
    }
    
    public void setUserContext(Object Context) {
    	HandleContext = Context; 
    }
 
    protected boolean getOnCloseCallbackCalled() {
    	return mOnCloseCallbackCalled; 
    }
    
    protected boolean getOnCleanupCallbackCalled() {
    	return mOnCleanupCallbackCalled; 
    }
    
    public long getCCB() {
    	return mCCB; 
    }
    
    
    public long getCreatorProcessId() throws ECBFSConnectError {
    	return GetCreatorProcessId();
    }
    
    public String getCreatorProcessName() throws ECBFSConnectError {
    	return GetCreatorProcessName();
    }
    
    public long getCreatorThreadId() throws ECBFSConnectError {
    	return GetCreatorThreadId();
    }
    
    public long getCreatorToken() throws ECBFSConnectError {
    	return GetCreatorToken();
    }    

}
