/*
 * Creates a new text asset with the given name, checks it in, then points the given structure node
 * at it and checks it out for editing. execute runs as an asynchronous UI action, and the check-in
 * happens synchronously inside it. Only when the temporary asset ref then carries a positive id
 * are the node update and the checkout posted to the Swing event thread.
 */
package com.evtator.client.javaclient.contenteditor.assetplacements;

import com.evtator.client.javaclient.contenteditor.ContentEditorAssetApplication;
import com.evtator.client.javaclient.uiactions.NewAssetUIAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.contenteditor.AssetRelSupport;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.DefaultProgressDialog;
import com.evtator.model.corpus.impl.Asset;

import javax.swing.SwingUtilities;

/**
 * Action creating a new text asset and referencing it from the given node.
 *
 */
class CreateAssetAction extends AsyncUIAction {

	private final StructuredDocument document;
	private final StructureNode node;
	private final String assetName;
	private final AppWindow window;

	public CreateAssetAction(StructuredDocument document, StructureNode node, String assetName, AppWindow window) {
		super(window, "");
		this.document = document;
		this.node = node;
		this.assetName = assetName;
		this.window = window;
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		String assetType = Asset.AssetType.TEXT.getDBValue();
		// The temp asset belongs to the content editor application, the session's database and the
		// current user, with TEXT as its type.
		AssetRef tmpAssetRef = AssetFactory.createTempAsset(ContentEditorAssetApplication.getInstance().getID(),
				appSession.getDatabaseName(), assetType, null, appSession.getUserID());
		tmpAssetRef.getAsset().setName(assetName);
		AssetRef[] tempAssetRefs = new AssetRef[] { tmpAssetRef };

		// Check in new asset
		NewAssetUIAction.checkinNewAssetSync(this, appSession, tempAssetRefs, true, window, null, null, null);
		final long assetId = tmpAssetRef.getId();
		// With an id of zero or less the node is left unchanged and no checkout happens.
		if (assetId > 0) {
			// The node reference and the checkout are posted to the Swing event thread.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					// Set the reference to the new asset on the node
					CustomContentHandler.ChildAssetInfo cai = new CustomContentHandler.ChildAssetInfo(assetId, tmpAssetRef.getVersion(), null, null);
					AssetRelSupport.setRefAssetId(document, node, cai);

					// Checkout the asset so that it can be edited
					AssetRef[] checkoutAssets = new AssetRef[] { tmpAssetRef };
					// Checkout reports progress in a dialog over this window and notifies the
					// window's default action state listener.
					Action action = CheckoutAction.createInstance(appSession, checkoutAssets, false,
							ContentEditorAssetApplication.getInstance());
					Progress progressListener = new DefaultProgressDialog(appSession, window.getWindowComponent(),
							action.getDescription(), null);
					ActionManager.execute(action, progressListener, window.getDefaultActionStateListener());
				}

			});
		}
	}
}
