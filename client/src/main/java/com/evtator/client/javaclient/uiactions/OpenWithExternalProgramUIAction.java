/*
 * An open-with action that checks out the selected assets and passes a bundle identifier read from
 * the action XML as option 22 on the checkout. Enabling is inherited from OpenWithUIAction. The
 * perform step follows the base one but always sets the bundle identifier instead of the
 * only-checkout and translation options.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.control.CheckoutReadonlyAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

public class OpenWithExternalProgramUIAction extends OpenWithUIAction {
	
	private String bundleIdentifier;

	public OpenWithExternalProgramUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		// Read from the bundle-identifier attribute once, at construction, and reused for every
		// invocation.
		bundleIdentifier = actionXml.getEx("@bundle-identifier");
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		logger.log(Level.INFO, "Open with (bundle identifier: {0})", bundleIdentifier);
		AssetRef[] assets = getAssetSelection().getAssets();
		if (assets.length == 0) {
		    return;
		}
		// Unlike the base class, an empty permission key gets no shortcut here, and the lookup is
		// always made with the configured key.
		if (PermissionManager.getPermission(appSession, permissionKey) && !isLocked()) {
			// Checkout permission is checked again at perform time, and a denial ends the action
			// without a message.
			if (!AssetPermissionManager.getPermissionCheckout(getAssetSelection().getAssets(), assetApplication)) {
			    return;
			}
			Action action;
			if (readOnly) {
				CheckoutReadonlyAction checkoutReadonlyAction = CheckoutReadonlyAction.createInstance(appSession, assets, false, assetApplication);
				action = checkoutReadonlyAction;

				checkoutReadonlyAction.setAssetActionOption(22, bundleIdentifier);
			} else {
			    // A writable checkout needs the local folder, and without it the action ends
			    // silently.
			    if (!assetManager.existsLocalFolder()) {
			        return;
			    }
	            CheckoutAction checkoutAction = CheckoutAction.createInstance(appSession, assets, false, assetApplication);
				action = checkoutAction;
				checkoutAction.setAssetActionOption(22, bundleIdentifier);
			}
			// Both branches meet here, so one start call covers read-only and writable checkouts.
			prepareAsync(action).start();
		}
	}
}
