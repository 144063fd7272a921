package com.evtator.client.uisupport.util;

import com.evtator.client.support.webeditor.WebEditorUtil;

import java.util.logging.Logger;

/**
 * Implements filtering of WebCMSMessages. {@link WebEditorUtil.WebCMSMessage}
 */
public abstract class WebCMSMessageHandler implements WebBrowserInterface.WebBrowserListener {

	private static Logger logger = Logger.getLogger(WebCMSMessageHandler.class.getName());

	@Override
	public final void webBrowserChanged(WebBrowserInterface webBrowser, WebBrowserInterface.BrowserMessage msg, Object arg) {
		// Expects "NAME:arg". Only the first colon splits, so the arg may contain further colons.
		// Messages with no colon are dropped silently. A null arg becomes "null" and is dropped
		// because it has no colon.
		if (WebBrowserInterface.BrowserMessage.jsMessage.equals(msg)) {
			String argStr = "" + arg;
			int idx = argStr.indexOf(':');
			if (idx < 0) {
				return;
			}
			String webCMSMessageName = argStr.substring(0, idx);
			String webCMSMessageArg = argStr.substring(idx + 1);
			WebEditorUtil.WebCMSMessage webCMSMsg = null;
			try {
				// The name must match an enum constant exactly, including case. Unknown names are
				// logged and ignored instead of thrown, so one bad message does not break the
				// listener chain.
				webCMSMsg = WebEditorUtil.WebCMSMessage.valueOf(webCMSMessageName);
			} catch (IllegalArgumentException e) {
				logger.severe("Unsupported message received from WebCMS: " + webCMSMessageName + " (ignored)");
			}
			if (webCMSMsg != null) {
				handleWebCMSMessage(webCMSMsg, webCMSMessageArg);
			}
		}
	}

	/**
	 * Handle a WebCMS message.
	 * @param webCMSMsg type of message {@link WebEditorUtil.WebCMSMessage}
	 * @param webCMSMessageArg any additional arguments depending on the message type,
	 *                         or an empty String
	 */
	public abstract void handleWebCMSMessage(WebEditorUtil.WebCMSMessage webCMSMsg, String webCMSMessageArg);

}
