/*
 * A UI action that opens a new schedule application window. It is enabled only when a schedule
 * asset application is registered under "schedule" and the session has the app_schedule_all
 * permission. The constructor caches the application before computing the enabled state, because
 * havePermission depends on that field.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.schedule.ScheduleAssetApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class NewScheduleUIAction extends NewAssetApplicationUIAction {

	/**
	 * Null when no schedule application of the matching type is registered.
	 */
	private ScheduleAssetApplication scheduleApplication;

	public NewScheduleUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		AssetApplicationManager appManager = AssetApplicationManager.getInstance();
		AssetApplication app = appManager.getAssetApplication("schedule");
		if (app instanceof ScheduleAssetApplication) {
			scheduleApplication = (ScheduleAssetApplication) app;
		}
		setEnabled(calculateEnabledState());
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws XMLEditorException {
		logger.finer("uiActionPerformed");
		// Delegates to the cached application instance found at construction.
		scheduleApplication.openNewApplicationWindow();
	}

	@Override
	protected boolean havePermission() {
		// The null test comes first, so the permission lookup is skipped when no schedule
		// application exists, and only the full permission enables the action.
		return scheduleApplication != null && PermissionManager.getPermission(appSession, "app_schedule_all");
	}
}
