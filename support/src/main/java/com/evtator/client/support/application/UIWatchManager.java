package com.evtator.client.support.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.support.xml.AXml;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Helper class which allows to watch and debug the user interface of the
 * evtator Desktop.
 * <p>
 * The detection of hanging of the UI thread in this class is done by the thread
 * {@link UIWatchDog}. This thread wakes up every second and queues a guard
 * runnable by using SwingUtilities.invokeLater. If the guard was not executed
 * within that second, the stack traces of all threads are logged.
 * </p><p>
 * The following element in the user preferences is relevant for that
 * watcher:<br>
 * &lt;logging3-setup.ui-watch level="OFF|WARNING"&gt;
 * </p>
 */
public final class UIWatchManager implements UserPreferencesListener {
	
	/** The name of the preferences XML element */
	public static final String PREF_ELEM_LOGGING = "logging3-setup.ui-watch";
	public static final String VALUE_ON = "WARNING";
	public static final String VALUE_OFF = "OFF";
		
	private final static Logger logger
		= Logger.getLogger(UIWatchManager.class.getName());
	
	private UserPreferences prefs;

	private UIWatchDog uIWatchDogTread;

	public UIWatchManager(ApplicationSession appSession,
			AbstractApplication application) {
		prefs = appSession.getUserPreferences();
		setupUIWatching();
		application.addUserPreferencesListener(this);
		logger.info("UIWatchManager installed");
	}
	
	private void setupUIWatching() {
		if (AppEnvironment.isSecureMode()) {
			// never activated in secure mode
			return;
		}
		
		logger.info("setup UIWatchManager framework");

		// VALUE_ON is default when no preferences element exists
		String value = VALUE_ON;
		AXml loggingXml = prefs.getXml().find(PREF_ELEM_LOGGING);
		if (loggingXml != null) {
			// When the element exists but has no level attribute, the watchdog is treated as OFF,
			// unlike the ON default when the element is missing.
			value = loggingXml.getAttr("level", VALUE_OFF);
		}
		// Any level other than exactly WARNING or OFF changes nothing.
		if (value.equals(VALUE_ON) && (uIWatchDogTread == null || !uIWatchDogTread.isAlive())) {
			logger.info("new UIWatchDog started");
			uIWatchDogTread = new UIWatchDog();
			uIWatchDogTread.setDaemon(true); // this is a daemon thread
			uIWatchDogTread.start();
		} else if (value.equals(VALUE_OFF) && uIWatchDogTread != null && uIWatchDogTread.isAlive()) {
			logger.info("UIWatchDog stopped");
			uIWatchDogTread.stopWatch();
		}
		logger.info("UIWatchManager framework initialized");
	}
	
	@Override
	public void userPreferencesChanged(ApplicationSession appSession,
			UserPreferences prefs, AXml prefsXml) {
		// Changes that do not include the ui-watch element leave the current watchdog state as it
		// is.
		if (prefs.getXml().find(PREF_ELEM_LOGGING) == null) {
			return;
		}
		this.prefs = prefs;
		setupUIWatching();
	}
	
	/**
	 * Guard class to keep track of the Swing EDT.
	 */
	private static class UIWatchDogGuard implements Runnable {
		/**
		 * Written on the EDT and read by the watchdog thread, hence volatile.
		 */
		volatile boolean done;
		@Override public void run() { done = true; }
	}
	
	/**
	 * Watch dog for AWT event dispatch thread to check for hangs.
	 * <p>
	 * The EDT is checked by queuing a UIWatchDogGuard; if it has not run after
	 * one second, the stack traces of all threads are logged as a warning.
	 * </p>
	 */
	public static class UIWatchDog extends Thread {

		/**
		 * Despite its name, true means the watchdog keeps running; stopWatch() sets it to false,
		 * which ends the loop after the current one-second cycle.
		 */
		private boolean isStopped = true;
		
		public synchronized void stopWatch() {
			isStopped = false;
		}

		public static String getStacktraces() {
			StringBuilder sb = new StringBuilder();
			sb.append("---------------------------------------\n");
			Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
			for (Map.Entry<Thread, StackTraceElement[]> e : map.entrySet()) {
				sb.append(e.getKey().getName()).append("\n");
				for (StackTraceElement elm : e.getValue()) {
					sb.append(elm.toString()).append("\n");
				}
				sb.append("\n");
			}
			sb.append("\n");
			return sb.toString();
		}
		
		@Override
		public void run() {
			while (isStopped) {
				try {
					UIWatchDogGuard t = new UIWatchDogGuard();
					SwingUtilities.invokeLater(t);
					Thread.sleep(1000);
					if (!t.done) {
						// expected freeze: 
						logger.setLevel(Level.WARNING);
						logger.log(Level.WARNING, "### Swing-Worker-Hang\n" + getStacktraces());
					}
				} catch (Exception e) {
					logger.log(Level.WARNING, "", e);
				}
			}
		}
	}
	
}
