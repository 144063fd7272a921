/*
 * A UI action that opens a new planning window. It is enabled only when a planning asset
 * application is registered and the session holds at least one of seven planning permissions. The
 * constructor looks up the application under the key "planning" and caches it before computing the
 * enabled state, because havePermission reads that cached field.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.planning.PlanningAssetApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class NewPlanningUIAction extends NewAssetApplicationUIAction {

	/**
	 * Stays null when nothing is registered under "planning" or the entry has another type, and
	 * havePermission treats null as no permission.
	 */
	private PlanningAssetApplication planningApplication;

	public NewPlanningUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		AssetApplicationManager appManager = AssetApplicationManager.getInstance();
		AssetApplication app = appManager.getAssetApplication("planning");
		// instanceof is also false for null, so a missing registration leaves the field null
		// instead of throwing.
		if (app instanceof PlanningAssetApplication) {
			planningApplication = (PlanningAssetApplication) app;
		}
		setEnabled(calculateEnabledState());
	}

	@Override
	public void uiActionPerformed(ActionEvent e) {
		logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
		// Opens through a static factory, so the cached application field is not used here.
		PlanningAssetApplication.createPlanningWindow(appSession, null, false, true);
	}

	@Override
	protected boolean havePermission() {
		if (planningApplication == null) {
			return false;
		}
		// Any single planning key is enough, from full access down to read-only or one sub-area,
		// and the checks stop at the first granted key.
		return PermissionManager.getPermission(appSession, "app_planning_all")
				|| PermissionManager.getPermission(appSession, "app_planning_readonly")
				|| PermissionManager.getPermission(appSession, "app_planning_element")
				|| PermissionManager.getPermission(appSession, "app_planning_element_ad")
				|| PermissionManager.getPermission(appSession, "app_planning_element_not_ad")
				|| PermissionManager.getPermission(appSession, "app_planning_sheets")
				|| PermissionManager.getPermission(appSession, "app_planning_description");
	}
}
