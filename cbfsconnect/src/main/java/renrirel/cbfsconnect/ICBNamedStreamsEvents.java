package renrirel.cbfsconnect;

/**
 *This interface declares all the methods used for implementing Alternate Data Stream (named streams). 
 * 
 */
public interface ICBNamedStreamsEvents {
	
	/**
	* This event is fired to enumerate alternate data streams on the file. The SPI framework calls this method when an application wants to list available data streams that are associated with a specified file. 
	* 
	* Parameters:
	* FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
	* HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file. 
	* EnumerationContext[in] [] - An instance of a class that implements ICBNamedStreamsEnumerationInfo interface. 
	* StreamName[in, out] [] - The name of the stream.
	* StreamSize[in, out] [] - The size of the stream on the storage device.
	* StreamAllocationSize[in, out] [] - The allocated size of the stream on the storage device.
	* Found[in, out] [] - If the next stream entry is found, then the value to be set to TRUE; otherwise, the value to be set to FALSE.
	* Remarks - This event triggers when it becomes necessary to obtain a list of streams associated with the specified file. 
	*/
	void onEnumerateNamedStreams(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo handleInfo, ICBNamedStreamsEnumerationInfo enumerationContext, stringRef streamName, longRef streamSize, longRef allocationSize, boolRef found) throws Exception;
	
	/**
	* This event is fired when the enumeration is closed to release any enumeration context that your implementation may have associated with the enumeration. 
	* 
	* Parameters:
	* FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
	* EnumerationContext[in] [] - An instance of a class that implements ICBNamedStreamsEnumerationInfo interface. 
	* Remarks - This event is triggered when CBFSConnect closes enumeration of the streams. 
	*/
	void onCloseNamedStreamsEnumeration(CBFSConnect volume, ICBFileInfo fileInfo, ICBNamedStreamsEnumerationInfo enumerationContext) throws Exception; 
	
	

}
