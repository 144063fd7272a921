/*
 * Offers one check-in command that delegates to CheckinUIAction when it is enabled and otherwise
 * to CheckinNewUIAction. The command is enabled when either delegate is. initPhase2, setComponent
 * and dispose are forwarded to both delegates before this class's own super calls.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * this class is a delegate for CheckinUIAction and CheckinNewUIAction
 */
public class CheckinOrCheckinNewUIAction extends AssetUIAction {
	
	private UIAction checkinUIAction;
	private UIAction checkinNewUIAction;

	public CheckinOrCheckinNewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		
		checkinUIAction = new CheckinUIAction(appSession, window, actionXml);
		checkinNewUIAction = new CheckinNewUIAction(appSession, window, actionXml);
		// Recomputed here because the delegates it depends on exist only after the two assignments
		// above.
		setEnabled(calculateEnabledState());
	}

	@Override
	public void initPhase2() {
		checkinUIAction.initPhase2();
		checkinNewUIAction.initPhase2();
		
		super.initPhase2();
	}
	
	@Override
	public void setComponent(DockableComponent component) {
		checkinUIAction.setComponent(component);
		checkinNewUIAction.setComponent(component);
		
		super.setComponent(component);
	}

	@Override
	public boolean calculateEnabledState() {
		// The null checks cover calls made before both delegates are assigned.
		return (checkinUIAction != null && checkinUIAction.calculateEnabledState()) || (checkinNewUIAction != null && checkinNewUIAction.calculateEnabledState());
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		// Delegates through actionPerformed, so each delegate's base handling applies; when both
		// are enabled, the regular check-in wins.
		if (checkinUIAction.calculateEnabledState()) {
			checkinUIAction.actionPerformed(event);
		} else if (checkinNewUIAction.calculateEnabledState()) {
			checkinNewUIAction.actionPerformed(event);
		}
	}	

	@Override
	public void dispose() {
		checkinUIAction.dispose();
		checkinNewUIAction.dispose();

		super.dispose();
	}
}
