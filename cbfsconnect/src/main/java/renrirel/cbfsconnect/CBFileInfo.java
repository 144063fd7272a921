package renrirel.cbfsconnect;

/** Not thread-safe.
 * The public methods on this class (i.e. GetVolume, GetFileName, SetFileName, GetAttributes, SetUserContext and GetUser context) 
 * should not be accessed from multiple threads simultaneously. The CBFSConnect component is capable of supporting multiple volumes 
 * mounted simultaneously; however, all the instances and events should be handled from within the same thread that handles the 
 * main message loop. If this is not possible, then appropriate synchronization mechanisms need to be added. 
 * 
 * 
 */
public class CBFileInfo implements ICBFileInfo { 

	/**
	 * The attribute value used by the two-argument constructor when no attributes are given.
	 */
	public final long FILE_ATTRIBUTE_NORMAL = 0x00000080;	
		
	private CBFSConnect mVolume;
	private String mFileName;
	private long mAttributes;
	private Object mFileContext;
	private long mCount;
	private long mFCB;
	
	/**
	 * The attributes default to FILE_ATTRIBUTE_NORMAL; the user context stays null.
	 */
	public CBFileInfo(CBFSConnect Volume, String FileName) { 
		mVolume=Volume;
		mFileName=FileName;
		mAttributes=FILE_ATTRIBUTE_NORMAL; 
	} 

	public CBFileInfo(CBFSConnect Volume, String FileName, long Attributes) { 
		mVolume=Volume;
		mFileName=FileName;
		mAttributes=Attributes;
	} 

	public CBFSConnect getVolume() {
		return mVolume;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String Value) {
		mFileName=Value;
	}

	public long getAttributes() {
		return mAttributes;
	}

	public void setAttributes(long Value) {
		mAttributes=Value;
	}

	public Object getUserContext() {
		return mFileContext;
	}

	public void setUserContext(Object Value) {
		mFileContext=Value;
	}

	public long getCount() {
		return mCount;
	}	
	
	public long getFCB() {
		return mFCB;
	}	
	
	/**
	 * Package-private constructor with zeroed fields and empty strings. It builds a fresh
	 * CBFSConnect, so each instance owns a separate volume object.
	 */
	CBFileInfo() { 
		mFileContext = null; 
		mAttributes = 0; 
		mVolume = new CBFSConnect(); 
		mFileName = ""; 
		mCount = 0;
		mFCB = 0;
	}
	

}
