/*
 * Combines a normal check-out action and a read-only check-out action behind one command. The
 * normal check-out is preferred, and the read-only one is used only when the user preference
 * application@check-out-readonly-on-doubleclick-allowed is set; it defaults to false. initPhase2
 * and setComponent are forwarded to both delegates before this class's own super calls, so all
 * three share the same component.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * this class is a delegate for CheckoutUIAction and CheckoutReadonlyUIAction
 */
public class CheckOutOrCheckOutReadonlyUIAction extends UIAction {
	
	private UIAction checkOutUIAction;
	private UIAction checkOutReadonlyUIAction;
	private boolean  useReadOnlyFallback;
	
	public CheckOutOrCheckOutReadonlyUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		
		checkOutUIAction = new CheckoutUIAction(appSession, window, actionXml);
		checkOutReadonlyUIAction = new CheckoutReadonlyUIAction(appSession, window, actionXml);
		
		// Read once in the constructor, so a later change to the preference has no effect on an
		// existing instance.
		useReadOnlyFallback = appSession.getUserPreferences().getXml().getBoolean("application@check-out-readonly-on-doubleclick-allowed", false);
	}
	
	@Override
	public void initPhase2() {
		checkOutUIAction.initPhase2();
		checkOutReadonlyUIAction.initPhase2();
		
		super.initPhase2();
	}
	
	@Override
	public void setComponent(DockableComponent component) {
		checkOutUIAction.setComponent(component);
		checkOutReadonlyUIAction.setComponent(component);
		
		super.setComponent(component);
	}
	
	@Override
	public boolean calculateEnabledState() {
		// Enabled when check-out is possible, or when the fallback is allowed and a read-only
		// check-out is possible.
		return (checkOutUIAction != null && checkOutUIAction.calculateEnabledState()) 
			|| (useReadOnlyFallback && checkOutReadonlyUIAction != null && checkOutReadonlyUIAction.calculateEnabledState());
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		UIAction delegateTo = null;
		// The same priority as the enabled check: normal check-out wins whenever both delegates
		// are enabled.
		if (checkOutUIAction != null && checkOutUIAction.calculateEnabledState()) {
			delegateTo = checkOutUIAction;
		}
		else if (useReadOnlyFallback && checkOutReadonlyUIAction != null && checkOutReadonlyUIAction.calculateEnabledState()) {
			delegateTo = checkOutReadonlyUIAction;
		}
		
		if (delegateTo != null) {
			// The delegate's uiActionPerformed is called directly, wrapped in its own action
			// context set before and cleared after.
			delegateTo.setActionContext();
			delegateTo.uiActionPerformed(event);
			delegateTo.clearActionContext();
		}
	}	
}
