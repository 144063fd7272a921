/*
 * Layout editor asset application: getInstance fetches it from the asset application manager under
 * the key layout-editor, createAssetAction builds a LayoutEditorAssetAction per request, and
 * errorCallingRenderer asks the user whether a checkin goes on after a renderer error.
 */
package com.evtator.client.javaclient.layouteditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.AbstractLayoutEditorAssetApplication;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.DialogOption;
import com.evtator.model.corpus.api.HistoryLogFunction;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

/**
 * Asset application for layout editor.
 */
public class LayoutEditorAssetApplication extends AbstractLayoutEditorAssetApplication {

	/**
	 * @return Instance of layout editor service app.
	 */
	public static LayoutEditorAssetApplication getInstance() {
		// The cast throws ClassCastException if another application type is registered under this
		// key.
		return (LayoutEditorAssetApplication) AssetApplicationManager.getInstance().getAssetApplication("layout-editor");
	}
	
	@Override
	public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID,
			HistoryLogFunction function) {
		return new LayoutEditorAssetAction(appSession, this, assetRef, actionID, function);
	}
	
	@Override
	protected void errorCallingRenderer(AssetAction assetAction, LayoutEditorModel model, Exception ex) throws Exception {
		Action action = assetAction.getAssetTransaction().getActiveAction();
		Window window = action.getOwnerWindowComponent();
		ApplicationSession appSession = action.getSession();

        // The active action is hidden during the dialogs and shown again only if the user picks
        // checkin.
        action.hide();
		ExceptionDialog.showDialogOnWindow(window, ex, "", null);
		String keyPrefix = "assetwindow-close-option-";
		DialogOption cancelOption = new DialogOption(keyPrefix + "cancel");
		DialogOption checkinOption = new DialogOption(keyPrefix + "checkin");
		// Checkin is listed first, while cancel is also the default option.
		List<DialogOption> options = Arrays.asList(checkinOption, cancelOption);
		String message = appSession.getLocalizedString("layout-editor-checkin-error-renderer-question");
		DialogOption option = DialogFactory.showOptionDialog("", message, options, cancelOption, window);
		// Closing the dialog returns null and counts as cancel; both throw UserCancelledException,
		// while returning normally is the checkin path.
		if (option == null || option == cancelOption) {
			throw new UserCancelledException(false);
		}
        action.show(500);
	}
}
