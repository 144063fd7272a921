/*
 * Wraps a platform-chosen browser backend in a Swing panel and forwards calls to it. The
 * constructor loads one of two backend classes by reflection, stores it in webBrowser, registers
 * this panel as its listener and puts the inner panel in the center. If creation throws, the
 * warning is logged and webBrowser stays null, so every forwarding method then does nothing.
 * currentUrl is tracked here rather than read from the backend, and reload and openOrReload rely
 * on it.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Portable Browser Panel.
 */
public class WebBrowserPanel extends JPanel implements WebBrowserInterface.WebBrowserListener {

	private static Logger logger = Logger.getLogger(WebBrowserPanel.class.getName());

	private WebBrowserInterface webBrowser;
	private JPanel panel;
	private boolean showJavaScriptAlertDialogs = false;

	private String currentUrl;
	private WebBrowserInterface.WebBrowserListener webBrowserListener;
	private boolean revalidationActive;

	/**
	 * Creates a Browser Panel and starts with a empty page.
	 */
	public WebBrowserPanel() {
		this(null);
	}

	/**
	 * Creates a Browser Panel and starts with given URL.
	 * @param startUrl URL to start with
	 */
	public WebBrowserPanel(String startUrl) {
		this.currentUrl = startUrl;
		setLayout(new BorderLayout());
		setOpaque(false);
		panel = new JPanel(new BorderLayout());
		try {
			if (AppEnvironment.isMacintosh()) {
				// On Macintosh the backend is built with its no-argument constructor and its
				// component is added to the inner panel; the start URL is opened later on the
				// event thread.
				createBrowser("com.evtator.macsupport.MacWebBrowserPanel", startUrl);
				// addNotify runs later on the event thread and is skipped if creation failed or
				// dispose has already cleared webBrowser.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (webBrowser != null) {
							webBrowser.asComponent().addNotify();
						}
					}
				});

				// When the main frame finishes loading, a window revalidation is queued; the
				// listener is kept in a field so dispose can unregister it.
				webBrowserListener = new WebBrowserInterface.WebBrowserListener() {
					@Override
					public void webBrowserChanged(WebBrowserInterface webBrowser, WebBrowserInterface.BrowserMessage msg, Object arg) {
						if (msg == WebBrowserInterface.BrowserMessage.finishLoadingMainFrame) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override public void run() {
									if (webBrowser != null) {
										forceWindowRevalidation();
									}
								}
							});
						}
					}
				};
				addListener(webBrowserListener);
			} else {
				// Other platforms use the backend's (String, Container) constructor, which
				// receives the start URL and the inner panel.
				createBrowser("com.evtator.nomacsupport.WinUnixWebBrowser", startUrl, this);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Couldn't create WebBrowserPanel: ", e);
		}
    }

	private void createBrowser(String backend, final String startUrl) throws Exception {
		Class<?> clazz = Class.forName(backend);
		webBrowser = (WebBrowserInterface) clazz.newInstance();
		panel.add(webBrowser.asComponent());
		panel.setFocusable(true);
		webBrowser.addListener(this);
		if (startUrl != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (webBrowser != null) {
						webBrowser.open(startUrl);
					}
				}
			});
		}
		add(panel, BorderLayout.CENTER);
	}

	private void createBrowser(String backend, String startUrl, Container container) throws Exception {
		Class<?> clazz = Class.forName(backend);
		Class<?>[] paramTypeList = {String.class, Container.class};
		Constructor<?> constr = clazz.getConstructor(paramTypeList);
		Object[] paramValueList = {startUrl, panel};
		webBrowser = (WebBrowserInterface) constr.newInstance(paramValueList);
		webBrowser.addListener(this);
		add(panel, BorderLayout.CENTER);
	}

    /**
     * Return current browsed URL.
     * @return string containing URL
     */
    public String getCurrentURL() {
	    return currentUrl;
    }

    /**
     * Open or reload URL depending on whether URL is equal to current URL.
     * @param url URL string
     */
	public void openOrReload(String url) {
		// A url equal to currentUrl by MiscUtil.isEqual reloads, otherwise it opens; for example
		// currentUrl "a" and url "a" calls reload, which opens "a" again.
		if (MiscUtil.isEqual(url, currentUrl)) {
			reload();
		} else {
			open(url);
		}
	}

    public void open(String url) {
		logger.info("Open URL: '" + url + "'");
		// currentUrl is updated even when no backend exists, so getCurrentURL reports the last
		// requested URL.
		this.currentUrl = url;
		if (webBrowser != null) {
			webBrowser.open(url);
		}
	}

	public void loadHTMLContent(String content) {
		if (webBrowser != null) {
			webBrowser.loadHTMLContent(content);
		}
	}

	public void executeJavaScript(String script) {
		executeJavaScript(script, null);
	}

	public void executeJavaScript(String script, CallBack<Object> callback) {
		if (webBrowser != null) {
			webBrowser.executeJavaScript(script, callback);
		}
	}

	private final Object sync = new Object();
	Object syncResult;

	/**
	 * Blocks the caller for at most 100 ms on sync, waiting for the callback to store its result;
	 * if no result has arrived by then, null is returned because syncResult is cleared first.
	 */
	public Object executeJavaScriptSync(String script) {
		syncResult = null;
		executeJavaScript(script, new CallBack<Object>() {
			@Override public void call(Object arg) {
				synchronized (sync) {
					syncResult = arg;
					sync.notify();
				}
			}
		});
		synchronized (sync) {
			try {
				sync.wait(100);
			} catch (InterruptedException e) {
				logger.log(Level.INFO, "Error waiting for sync javascript execution: ", e);
			}
		}
		return syncResult;
	}

    public void reload() {
    	open(currentUrl);
	}

	/**
	 * Only the revalidation listener registered in the constructor is removed explicitly;
	 * webBrowser is then set to null so later calls on this panel do nothing.
	 */
	public void dispose() {
		panel.setFocusable(false);
		if (webBrowser != null) {
			if (webBrowserListener != null) {
				webBrowser.removeListener(webBrowserListener);
			}
			webBrowser.dispose();
			webBrowser = null;
		}
		panel.removeAll();
	}

	/**
	 * Adds a web browser listener to this browser.
	 * @param listener {@link WebBrowserInterface.WebBrowserListener} to add
	 */
	public void addListener(WebBrowserInterface.WebBrowserListener listener) {
		if (webBrowser != null) {
			webBrowser.addListener(listener);
		}
	}

	/**
	 * Removes a web browser listener from this browser.
	 * @param listener {@link WebBrowserInterface.WebBrowserListener} to remove
	 */
	public void removeListener(WebBrowserInterface.WebBrowserListener listener) {
		if (webBrowser != null) {
			webBrowser.removeListener(listener);
		}
	}

    @Override
    public void webBrowserChanged(WebBrowserInterface webBrowser, WebBrowserInterface.BrowserMessage msg, Object arg) {
		if (WebBrowserInterface.BrowserMessage.gainedFocus.equals(msg)) {
			if (panel != null) {
				panel.requestFocusInWindow();
			}
		} else if (WebBrowserInterface.BrowserMessage.alert.equals(msg) && showJavaScriptAlertDialogs) {
			// Alerts show a modal dialog only when enabled through setShowJavaScriptAlertDialogs;
			// arg is turned into text by string concatenation, so a null arg shows as null.
			String title = "JavaScript Alert";
			JOptionPane.showMessageDialog(this, "" + arg, title, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * If enabled JavaScript alert dialogs are shown in WebBrowserPanel after JS alert function call.
	 * By default disabled.
	 * @param show true if alert dialog should be shown after JS message caught.
	 */
	public void setShowJavaScriptAlertDialogs(boolean show) {
		this.showJavaScriptAlertDialogs = show;
	}

	/**
	 * Makes the window ancestor one pixel larger and then restores it on successive event-thread
	 * turns so it lays out again; for example 800x600 becomes 801x601 and then 800x600.
	 * revalidationActive is true from the first resize until one turn after the restore.
	 */
	public void forceWindowRevalidation() {
		SwingUtilities.invokeLater(() -> {
			Window frame = SwingUtilities.getWindowAncestor(this);
			if (frame != null && frame.isDisplayable()) {
				revalidationActive = true;
				int width = frame.getWidth();
				int height = frame.getHeight();
				frame.setSize(width + 1, height + 1);
				SwingUtilities.invokeLater(() -> {
					if (frame.isDisplayable()) {
						frame.setSize(width, height);
					}
					SwingUtilities.invokeLater(() -> {
						revalidationActive = false;
					});
				});
			}
		});
	}

	public boolean isRevalidationActive() {
		return revalidationActive;
	}

}
