package chrriis.dj.nativeswing.swtimpl.components;

/* Stand-in for DJ Native Swing (not served by the registry): a plain Swing web view, no native browser. */
public class WebBrowserWindowOpeningEvent extends WebBrowserEvent {
	private static final long serialVersionUID = 1L;

	public WebBrowserWindowOpeningEvent(JWebBrowser webBrowser) {
		super(webBrowser);
	}
}
