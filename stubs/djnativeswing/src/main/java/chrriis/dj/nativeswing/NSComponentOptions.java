package chrriis.dj.nativeswing;

/* Stand-in for DJ Native Swing (not served by the registry): a plain Swing web view, no native browser. */
public class NSComponentOptions {
	private static final NSOption DESTROY_ON_FINALIZATION = new NSOption("destroyOnFinalization");

	private NSComponentOptions() {
	}

	/** Asks for the native peer to be destroyed when the component is finalized. */
	public static NSOption destroyOnFinalization() {
		return DESTROY_ON_FINALIZATION;
	}
}
