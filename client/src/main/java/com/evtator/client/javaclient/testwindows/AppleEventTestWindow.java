/*
 * Frame for building and sending an Apple Event and for installing handlers for incoming ones,
 * driven by an XML dialog bound to a single content XML. The dialog's "send" and
 * "installEventHandlers" commands route to sendEvent and installEventHandlers. Sending works on a
 * deep copy of the content in a background action, then writes the result, or a stack trace, back
 * under "send.result" on the event dispatch thread; activeAction lets only one send run at a time.
 * Received events are appended to the "incomming-events" text through the event dispatch thread.
 */
package com.evtator.client.javaclient.testwindows;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.mac.AppleEvent;
import com.evtator.client.support.mac.AppleEventHandler;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.xmleditor2.WidgetActionListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AppleEventTestWindow extends AbstractWindow {

	public static final String WINDOW_KEY = "apple-event-test";

	/**
	 * Shared model for the dialog widgets, the send action and the handler callbacks; after each
	 * change the editor is told to refresh all widgets.
	 */
	private AXml contentXml;
	private XMLEditor xmlEditor;
	/**
	 * Non-null while a send is running; it blocks new sends and is reset only in the action's
	 * event-thread callback.
	 */
	private AsyncUIAction activeAction;

	/** Create a new Apple Event Test Window */
	public AppleEventTestWindow() {
		super(WINDOW_KEY);
	}


	@Override
	protected WindowImpl createWindowComponent() {
		return new FrameImpl(this);
	}

	@Override
	protected void init(Map<String, Object> properties) {
		setTitle("Apple Event Test");
		JPanel mainPanel = getMainPane();

		// Root element whose paths, such as send@event-class and handlers.handler, the dialog
		// widgets read and write.
		contentXml = AXml.createElement("data");

		xmlEditor = createXmlEditor();
		mainPanel.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);

		xmlEditor.addActionListener(new WidgetActionListener() {
			@Override
			public boolean actionPerformed(XMLWidget widget, String actionCommand, Object param) {
				// Only these two commands are claimed with true; any other command returns false.
				if ("send".equals(actionCommand)) {
					sendEvent();
					return true;
				} else if ("installEventHandlers".equals(actionCommand)) {
					installEventHandlers();
					return true;
				}
				return false;
			}
		});

	}

	private XMLEditor createXmlEditor() {
		// The builder binds the session's dialog definitions, the "apple-event-test" dialog key
		// and contentXml; init() runs before the editor is returned and placed in the panel.
		AbstractUIApplication.AppXMLEditorBuilder builder
				= AbstractUIApplication.AppXMLEditorBuilder.create()
				.setEditorDefXml(appSession.getDialogDefinitionXml())
				.setCachedTablesGenerator(appSession.getCachedTableGenerator())
				.setOwnerWindow(this).setDialogKey("apple-event-test")
				.setContentXml(contentXml);
		XMLEditor xmlEditor = builder.build();
		xmlEditor.init();
		return xmlEditor;
	}

	/**
	 * Send the apple event
	 */
	private void sendEvent() {
		if (activeAction != null) {
			return; // We have an active action
		}
		// Editing is stopped first, so that an open edit ends before the content is read and
		// cloned.
		xmlEditor.stopEditing();
		final XMLWidget button = xmlEditor.getWidgetById("sendButton");
		if (button == null) {
			throw new IllegalStateException("Send button not found in XML Editor dialog");
		}
		button.setReadonlyForce(true); // do not allow sending an event a second time
		contentXml.remove("send.result"); // remove result from last time
		activeAction = new AsyncUIAction(this, "Sending Apple Event") {
			// Volatile because execute writes it on the worker thread and the callback reads it on
			// the event dispatch thread.
			volatile String result;
			@Override
			protected void execute() throws UserCancelledException, Throwable {
				// A deep copy lets the worker read a fixed snapshot while the user keeps editing
				// contentXml.
				result = sendEventAsync(contentXml.cloneMutableDeep());
			}
			@Override
			protected void doInEventDispatchThread(Action.ActionState actionState) {
				// Only the action still registered as active touches the UI.
				if (activeAction == this) {
					// On failure the printed stack trace replaces the result text.
					if (lastException() != null) {
						ByteArrayOutputStream buf = new ByteArrayOutputStream();
						PrintWriter writer = new PrintWriter(buf);
						lastException().printStackTrace(writer);
						writer.close();
						result = buf.toString();
					}
					// A null result, when nothing was sent or no result was expected, is stored as
					// an empty string.
					contentXml.put("send.result", result != null ? result : "");
					activeAction = null;
					button.setReadonlyForce(null); // enable send button
					button.requestFocus();
					xmlEditor.updateContentOfAllWidgets();
				}
			}
		};
		// Progress display and the default listener are off, so the outcome is reported only
		// through doInEventDispatchThread.
		activeAction.setShowProgress(false).setUseDefaultActionListener(false);
		activeAction.start();
		// Refreshing right after start shows the cleared result and the read-only button at once.
		xmlEditor.updateContentOfAllWidgets();
	}

	/**
	 * Send the apple event in background thread.
	 * @param contentXmlCopy Cloned Xml of contentXml to send it by this action thread
	 */
	private String sendEventAsync(AXml contentXmlCopy) throws Exception {
		String eventClass = contentXmlCopy.get("send@event-class", "").trim();
		String eventId = contentXmlCopy.get("send@event-id", "").trim();
		String creator = contentXmlCopy.get("send@psn-creator", "").trim();
		// A nonzero psn selects the process-number target below; otherwise the creator string is
		// used.
		long psn = TypeConversion.toLong(creator, 0L);
		boolean isUTF16 = contentXmlCopy.getAttrBoolean("@utf-16", true); // default text encoding
		int timeoutSec = contentXmlCopy.getInt("send@timeout-sec", 10);
		// Returns null without sending when the class or id is blank, or when the creator is blank
		// and psn is 0.
		if (eventClass.isEmpty() || eventId.isEmpty() || (creator.isEmpty() && psn == 0)) {
			return null; // nothing to send
		}
		logger.info("Sending Apple Event:\n" + contentXml.toStringPretty());
		AppleEvent ae;
		if (psn != 0) {
			ae = new AppleEvent(eventClass, eventId, psn, isUTF16);
		} else {
			ae = new AppleEvent(eventClass, eventId, creator, isUTF16);
		}
		// Each send.param element becomes one parameter; the key is trimmed but the value is
		// passed unchanged.
		for (AXml param : contentXmlCopy.findAll("send.param")) {
			String key = param.getAttr("key", "").trim();
			String value = param.getAttr("value", "");
			ae.putParameter(key, value);
		}
		ae.send(timeoutSec);
		// Only when expect-result is set does the direct-object parameter "----" become the
		// result.
		if (contentXmlCopy.getBoolean("send@expect-result", false)) {
			return ae.getParameterString("----"); // keyDirectObject
		} else {
			return null;
		}
	}

	/**
	 * Install the apple event handler(s) for the received apple events.
	 */
	private void installEventHandlers() {
		xmlEditor.stopEditing();
		// Existing handlers are removed first, so installing again replaces the list instead of
		// adding to it.
		AppleEvent.removeAllEventHandlers();
		for (AXml handler : contentXml.findAll("handlers.handler")) {
			final String eventClass = handler.getAttr("event-class", "");
			final String eventId = handler.getAttr("event-id", "");
			final boolean returnResult = handler.getAttrBoolean("return-result", false);
			// Entries missing a class or id are skipped.
			if (eventClass.isEmpty() || eventId.isEmpty()) {
				continue;
			}
			AppleEvent.installEventHandler(new AppleEventHandler() {
				public short handleEvent(AppleEvent event, String eventClass, String eventID) {
					AppleEventTestWindow.this.handleEvent(event, eventClass, eventID, returnResult);
					// Every installed handler returns 0 after passing the event on.
					return 0;
				}
			}, eventClass, eventId);
		}
	}

	private void handleEvent(AppleEvent event, final String eventClass, final String eventId, boolean returnResult) {
		logger.info("Received event: eventClass=" + eventClass + ", eventID=" + eventId);
		// Update the UI via EDT
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String text = contentXml.get("incomming-events", "");
				StringBuilder buf = new StringBuilder(text);
				// A newline goes only between entries, never before the first.
				if (buf.length() > 0) {
					buf.append('\n');
				}
				buf.append("Received event: class=").append(eventClass).append(", id=").append(eventId);
				contentXml.put("incomming-events", buf.toString());
				xmlEditor.updateContentOfAllWidgets();
			}
		});
	}

}
