package renrirel.cbfsconnect;

/** Stand-in for the driver library's intRef: holds a int a callee hands back to its caller. */
public class intRef {
	private int value;

	public intRef() {
		this(0);
	}

	public intRef(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
