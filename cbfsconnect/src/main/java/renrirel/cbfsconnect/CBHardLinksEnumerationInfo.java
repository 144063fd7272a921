package renrirel.cbfsconnect;

/** Not thread-safe.
 * The public methods on this class (i.e. setUserContext and getUserContext) should not be accessed from multiple threads simultaneously. 
 * The CBFSConnect component is capable of supporting multiple volumes mounted simultaneously; however, all the instances and events 
 * should be handled from within the same thread that handles the main message loop. If this is not possible, then appropriate synchronization 
 * mechanisms need to be added. 
 * 
 * 
 */
class CBHardLinksEnumerationInfo implements ICBHardLinksEnumerationInfo {
	private Object mEnumerationContext;


	public CBHardLinksEnumerationInfo() {
		mEnumerationContext = null;
	}

    public void setUserContext(Object Value) {
    	mEnumerationContext = Value;
    }
    
    public Object getUserContext() {
    	return mEnumerationContext;
    }	
	
}
