/*
 * Holds one handle's state for a directory listing and a named-stream listing between calls: the
 * user context objects passed to callbacks, whether each listing is under way, and a copy of the
 * last entry seen (mask, flags, index, names, times, sizes, id, attributes). Each member is a
 * plain field behind a getter and a setter, so nothing here moves data by itself; callers store
 * the Prior values after fetching an entry and read them back later. The mask, short-name and
 * stream-name getters write the string into a stringRef and return its length instead of returning
 * it. No access is synchronized.
 */
package renrirel.cbfsconnect;

class CBEnumerationInfo {

	/**
	 * Package-private and created eagerly, so a fresh instance always has a non-null directory
	 * context until setDirectoryEnumerationContext replaces it, possibly with null.
	 */
	CBDirectoryEnumerationInfo mDirectoryEnumerationContext = new CBDirectoryEnumerationInfo(); 
	private boolean mPriorGetFileInfo; 
	/**
	 * A long, not a boolean, so whatever the caller stores here is kept as a count or code; the
	 * constructor starts it at 0.
	 */
	private long mEnumerationFound; 
	private boolean mPriorBufferSmall; 
	private String mPriorMask; 
	private long mPriorFlags; 
	private long mPriorIndex; 
	private String mPriorFileName; 
	private String mPriorShortFileName; 
	private long mPriorBufferLength; 
	/**
	 * The four time fields are doubles the constructor never assigns, so they read 0.0 until their
	 * setters are called.
	 */
	private double mPriorCreationTime; 
	private double mPriorLastAccessTime; 
	private double mPriorLastWriteTime; 
	private double mPriorChangeTime; 
	private long	mPriorEndOfFile;
	private long	mPriorAllocationSize;	
	private long	mPriorFileId;
	private long	mPriorFileAttributes;
	private boolean mEnumerationInProgress; 
	/**
	 * Holds its own user context, separate from the directory one, so a stream listing and a
	 * directory listing on the same handle do not overwrite each other's context.
	 */
	private CBNamedStreamsEnumerationInfo mStreamEnumerationContext; 
	private boolean mPriorStreamBufferSmall;
	private String mPriorStreamName;
	private long	mPriorStreamSize;
	private long	mPriorStreamAllocationSize;
	private boolean mAnyStreamFound; 
	private boolean mStreamEnumerationInProgress; 
	private long mDesiredAccess; 
	private long mShareMode; 
	/**
	 * Set only by the constructor; no method here reads it.
	 */
	private long mMaxFileNameLength; 


	public CBEnumerationInfo(long MaxFileNameLength) {
	    // Initialize Prior fields
		mPriorBufferSmall = false;
		mPriorMask = "";
		mPriorGetFileInfo = false;
	    mPriorFileName = "";
		mEnumerationFound = 0;
		mPriorFlags = 0; 
		// Starts at -1 rather than the default 0, so a stored index of 0 or more can be told apart
		// from "nothing stored yet".
		mPriorIndex = -1; 
		mPriorBufferLength = 0; 
		mPriorFileAttributes = 0; 
		mEnumerationInProgress = false; 
		// Built here, not at the field, so each instance gets its own stream context object.
		mStreamEnumerationContext = new CBNamedStreamsEnumerationInfo(); 
		mPriorStreamBufferSmall = false; 
		mPriorStreamName = ""; 
		mPriorStreamSize = 0; 
		mPriorStreamAllocationSize = 0; 
		mAnyStreamFound = false; 
		mStreamEnumerationInProgress = false; 
		mDesiredAccess = 0; 
		mShareMode = 0; 
		mMaxFileNameLength = MaxFileNameLength; 
	}

	public CBDirectoryEnumerationInfo getDirectoryEnumerationContext() {
		return mDirectoryEnumerationContext; 
	} 

	public void setDirectoryEnumerationContext(CBDirectoryEnumerationInfo value) {
		mDirectoryEnumerationContext = value;
	} 	
		
	public boolean getPriorGetFileInfo() {
		return mPriorGetFileInfo; 
	}
	
	public void setPriorGetFileInfo(boolean value) {
		mPriorGetFileInfo = value; 
	}
	
	public boolean getPriorBufferSmall() {
		return mPriorBufferSmall; 
	}
	
	public void setPriorBufferSmall(boolean value) {
		mPriorBufferSmall = value;
	}
	
	/**
	 * Puts the stored mask into OutBuf and returns its length in chars widened to long; for a mask
	 * of "*.txt" OutBuf gets "*.txt" and the result is 5, and for the initial "" the result is 0.
	 */
	public long getPriorMask(stringRef OutBuf) {
		OutBuf.setValue(mPriorMask);
		return mPriorMask.length();
	}
	
	public void setPriorMask(String value) {
		mPriorMask = value; 
	}
	
	public long getPriorFlags() {
		return mPriorFlags; 
	}
	
	public void setPriorFlags(long value) {
		mPriorFlags = value; 
	}
	
	public long getPriorIndex() {
		return mPriorIndex; 
	}
	
	public void setPriorIndex(long value) {
		mPriorIndex = value;
	}
	
