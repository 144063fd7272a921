package renrirel.cbfsconnect;

/** This interface is used as a parameter in the methods defined in the ICBHardLinksEvents class. 
 * 
 */

public interface ICBHardLinksEnumerationInfo  {

    /** This method can be used to set object-specific data that is associated with a hard link enumeration. 
     * 
     * @param Context[in]  An object-specific data.
     */
    void setUserContext(Object Context);
    
    /** This method can be used to retrieve object-specific data that is associated with a hard link enumeration. 
     * 
     * @return An object-specific data.
     */
    Object getUserContext();

}
