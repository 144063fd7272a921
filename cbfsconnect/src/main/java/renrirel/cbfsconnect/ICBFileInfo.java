package renrirel.cbfsconnect;

/** This interface provides access to the properties and methods of files 
 * in the virtual file system. It is passed as a parameter for a variety of callbacks.
 * 
 */

public interface ICBFileInfo {
    
    /** An instance of a class that extends the CBFSConnect class.
     * 
     * @return An instance of a CBFSConnect class. 
     */
	CBFSConnect getVolume();
	
	 /** The name of the file in the virtual file system.
	 * @return The name of the file in the virtual file system. 
	 */	 
	String getFileName();
	
	/** This property can be used to change the name of the current file in the virtual file system.
	 * @param fileName[in]  The new name of the file in the virtual file system.
	 */
	void setFileName(String fileName);
	
	/** This property can be used to specify the File Attrbutes of the file.
	 * This property contains the file attribute flags of the file. <br>
	 * The following values are supported:<br>
	 *  <b>Combine values using the following flags, taken from windows.h:<br>
		FILE_ATTRIBUTE_READONLY 		<tab>0x00000001	<br>
		FILE_ATTRIBUTE_HIDDEN  			<tab>0x00000002	<br>
		FILE_ATTRIBUTE_SYSTEM			<tab>0x00000004	<br>
		FILE_ATTRIBUTE_DIRECTORY		<tab>0x00000010	<br>
		FILE_ATTRIBUTE_ARCHIVE 			<tab>0x00000020	<br>
		FILE_ATTRIBUTE_DEVICE			<tab>0x00000040	<br>
		FILE_ATTRIBUTE_NORMAL			<tab>0x00000080	<br>
		FILE_ATTRIBUTE_TEMPORARY		<tab>0x00000100	<br>
		FILE_ATTRIBUTE_SPARSE_FILE		<tab>0x00000200	<br>
		FILE_ATTRIBUTE_REPARSE_POINT	<tab>0x00000400	<br>
		FILE_ATTRIBUTE_COMPRESSED		<tab>0x00000800	<br>
		FILE_ATTRIBUTE_OFFLINE			<tab>0x00001000	<br>
		FILE_ATTRIBUTE_NOT_CONTENT_INDEXED<tab>0x00002000<br>
		FILE_ATTRIBUTE_ENCRYPTED 		<tab>0x00004000 <br>
		FILE_ATTRIBUTE_VIRTUAL			<tab>0x00010000 <br>
	 * @return Flags defining the file attributes. 
	 */
	long getAttributes();
	
	/** This method returns any user context associated with the file object.
	 * Use this property if your implementation requires maintaining file context information. A typical use would be to map a file or directory to its structure in the virtual file system.
	 */
	Object getUserContext();
	
	/** This method sets user context associated with the file object.
	 * Use this method if your implementation requires maintaining file context information. A typical use would be to map a file or directory to its structure in the virtual file system. 
	 * @param context[in]  An object containing the user context.
	 */
	void setUserContext(Object context);

}
