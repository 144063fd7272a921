/*
 * Opens a modal XML editor on a deep copy of the user preferences. On confirmation it increments
 * the logging version and, outside expert mode, rebuilds the logger entries from the
 * "logging3-setup" choices. It then copies in the current windowmanager element and stores the
 * copy as the new preferences. The action is admin-mode only and enabled only when the preferences
 * hold a logging3 element with a handler; preference changes recheck this. The "@expert-mode" flag
 * in the action XML selects the "-expert" dialog and skips the logger rebuild, keeping the edited
 * logging3 section as it is.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/*
 * Menu action used to display the logging settings dialog.
 */
public class LoggingSettingsUIAction extends UIAction implements UserPreferencesListener
{
	/**
	 * Read once from the action XML; it picks the dialog key and decides whether setupNewLogging
	 * runs.
	 */
	private boolean isExpertMode;
	/**
	 * Becomes "dialog-setup-logging-expert" in expert mode.
	 */
	private String dialogKey = "dialog-setup-logging";

	public LoggingSettingsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
	{
		super(appSession, window, actionXml);
		this.isExpertMode = actionXml.getBoolean("@expert-mode", false);
		if (this.isExpertMode)
			this.dialogKey = dialogKey + "-expert";
        // Registered here and removed in dispose.
        getApplication().addUserPreferencesListener(this);
	}

	@Override
    public void dispose()
	{
        getApplication().removeUserPreferencesListener(this);
    }

	@Override
    public void uiActionPerformed(ActionEvent e) throws XMLEditorException {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

        UserPreferences prefs = appSession.getUserPreferences();
        // The dialog edits a deep copy, so cancelling leaves the stored preferences untouched.
        AXml newPrefsXml = prefs.getXml().cloneMutableDeep();

		XMLDialogDescription desc = new XMLDialogDescription();
		desc.type = dialogKey;
		desc.content = new AXml[] { newPrefsXml };
        desc.isModal = true;
		desc.owner = window.getWindowComponent();
		// Changes are applied only when showDialog returns true.
		if (XmlEditorAppDialog2.showDialog(desc)) {
			// The version is bumped on every confirmed edit, for example 3 becomes 4.
			int versionNo = newPrefsXml.getInt("logging3@version") + 1;
			newPrefsXml.put("logging3@version", versionNo);		
			if (!isExpertMode)
				setupNewLogging(newPrefsXml);

			// The current windowmanager element replaces the one in the copy, so the stored
			// preferences keep the window state as it is now rather than as it was when the dialog
			// opened.
			AXml windowManagerXml = prefs.getXml().find("windowmanager");
			if (windowManagerXml != null) {
				newPrefsXml.create("windowmanager").replace(windowManagerXml.cloneMutableDeep());
			}
			prefs.setXml(newPrefsXml);
        }
	}

	private void setupNewLogging(AXml prefsXml) {
		// Each call maps a setup key to a logger name prefix; every logger defaults to "DEFAULT"
		// except vfs-log, which defaults to "OFF".
		setupLogger(prefsXml, "main", "com.evtator.");
		setupLogger(prefsXml, "admin-application", "com.evtator.client.javaadmin.");
		setupLogger(prefsXml, "rmi", "com.evtator.client.support.rmi.xml.");
		setupLogger(prefsXml, "layout-communication", "com.evtator.client.javaclient.layout.LayoutMessage.");
		setupLogger(prefsXml, "layout-events", "com.evtator.client.javaclient.layout.communication.LayoutAppEventHandler.");
		setupLogger(prefsXml, "document-validator", "com.evtator.client.javaclient.layout.DocumentValidator.");
		setupLogger(prefsXml, "server-events", "com.evtator.client.support.application.ServerListenerThread.");
		setupLogger(prefsXml, "server-events-rmi", "com.evtator.client.support.rmi.xml." + AbstractApplication.getInstance().getServerListenerCommandName() + ".");
		setupLogger(prefsXml, "xml-editor", "com.evtator.client.uisupport.xmleditor.XmlEditor.");
		setupLogger(prefsXml, "asset-transaction", "com.evtator.client.support.asset.control.AssetTransaction.");
		setupLogger(prefsXml, "cached-tables", "com.evtator.client.support.data.CachedTables.");
		setupLogger(prefsXml, "metadata-mapper", "com.evtator.client.support.rmi.xml.asset.metadata-mapper.");
		setupLogger(prefsXml, "time-log", "com.evtator.client.support.util.TimeLog.");
		// With no setup entry for vfs-log, its logger is written with level OFF instead of being
		// removed.
		setupLogger(prefsXml, "vfs-log", "com.evtator.vfs.", "OFF");
		setupLogger(prefsXml, "ui-watch-log", "com.evtator.client.support.application.osgi.UIWatchManager.UIWatchDog.");
	}

	private void setupLogger(AXml prefsXml, String loggerKey, String loggerName) {
		setupLogger(prefsXml, loggerKey, loggerName, "DEFAULT");
	}

	/**
	 * Check if a logging element is present in preferences and if necessary
	 * create or remove the logger element.
	 * @param prefsXml user preference XML
	 * @param loggerKey logging key
	 * @param loggerName log name
	 * @param defaultLevel default log level
	 */
	private void setupLogger(AXml prefsXml, String loggerKey, String loggerName, String defaultLevel) {
		// "DEFAULT" means no explicit level; any other value goes to Level.parse, which throws
		// IllegalArgumentException for an unknown name.
		String levelStr = prefsXml.get("logging3-setup." + loggerKey + "@level", defaultLevel);
		Level level = null;
		if (!levelStr.equals("DEFAULT")) {
			level = Level.parse(levelStr);
		}
		// Four cases follow: no element and a level appends a new logger under logging3; an
		// existing element gets the level; an existing element with DEFAULT is removed; no element
		// with DEFAULT changes nothing. For example, setup level FINE for "rmi" adds a logger
		// named "com.evtator.client.support.rmi.xml." with level FINE.
		AXml loggerXml = prefsXml.find("logging3.logger@name", loggerName);
		if (loggerXml == null && level != null) {
			loggerXml = AXml.createElement("logger");
			loggerXml.put("@name", loggerName);
			loggerXml.put("@level", level.toString());
			prefsXml.create("logging3").appendChild(loggerXml);
		} else if (loggerXml != null) {
			if (level != null)
				loggerXml.put("@level", level.toString());
			else
				loggerXml.remove();
		}
	}

    @Override
	public boolean calculateEnabledState() {
    	// only available for users running in admin mode
    	// and in case the logging element with a handler is present in preferences
    	if (!AppEnvironment.isAdminMode())
    		return false;
		final UserPreferences prefs = appSession.getUserPreferences();
		AXml loggingXml = prefs.getXml().find("logging3");
		// Enabled only when a logging3 element with a handler child exists in the current
		// preferences.
		return loggingXml != null && loggingXml.find("handler") != null;
	}

	@Override
	public boolean isForAdminModeOnly() {
		return true;
	}
	
	@Override
	public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml)
	{
		// Outside admin mode calculateEnabledState always returns false, so the recheck is
		// skipped.
		if (AppEnvironment.isAdminMode()) {
			updateEnabledState();
		}
	}

}
