package chrriis.dj.nativeswing.swtimpl.components;

/* Stand-in for DJ Native Swing (not served by the registry): a plain Swing web view, no native browser. */
public class WebBrowserNavigationEvent extends WebBrowserEvent {
	private static final long serialVersionUID = 1L;

	private final String newResourceLocation;

	public WebBrowserNavigationEvent(JWebBrowser webBrowser, String newResourceLocation) {
		super(webBrowser);
		this.newResourceLocation = newResourceLocation;
	}

	public String getNewResourceLocation() {
		return newResourceLocation;
	}
}
