package renrirel.cbfsconnect;

/** Not thread-safe.
 * The public methods on this class (i.e. setUserContext and getUserContext) should not be accessed from multiple threads simultaneously. 
 * The CBFSConnect component is capable of supporting multiple volumes mounted simultaneously; however, all the instances and events 
 * should be handled from within the same thread that handles the main message loop. If this is not possible, then appropriate synchronization 
 * mechanisms need to be added. 
 * 
 * 
 */
public class CBDirectoryEnumerationInfo implements ICBDirectoryEnumerationInfo {

	/**
	 * Stays null until a handler stores a context, so readers must allow for null before the first
	 * setUserContext call.
	 */
	private Object mEnumerationContext; 
	
	
	public CBDirectoryEnumerationInfo() {
		mEnumerationContext = null;
	}

    public void setUserContext(Object Value) {
    	// Replaces any earlier context without touching it; releasing the old object is left to
    	// the caller.
    	mEnumerationContext = Value;
    }
    
    public Object getUserContext() {
    	return mEnumerationContext;
    }
	
}
