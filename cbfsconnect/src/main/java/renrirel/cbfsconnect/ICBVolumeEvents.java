package renrirel.cbfsconnect;

/** This class declares methods that are used for querying and implementing volume level operations for the file system.
 * 
 * 
 */
public interface ICBVolumeEvents {

    /** This event is fired to get the volume ID. 
     * 
     * Parameters:
     * VolumeID[in, out] [] - A 32-bit number containing volume's ID.
     */
	void onGetVolumeID(CBFSConnect Volume, intRef volumeID ) throws Exception; 
	

    /** This event is fired by the file system to get the volume name of the storage device. 
     * 
     * Parameters:
     * VolumeLabel[in, out] [] - The name of the volume in the virtual file system.
     */
	void onGetVolumeLabel(CBFSConnect Volume, stringRef volumeLabel ) throws Exception; 


    /** This event is fired by the file system to get the volume size of the storage device.
     * 
     * Parameters:
     * TotalSize[in, out] [] - The total size of the file system in bytes.
     * FreeSize[in, out] [] - The free size in bytes of the file system.
     */
	void onGetVolumeSize(CBFSConnect volume, longRef totalSize, longRef freeSize) throws Exception; 


    /** This event is fired to set the volume named of the storage device.  
     * 
     * Parameters:
     * VolumeLabel[in] [] - The new name of the volume in the virtual file system.
     */
	void onSetVolumeLabel(CBFSConnect Volume, String volumeLabel) throws Exception;
}
