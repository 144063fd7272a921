/*
 * Check Out button for the translation dialog. The constructor redirects the inherited checkout to
 * the translation asset application. initPhase2 looks up the translation component and subscribes
 * to its model. Every model notification recalculates the enabled state through invokeOnEDT.
 * dispose removes the subscription, so the model stops referencing the action.
 */
package com.evtator.client.javaclient.translation.uiactions;

import com.evtator.client.javaclient.translation.TranslationAssetApplication;
import com.evtator.client.javaclient.translation.TranslationComponent;
import com.evtator.client.javaclient.uiactions.CheckoutUIAction;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.util.Observable;
import java.util.Observer;

/**
 * Action for button &quote;Check Out&quote; in translation dialog.
 */

public class TranslationCheckoutUIAction extends CheckoutUIAction implements Observer {
	
	protected TranslationComponent component;
	
	/**
	 * CTor.
	 * 
	 * @param appSession
	 * @param window
	 * @param actionXml
	 */
	public TranslationCheckoutUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		
		super(appSession, window, actionXml);
		
		// This is set in the constructor, so forcedAssetApplication is in place before initPhase2
		// or any run of the inherited checkout.
		this.forcedAssetApplication = TranslationAssetApplication.getInstance();
		
	}
	
	/** Init component and add as observer. */
	public void initPhase2() {
		
		super.initPhase2();
		
		this.component = this.window.getDockableComponentsController().getComponentByClass(TranslationComponent.class);
		// The subscription depends on finding the component; otherwise the enabled state is only
		// what the superclass computes on its own.
		if (this.component != null) this.component.getModel().addObserver(this);
	}

	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable o, Object arg) {
		
		CSSwingUtilities.invokeOnEDT(new Runnable() { // this executing is observed.
			
			public void run() {
				
				// The enabled rule itself is inherited, because this class does not override
				// calculateEnabledState.
				TranslationCheckoutUIAction.this.setEnabled(TranslationCheckoutUIAction.this.calculateEnabledState());
				
			}
			
		});
		
	}
	
	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.uiactions.CheckoutUIAction#dispose()
	 */
	public void dispose() {
		super.dispose();
		if (this.component != null) {
			// This is guarded by the same null check as registration, so a window without the
			// component is disposed without error.
			this.component.getModel().deleteObserver(this);
		}
	}
	
}
