package com.evtator.client.support.translation2;

import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.applet.misc.TaskProgress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.DelegateAssetAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;

/**
 * Extends {@link DelegateAssetAction} for checkout, checkin, checkout local etc. in order to
 * differentiate translation assets.
 *
 **/
public class Translation2AssetAction extends DelegateAssetAction {

	private Translation2Controller translationController;
	/**
	 * Creates the asset action without a history log function.
	 * @param appSession environment
	 * @param translationController used for editor specific logic and asset action delegation
	 * @param assetRef the asset this action is for
	 * @param actionID the asset action id
	 * @param delegate the delegate asset action
	 */
	public Translation2AssetAction(ApplicationSession appSession, Translation2Controller translationController, AssetRef assetRef, int actionID, AssetAction delegate) {
		// Passing a null history function leaves that choice to DelegateAssetAction.
		this(appSession, translationController, assetRef, actionID, null, delegate);
	}

	public Translation2AssetAction(ApplicationSession appSession, Translation2Controller translationController, AssetRef assetRef, int actionID, HistoryLogFunction function, AssetAction delegate) {
		// use default from translationController if given
		super(appSession, assetApplication(translationController, delegate), assetRef, actionID, function, delegate);
		this.translationController = translationController;
	}


	private static AssetApplication assetApplication(Translation2Controller translationController, AssetAction delegate) {
        // Without a controller the delegate's application is used, so a null controller requires a
        // non-null delegate.
        return translationController == null ? delegate.getAssetApplication() : translationController.getAssetApplication();
    }


	@Override
	public void cmdCheckin(int cmdState) throws Exception {
		logger.fine("TranslationAssetAction.cmdCheckin cmdState=" + getStateAsString(cmdState)); //$NON-NLS-1$
		// With no controller the whole check-in is handed to the delegate.
		if (translationController == null) {
			delegate.cmdCheckin(cmdState);
			return;
		}

		Asset asset = assetRef.getAsset();
		Translation2Model model = translationController.getModel();
		if (model != null) {
			AssetRef checkedOutTextAssetRef = model.getCheckedOutTextAssetRef();
			// The selected text stands in only when it is checked out by the current user. This
			// choice decides whether the state 6 check-in closes the editor.
			if (checkedOutTextAssetRef == null && model.getSelectedTextAssetRef() != null) {
				// fall back to the selected text asset if it is checked out by the current user
				if (model.getSelectedTextAssetRef().getAsset().isCheckedout() && model.getSelectedTextAssetRef().getAsset().getCheckedOutBy() == appSession.getUserID()){
					checkedOutTextAssetRef = model.getSelectedTextAssetRef();
				}
			}

			switch (cmdState) {
			case 1: {
				// keepOpen is read before storing and preview generation, then set again
				// afterwards, so those steps cannot change it.
				boolean keepOpen = assetRef.getAsset().isKeepOpen();

				translationController.updateContent();
				// storing and preview generation run without progress feedback
				TaskProgress progress = new DummyTaskProgress();
				try {
					model.storeContent(assetRef, progress);
				} catch (Throwable t) {
					throw new Exception(t);
				}

				if (model.forcePreviewOnCheckin() || model.checkNoOversetOnCheckin() ) {
					// generate a preview for the asset content so that further checks like "no overset" are possible.
					if (model.getLayoutAssetRef() != null) {
						try {
							model.generateTextPreview(assetRef, false, true, progress);

							translationController.handlePreviewGenerationResult(null);

							if (model.checkNoOversetOnCheckin() && Translation2Util.hasOverset(model)) {
								// ask user whether to cancel the check-in or not
								ActionData data = new ActionData();
								String title = appSession.getLocalizedString("confirm"); //$NON-NLS-1$
								String message = appSession.getLocalizedString("translation-warning-overset"); //$NON-NLS-1$
								data.setConfirmDialog(title, message);
								// The transaction pauses to show the confirm dialog; cancelling
								// throws UserCancelledException, which the next catch rethrows
								// unwrapped.
								data = assetTransaction.pauseAction(data);
								if (data.isCanceled())
									throw new UserCancelledException();
							}
						} catch (UserCancelledException e) {
							throw e;
						} catch (Throwable e) {
							// hide the transaction while the controller reports the error
							getAssetTransaction().hide();
							translationController.handlePreviewGenerationResult(e);
							getAssetTransaction().show();
							throw new MessageException("translation-error-create-preview", e.getMessage());
						}
					}
				}

				asset.setKeepOpen(keepOpen);

				Asset r = assetRef.getAsset();
				// The content version is set from version 1 of the asset, as the model defines it.
				r.setContentVersion(r.getVersion(1));

				// update the variant relation to the original
				model.updateVariantRel(assetRef);

				asset.setAssetManagerCmd("checkin");
				break;
			}

			case 3:
				asset.setAssetManagerCmd("checkin");
				// Remove all storages except the master so that they are reloaded at next checkout.
				for (StorageItem storage : asset.getAll(StorageItem.class)) {
					if (!"master".equals(storage.getKey())) {
						storage.delete();
					}
				}
				break;

			case 6:
				if (asset.isKeepOpen()) {
					delegate.writeLocalInfoFile(assetRef);
				} else {
					delegate.removeLocalAssetFolder(assetRef);
				}
				AssetRef selectedTextAssetRef = model.getSelectedTextAssetRef();
				// The editor closes only when the checked-in asset is the selected text that was
				// checked out and the asset is not kept open.
				boolean doClose = selectedTextAssetRef != null && selectedTextAssetRef.equals(checkedOutTextAssetRef) && !assetRef.getAsset().isKeepOpen();
				translationController.handleCheckin(assetRef, doClose, asset.isKeepOpen());
				break;

			default:
			}
		}
	}

