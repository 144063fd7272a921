package chrriis.dj.nativeswing;

/* Stand-in for DJ Native Swing (not served by the registry): a plain Swing web view, no native browser. */
/** An option given to a native component when it is created. */
public class NSOption {
	private final String name;

	NSOption(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
