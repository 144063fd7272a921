package renrirel.cbfsconnect;

/** Stand-in for the driver library's longRef: holds a long a callee hands back to its caller. */
public class longRef {
	private long value;

	public longRef() {
		this(0);
	}

	public longRef(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
