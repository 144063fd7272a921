package renrirel.cbfsconnect;

/**
 * This interface is used as a parameter in the methods defined in the ICBNamedStreamsEvents class. 
 * 
*/
public interface ICBNamedStreamsEnumerationInfo {

	/** This method can be used to set object-specific data that is associated with a named stream object enumeration. 
	 * 
	 * @param Context[in]  An object-specific data.
	 */
	void setUserContext(Object Context);

	/** This method can be used to retrieve object-specific data that is associated with a named stream object enumeration.
	 * 
	 * @return An object-specific data. 
	 */
	Object getUserContext();



}
