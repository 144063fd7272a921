package renrirel.cbfsconnect;

/** This interface declares the methods used for file security (access control) handling within the file system. 
 * 
 * 
 */
public interface ICBFileSecurityEvents {
	
    /** This event is fired when the security descriptor specifying the access control (ACL) of the file is modified.
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file.
     * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file. 
     * SecurityInformation[in] [] - A set of bit flags that indicates the contents of the security descriptor pointed to by the SecurityDescriptor parameter.
     * Data[in] [] - Data describing the operating system permissions assigned to the system object.
     */	
	void onSetFileSecurity(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo handleInfo, int securityInformation, byte[] data) throws Exception;
	

    /** This event is fired when a file with access control (ACL) is opened or an access control list for your virtual directories is manipulated.
     * 
     * Parameters:
     * FileInfo[in] [] - An instance of a class that implements ICBFileInfo interface for the current file. 
     * HandleInfo[in] [] - An instance of a class that implements ICBHandleInfo interface for the current file. 
     * SecurityInformation[in] [] - A set of bit flags that indicates the contents of the security descriptor pointed to by the SecurityDescriptor parameter.
     * Data[in, out] [] - Data describing the operating system permissions assigned to the system object.
     */
	void onGetFileSecurity(CBFSConnect volume, ICBFileInfo fileInfo, ICBHandleInfo handleInfo, int securityInformation, byteArrayRef data) throws Exception;	

}
