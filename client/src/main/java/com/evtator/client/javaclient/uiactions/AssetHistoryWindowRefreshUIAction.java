package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetdetail.AssetHistoryWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * This class is responsible for refreshing the history window asset history content on user invocation, e.g. via a menu item.
 */
public class AssetHistoryWindowRefreshUIAction
		extends UIAction {

	private AssetHistoryWindow historyWindow;


	public AssetHistoryWindowRefreshUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}


	/**
	 * Phase 2 init
	 */
	@Override
	public void initPhase2() {
		// Only effective inside an AssetHistoryWindow. In any other window historyWindow stays
		// null, and performing the action does nothing.
		if (getAbstractWindow() instanceof AssetHistoryWindow) {
			this.historyWindow = (AssetHistoryWindow) getAbstractWindow();
		}

		super.initPhase2();
	}


	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		if (historyWindow != null) {
			// The refresh is called with false.
			historyWindow.refresh(false);
		}
	}


}
