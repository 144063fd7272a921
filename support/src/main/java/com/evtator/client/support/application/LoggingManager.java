/*
 * Turns the logging section of the user preferences into a running java.util.logging setup and
 * redoes it when that section's version changes. The constructor runs setupLogging once if
 * preferences exist and then registers for preference changes; userPreferencesChanged compares
 * versions and calls setupLogging again. setupLogging first has configureLogHandlers rewrite the
 * handler elements in the preferences XML (file paths, defaults, levels) and only then hands the
 * logging element to CustomHandlerFactory. The version field is the shared state: -1 means logging
 * has not been initialized from preferences yet.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.logging.CustomHandlerFactory;
import com.evtator.support.util.logging.LoggingFrameworkListener;
import com.evtator.support.xml.AXml;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class LoggingManager implements UserPreferencesListener {
	public static final String PREF_ELEM_LOGGING = "logging3";
	public static final String PREF_ELEM_LOGGING_SETUP = "logging3-setup";
	private static final Logger logger = Logger.getLogger(LoggingManager.class.getName());

	private final ApplicationSession appSession;
	private final boolean enableFileHandlers;
    private final UserPreferences prefs;
	private int version = -1;
	private AbstractApplication application;
	private LoggingFrameworkListener listener;

	/**
	 * @param enableFileHandlers If set to true, it forces enabling of logging
	 * 		files regardless of the user preferences.
	 */
	public LoggingManager(ApplicationSession appSession, UserPreferences prefs, AbstractApplication application,
			LoggingFrameworkListener listener, boolean enableFileHandlers) {
		// All fields are assigned before setupLogging runs, because it reads prefs, application
		// and listener.
		this.appSession = appSession;
		this.enableFileHandlers = enableFileHandlers;
		this.prefs = prefs;
		this.application = application;
		this.listener = listener;

		if (prefs.getXml() != null) {
			setupLogging();
		}
		application.addUserPreferencesListener(this);

		logger.info("LoggingManager installed");
	}

	private void setupLogging() {
		try {
			// In secure mode all handlers are dropped and the root logger is set to OFF; version
			// is left untouched, so the next preference change tries setup again.
			if (AppEnvironment.isSecureMode()) {
				CustomHandlerFactory.reset();
				LogManager.getLogManager().getLogger("").setLevel(Level.OFF);
				return;
			}
			logger.info("setup logging framework");
			AXml loggingXml = prefs.getXml().find(PREF_ELEM_LOGGING);
			if (loggingXml == null)
				return;
			
			if (version != -1) {
				logger.info("re-initializing logging framework");
			} else {
				logger.info("initializing logging framework");
			}
			// A missing attribute yields -1, which makes any later preference change re-run setup.
			version = loggingXml.getInt("@version", -1);

			// This must come before CustomHandlerFactory.setupLogging, because it edits the
			// handler elements that the factory then reads; a thrown exception, such as
			// Level.parse rejecting a logger level, ends setup in the catch below.
			configureLogHandlers(prefs.getXml(), application);

			// log handlers may be assigned to loggers thus we must load them
			// (create instances) before loggers are created by loading the
			// logging xml.
			CustomHandlerFactory.reset();
			CustomHandlerFactory.setupLogging(loggingXml, true, false,listener);

			application.setupServerLogging(appSession, null);
			application.getEnabledStateLogger().setLevel(Level.OFF);

			logger.info("logging framework initialized");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Can't initialize logging framework", e);
		}
	}

	/**
	 * Detects if logging files and/or XMLWindowHandler is necessary depending
	 * on the user preferences.
	 * 
	 * @param prefsXml
	 * 		The XML which is applied to the user preferences.
	 */
	private void configureLogHandlers(AXml prefsXml, AbstractApplication application) {
		boolean headless = AppEnvironment.isHeadless();
		
		// Each file handler's pattern is cut down to a bare file name and re-rooted in the logging
		// folder; for example "file:logs/app-%g.log" loses "file:" and then everything up to the
		// last slash, giving "app-%g.log" inside that folder.
		for (AXml handlerXml : prefsXml.findAll(PREF_ELEM_LOGGING + ".handler")) {
			if ("file".equals(handlerXml.getAttr("type"))) {
				String filenamePattern = handlerXml.getAttr("filename-pattern", null);
				if (filenamePattern != null) {
					if (filenamePattern.startsWith("file:")) {
						filenamePattern = filenamePattern.substring(5);
					}
					int slashIndex = filenamePattern.lastIndexOf('/');
					if (slashIndex >= 0) {
						filenamePattern = filenamePattern.substring(slashIndex + 1);
					}
				}
				if (filenamePattern == null || filenamePattern.length() == 0) {
					filenamePattern = application.getClientType().getName() + "-%u.%g.log";
				}
				FileBase configDir = AbstractApplication.getLoggingFolder();
				filenamePattern = configDir.getChildFile(filenamePattern).toString();
				handlerXml.setAttr("filename-pattern", filenamePattern);
				// Empty or missing attributes get defaults of 10 files of 10000000 bytes each,
				// using the library's SimpleFormatter.
				if (handlerXml.getAttr("file-count", "").length() == 0) {
					handlerXml.setAttr("file-count", 10);
				}
				if (handlerXml.getAttr("file-limit", "").length() == 0) {
					handlerXml.setAttr("file-limit", 10000000);
				}
				if (handlerXml.getAttr("formatter", "").length() == 0) {
					handlerXml.setAttr("formatter", "com.evtator.support.util.logging.SimpleFormatter");
				}
			}
		}
		
		// Determine default levels for the window and file handlers. Note that
		// the loggers will be enabled/disabled individually once the logging
		// framework is initialized.
		//
		for (AXml handlerXml = prefsXml.find(PREF_ELEM_LOGGING + ".handler"); handlerXml != null; handlerXml = handlerXml
				.findNext()) {
			// Every handler is first reset: the two window handler classes get DEBUG when a
			// display is available, and all others get OFF; the code below may raise some of them
			// to ALL.
			String handlerClass = handlerXml.getAttr("class");
			if (!headless && ("com.evtator.client.uisupport.logging.WindowLogHandler".equals(handlerClass) || "com.evtator.client.uisupport.logging.XMLWindowLogHandler".equals(handlerClass))) {
				handlerXml.setAttr("level", "DEBUG");
			} else {
				handlerXml.setAttr("level", "OFF");
			}
		}
		boolean isLogToWindow = !headless && prefsXml.getBoolean(PREF_ELEM_LOGGING_SETUP + "@log-to-window", true);
		// File logging is on when running headless, when the constructor flag forces it, or when
		// the preference asks for it; it is off by default.
		boolean isLogToFile = headless || enableFileHandlers || prefsXml.getBoolean(PREF_ELEM_LOGGING_SETUP + "@log-to-file", false); // forced or usually
		boolean isLogToConsole = prefsXml.getBoolean(PREF_ELEM_LOGGING_SETUP + "@log-to-console", false);
		
		// search highest level in the logger list
		//
		boolean needXMLWindowHandler = false;
		boolean needOtherHandlers = false;
		// Only loggers with an explicit level other than OFF count. With a display, a level at or
		// below FINEST (FINEST is 300, ALL is the lowest possible value) asks for the XML window
		// handler; a level such as FINE (500) asks for the other handlers instead.
		for (AXml loggerXml = prefsXml.find(PREF_ELEM_LOGGING + ".logger"); loggerXml != null; loggerXml = loggerXml
				.findNext()) {
			String levelStr = loggerXml.getAttr("level", "DEFAULT");
			Level level = null;
			if (!levelStr.equals("DEFAULT")) {
				level = Level.parse(levelStr);
			}
			if (level != null && level != Level.OFF) {
				if (!headless && level.intValue() <= Level.FINEST.intValue()) {
					needXMLWindowHandler = true; // only window handler has
					// detailed formatting info
				} else {
					needOtherHandlers = true;
				}
			}
		}
		
		// The XML window handler is only raised if some logger needs that detail and the window
		// preference is on.
		if (needXMLWindowHandler && isLogToWindow) {
			// there are loggers which needs FINEST level so we need the
			// XMLWindowHandler active
			setLevelOfLoggingHandlerViaClassName(prefsXml, "com.evtator.client.uisupport.logging.XMLWindowLogHandler", "ALL");
		}
		if (needOtherHandlers) {
			if (isLogToWindow) {
				// There are loggers which needs to be logged to the window
				// handler.
				setLevelOfLoggingHandlerViaClassName(prefsXml, "com.evtator.client.uisupport.logging.WindowLogHandler", "ALL");
			}
			if (isLogToFile) {
				// There are loggers which needs to be logged to the log file.
				setLevelOfLoggingHandlerViaType(prefsXml, "file", "ALL");
			}
			if (isLogToConsole) {
				setLevelOfLoggingHandlerViaType(prefsXml, "console", "ALL");
			}
		}
	}

	private static void setLevelOfLoggingHandlerViaClassName(AXml prefsXml, String handlerClass, String level) {
		for (AXml handlerXml = prefsXml.find(PREF_ELEM_LOGGING + ".handler"); handlerXml != null; handlerXml = handlerXml
				.findNext()) {
			if (handlerClass.equals(handlerXml.getAttr("class"))) {
				handlerXml.setAttr("level", level);
			}
		}
	}

	private static void setLevelOfLoggingHandlerViaType(AXml prefsXml, String type, String level) {
		for (AXml handlerXml = prefsXml.find(PREF_ELEM_LOGGING + ".handler"); handlerXml != null; handlerXml = handlerXml
				.findNext()) {
			if (type.equals(handlerXml.getAttr("type"))) {
				handlerXml.setAttr("level", level);
			}
		}
	}

	@Override
	public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml) {
		// Without a logging element the change is ignored and the current setup stays.
		if (prefs.getXml().find(PREF_ELEM_LOGGING) == null)
			return;
		AXml loggingXml = prefs.getXml().create(PREF_ELEM_LOGGING);
		// When the attribute is missing it is written as 1 for later reads, but currVersion stays
		// -1 for the check below.
		int currVersion = loggingXml.getAttrInt("version", -1);
		if (currVersion == -1) {
			loggingXml.setAttr("version", 1);
		}
		
		// Setup re-runs if it has never succeeded or the versions differ; for example a stored 2
		// and an attribute of 3 reset logging, while 2 and 2 do nothing.
		if (version == -1 || version != currVersion) {
			logger.info("logging configuration has changed ==> reset");
			// logging has changed!
			setupLogging();
		}
	}
}
