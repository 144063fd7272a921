package chrriis.dj.nativeswing.swtimpl.components;

/* Stand-in for DJ Native Swing (not served by the registry): a plain Swing web view, no native browser. */
/** A Java function a page's script could call by name; the stand-in runs no script. */
public abstract class WebBrowserFunction {
	private final String name;

	public WebBrowserFunction(String name) {
		this.name = name;
	}

	public abstract Object invoke(JWebBrowser webBrowser, Object... args);

	/**
	 * The name is available only through toString here; DJ Native Swing's class has getName.
	 */
	@Override
	public String toString() {
		return name;
	}
}
