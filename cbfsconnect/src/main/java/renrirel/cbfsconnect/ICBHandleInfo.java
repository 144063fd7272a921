package renrirel.cbfsconnect;

/** This interface provides access to the properties and methods of open files in the virtual file system. 
 * It is passed as a parameter for a variety of callbacks and provide basic information about a file that is needed when processing some 
 * File System events.
 * 
 * 
 */
public interface ICBHandleInfo {
	
      /** This method can be used to set handle-specific data. 
       * 
       * @param Context[in]  An handle-specific data. 
       */
      void setUserContext(Object Context);

      /** This method can be used to retrieve handle-specific data. 
       * 
       * @return An handle-specific data.
       */
      Object getUserContext();
    
}
