package renrirel.cbfsconnect;

/**
 * This interface declares all the methods used for implementing hard link support within the file system. 
 * 
 */
public interface ICBHardLinksEvents {

    /** 
	 * This event is fired to enumerate hard links pointing to a single file with multiple hard links.
	* 
	* Parameters:
	* FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
	* HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file. 
	* EnumerationInfo[in] [] - An instance of a class that implements IHardLinksEnumerationInfo interface. 
	* FullLinkName[in, out] [] - The path of the next hard link for the file with multiple hard links. 
	* ParentDirectoryId[in, out] [] - The index number of the parent directory. 
	* Found[in, out] [] - If the next entry is found, then the value to be set to TRUE; otherwise, the value to be set to FALSE.
	* Remarks - This event is triggered when it becomes necessary to obtain a list of hard links associated with the specified file. 
	*/
    void onEnumerateHardLinks(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo handleInfo, ICBHardLinksEnumerationInfo enumerationInfo, stringRef linkName, longRef parentDirectoryId, boolRef found) throws Exception; 
		
	/** 
	* This event is fired to terminate enumeration of all hard links to the specified file. 
	* 
	* Parameters:
	* FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
	* EnumerationInfo[in] [] - An instance of a class that implements IHardLinksEnumerationInfo interface. 
	* Remarks - This event is triggered when CBFSConnect closes enumeration of the hard links. 
	*/
	void onCloseHardLinksEnumeration(CBFSConnect volume, ICBFileInfo fileInfo, ICBHardLinksEnumerationInfo enumerationInfo) throws Exception; 
	
	/** 
	* This event fires when a new hard link is created on the file system. 
	* 
	* Parameters:
	* FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
	* HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file. 
	* FullLinkName[in] [] - The path of the next hard link for the file with multiple hard links. 
	* Remarks - This event is triggered when it becomes necessary to create a new hard link. 
	*/
	void onCreateHardLink(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo handleInfo, String linkName) throws Exception; 
}
