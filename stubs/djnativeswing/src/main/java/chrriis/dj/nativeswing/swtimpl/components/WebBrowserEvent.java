package chrriis.dj.nativeswing.swtimpl.components;

import java.util.EventObject;

/* Stand-in for DJ Native Swing (not served by the registry): a plain Swing web view, no native browser. */
public class WebBrowserEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * There is no getWebBrowser here, unlike DJ Native Swing; only getSource returns the browser.
	 */
	public WebBrowserEvent(JWebBrowser webBrowser) {
		super(webBrowser);
	}
}
