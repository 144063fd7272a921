package com.evtator.client.javaclient.translation.uiactions;

import com.evtator.client.javaclient.translation.TranslationComponent;
import com.evtator.client.javaclient.uiactions.SaveVersionUIAction;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.util.Observable;
import java.util.Observer;

/**
 * Action for button &quote;Save Version&quote; in translation dialog.
 */

public class TranslationSaveVersionUIAction extends SaveVersionUIAction implements Observer {
	
	private TranslationComponent component;

	/**
	 * CTor.
	 * 
	 * @param appSession
	 * @param window
	 * @param actionXml
	 */
	public TranslationSaveVersionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		
		super(appSession, window, actionXml);
		
	}
	
	/** Get component and add this as observer. */
	public void initPhase2() {
		
		super.initPhase2();
		
		this.component = this.window.getDockableComponentsController().getComponentByClass(TranslationComponent.class);
		// Without this registration the button would not react when a text asset is checked out or
		// checked in.
		if (this.component != null) this.component.getModel().addObserver(this);
	}

	/**
	 * Enabled only while a text asset is checked out.
	 */
	public boolean calculateEnabledState() {
		
		// The base class rules still apply; on top of them, a missing component or no checked-out
		// text asset disables the action.
		return super.calculateEnabledState() && (this.component != null) && (this.component.getModel()
				.getCheckedOutTextAssetRef() != null);
	}


	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable o, Object arg) {

		// Observer callbacks may arrive off the Swing thread, so the enabled state is recalculated
		// and set on the EDT.
		CSSwingUtilities.invokeOnEDT(new Runnable() { // this executing is observed, sync is feasible

			public void run() {
				
				TranslationSaveVersionUIAction.this.setEnabled(TranslationSaveVersionUIAction.this
						.calculateEnabledState());
				
			}
			
		});
		
	}
	
	/* (non-Javadoc)
	 * @see com.evtator.client.javaclient.uiactions.SaveVersionUIAction#dispose()
	 */
	public void dispose() {
		super.dispose();
		if (this.component != null) {
			// Unregisters so a disposed action stops receiving model updates.
			this.component.getModel().deleteObserver(this);
		}
	}
	
}
