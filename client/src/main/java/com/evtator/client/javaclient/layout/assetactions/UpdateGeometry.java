/*
 * Runs a staged geometry update for a single asset's layout document. Prepare opens and registers
 * the document, refreshes it from its master when the asset has a client auto variant parent, and
 * then calls UpdateGeometryUtil.updateGeometry. Commit saves the document that prepare left in the
 * inherited layoutDocument field and refreshes the selection, and rollback hands off to the layout
 * application. Prepare must come before commit, which returns at once when no document was stored.
 */
package com.evtator.client.javaclient.layout.assetactions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetAction;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.UpdateGeometryUtil;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.CheckL;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetRel;

/**
 * Update the geometry of the asset
 */
public class UpdateGeometry extends LayoutAssetAction
{
	public UpdateGeometry(ApplicationSession appSession, LayoutApplication layoutApplication, AssetApplication assetApplication, AssetRef assetRef,
		int actionID, HistoryLogFunction function)
	{
		super(appSession, layoutApplication, assetApplication, assetRef, actionID, function);
	}

	protected void executeLayoutAction(int cmdState) throws Exception
	{
		Asset asset = assetRef.getAsset();

		switch (cmdState)
		{
		case 3:
			// prepare
			setProgressToLayoutExecute();
			layoutDocument = assetUpdateGeometryPrepare(assetRef);

			// set asset manager command to update
			asset.setAssetManagerCmd("update");
			break;

		case 6:
			// commit
			setProgressToLayoutExecute();
			// The document stored by prepare is cast back to a PageBasedDocument for the save.
			assetUpdateGeometryCommit(PageBasedDocument.cast(layoutDocument));
			assetManager.writeLocalInfoFile(assetRef);
			break;

		case 7:
			// rollback
			getLayoutApplication().rollbackDocuments();
			break;

		}

	}

	/**
	 * Prepare the geometry update of the asset's document.
	 */
	protected PageBasedDocument assetUpdateGeometryPrepare(AssetRef assetRef) throws LayoutException, UserCancelledException
	{
		// logging
		logger.info("assetUpdateGeometryPrepare [asset=" + assetRef + "] - start");

		// LayoutException and UserCancelledException pass through unchanged, and any other
		// Throwable is wrapped in a LayoutException, so callers only ever see the two declared
		// types.
		try
		{
			// make sure in online mode
			online();

			// open document
			LayoutApplication.OpenDocumentResult openResult = openDocument(null, assetRef);
			PageBasedDocument document = PageBasedDocument.cast(openResult.document);


			// Only an already open document is saved before it is registered for restore.
			if (openResult.wasOpen)
			{
				saveDocument(document, null, true, false);
				saveDocumentForRestore(document, 2);
			}
			else
			{
				// report that document is new
				saveDocumentForRestore(document, 0);
			}

			// Without a client auto variant parent relation these defaults stay as they are, so
			// updateGeometry below runs with null variant info and forceUpdate false.
			UpdateGeometryUtil.LayoutGeometryVariantInfo variantInfo = null;
			boolean forceUpdate = false;
			ParentAssetRel autoVariantParentRel = AssetUtil.getParentRelVariant(assetRef.getAsset(), AssetTyping.AssetRelSubType.VARIANT_CLIENT_AUTO);
			if (autoVariantParentRel != null)
			{
				AssetRef originalAssetRef = LoadAssetsAction.loadAssetCurrVersion(getAssetTransaction(), autoVariantParentRel.getParentAsset(), 0);
				// Fails with the given code and message when the master's current version cannot
				// be loaded.
				CheckL.notNull(originalAssetRef, "UpdateGeometry.40", "master asset ({0}) of variant asset {1} not found", new Object[]{autoVariantParentRel.getParentAsset(), assetRef});
				// The variant is refreshed when the relation demands it or when its recorded
				// master content version is stale. For example, a recorded parent content version
				// of 4 against a master now at 5 sets forceUpdate even without the relation flag.
				forceUpdate = autoVariantParentRel.isForceUpdateContent() || autoVariantParentRel.getParentContentVersion() != originalAssetRef.getAsset().getContentVersion();
				variantInfo = new UpdateGeometryUtil.LayoutGeometryVariantInfo();
				variantInfo.masterAsset = originalAssetRef;
				variantInfo.variantAsset = assetRef;
				variantInfo.variantDocument = document;

				// keep copies of the original variant asset and document
				variantInfo.orgVariantAssetCopy = assetRef.createTempAssetRef();
				variantInfo.orgVariantDocumentCopy = (PageBasedDocument) document.cloneDocument();

				if (forceUpdate)
				{
					UpdateGeometryUtil.updateClientAutoVariant(assetTransaction, variantInfo);
					// updateClientAutoVariant may place a different document in
					// variantInfo.variantDocument, so the local variable is taken back from it
					// before the XML structure is updated and changes are executed.
					document = variantInfo.variantDocument;
					getLayoutApplication().updateXmlStructure(document, assetRef, false);

					if (document.isChanged())
						executeDocumentChanges(document);
				}
			}
			// This runs for every asset, variant or not, using the document that may have been
			// replaced above.
			UpdateGeometryUtil.updateGeometry(getLayoutApplication().getCurrentActionEx(), getLayoutApplication(), assetRef, document, variantInfo, forceUpdate);
			// For variants, the locking check and another execution of document changes follow the
			// geometry update.
			if (autoVariantParentRel != null)
			{
				layoutApplication.getDocumentValidator().checkDocumentLocking(document, assetRef);
				layoutApplication.executeDocumentChanges(document);
			}
			// logging
			logger.info("assetUpdateGeometryPrepare [asset=" + assetRef + ", " + document + "] - finished");
			return document;
		}
		catch (LayoutException e)
		{
			throw e;
		}
		catch (UserCancelledException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new LayoutException(e);
		}
	}

	/**
	 * Commit the geometry update by saving the document.
	 *
	 * @param document the document which to update geometry of
	 * @throws LayoutException if a layout error occurs
	 */
	protected void assetUpdateGeometryCommit(PageBasedDocument document) throws LayoutException, UserCancelledException
	{
		// Returns without saving when prepare stored no document.
		if (document == null)
			return;

		// logging
		logger.info("assetUpdateGeometryCommit [" + document + "] - start");

		// save document
		LayoutMessage message = createMessage();
		// The save and the selection report share one message that runs through executeMessage.
		// The report's document key then picks the matching selection out of the output XML.
		message.appendCmdSave(document, null, false);
		String documentKey = message.appendCmdReportSelection(document.getUid()).getDocumentKey();
		executeMessage(message);

		// update selection information
		setCurrentDocumentSelection(message.getOutputXml(), documentKey);

		// logging
		logger.info("assetUpdateGeometryCommit - finished");
	}

}