	public long getPriorBufferLength() {
		return mPriorBufferLength; 
	}
	
	public void setPriorBufferLength(long value) {
		mPriorBufferLength = value; 
	}
	
	public double getPriorCreationTime() {
		return mPriorCreationTime; 
	}
	
	public void setPriorCreationTime(double value) {
		mPriorCreationTime = value; 
	}
	
	public double getPriorLastAccessTime() {
		return mPriorLastAccessTime; 
	}
	
	public void setPriorLastAccessTime(double value) {
		mPriorLastAccessTime = value;
	}
	
	public double getPriorLastWriteTime() {
		return mPriorLastWriteTime; 
	}
	
	public void setPriorLastWriteTime(double value) {
		mPriorLastWriteTime = value; 
	}
	
	public double getPriorChangeTime() {
		return mPriorChangeTime; 
	}
	
	public void setPriorChangeTime(double value) {
		mPriorChangeTime = value; 
	}
	
	public long getPriorEndOfFile() {
		return mPriorEndOfFile;
	}

	public void setPriorEndOfFile(long value) {
		mPriorEndOfFile = value; 
	}
	      
	public long getPriorAllocationSize() {
		return mPriorAllocationSize;
	}
	
	public void setPriorAllocationSize(long value) {
		mPriorAllocationSize = value;
	}
	     
	public long getPriorFileId() {
		return mPriorFileId; 
	}

	public void setPriorFileId(long value) {
		mPriorFileId = value;
	}

	public long getPriorFileAttributes() {
		return mPriorFileAttributes; 
	}

	public void setPriorFileAttributes(long value) {
		mPriorFileAttributes = value;
	}
	
	/**
	 * Returns the string itself, unlike the other name getters, which go through a stringRef; it
	 * starts as "".
	 */
	public String getPriorFileNameBuffer() {
        return mPriorFileName;		
	}		
	
	public void setPriorFileName(String value) {
		mPriorFileName = value; 
	}
	
	/**
	 * The constructor leaves mPriorShortFileName null, so setPriorShortFileName must be called
	 * with a non-null string first, or length() throws NullPointerException.
	 */
	public long getPriorShortFileName(stringRef OutBuf) {
		OutBuf.setValue(mPriorShortFileName);
		return mPriorShortFileName.length();
	}

	public void setPriorShortFileName(String value) {
		mPriorShortFileName = value;
	}

	public long getEnumerationFound() {
		return mEnumerationFound; 
	}
	
	public void setEnumerationFound(long value) {
		mEnumerationFound = value; 
	}

	public boolean getEnumerationInProgress() {
		return mEnumerationInProgress; 
	}
	
	public void setEnumerationInProgress(boolean value) {
		mEnumerationInProgress = value; 
	}

	/**
	 * Returns the same object on each call, so user context set on it stays for the life of this
	 * instance unless the setter swaps it.
	 */
	public CBNamedStreamsEnumerationInfo getStreamEnumerationContext() {
		return mStreamEnumerationContext; 
	}
	
	public void setStreamEnumerationContext(CBNamedStreamsEnumerationInfo value) {
		mStreamEnumerationContext = value; 
	}
	 
	public boolean getPriorStreamBufferSmall() {
		return mPriorStreamBufferSmall; 
	}
	
	public void setPriorStreamBufferSmall(boolean value) {
		mPriorStreamBufferSmall = value; 
	}
	
	/**
	 * Same contract as getPriorMask: OutBuf receives the stored stream name and the result is its
	 * length, 0 for the initial "".
	 */
	public long getPriorStreamName(stringRef OutBuf) {
		OutBuf.setValue(mPriorStreamName);
		return mPriorStreamName.length();
	}
	
	public void setPriorStreamName(String value) {
		mPriorStreamName = value; 
	}	
	
	public long getPriorStreamSize() {
		return mPriorStreamSize; 
	}
	
	public void setPriorStreamSize(long value) {
		mPriorStreamSize = value; 
	}
	
	public long getPriorStreamAllocationSize() {
		return mPriorStreamAllocationSize; 
	}
	
	public void setPriorStreamAllocationSize(long value) {
		mPriorStreamAllocationSize = value; 
	}
	
	public boolean getAnyStreamFound() {
		return mAnyStreamFound; 
	}
	
	public void setAnyStreamFound(boolean value) {
		mAnyStreamFound = value; 
	}
	
	public boolean getStreamEnumerationInProgress() {
		return mStreamEnumerationInProgress; 
	}
	
	public void setStreamEnumerationInProgress(boolean value) {
		mStreamEnumerationInProgress = value; 
	}		
	
	public long getDesiredAccess() {
		return mDesiredAccess; 
	}	

	/**
	 * Stores the raw access value; getDesiredAccess returns it unchanged, 0 until set.
	 */
	public void setDesiredAcccess(long value) {
		mDesiredAccess = value;
	}	
	
	public long getShareMode() {
		return mShareMode; 
	}
	
	/**
	 * Stores the raw share mode; getShareMode returns it unchanged, 0 until set.
	 */
	public void setShareMode(long value) {
		mShareMode = value; 
	}
	


	
}
