/*
 * A generic open-with action configured from its action XML: a target asset application, a
 * permission key, an optional asset-type prefix and mime-type list, and a read-only flag.
 * calculateEnabledState runs the current selection through session, permission, state, storage and
 * application-specific checks. uiActionPerformed turns the selection into a checkout or read-only
 * checkout action and starts it through prepareAsync. Subclasses reuse the protected fields and
 * the two-argument calculateEnabledState to change the filters or the perform step.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.TextUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.control.CheckoutReadonlyAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

public class OpenWithUIAction extends AssetUIAction {

	private static final long serialVersionUID = -6998707360245866846L;

	/**
	 * Application id for which extra master mime type exclusions apply in calculateEnabledState.
	 */
	private static final String PICTURE_EDITOR = "pictureeditor";

	/**
	 * Action key that triggers the single-variant rule when enabling and the extra window option
	 * on writable checkout.
	 */
	private static final String TRANSLATION4ACTIONKEY = "asset-translation4";
	private static final String TRANSLATION4WINDOWKEY = "translation4-window";
	
	/**
	 * Read from the readonly attribute, default false; it chooses read-only checkout over writable
	 * checkout in uiActionPerformed.
	 */
	protected final boolean readOnly;
	protected String applicationId;
	protected String permissionKey;
	protected AssetApplication assetApplication;
	protected String assetType;
	protected List<String> mimeTypes;
	/**
	 * True only when the action XML has no application id, and then option 2 is set to false on
	 * the checkout action.
	 */
	protected boolean onlyCheckout;
	/**
	 * Also turned on by the constructor when mime types are configured, and by subclasses; it
	 * makes each asset need a "master" storage item.
	 */
	protected boolean needMasterStorage = false;

	public OpenWithUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		readOnly = actionXml.getAttrBoolean("readonly", false);
		applicationId = actionXml.getEx("@application-id");
		permissionKey = actionXml.getEx("@permission-key");
		// The empty default makes the prefix test pass for every type, since startsWith("") is
		// always true.
		assetType = actionXml.get("@asset-type", "");
		// An empty application id selects the default asset application and marks the action as
		// checkout only.
		if (applicationId.length() > 0) {
			assetApplication = AssetApplicationManager.getInstance().getAssetApplication(applicationId);
		} else {
			onlyCheckout = true;
			assetApplication = AssetApplicationManager.getInstance().getDefaultAssetApplication();
		}
		// The mimetype attribute is split at commas, and a null or empty result leaves
		// needMasterStorage as it was.
		mimeTypes = TextUtil.split(actionXml.get("@mimetype", ""), ",", "\\");
		if (mimeTypes != null && !mimeTypes.isEmpty()) {
			needMasterStorage = true;
		}
	}

	@Override
	public boolean calculateEnabledState() {
		// Uses the configured filters, while subclasses may call the two-argument form with other
		// values, for example null to skip the type test.
		return calculateEnabledState(assetType, mimeTypes);
	}

	/**
	 * Returns true only if the selection passes every gate in order: conditions on the selection,
	 * session and window, then per-asset type, state, master storage and picture-editor checks,
	 * then the translation4 rule. A null assetType skips the prefix test, and a null or empty
	 * mimeTypes skips the mime test, though needMasterStorage still demands a master item.
	 */
	protected boolean calculateEnabledState(String assetType, Collection<String> mimeTypes) {
		// An empty permission key counts as granted, and checkout permission is tested for the
		// whole selection against the configured application.
		if (getAssetSelection() != null
		    && getAssetSelection().isEnabled()
		    && getAssetSelection().isOnline()
		    && !isLocked()
			&& !getAssetSelection().isEmpty()
		    && (permissionKey.length() != 0 ? check(PermissionManager.getPermission(appSession, permissionKey), "no permission {0}", permissionKey) : true)
		    && check(AssetPermissionManager.getPermissionCheckout(getAssetSelection().getAssets(), assetApplication), "No permission for checkout")
		    && !window.isReadOnly()) {
			AssetRef[] assets = getAssetSelection().getAssets();
			for (int i = 0; i < assets.length; i++) {
				Asset asset = assets[i].getAsset();
				if (assetType != null) {
				    // A prefix test, not an exact match: with assetType "text", a type "textfile"
				    // also passes.
				    boolean c = check(asset.getType().startsWith(assetType), "Unsupported asset type: {0}", asset.getType());
				    if (!c) {
				    	return false;
				    }
				}
				AssetBase.AssetState state = asset.getState();
				// A non-available asset passes only if it is checked out by this user with this
				// same application id and its local info file exists; any other state disables.
				if (state != AssetBase.AssetState.AVAILABLE) {
					boolean c = check(state == AssetBase.AssetState.CHECKED_OUT, "Asset state: {0}", state)
								&& check(asset.getCheckedOutBy() == appSession.getUserID(), "Asset checked out by user")
								&& check(applicationId.equals(asset.getCheckedOutApplication()), "Asset checked out with content editor")
								&& check(assetManager.existsLocalInfoFile(asset), "Local info file exists");
					if (!c) {
						return false;
					}
				}
				if (needMasterStorage) {
					// For example, mimeTypes ["image/jpeg"] with a master of "image/png" disables
					// the action.
					StorageItem masterStorageItem = asset.struct().getStorageItem("master");
					boolean c = check(masterStorageItem != null, "Has master storage");
					if (!c) {
						return false;
					}
					// Already guaranteed by the early return above.
					assert masterStorageItem != null;
					if (mimeTypes != null && mimeTypes.size() > 0) {
						c = check(mimeTypes.contains(masterStorageItem.getMimetype()), "Unsupported mimetype: {0}", masterStorageItem.getMimetype());
						if (!c) {
							return false;
						}
					}
				}
				
				// Picture editor: reject master mime types it cannot open
				if (PICTURE_EDITOR.equals(applicationId)) {
				    // Applies whether or not needMasterStorage is set: the picture editor always
				    // needs a master item, and any of the six listed types disables it.
				    StorageItem masterStorageItem = asset.struct().getStorageItem("master");
				    if (masterStorageItem == null) {
				        return false;
				    }
				    String masterMime = masterStorageItem.getMimetype();
				    if ("application/pdf".equals(masterMime) ||
                        "application/postscript".equals(masterMime) ||
                        "image/gif".equals(masterMime) ||
                        "image/svg+xml".equals(masterMime) ||
                        "application/vnd.adobe.illustrator".equals(masterMime) ||
                        "application/illustrator".equals(masterMime)) {
                        return false;
                    }
				}
			}
			
			// Exception for "Translation4" context menu
			if (getActionKey().equals(TRANSLATION4ACTIONKEY)) {
				// A multi-selection disables this key even when every asset passed the checks
				// above.
				if (assets.length != 1) {
					return false;
				}
				// asset has to have a parent-relation of type "variant"
				if (!assets[0].struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT).exists()) {
					return false;
				}
			}
			
			return true;
		}
		return false;
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		logger.log(Level.INFO, "Open with (applicationId: {0})", applicationId);
		// The selection is read at perform time, and an empty array returns without any action.
		AssetRef[] assets = getAssetSelection().getAssets();
		if (assets.length == 0) {
		    return;
		}
		// The same permission rule as enabling applies: an empty key counts as granted, and a
		// locked action does nothing.
		if ((permissionKey.length() == 0 || PermissionManager.getPermission(appSession, permissionKey)) && !isLocked()) {
			// A checkout permission denial at perform time returns silently.
			if (!AssetPermissionManager.getPermissionCheckout(getAssetSelection().getAssets(), assetApplication)) {
			    return;
			}
			Action action;
			if (readOnly) {
				CheckoutReadonlyAction checkoutReadonlyAction = CheckoutReadonlyAction.createInstance(appSession, assets, false, assetApplication);
				action = checkoutReadonlyAction;
				// Only when no application id was configured; the writable branch does the same.
				if (onlyCheckout) {
				    checkoutReadonlyAction.setAssetActionOption(2, false);
				}
			} else {
			    // Only writable checkout tests for the local folder, and read-only checkout skips
			    // it.
			    if (!assetManager.existsLocalFolder()) {
			        return;
			    }
		        CheckoutAction checkoutAction = CheckoutAction.createInstance(appSession, assets, false, assetApplication);
				action = checkoutAction;
				if (onlyCheckout) {
	                checkoutAction.setAssetActionOption(2, false);
				}
				// Exception for "Translation4" context menu
				if (getActionKey().equals(TRANSLATION4ACTIONKEY)) {
					// Set only on writable checkouts, so a read-only translation4 action checks
					// out without this option.
					checkoutAction.setAssetActionOption(23, TRANSLATION4WINDOWKEY);
				}
			}
			// One start call covers both branches, with the checkout run through prepareAsync.
			prepareAsync(action).start();
		}
	}

}
