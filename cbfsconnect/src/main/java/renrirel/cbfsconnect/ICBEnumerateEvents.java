package renrirel.cbfsconnect;

/** This interface declares the events used to enumerate directory contents. 
 * 
 * 
 */
public interface ICBEnumerateEvents {
	
    /** This event is fired when a directory is opened for enumeration of its contents. 
     * 
     * Parameters:
     * DirectoryInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file. 
     * EnumerationInfo[in] [] - An instance of a class that implements ICBDirectoryEnumerationInfo interface. 
     * Mask[in] [] - A pattern that is used used to match directory entries.
     * InformationClass[in] [] - Information level for the directory entries to be returned.
     * RestartScan[in] [] - If this parameter is TRUE, then the enumeration starts from the first file. Otherwise, the enumeration continues from the previous file (or a new directory, if the enumeration starts over).
     * Found[in, out] [] - If the next entry is found, then the value to be set to TRUE; otherwise, the value to be set to FALSE.
     * FileName[in, out] [] - The name of the next file. 
     * ShortFileName[in, out] [] - The short name of the next file. 
     * CreationTime[in, out] [] - Creation time of the next file. 
     * LastAccessTime[in, out] [] - Last time access time of the next file. 
     * LastWriteTime[in, out] [] - Last write time of the next file.
     * ChangeTime[in, out] [] - Change time of the next file. 
     * EndOfFile[in, out] [] - The logical size in bytes of the file.
     * AllocationSize[in, out] [] - The physical size in bytes of the file.
     * FileId[in, out] [] - A unique number assigned by the file system that distinguishes a file in a file system from all others.
     * FileAttributes[in, out] [] - File attributes of the next file. 
     * EaSize [in, out] [] - The size, in bytes, of the file's extended attributes. 
     * 
     */
	void onEnumerateDirectory(CBFSConnect volume, ICBFileInfo directoryInfo, ICBHandleInfo handleInfo, ICBDirectoryEnumerationInfo enumerationInfo, String mask, int informationClass, boolean restartScan, boolRef found, stringRef fileName, stringRef shortFileName, dateRef creationTime, dateRef lastAccessTime, dateRef lastWriteTime, dateRef changeTime, longRef endOfFile, longRef allocationSize, longRef fileId, longRef fileAttributes, longRef eaSize ) throws Exception;
	
    /** This event is fired when the system determines whether a directory is empty.  
     * 
     * Parameters:
     * DirectoryInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * FileName[in] [] - The name of the file in the virtual file system.
     * IsEmpty[in, out] [] - If the value of this parameter is set to True, then the directory is empty.
     * 
     */
	void onIsDirectoryEmpty(CBFSConnect volume, ICBFileInfo directoryInfo, String fileName, boolRef isEmpty ) throws Exception;
	
	
    /** This event is fired when the system wants to close enumeration of a directory contents.    
     * 
     * Parameters:
     * DirectoryInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * EnumerationInfo[in] [] - An instance of a class that implements ICBDirectoryEnumerationInfo interface. 
     * 
     */
	void onCloseDirectoryEnumeration(CBFSConnect volume, ICBFileInfo directoryInfo, ICBDirectoryEnumerationInfo enumerationInfo) throws Exception;
	 
}
