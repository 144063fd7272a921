package renrirel.cbfsconnect;

import java.util.Date;

/** This interface declares all the methods used for basic file access within the file system. 
 * 
 * 
 */
public interface ICBFileEvents {
	
    /** This method is fired when a user- or group-level process requests CreateFile on the virtual file system. 
     * 
     * Parameters:
     * FileName[in] [] - The name of the file in the virtual file system.  
     * DesiredAccess[in] [] - Flags that represent the requested access to the File. 
     * ShareMode[in] [] - A flags that represent bit-mask of file sharing mode.
     * CreateOptions[in] [] - Desired access to the file. 
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file. 
     */
	void onCreateFile(CBFSConnect volume, String fileName, long desiredAccess, long shareMode, long createOptions, ICBFileInfo fileInfo, ICBHandleInfo handleInfo)throws Exception;
	
    /** This method is fired when a user- or group-level process requests the OpenFile method on the virtual file system. 
     * 
     * Parameters:
     * FileName[in] [] - The name of the file in the virtual file system. 
     * DesiredAccess[in] [] - Flags that represent the requested access to the File. 
     * ShareMode[in] [] - A set of flags that represent bit-mask of file sharing mode.
     * CreateOptions[in] [] - Desired access to the file. 
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file. 
     */
	void onOpenFile(CBFSConnect volume, String fileName, long desiredAccess, long shareMode, long openFlags, ICBFileInfo fileInfo, ICBHandleInfo handleInfo) throws Exception;

    /** This method is fired when the system wants to write contents of a buffer to a storage device.
     * 
     * Parameters:
     * Buffer[in] [] -  Pointer to the buffer containing the data to be written to the file.  
     * Position[in] [] - The offset into the file to begin the write operation. 
     * Length[in] [] - The length in bytes of the block to be written to the file. 
     * WrittenBytes[in, out] [] - Total number of bytes written.  
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     */
	void onWriteFile(CBFSConnect volume, ICBFileInfo fileInfo, long writeOffset, byteArrayRef buffer, int bufferOffset, intRef bytesToWrite) throws Exception;
	
    /** This method is fired when the system wants to read data from a file on a storage device. 
     * 
     * Parameters:
     * Buffer[in] [] - Pointer to the data buffer into which data is read. 
     * Position[in] [] - The offset into the file to begin the read operation.
     * Length[in] [] - The length in bytes of the block to be read to the file. This can be 0.
     * ReadBytes[in, out] [] - Total number of bytes read. This and length above should be equal in size. 
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     */
	void onReadFile(CBFSConnect volume, ICBFileInfo fileInfo, long readOffset, byteArrayRef buffer, int bufferOffset, intRef bytesToRead) throws Exception;
			
    /** This method is fired when a user- or group-level process calls the CloseHandle method on the virtual file system. 
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file. 
     */
	void onCloseFile(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo handleInfo)  throws Exception;

    /** This method is fired when the system wants to clean the file buffers for a specified file and write any buffered changes on a storage device. 
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     */
	void onFlushFile(CBFSConnect volume, ICBFileInfo fileInfo) throws Exception;

    /** This method is fired during the delete operation for a specified file. 
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     */
	void onDeleteFile(CBFSConnect volume, ICBFileInfo fileInfo) throws Exception;
	
    /** This method is fired by the system to check whether the file can be deleted.  
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file. 
     * CanDelete[in, out] [] - A value that needs to be set by the user. The value True indicates that the file can be deleted, and False indicates otherwise.  
     */
	void onCanFileBeDeleted(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo handleInfo, boolRef canBeDeleted ) throws Exception;
	
    /** This method is fired to rename or move a file under a new parent directory. Implementers may choose to store the new name, or defer it until the system fires the CloseHandle method. 
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * NewFileName[in] [] - The new name of the file in the virtual file system.  
     */
	void onRenameOrMove(CBFSConnect volume, ICBFileInfo fileInfo, String newFileName) throws Exception;
	
    /** This method is fired  to set the allocation size of a file maintained by the Windows file system. 
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * AllocationSize[in] [] - The desired allocation size for the open file.
     */
	void onSetAllocationSize(CBFSConnect volume, ICBFileInfo fileInfo, long allocationSize) throws Exception;	
	
    /** This method is fired to set the file size on the storage device. 
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * Size[in] [] - The desired size for the open file. 
     */
	void onSetEndOfFile(CBFSConnect volume, ICBFileInfo fileInfo, long size) throws Exception;
	
    /** This method is fired to set the valid data length for the specified file. This method passes the desired valid data length for a file. 
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * ValidDataLength[in] [] - The desired valid data length for the file.
     */
	void onSetValidDataLength(CBFSConnect volume, ICBFileInfo fileInfo, long validDataLength) throws Exception;
	
    /** This method is fired to set the file attributes for the specified file. 
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file.
     * CreationTime[in] [] - The creation time of the file.
     * LastAccessTime[in] [] - The last access time of the file.
     * LastWriteTime[in] [] - The last write time of the file.
     * ChangeTime[in] [] - The change time of the file.
     * FileAttributes[in] [] - The file attributes.
     */
	void onSetFileAttributes(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo handleInfo, Date creationTime, Date lastAccessTime, Date lastWriteTime, Date changeTime, long fileAttributes) throws Exception;
	
    /** This method is fired to query file information for the specified opened file. 
     * 
     * Parameters:
     * FileName[in] [] - The name of the file in the virtual file system.
     * Found[in, out] [] - A value that needs to be set by the user. The value True indicates that the file is found, and False otherwise.
     * CreationTime[in, out] [] - The creation time of the file.
     * LastAccessTime[in, out] [] - The last access time of the file.
     * LastWriteTime[in, out] [] - The last write time of the file.
     * ChangeTime[in, out] [] - The change time of the file.
     * EndOfFile[in, out] [] - The logical size in bytes of the file.
     * AllocationSize[in, out] [] - The physical size in bytes of the file.
     * FileId[in, out] [] - A unique number assigned by the file system that distinguishes a file in a file system from all others.
     * FileAttributes[in, out] [] - The file attributes.
     * HardLinkCount[in, out] [] - The number of actual hard links the file has.
     * VolumeSerialNumber[in, out] [] - The serial number of the volume that contains the file.
     * ShortFileName[in, out] [] - The short 8.3 file name.
     * CreatedFileName[in, out] [] - The desired file name in the virtual file system.
     */
	void onGetFileInfo(CBFSConnect volume, String fileName, boolRef found, dateRef creationTime, dateRef lastAccessTime, dateRef lastWriteTime, dateRef changeTime, longRef endOfFile, longRef allocationSize, longRef fileId, longRef fileAttributes, longRef hardLinkCount, longRef volumeSerialNumber, stringRef shortFileName, stringRef createdFileName) throws Exception;
	
    /** This method is fired by the system to get the file name. Implementers may support and use this event, if they identify or locate files based on a proprietary unique ID assigned to them. 
     * 
     * Parameters:
     * FileId[in] [] - The unique file ID of the file.
     * FileName[in, out] [] - The path or backslash-delimited file name of the file corresponding to the specified file ID. 
     */
	void onGetFileNameByFileId(CBFSConnect volume, long FileId, stringRef fileName) throws Exception;
	
    /** This method is fired when a user- or group-level process calls the CloseHandle method on the virtual file system. Do not close the handle in this method. 
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file. 
     */
	void onCleanupFile(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo HandleInfo) throws Exception;	
	
}
