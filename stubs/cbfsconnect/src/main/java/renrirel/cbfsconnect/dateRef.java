package renrirel.cbfsconnect;

import java.util.Date;

/** Stand-in for the driver library's dateRef: holds a Date a callee hands back to its caller. */
public class dateRef {
	private Date value;

	public dateRef() {
		this(new Date(0));
	}

	public dateRef(Date value) {
		this.value = value;
	}

	public Date getValue() {
		return value;
	}

	public void setValue(Date value) {
		this.value = value;
	}
}
