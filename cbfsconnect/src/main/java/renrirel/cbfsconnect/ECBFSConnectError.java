package renrirel.cbfsconnect;

/** This exception is thrown by CBFSConnect methods that report errors. 
 * 
 */
public class ECBFSConnectError extends Exception {

	private static final long serialVersionUID = 4937818407028265198L;

	public ECBFSConnectError () {
	}	
	
	public ECBFSConnectError (String txt) {
		super(txt);
	}
	
	/**
	 * Only this constructor sets an error code; the other constructors leave getErrorCode at 0.
	 */
	public ECBFSConnectError (int errorCode) {
		this.errCode = errorCode;
	}
	
	public int getErrorCode() {
		return this.errCode;
	}
	
	private int errCode;
}
