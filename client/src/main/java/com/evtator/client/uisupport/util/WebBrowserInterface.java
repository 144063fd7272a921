package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.util.CallBack;

import java.awt.Component;

/**
 * Common Interface for Web Browsers.
 */
public interface WebBrowserInterface {

	/**
	 * Returns the web browser as Component.
	 * @return web browser component
	 */
	public Component asComponent();

	/**
	 * Opens the given URL text.
	 * @param urlText url text
	 */
	public void open(String urlText);

	/**
	 * Loads the given {@code htmlContent} into the browser window.
	 * @param htmlContent the HTML content to load
	 */
	public void loadHTMLContent(String htmlContent);

	/**
	 * Executes an java script function in the browser.
	 * @param jsCode java script function call
	 * @param callBack function to be called with the result of the execution. Null if no callback is needed.
	 */
	public void executeJavaScript(String jsCode, CallBack<Object> callBack);

	/**
	 * Disposes all resources.
	 */
	public void dispose();

	/**
	 * Adds a web browser listener to this browser.
	 * @param listener {@link WebBrowserListener} to add
	 */
	public void addListener(WebBrowserListener listener);

	/**
	 * Removes a web browser listener from this browser.
	 * @param listener {@link WebBrowserListener} to remove
	 */
	public void removeListener(WebBrowserListener listener);

	/**
	 * Listener for browser events.
	 */
	public static interface WebBrowserListener {

		/**
		 * Informs the listener that the web browser with the given message has changed.
		 * Arg is build depending on the message ({@link BrowserMessage}).
		 * @param webBrowser the web browser that fired the change
		 * @param msg message describing the change event, see {@link BrowserMessage}
		 * @param arg argument depending on the message
		 */
		void webBrowserChanged(WebBrowserInterface webBrowser, BrowserMessage msg, Object arg);
	}

	/**
	 * Constant names are mixed case and are matched by identity, so renaming one changes what
	 * every listener sees.
	 */
	public enum BrowserMessage {
		/** a new URL is loaded (arg is a {@link String} containing the URL)*/
		URL,
		/** a new page title was set (arg is a {@link String} containing the title)*/
		pageTitle,
		/** web browser component gained focus*/
		gainedFocus,
		/** finished loading main frame*/
		finishLoadingMainFrame,
		/** mouse is over a link (arg is a {@link String} containing the link)*/
		mouseOverLink,
		/** message from the java script code section of the web page (arg is a {@link String} containing the message)*/
		jsMessage,
		/** web frame failed loading a page with error*/
		FailLoadWithError,
		/** failure loading a provisional page with error*/
		FailProvisionalLoadWithError,
		/** alert dialog from java script*/
		alert,
		/** the native parent window handle created for non-java/AWT browsers (e.g. WebKit) */
		windowHandle;
	}

}
