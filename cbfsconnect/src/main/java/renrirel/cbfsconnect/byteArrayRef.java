package renrirel.cbfsconnect;

/** Not thread-safe.
 * The public methods on this class (i.e. setValue and getValue) should not be accessed from multiple threads simultaneously. 
 * The CBFSConnect component is capable of supporting multiple volumes mounted simultaneously; however, all the instances and events 
 * should be handled from within the same thread that handles the main message loop. If this is not possible, then appropriate synchronization 
 * mechanisms need to be added. 
 * 
 * 
 */
public class byteArrayRef {
	private byte[] value; 
	
	public byteArrayRef() {
		// The default is an empty array, so getValue never returns null.
		this(new byte[0]); 
	}
	
	public byteArrayRef(byte[] value) {
		setValue(value);
	}

	public byte[] getValue() {
		return value;
	}

	/**
	 * A null argument is stored as an empty array. A non-null array is kept by reference, so later
	 * changes to it are seen by every holder of this ref.
	 */
	public void setValue(byte[] value) {
		if (value == null) {
			this.value = new byte[0]; 
		} else  {
		    this.value = value;
		}
	}
	
	
}
