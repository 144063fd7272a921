package renrirel.cbfsconnect;

/** Not thread-safe.
 * The public methods on this class (i.e. setValue and getValue) should not be accessed from multiple threads simultaneously. 
 * The CBFSConnect component is capable of supporting multiple volumes mounted simultaneously; however, all the instances and events 
 * should be handled from within the same thread that handles the main message loop. If this is not possible, then appropriate synchronization 
 * mechanisms need to be added. 
 * 
 * 
 */
public class CBDesiredAccessRef {
	/**
	 * Holds a mutable access value so a callee can hand a new value back to its caller through
	 * this holder.
	 */
	private CBFSConnect.CBDesiredAccess value; 
	
	public CBDesiredAccessRef() {
		// The no-argument constructor starts at paRead, so an unset holder reads as that value
		// rather than null.
		this(CBFSConnect.CBDesiredAccess.paRead); 
	}
	
	public CBDesiredAccessRef(CBFSConnect.CBDesiredAccess value) {
		this.value = value; 
	}
		
	public CBFSConnect.CBDesiredAccess getValue() {
		return value; 
	}
	
	public void setValue(CBFSConnect.CBDesiredAccess value) {
		this.value = value; 
	}
}
