/*
 * Embeds a native JWebBrowser in a given Swing container and exposes it through
 * WebBrowserInterface. The constructor runs init, which creates the browser, navigates to the URL,
 * hooks a JS callback and a native listener, adds the browser to the panel, then runs any actions
 * queued before the browser existed. Native events and sendMessageToJava calls become
 * BrowserMessageInfo records delivered later on the Swing event thread to every client listener.
 * open, loadHTMLContent and executeJavaScript run immediately through CSSwingUtilities.invokeOnEDT
 * when a browser exists, otherwise they queue. dispose detaches the listener, blanks the browser
 * and drops all client listeners.
 */
package com.evtator.nomacsupport;

import chrriis.dj.nativeswing.NSComponentOptions;
import chrriis.dj.nativeswing.NSOption;
import chrriis.dj.nativeswing.swtimpl.NativeInterface;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserFunction;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserNavigationEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowOpeningEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowWillOpenEvent;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.CallBackUtil;
import com.evtator.client.uisupport.util.WebBrowserInterface;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class WinUnixWebBrowser  implements WebBrowserInterface {
	
	private static final Logger logger = Logger.getLogger(WinUnixWebBrowser.class.getName());
	
	
	/** Prefix of status texts that carry a message from JS.
	 */
	private static final String MESSAGEPREFIX = "evtator-msg:";
	
	/**
	 * Client listeners; delivery iterates this list inside a deferred event-thread task, so the
	 * listeners present at delivery time are notified, not those present when the event fired.
	 */
	private List<WebBrowserListener> listeners = new ArrayList<WebBrowserListener>();
	
	/**
	 * Set by init and nulled by dispose; open, executeJavaScript and loadHTMLContent test it to
	 * choose between running now and queueing.
	 */
	private JWebBrowser webBrowser; 
	
	private Container panel;
	
	/**
	 * Blank page shown for an empty URL, for null content, and when a browser is recycled.
	 */
	private static final String HTML_EMPTY = "<html><body></body></html>";
	
	static {
		// The native interface is opened when the class is loaded, before any browser is created;
		// its event pump runs on a separate thread, so loading the class does not block. Each step
		// is skipped when it has already been done.
		if(!NativeInterface.isOpen()){
			NativeInterface.open();
		}
		new Thread() {
			@Override
			public void run() {
				if(!NativeInterface.isEventPumpRunning()){
					NativeInterface.runEventPump();
				}
			}
		}.start();
	}
	
	/**
	 * Captures source, message kind and argument when the event fires, so the deferred delivery
	 * reports those values instead of reading the browser again.
	 */
	class BrowserMessageInfo {
		WebBrowserInterface webBrowser;
		BrowserMessage msg;
		Object arg;
		
		public BrowserMessageInfo(WebBrowserInterface webBrowser, BrowserMessage msg, Object arg){
			this.webBrowser = webBrowser;
			this.msg = msg;
			this.arg = arg;
		}
	}

	/**
	 * Leaves webBrowser and panel null and never calls the private init, so requests made on such
	 * an instance only accumulate in initRunnables.
	 */
	protected WinUnixWebBrowser() {
		
	}
	
	
	/**
	 * Actions requested while webBrowser is null; init runs them once and then sets the list to
	 * null, so requests after dispose are neither run nor queued.
	 */
	private List<Runnable> initRunnables = new ArrayList<Runnable>();
	
	public WinUnixWebBrowser(final String url, Container panel){
		this.panel = panel;
		init(url);
	}
	
	/**
	 * A null or empty URL skips navigation. Queued actions run last, after the browser is in the
	 * panel, and are run directly on the calling thread rather than through invokeOnEDT.
	 */
	private void init(String url){
		webBrowser = BrowserPool.getBrowser();
		
		logger.info("Opening url: " + url);
		if ( url != null && ! url.equals("")) {
			webBrowser.navigate(url); 
		}
		
		webBrowser.registerFunction(webBrowserFunction);
		webBrowser.addWebBrowserListener(internalBrowserListener);
		
		panel.add(webBrowser);
		
		for(Runnable r : initRunnables){
			logger.info("Execute init runnable: " + r);
			r.run();
		}
		
		//clean up the runnable array list
		initRunnables.clear();
		initRunnables = null;
	}
	
	/* JS function that forwards messages to the client */
	private final WebBrowserFunction webBrowserFunction = new WebBrowserFunction("sendMessageToJava"){
		@Override
		public Object invoke(JWebBrowser webBrowser, Object... args) {
			if(args!=null && args.length>0){
				String msg = args[0].toString();
				sendBrowserMessageToClient(new BrowserMessageInfo(WinUnixWebBrowser.this, BrowserMessage.jsMessage, msg));
			}
			return null;
		}
	};
	
	private final chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener internalBrowserListener = new chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener(){

		@Override
		public void commandReceived(WebBrowserCommandEvent e) {
			/* nothing to do. */
		}

		@Override
		public void loadingProgressChanged(WebBrowserEvent e) {
			
			// notify app
			final int progress = webBrowser.getLoadingProgress();
			// Only a progress of exactly 100 produces finishLoadingMainFrame, with an empty
			// argument; intermediate values are ignored.
			if ( progress == 100 ) {
				sendBrowserMessageToClient(new BrowserMessageInfo(WinUnixWebBrowser.this, BrowserMessage.finishLoadingMainFrame, ""));
			}
		}

		@Override
		public void locationChangeCanceled(WebBrowserNavigationEvent e) {
			
		}

		@Override
		public void locationChanged(WebBrowserNavigationEvent e) {
			
			// notify app
			sendBrowserMessageToClient(new BrowserMessageInfo(WinUnixWebBrowser.this, BrowserMessage.URL, e.getNewResourceLocation()));
		}

		@Override
		public void locationChanging(WebBrowserNavigationEvent e) {
			
		}

		@Override
		public void statusChanged(WebBrowserEvent e) {
			String statusText = webBrowser.getStatusText();
			// Status texts double as a second channel for JS messages; only texts that start with
			// MESSAGEPREFIX are forwarded, and everything after the first colon becomes the
			// message, so "evtator-msg:a:b" yields "a:b".
			if ( statusText.startsWith(MESSAGEPREFIX) ) {
				
				// Extract the message from statusText
				String msg = statusText.substring(statusText.indexOf(":")+1);
				
				// Forward the message to the client.
				sendBrowserMessageToClient(new BrowserMessageInfo(WinUnixWebBrowser.this, BrowserMessage.jsMessage, msg));
			}
		}

		@Override
		public void titleChanged(WebBrowserEvent e) {
			
			// The title is read from the browser when the event arrives.
			sendBrowserMessageToClient(new BrowserMessageInfo(WinUnixWebBrowser.this, BrowserMessage.pageTitle, webBrowser.getPageTitle()));
			
		}

		@Override
		public void windowClosing(WebBrowserEvent e) {
			
		}

		@Override
		public void windowOpening(WebBrowserWindowOpeningEvent e) {
			
		}

		@Override
		public void windowWillOpen(WebBrowserWindowWillOpenEvent e) {
			
		}
		
	};

	/**
	 * invokeLater always defers, even when already on the event thread, so listeners run after the
	 * current native handler returns and in posting order.
	 */
	private void sendBrowserMessageToClient(final BrowserMessageInfo messageInfo){
		
		//post on the eventqueue to bring the events to the client UI thread
		SwingUtilities.invokeLater( new Runnable() {
			
			@Override
			public void run() {
				for ( WebBrowserListener listener : listeners) {
					listener.webBrowserChanged(messageInfo.webBrowser, messageInfo.msg, messageInfo.arg);
				}				
			}
		});
		
	}

	@Override
	public void addListener(WebBrowserListener listener) {
		listeners.add(listener);
		
	}

	@Override
	public Component asComponent() {
		// Returns null; the visible browser is the one init added to the constructor's panel.
		return null;
	}

	@Override
	public void dispose() {
		// Errors while detaching or recycling are logged and swallowed, and webBrowser is nulled
		// either way; a second dispose only clears the listeners.
		if(webBrowser!=null){
			try{
				webBrowser.removeWebBrowserListener(internalBrowserListener);
				BrowserPool.recycleBrowser(webBrowser);
			}catch(Throwable t){
				logger.warning("failed to dispose native WebBrowser " + t.getMessage());
			}
			webBrowser = null;
		}
		listeners.clear();
	}

	@Override
	public void open(final String url) {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				// A null or empty URL shows the blank page instead of navigating.
				if(url!=null && ! url.equals("")){
					webBrowser.navigate(url);
				}else{
					webBrowser.setHTMLContent(HTML_EMPTY);
				}
			}
		};
		if(webBrowser!=null){
			CSSwingUtilities.invokeOnEDT(r);
		}else{
			if(initRunnables!=null){
				initRunnables.add(r);
			}
		}
	}

	@Override
	public void removeListener(WebBrowserListener listener) {
		listeners.remove(listener);
		
	}
	
	@Override
	public void executeJavaScript(final String script, final CallBack<Object> callback) {
		// Prefixing makes the script's value the result: "document.title" becomes "return
		// document.title", and the title reaches the callback.
		final String scr = "return " + script;
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				Object result = webBrowser.executeJavascriptWithResult(scr);
				CallBackUtil.call(callback, result);
			}

			@Override
			public String toString() {
				// Gives init's log line a readable name for this queued action.
				return "executeJavaScript: " + script;
			}
		};
		
		if(webBrowser!=null){
			CSSwingUtilities.invokeOnEDT(r);
		}else{
			if(initRunnables!=null){
				initRunnables.add(r);
			}
		}
	}
	
	@Override
	public void loadHTMLContent(final String content) {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				// Null content shows the blank page; unlike open, an empty string is passed
				// through unchanged.
				if(content!=null){
					webBrowser.setHTMLContent(content);
				}else{
					webBrowser.setHTMLContent(HTML_EMPTY);
				}
			}
		};
		if(webBrowser!=null){
			CSSwingUtilities.invokeOnEDT(r);
		}else{
			if(initRunnables!=null){
				initRunnables.add(r);
			}
		}
	}

	/**
	 * getBrowser always builds a new JWebBrowser and recycleBrowser only blanks the one it is
	 * given; no instances are stored for reuse.
	 */
	private static class BrowserPool {
		
		private static final Logger logger = Logger.getLogger(BrowserPool.class.getName());
		
		static synchronized JWebBrowser getBrowser(){
			logger.info("create new JWebBrowser instance");
			JWebBrowser browser = new JWebBrowser(new NSOption[]{NSComponentOptions.destroyOnFinalization()});
			browser.setMenuBarVisible(false);
			// Menu bar and the other bars are hidden, so only the page area shows in the panel.
			browser.setBarsVisible(false);
			return browser;
		}
		
		static synchronized void recycleBrowser(JWebBrowser browser){
			// reset the content instead of destroying the browser
			browser.setHTMLContent(HTML_EMPTY);
		}
	}

}
