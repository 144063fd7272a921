package renrirel.cbfsconnect;

/**
 *
 * 64-bit value guaranteed to be unique only on the processor on which it was generated.
 * The uniqueness of a locally unique identifier (LUID) is guaranteed only until the system is restarted
 */
public class LUID {
	/**
	 * Specifies the low order 32 bits of the LUID
	 */
	public long mLowPart;
	/**
	 * Specifies the high order 32 bits of the LUID
	 */
	public long mHighPart;

}
