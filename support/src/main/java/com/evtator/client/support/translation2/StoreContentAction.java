/*
 * Writes the edited translation content held by the model back for the current text asset. execute
 * picks one of two paths: structure editor assets are stored through IncopyEditorAssetAction, and
 * all others are sent to the server with the "translation.store-content2" RMI command. After the
 * RMI path runs, the asset reference is refreshed from the server's reply.
 */
package com.evtator.client.support.translation2;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.incopyeditor.IncopyEditorAssetAction;
import com.evtator.client.support.incopyeditor.IncopyEditorUtil;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.translation.AbstractTranslationModel;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

public class StoreContentAction extends Action {

	private final AbstractTranslationModel translationModel;
	private AssetRef currTextAssetRef;


	public StoreContentAction(AbstractTranslationModel translationModel, AssetRef currTextAssetRef) {
		super(translationModel.getAppSession());

		this.translationModel = translationModel;
		this.currTextAssetRef = currTextAssetRef;
	}

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("translation-store-content-description");
	}

	@Override
	public void execute() throws Throwable {

		// With no current text asset there is nothing to store, so the action ends without logging
		// or an error.
		if (currTextAssetRef == null)
			return;

		logger.info("Store content"); //$NON-NLS-1$

		boolean isXMLAsset = IncopyEditorAssetAction.isStructureEditorAsset(currTextAssetRef);

		if (!isXMLAsset) {
			storeRichTextContent();

		} else {
			storeXMLContent();
		}
	}

	private void storeRichTextContent() throws RMIClientCommandException {
		RMIClientCommand rmiCommand = null;
		try {
			rmiCommand = appSession.createRmiCommand("translation.store-content2"); //$NON-NLS-1$

			// CDATA is encoded in place on the model's own "content.root" element, the counterpart
			// of the decoding done when content is loaded, so the model content is changed by this
			// call.
			AXml contentAsset = translationModel.getContent().find("content.root");
			// encode CDATA
			IncopyEditorUtil.encodeCDATA(contentAsset);

			AXml cmdXml = rmiCommand.getDataSlotXml(""); //$NON-NLS-1$
			rmiCommand.setDataSlotXml("", cmdXml); //$NON-NLS-1$
			rmiCommand.setDataSlotXml("content", contentAsset); //$NON-NLS-1$

			AXml dataXml = AXml.createElement("data"); //$NON-NLS-1$
			DXml.addNamespaceDecl(dataXml);

			AXml assets = dataXml.create("assets"); //$NON-NLS-1$

			AXml textAsset = AXml.createElement("asset"); //$NON-NLS-1$

			// The id and current version sent here tell the server which asset and version the
			// content belongs to.
			textAsset.put("@id", currTextAssetRef.getAsset().getId()); //$NON-NLS-1$
			textAsset.put("@currversion", currTextAssetRef.getAsset().getCurrversion()); //$NON-NLS-1$

			assets.appendChild(textAsset);

			rmiCommand.setDataSlotXml("data", dataXml); //$NON-NLS-1$
			rmiCommand.executeSync();

			// The reply overwrites both local variables; the first element at "assets.asset" in
			// the returned data is then used to update the asset reference, so it matches the
			// state the server reports after storing.
			cmdXml = rmiCommand.getDataSlotXml(""); //$NON-NLS-1$
			dataXml = rmiCommand.getDataSlotXml("data"); //$NON-NLS-1$

			AXml assetXml = dataXml.find("assets.asset"); //$NON-NLS-1$
			currTextAssetRef.updateFromXml(assetXml);
		} finally {
			if (rmiCommand != null)
				rmiCommand.release();
		}
	}

	private void storeXMLContent() throws Throwable {
		// Expects the model content to hold a "content" element whose first child element in turn
		// contains a "content" element; that innermost element is what gets stored.
		AXml content = translationModel.getContent().find("content").getFirstChildElement().find("content");
		IncopyEditorAssetAction.storeStructureContent(content, currTextAssetRef, logger);
	}
}
