/*
 * Wraps each request sent to the Purple event target in a small command object. A subclass
 * constructor fixes the event id, fills the string parameter map and logs the request. executeSync
 * then builds an AEvent through toAppleEvent and sends it synchronously. Failures are either
 * logged or rethrown, depending on whether setIgnoreErrors was called before executeSync. Only
 * Ping reads a reply and stores it as the command's result.
 */
package com.evtator.client.javaclient.purpleanimator;

import static com.evtator.client.support.mac.AppleEventCommunication.sendEventSync;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.mac.AppleEventCommunication;
import com.evtator.client.support.mac.AppleEventCommunication.AEvent;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class PurpleCommands {

	private static final Logger logger = Logger.getLogger(PurpleCommands.class.getName());

	/**
	 * Base of all commands. Subclass constructors fill parameters through addParameter, and
	 * toAppleEvent hands the whole map to each new event, so one instance can be sent more than
	 * once with the same arguments.
	 */
	public static abstract class PurpleCommand {

		final AppleEventCommunication.EventClass eventClass;
		final String eventId;
		final Map<String, String> parameters = new HashMap<String, String>();
		private boolean ignoreErrors;
		/**
		 * Volatile, so a value stored by the thread that ran executeSync is visible to another
		 * thread calling getResult. It stays null unless a subclass sets it.
		 */
		private volatile Object result;

		/**
		 * Uses the Client event class; only Activate picks another one.
		 */
		PurpleCommand(String eventId) {
			this(AppleEventCommunication.EventClass.Client, eventId);
		}

		PurpleCommand(AppleEventCommunication.EventClass eventClass, String eventId) {
			this.eventClass = eventClass;
			this.eventId = eventId;
		}

		/**
		 * Catches every exception from building or sending the event. With ignoreErrors set, the
		 * failure is only logged and the method returns normally. Otherwise a
		 * UserCancelledException passes through unchanged, and any other failure on a thread whose
		 * interrupt flag is set is reported as a cancellation. All remaining failures are wrapped
		 * in an IOException whose message includes this command's toString.
		 */
		public void executeSync() throws IOException, UserCancelledException {
			try {
				AEvent event = toAppleEvent();
				sendEventSync(event);
			}
			catch (Exception e) {
				if (!ignoreErrors) {
					if (e instanceof UserCancelledException) {
						throw (UserCancelledException)e;
					}
					else if (Thread.currentThread().isInterrupted()) {
						throw new UserCancelledException();
					}
					else {
						throw new IOException("Command failed: " + this + ": " + e.getMessage(), e);
					}
				}
				else {
					logger.warning("Command failed: " + this + ": " + e.getMessage());
				}
			}
		}

		AEvent toAppleEvent() {
			AEvent event = new AEvent(AppleEventCommunication.EventTarget.Purple, eventClass, eventId);
			event.addParameters(parameters);
			return event;
		}

		void addParameter(String key, String value) {
			parameters.put(key, value);
		}

		public void setIgnoreErrors() {
			this.ignoreErrors = true;
		}

		void setResult(Object result) {
			this.result = result;
		}

		public Object getResult() {
			return result;
		}

	}

	public static class Ping extends PurpleCommand {

		public Ping() {
			super("PING");
			logger.info("Sending ping to Purple");
		}

		/**
		 * Catches Throwable, so no failure escapes, not even an Error. The result becomes true if
		 * the send and the reply lookup returned and false otherwise, so callers read getResult
		 * after this call.
		 */
		@Override
		public void executeSync() throws UserCancelledException {
			try {
				AEvent event = toAppleEvent();
				// PONG is declared as an expected reply parameter before sending, so it can be
				// read from the event afterwards; its value is only logged.
				event.expectResultParameters(new String[] {"PONG"});
				sendEventSync(event);
				String result = event.getResultParameter("PONG");
				logger.info("Ping result: " + result);
				this.setResult(true);
			}
			catch (Throwable t) {
				logger.info("Ping failed: " + t.getMessage());
				this.setResult(false);
			}
		}

		@Override
		public String toString() {
			return "Ping(" + parameters.get("FURL") + ")";
		}

	}

	public static class Register extends PurpleCommand {

		public Register() {
			super("RGST");
			addParameter("VEND", "evtator AG");
			addParameter("APPL", AbstractApplication.getInstance().getClientName());
			addParameter("VERS", AbstractApplication.getInstance().getVersion());
			addParameter("PSN0", "0");
			addParameter("PORT", "");
			logger.info("Registering with Purple");
		}

		@Override
		public String toString() {
			return "Register()";
		}

	}

	private static String toUrl(File file) {
		return URLUtil.fileToUrl(file);
	}

	public static class OpenDocument extends PurpleCommand {

		public OpenDocument(FileBase localFile) {
			super("OPEN");
			addParameter("FURL", toUrl(localFile));
			logger.info("Opening document " + localFile);
		}

		@Override
		public String toString() {
			return "OpenDocument(" + parameters.get("FURL") + ")";
		}

	}

	public static class CloseDocument extends PurpleCommand {

		public CloseDocument(FileBase localFile) {
			super("FCLS");
			addParameter("FURL", toUrl(localFile));
			logger.info("Closing document " + localFile);
		}

		@Override
		public String toString() {
			return "CloseDocument(" + parameters.get("FURL") + ")";
		}

	}

	public static class SaveDocument extends PurpleCommand {

		public SaveDocument(FileBase localFile) {
			super("SAVE");
			addParameter("FURL", toUrl(localFile));
			logger.info("Saving document " + localFile);
		}

		@Override
		public String toString() {
			return "SaveDocument(" + parameters.get("FURL") + ")";
		}

	}

	public static class ExportHTML extends PurpleCommand {

		public ExportHTML(FileBase documentFile, FileBase exportFile) {
			super("EXHT");
			addParameter("FURL", toUrl(documentFile));
			addParameter("DURL", toUrl(exportFile));
			logger.info("Exporting HTML: document=" + documentFile + ", export file=" + exportFile);
		}

		@Override
		public String toString() {
			return "ExportHTML(" + parameters.get("FURL") + "-->" + parameters.get("DURL") + ")";
		}

	}

	public enum ExportOption {

		stxml,
		html,
		posterImagesJPEG;

	}

	public static class Export extends PurpleCommand {

		/**
		 * Throws IllegalArgumentException before any parameter is set if exportFolder is not a
		 * directory.
		 */
		public Export(FileBase documentFile, FileBase exportFolder, ExportOption... exportOptions) {
			super("EXPB");

			if (!exportFolder.isDirectory()) throw new IllegalArgumentException("Not a directory: " + exportFolder);

			addParameter("FURL", toUrl(documentFile));
			addParameter("DURL", toUrl(exportFolder));

			// Joins the option names with commas in the given order; for example stxml and html
			// give stxml,html, and duplicates are kept.
			StringBuilder buf = new StringBuilder();
			for (ExportOption o : exportOptions) {
				if (buf.length() > 0) buf.append(',');
				buf.append(o.name());
			}

			addParameter("PBOP", buf.toString());
			logger.info("Exporting: document=" + documentFile + ", export file=" + exportFolder + ", options=" + buf);
		}

		@Override
		public String toString() {
			return "Export(" + parameters.get("PBOP") + ", " + parameters.get("FURL") + "-->" + parameters.get("DURL") + ")";
		}

	}

	public static class Activate extends PurpleCommand {

		public Activate() {
			// Uses the Misc event class with the lowercase id actv, unlike every other command
			// here.
			super(AppleEventCommunication.EventClass.Misc, "actv");
			logger.info("Activating Purple");
		}

		@Override
		public String toString() {
			return "Activate";
		}

	}


}
