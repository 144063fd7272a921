package chrriis.dj.nativeswing.swtimpl.components;

import java.util.EventListener;

/* Stand-in for DJ Native Swing (not served by the registry): a plain Swing web view, no native browser. */
public interface WebBrowserListener extends EventListener {
	void commandReceived(WebBrowserCommandEvent e);

	void loadingProgressChanged(WebBrowserEvent e);

	void locationChangeCanceled(WebBrowserNavigationEvent e);

	void locationChanged(WebBrowserNavigationEvent e);

	void locationChanging(WebBrowserNavigationEvent e);

	void statusChanged(WebBrowserEvent e);

	void titleChanged(WebBrowserEvent e);

	void windowClosing(WebBrowserEvent e);

	void windowOpening(WebBrowserWindowOpeningEvent e);

	void windowWillOpen(WebBrowserWindowWillOpenEvent e);
}
