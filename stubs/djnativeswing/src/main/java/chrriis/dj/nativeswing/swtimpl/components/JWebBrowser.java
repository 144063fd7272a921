package chrriis.dj.nativeswing.swtimpl.components;

/* Stand-in for DJ Native Swing (not served by the registry): a plain Swing web view, no native browser. */

import chrriis.dj.nativeswing.NSOption;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.Document;

/**
 * Shows HTML in a JEditorPane (HTML 3.2, no script). Pages load at once, so each load reports a
 * progress of 100.
 */
public class JWebBrowser extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JEditorPane editor = new JEditorPane();
	private final List<WebBrowserListener> listeners = new ArrayList<WebBrowserListener>();
	private final List<WebBrowserFunction> functions = new ArrayList<WebBrowserFunction>();
	private int loadingProgress = 100;

	/**
	 * The options are ignored here, unlike DJ Native Swing, which applies them to the native
	 * component.
	 */
	public JWebBrowser(NSOption... options) {
		super(new BorderLayout());
		editor.setEditable(false);
		editor.setContentType("text/html");
		add(new JScrollPane(editor), BorderLayout.CENTER);
	}

	/** Returns false when the page cannot be loaded. */
	public boolean navigate(String resourceLocation) {
		WebBrowserNavigationEvent e = new WebBrowserNavigationEvent(this, resourceLocation);
		for (WebBrowserListener l : listeners()) {
			l.locationChanging(e);
		}
		loadingProgress = 0;
		try {
			editor.setPage(resourceLocation);
		} catch (IOException ex) {
			loadingProgress = 100;
			for (WebBrowserListener l : listeners()) {
				l.locationChangeCanceled(e);
			}
			return false;
		}
		for (WebBrowserListener l : listeners()) {
			l.locationChanged(e);
		}
		loaded();
		return true;
	}

	public boolean setHTMLContent(String html) {
		loadingProgress = 0;
		editor.setContentType("text/html");
		editor.setText(html);
		loaded();
		return true;
	}

	private void loaded() {
		loadingProgress = 100;
		WebBrowserEvent e = new WebBrowserEvent(this);
		for (WebBrowserListener l : listeners()) {
			l.loadingProgressChanged(e);
			l.titleChanged(e);
		}
	}

	private List<WebBrowserListener> listeners() {
		return new ArrayList<WebBrowserListener>(listeners);
	}

	public int getLoadingProgress() {
		return loadingProgress;
	}

	public String getPageTitle() {
		Object title = editor.getDocument().getProperty(Document.TitleProperty);
		return title == null ? "" : title.toString();
	}

	/** There is no status bar text without a native browser. */
	public String getStatusText() {
		return "";
	}

	/** JEditorPane runs no script, so there is never a result. */
	public Object executeJavascriptWithResult(String script) {
		return null;
	}

	/** Kept for the page's script; no script runs here to call it. */
	public void registerFunction(WebBrowserFunction function) {
		functions.add(function);
	}

	public void addWebBrowserListener(WebBrowserListener listener) {
		listeners.add(listener);
	}

	public void removeWebBrowserListener(WebBrowserListener listener) {
		listeners.remove(listener);
	}

	/** The stand-in has no menu bar. */
	public void setMenuBarVisible(boolean visible) {
	}

	/** The stand-in has no bars. */
	public void setBarsVisible(boolean visible) {
	}
}
