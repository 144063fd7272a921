/*
 * Check In button for the translation dialog. Check-in behaviour and the enabled rules come from
 * CheckinUIAction; this class only keeps the enabled state in step with the translation model.
 * initPhase2 finds the translation component and subscribes to its model. Each notification
 * reschedules the enabled calculation through invokeOnEDT, and dispose unsubscribes.
 */
package com.evtator.client.javaclient.translation.uiactions;

import com.evtator.client.javaclient.translation.TranslationComponent;
import com.evtator.client.javaclient.uiactions.CheckinUIAction;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.util.Observable;
import java.util.Observer;

/**
 * Action for button &quote;Check In&quote; in translation dialog.
 */

public class TranslationCheckinUIAction extends CheckinUIAction implements Observer {
	
	protected TranslationComponent component;
	
	/**
	 * CTor.
	 * 
	 * @param appSession
	 * @param window
	 * @param actionXml
	 */
	public TranslationCheckinUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		
		super(appSession, window, actionXml);
		
	}
	
	/** Init component and add as observer. */
	public void initPhase2() {
		
		super.initPhase2();
		
		this.component = this.window.getDockableComponentsController().getComponentByClass(TranslationComponent.class);
		// Without a translation component the action never subscribes, so model changes do not
		// update its enabled state.
		if (this.component != null) this.component.getModel().addObserver(this);
	}

	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable o, Object arg) {
		
		// The recalculation is handed to invokeOnEDT instead of running on the notifying thread,
		// because setEnabled changes Swing state.
		CSSwingUtilities.invokeOnEDT(new Runnable() { // this executing is observed.

			public void run() {
				
				TranslationCheckinUIAction.this.setEnabled(TranslationCheckinUIAction.this.calculateEnabledState());
				
			}
			
		});
		
	}

	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.uiactions.CheckinUIAction#dispose()
	 */
	public void dispose() {
		super.dispose();
		if (this.component != null) {
			// Removing the observer stops the model from calling a disposed action; the qualified
			// this is the same object as plain this.
			this.component.getModel().deleteObserver(TranslationCheckinUIAction.this);
		}
	}

}
