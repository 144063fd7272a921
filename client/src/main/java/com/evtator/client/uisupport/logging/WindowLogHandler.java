/*
 * Routes log records from the application's enabled-state logger into a GUI text log. An inner
 * Handler deep-copies AXml parameters and queues each record. A low-priority thread drains the
 * queue in batches at least 200 ms apart and hands each batch to the Swing event thread. There
 * each record is formatted and sent to every registered TextLogger, and a LoggingWindow is opened
 * if none exists. Records are taken only after init has run and a session is set, and none after
 * close.
 */
package com.evtator.client.uisupport.logging;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.util.logging.CustomHandler;
import com.evtator.support.util.logging.CustomHandlerFactory;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class WindowLogHandler implements Runnable, CustomHandler {

	private static final Logger logger = Logger.getLogger(WindowLogHandler.class.getName());

	/**
	 * Static, so it is shared by every instance: the time in ms when the last batch was taken from
	 * the queue.
	 */
	static long lastTextMsg = 0L;

	private ApplicationSession appSession = null;
	/**
	 * Filled by logRecord during a WindowPublisher run and emptied again after each record.
	 */
	private StringBuffer textMsg = new StringBuffer();
	private AXml configXml;

	/**
	 * Guarded by its own monitor: publish adds and notifies, and run waits on it and drains it.
	 */
	private Vector<LogRecord> recordQueue = new Vector<LogRecord>();
	private boolean initCalled = false;
	private boolean isClosed = false;

	/**
	 * Created with the instance, so setLevel and getHandler work before init.
	 */
	private MyLogHandler handler = new MyLogHandler();
	private Thread thread;

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void setLevel(Level level) {
		handler.setLevel(level);
	}

	//-----------------------------------------------------------------------------------------------------------------
	private synchronized boolean isReady() {
		// publish drops records until this is true, so records logged before setSession are lost.
		return initCalled && appSession != null && !isClosed;
	}

	private synchronized boolean isClosed() {
		return isClosed;
	}

	private synchronized void setInitCalled() {
		initCalled = true;
	}

	//-----------------------------------------------------------------------------------------------------------------
	protected synchronized ApplicationSession getSession() {
		return appSession;
	}

	public synchronized void setSession(ApplicationSession session) {
		appSession = session;
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void init(AXml configXml, boolean localConfig) throws Exception {
		this.configXml = configXml;
		setInitCalled();

		// The level is opened to ALL before setupHandler applies the configuration, and the
		// handler is attached to the logger only after setup.
		handler.setFormatter(new ClientFormatter());
		handler.setLevel(Level.ALL);
		CustomHandlerFactory.setupHandler(handler, this.configXml, null, false);
		AbstractApplication.getInstance().getEnabledStateLogger().addHandler(handler);

		// The thread starts at the end of init, and its loop polls until a session is set.
		thread = new Thread(this, "Window log publishing");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	@Override
	public synchronized void close() {
		isClosed = true;
		if (thread != null) {
			// Wakes the thread from sleep or wait so it sees the closed flag at once.
			thread.interrupt();
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void updateConfig(AXml configXml) throws Exception {
		// The old configuration is passed along with the new one and is replaced only if setup
		// does not throw.
		CustomHandlerFactory.setupHandler(handler, configXml, this.configXml, false);
		AbstractApplication.getInstance().getEnabledStateLogger().addHandler(handler);
		this.configXml = configXml;
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public AXml getConfig() {
		return configXml;
	}

	@Override
	public String getId() {
		// Derived from the default hash code unless overridden, so each instance gets its own id.
		return String.valueOf(hashCode());
	}

	//- Private classes -------------------------------------------------------------------------------------------
	private final class MyLogHandler extends Handler {

		@Override
		public void close() throws SecurityException {
			// Closing via java.util.logging stops the whole outer handler, including its thread.
			WindowLogHandler.this.close();
		}

		@Override
		public void flush() {
			// is not used / do nothing
		}

		@Override
		public void publish(LogRecord record) {
			if (!isReady()) {
				return;
			}

			// Records below the handler's own level are filtered here. Example: level WARNING
			// (900) and an INFO record (800) gives a drop.
			if (record.getLevel().intValue() < getLevel().intValue()) {
				return;
			}

			// Parmeters of the log record needs to be cloned because the data can be change after the log() call.
			// But we need the data in the state it was at the time of the log() call!
			Object[] params = record.getParameters();
			// Only AXml and AXml[] values are deep-copied; any other parameter keeps the same
			// reference.
			if (params != null) {
				Object[] clonedParams = new Object[params.length];
				for (int ii = 0; ii < params.length; ii++) {
					if (params[ii] instanceof AXml) {
						clonedParams[ii] = ((AXml) params[ii]).cloneMutableDeep();

					} else if (params[ii] instanceof AXml[]) {
						AXml[] xmls = (AXml[]) params[ii];
						AXml[] clonedXmls = new AXml[xmls.length];
						for (int jj = 0; jj < xmls.length; jj++) {
							clonedXmls[jj] = xmls[jj].cloneMutableDeep();
						}
						clonedParams[ii] = clonedXmls;

					} else {
						clonedParams[ii] = params[ii];
					}
				}
				// The record object itself is changed, so anything else holding it sees the
				// copies.
				record.setParameters(clonedParams);
			}


			synchronized (recordQueue) {
				recordQueue.add(record);
				// Wakes the publishing thread if it is waiting on an empty queue.
				recordQueue.notify();
			}
		}

	}

	// ----------------------------------------------------------------------------------------------------
	private final class WindowPublisher implements Runnable {

		/**
		 * A snapshot taken from the queue, so later publish calls do not affect it.
		 */
		private ArrayList<LogRecord> logRecords;

		WindowPublisher(ArrayList<LogRecord> logRecords) {
			this.logRecords = logRecords;
		}

		@Override
		public void run() {
			// close may happen between queuing this task and its run on the event thread.
			if (isClosed()) {
				return;
			}

			try {
				for (int i = 0; i < logRecords.size(); i++) {
					LogRecord record = logRecords.get(i);
					// Each record is formatted, even those acceptLogRecord then rejects.
					String txt = handler.getFormatter().format(record);
					if (acceptLogRecord(record)) {
						logRecord(record, txt);
					}

					// Text is flushed after each record with that record's level, so each accepted
					// record makes its own logText call.
					if (textMsg.length() > 0) {
						logText(textMsg.toString(), record.getLevel());
						textMsg.setLength(0);
					}
				}
			} catch (RuntimeException e) {
				// A runtime failure ends the rest of this batch; the remaining records are not
				// shown.
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	private void logText(String text, Level level) {
		// In headless mode the text is dropped.
		if (AppEnvironment.isHeadless()) {
			return;
		}

		boolean haveLogged = false;

		// Every registered TextLogger gets the same text.
		for (TextLogger textLogger : WindowRegistry.getGlobalServices(TextLogger.class)) {
			textLogger.log(text, level);
			haveLogged = true;
		}

		// no window logger open -> open window ourselves
		if (!haveLogged && WindowRegistry.getWindow(LoggingWindow.class) == null) {
			LoggingWindow loggingWindow = new LoggingWindow();
			loggingWindow.initWindow();
			loggingWindow.showWindow();

			TextLogger textLogger = loggingWindow.getService(TextLogger.class);
			if (textLogger != null) {
				textLogger.log(text, level);
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------

	protected boolean acceptLogRecord(LogRecord record) {
		// A record with any direct AXml parameter is not shown; AXml[] parameters do not trigger
		// this.
		Object[] params = record.getParameters();
		for (int ii = 0; params != null && ii < params.length; ii++) {
			if (params[ii] instanceof AXml) {
				return false;
			}
		}
		return true;
	}

	protected void logRecord(LogRecord record, String txt) {
		textMsg.append(txt);
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	public void run() {
		// Publishing loop: all Swing work goes through invokeLater, and this thread only moves
		// records.
		if (isClosed()) {
			return;
		}

		// Interrupts are ignored here; only the closed check ends the wait.
		while (!isReady()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (isClosed()) {
				return;
			}
		}

		boolean mustWait = false;
		while (!isClosed()) {

			ArrayList<LogRecord> publishList = null;

			// Basic idea is to wait if lastTextMsg was less then 200 milliseconds before.
			// During waiting records are collected. After waiting time has elapsed the records
			// are published to the main window.
			synchronized (recordQueue) {
				// wait(200) returns early when publish calls notify.
				if (recordQueue.size() == 0 || mustWait) {
					try {
						recordQueue.wait(200);
					} catch (InterruptedException e) {
					}
				}

				long t = System.currentTimeMillis();

				// Example: last batch at 1000 and now 1150 gives 150 < 200, so records stay queued
				// and the next pass waits. At 1250 the batch is taken and lastTextMsg becomes
				// 1250.
				mustWait = (t - lastTextMsg) < 200L;

				if (!mustWait && !recordQueue.isEmpty()) {
					// Copy and clear happen under the lock, so no record is lost or sent twice.
					publishList = new ArrayList<LogRecord>(recordQueue);
					recordQueue.clear();
					lastTextMsg = t;
				}
			}
			if (isClosed()) {
				break;
			}

			if (publishList != null) {
				SwingUtilities.invokeLater(new WindowPublisher(publishList));
			}
		}
	}
}