	@Override
	public void cmdCheckinNew(int cmdState) throws Exception {
		logger.fine("TranslationAssetAction.cmdCheckinNew cmdState=" + getStateAsString(cmdState)); //$NON-NLS-1$
		throw new UnsupportedOperationException("CheckinNew not supported");
	}

	@Override
	public void cmdCheckout(int cmdState) throws Exception {
		logger.fine("TranslationAssetAction.cmdCheckout cmdState=" + getStateAsString(cmdState)); //$NON-NLS-1$
		// Checkout through an "open with" action leaves all checkout states to other code.
		if (translationController == null || translationController.isOpenWithAction()) {
			return;
		}

		Asset asset = assetRef.getAsset();
		switch (cmdState) {
		case 3:
			asset.setAssetManagerCmd("checkout");
			break;

		case 5:
			// State 5 records this application as the checked-out application of the asset.
			assetRef.getAsset().setCheckedOutApplication(getAssetApplication().getID());
			break;

		case 6:
			delegate.writeLocalInfoFile(assetRef);
			translationController.getModel().setCheckedOutTextAssetRef(assetRef);
			translationController.handleCheckOut(assetRef);
			break;

		case 7:
			delegate.removeLocalAssetFolder(assetRef);
			break;
		}
	}

	@Override
	public void cmdCheckoutAbort(int cmdState) throws Exception {
		logger.fine("TranslationAssetAction.cmdCheckoutAbort cmdState=" + getStateAsString(cmdState)); //$NON-NLS-1$
		delegate.cmdCheckoutAbort(cmdState);
		// The delegate always runs first, even when there is no controller.
		if (translationController == null) return;

		Translation2Model model = translationController.getModel();
		if (cmdState == 5 && model != null) {
			model.clearTextBoxPreviewMap();
		}
		if (cmdState == 6 && model != null)
			translationController.handleCheckoutAbort();

	}

	@Override
	public void cmdCheckoutLocal(int cmdState) throws Exception {
		logger.fine("cmdCheckoutLocal " + assetRef + ", cmdState=" + getStateAsString(cmdState)); //$NON-NLS-1$ //$NON-NLS-2$

		if (translationController == null) {
			throw new UnsupportedOperationException("Use 'open with' action instead");
		}

		switch (cmdState) {

		case 3:
			// If no connection is available, try to get local info file
			if (!appSession.isOnline()) {
				if (!delegate.readLocalInfoFile(assetRef))
					throw new DetailedException("Can't read local info file of asset "+assetRef); //$NON-NLS-1$
			}
			break;

		case 6:
			translationController.checkoutTextAsset(assetRef);
			break;

		default:
		}
	}

	@Override
	public void cmdCheckoutReadonly(int cmdState) throws Exception {
		logger.fine("TranslationAssetAction.cmdCheckoutReadonly cmdState=" + getStateAsString(cmdState)); //$NON-NLS-1$
		throw new UnsupportedOperationException("Check out read only not supported!");
	}


	/**
	 * Task progress used when preview generation is done during check in.
	 *
	 **/
	private static class DummyTaskProgress implements TaskProgress {

		@Override
		public boolean isCanceled() {
			return false;
		}

		@Override
		public void taskProgress(String message, float value) {
		}

		@Override
		public void taskWarning(String message) {
		}
	}

}
