package com.evtator.client.javaclient.layouteditor.actions;

import com.evtator.client.javaclient.contenteditor.ContentEditorAssetApplication;
import com.evtator.client.javaclient.incopyeditor.IncopyEditorAssetApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.incopyeditor.IncopyEditorAssetAction;
import com.evtator.client.support.layouteditor.actions.LayoutEditorAction;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Placement;

/**
 * Check out and open the Content or InCopy Editor for a single box.
 */
public class EditTextAction extends LayoutEditorAction
{
    private Box targetBox;

    private Document document;

    public EditTextAction(ApplicationSession appSession, LayoutEditorModel model, Box targetBox)
    {
        super(appSession, model);
        this.targetBox = targetBox;
    }

    @Override
    public String getDescription()
    {
        return appSession.getLocalizedString("placeholder-planning-action-edit-text");
    }

    /**
     * Fails fast on a read-only model; otherwise checks the target box, chooses an editor only
     * when the text asset is not yet checked out, and hands a checkout action to the next step.
     */
    protected void execute() throws UserCancelledException, Throwable
    {
        if (model.isReadonly())
            throw new IllegalStateException(this.getClass().getName() + " called on readonly model");

        AssetRef textAsset;
        Placement placement;
        AssetApplication assetApp;

        document = model.getDocument();
        // The box passed to the constructor may be stale, so it is looked up again in the current
        // document; if it is no longer there the action quietly does nothing.
        targetBox = document.findComponent(targetBox); // Try to find in current Document
        if (targetBox == null)
            return;
        // Must be text box
        if (!targetBox.isTextBox())
            throw new Exception("Attempt to edit text on non text box: " + targetBox);
        // Use the first box of the text chain
        targetBox = targetBox.getFirstTextBox();
        // The placement is checked on the first box of the chain, not on the box that was clicked,
        // because the whole chain is edited through its first box.
        if (!targetBox.hasPlacement())
            throw new Exception("Attempt to edit text on empty box: " + targetBox);

        placement = targetBox.getPlacement();
        assert placement != null;
        // Now we have boxes with text assets to be checked out
        textAsset = targetBox.getPlacedAsset();
        if (textAsset == null)
            throw new IllegalStateException("Placed text asset not found in data model for box: " + targetBox);

        //
        // Find out which application has sufficient rights to open the asset
        //
        assetApp = null;
        // An asset that is already checked out skips editor selection and the permission checks,
        // so assetApp stays null in the checkout call.
        if (!textAsset.getAsset().isCheckedout())
        {
            //
            // Only when asset is not yet checked out we have some work to do here.
            //

            if ("incopy".equals(textAsset.getAsset().getApplication()))
            {
                // InCopy text assets can be opened either with Content Editor or InCopy Editor, depending on user preferences
                String openWithAssetApplication = model.getPreferences().getOpenInCopyTextWith();
                // A null preference falls through to the Content Editor and InCopy checks below.
                if (openWithAssetApplication != null)
                    assetApp = AssetApplicationManager.getInstance().getAssetApplication2(openWithAssetApplication);
            }

            // The order decides precedence: the user's InCopy preference first, then the Content
            // Editor, then the InCopy Editor.
            if (assetApp == null && ContentEditorAssetApplication.canHandleAsset(textAsset.getAsset()))
                assetApp = ContentEditorAssetApplication.getInstance();

            if (assetApp == null && IncopyEditorAssetAction.canHandleAsset(textAsset.getAsset()))
                assetApp = IncopyEditorAssetApplication.getInstance();

            if (assetApp == null)
                throw new IllegalStateException("Text asset " + textAsset.getDisplayName() + " cannot be opened with Content or InCopy Editor");

            // Both permission checks run only after an editor was chosen, and either failure
            // aborts before any checkout.
            if (!assetApp.hasPermission(textAsset))
                throw new SecurityException("no permission to use asset application \"" + assetApp + "\"");

            if (!AssetPermissionManager.getPermissionCheckout(textAsset))
                throw new SecurityException("no permission to checkout the text asset");
        }

        // The false flag and the chosen application are passed through unchanged; a single asset
        // is wrapped in a one-element array.
        CheckoutAction action = CheckoutAction.createInstance(appSession, new AssetRef[] { textAsset }, false, assetApp);

        executeNextEx(action);
    }
}
