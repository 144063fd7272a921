package chrriis.dj.nativeswing.swtimpl;

/* Stand-in for DJ Native Swing (not served by the registry): a plain Swing web view, no native browser. */
/** Without a native toolkit there is nothing to open or pump; the calls only keep their state. */
public class NativeInterface {
	private static volatile boolean open;
	private static volatile boolean eventPumpRunning;

	private NativeInterface() {
	}

	public static boolean isOpen() {
		return open;
	}

	public static void open() {
		open = true;
	}

	public static boolean isEventPumpRunning() {
		return eventPumpRunning;
	}

	/** Swing's own event thread serves the stand-in, so this returns at once. */
	public static void runEventPump() {
		eventPumpRunning = true;
	}
}
