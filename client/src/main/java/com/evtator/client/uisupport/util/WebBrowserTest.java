/*
 * Opens a frame around a WebBrowserPanel, with a URL field above it and a label below that shows
 * the link under the mouse. A listener on the panel copies reported URLs and page titles into the
 * field and the frame title, and the field's action opens whatever is typed.
 */
package com.evtator.client.uisupport.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Test frame for the {@link WebBrowserPanel}.
 */
public class WebBrowserTest extends JFrame implements ActionListener {

	private static Logger logger = Logger.getLogger(WebBrowserTest.class.getName());
	private JTextField urlTextField;
	private WebBrowserPanel webBrowser;
	private JLabel linkUrlLabel;
	private boolean actionListenerDisabled = false;

	public WebBrowserTest() {
		super("Web Browser");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		webBrowser = new WebBrowserPanel();
		webBrowser.addListener(new WebBrowserPanelListenerImpl());

		getContentPane().add(webBrowser);
		// Runs later on the event thread: if test.html exists on the user's desktop, it is opened
		// as a file URL and its test() function is called once two seconds later; otherwise a
		// fixed web address is opened.
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				String testFilePath = System.getProperty("user.home") + "/Desktop/test.html";
				if (new File(testFilePath).exists()) {
					String testURL = "file://" + testFilePath;
					webBrowser.open(testURL);
					Timer t = new Timer(2000, new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							webBrowser.executeJavaScript("test()", null);
						}
					});
					t.setRepeats(false);
					t.start();
				}
				else {
					webBrowser.open("www.vendor.example");
				}
			}
		});

		urlTextField = new JTextField(20);
		urlTextField.addActionListener(this);
		urlTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				urlTextField.selectAll();
			}
		});

		getContentPane().add(urlTextField, BorderLayout.NORTH);
		linkUrlLabel = new JLabel(" ");
		getContentPane().add(linkUrlLabel, BorderLayout.SOUTH);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The flag is set while the listener writes a reported URL into the field, so during that
		// time the field's action opens nothing.
		if (actionListenerDisabled) {
			return;
		}
		if (webBrowser != null) {
			String text = urlTextField.getText();
			text = makeURL(text);
			webBrowser.open(text);
		}
	}

	private String makeURL(String text) {
		try {
			URL url = new URL(text);
			return url.toString();
		} catch (MalformedURLException e) {
			return "http://" + text;
		}
	}

	public static void test() {
		WebBrowserTest frame = new WebBrowserTest();
		frame.setSize(800, 800);
		frame.setVisible(true);
	}

	private class WebBrowserPanelListenerImpl implements WebBrowserInterface.WebBrowserListener {
		@Override
		public void webBrowserChanged(WebBrowserInterface panel, WebBrowserInterface.BrowserMessage msg, Object arg) {
			if (WebBrowserInterface.BrowserMessage.URL.equals(msg) && arg != null) {
				// The flag is cleared in finally, so a failing setText cannot leave the field's
				// action disabled.
				actionListenerDisabled = true;
				try {
					urlTextField.setText(arg.toString());
				} finally {
					actionListenerDisabled = false;
				}
			} else if (WebBrowserInterface.BrowserMessage.pageTitle.equals(msg) && arg != null) {
				setTitle("Web Browser: " + arg.toString());
			} else if (WebBrowserInterface.BrowserMessage.mouseOverLink.equals(msg)) {
				// A null arg resets the label to a single space, the same text it starts with.
				linkUrlLabel.setText(arg == null ? " " : arg.toString());
			} else if (WebBrowserInterface.BrowserMessage.gainedFocus.equals(msg)) {
				webBrowser.requestFocusInWindow();
			} else if (WebBrowserInterface.BrowserMessage.jsMessage.equals(msg)) {
				System.err.println("Message from JavaScript: " + arg);
			} else {
				logger.info("unhandled webBrowserPanelChanged event: msg=" + msg + ", arg=" + arg);
			}
		}
	}

	@Override
	public void dispose() {
		// The panel is disposed before the frame so its backend releases its resources.
		webBrowser.dispose();
		super.dispose();
	}
}
