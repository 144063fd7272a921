package renrirel.cbfsconnect;

/** Stand-in for the driver library's stringRef: holds a String a callee hands back to its caller. */
public class stringRef {
	private String value;

	public stringRef() {
		this("");
	}

	public stringRef(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
