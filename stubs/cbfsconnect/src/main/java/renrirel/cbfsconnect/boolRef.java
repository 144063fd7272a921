package renrirel.cbfsconnect;

/** Stand-in for the driver library's boolRef: holds a boolean a callee hands back to its caller. */
public class boolRef {
	private boolean value;

	public boolRef() {
		this(false);
	}

	public boolRef(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
