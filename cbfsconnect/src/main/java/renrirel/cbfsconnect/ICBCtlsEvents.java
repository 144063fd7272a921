package renrirel.cbfsconnect;

/** This class is triggered when user driver process sends a control code using the DeviceIoControl function. 
 * 
 * 
 */
public interface ICBCtlsEvents {
	
    /** This class is triggered when user driver process sends a control code using the DeviceIoControl function. 
     * Parameters:
     * CtlCode[in] [] - Control code specifying an operation to be performed.
     * InData[in] [] - Buffer containing data to be copied to a storage device. This parameter is NULL if CtlCode does not require incoming data transfer. 
     * OutData[out] [] - Output buffer for data read from a storage device. This parameter is NULL if CtlCode does not require data transfer from the device.
     * Result[in, out] [] - The size of the data in the InData array.
     * 
     */
    void onFsCtl(CBFSConnect volume, ICBFileInfo fileInfo, int ctlCode, byteArrayRef inData, byteArrayRef outData, intRef result) throws Exception;
}
