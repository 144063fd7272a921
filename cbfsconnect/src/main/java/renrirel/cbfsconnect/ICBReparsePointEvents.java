package renrirel.cbfsconnect;

/**
 * This class provides the methods to handle reparse points in your file system. You may use reparse points to mark any file or directory as a symbolic link or associate it with any reparse point data that your implementation may need.  
 *  
 * 
 */
public interface ICBReparsePointEvents {
	
	/** This event is fired to save the reparse point data to this file or directory. 
	 * 
	 * 
	 * Parameters:
	 * FileInfo[in] [] -  An instance of a class that implements ICBFileInfo interface for the current file. 
	 * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file.
	 * ReparseTag[in] [] - The reparse tag that decides how the buffer will be parsed.
	 * ReparseData[in] [] - A buffer that contains the reparse data.
	 *  
	 */
	void onSetReparsePoint(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo handleInfo, long reparseTag, byte[] reparseData);
	
	
	/** This event is fired to get the reparse point data from this file or directory. 
	 * 
	 * 
	 * Parameters:
	 * FileInfo[in] [] -  An instance of a class that implements ICBFileInfo interface for the current file. 
	 * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file.
	 * ReparseData[in, out] [] - A buffer that receives the reparse data.
	 *  
	 */
	void onGetReparsePoint(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo handleInfo, byteArrayRef reparseData);
	
	/** This event is fired delete the reparse point data from this file or directory. 
	 * 
	 * 
	 * Parameters:
	 * FileInfo[in] [] -  An instance of a class that implements ICBFileInfo interface for the current file. 
	 * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file.
	 * ReparseData[in] [] - A buffer that contains the reparse data.
	 *  
	 */
	void onDeleteReparsePoint(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo handleInfo, byte[] reparseData);

	/** This event is fired to get the reparse data of the file with the given name. 
	 * 
	 * 
	 * Parameters:
	 * FileName[in] [] - The name of the file in the virtual file system.
	 * ReparseData[in, out] [] - A buffer that receives the reparse data.
	 *  
	 */
	void onGetReparseData(CBFSConnect volume, String fileName, byteArrayRef reparseData);
	

}
