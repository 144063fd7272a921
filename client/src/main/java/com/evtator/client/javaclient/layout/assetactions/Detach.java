/*
 * Detaches child assets that are placed in a layout document from their parent asset, working
 * either on whole child assets or on single child asset element relations. executeLayoutAction
 * runs in command states. State 3 opens the document and keeps a restore copy. It then removes or
 * dissolves the placed boxes, drops the relations, and stores the changed document in
 * layoutDocument. State 6 saves and reports that same document, and state 7 rolls documents back.
 * State 3 must run before state 6 on the same instance, because layoutDocument carries the result
 * between them.
 */
package com.evtator.client.javaclient.layout.assetactions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetAction;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Edit: Detach asset layouted on document
 */
public class Detach extends LayoutAssetAction {
	
	
	public Detach(ApplicationSession appSession, LayoutApplication layoutApplication, 
			AssetApplication assetApplication, AssetRef assetRef, int actionID,
			HistoryLogFunction historyFunction) {		
		super(appSession, layoutApplication, assetApplication, assetRef, actionID, historyFunction);		
	}


	/**
	 * Any cmdState other than 3, 6 or 7 matches no case and does nothing.
	 */
	@Override
	protected void executeLayoutAction(final int cmdState) throws Exception {
		AssetRef documentAssetRef;		
		AssetRef assetRef;

		assetRef = this.assetRef;
		Asset asset = assetRef.getAsset();
		
		switch (cmdState) {
			case 3:
				setProgressToLayoutExecute();
				// Options are read by index. A null document asset at index 3 makes both prepare
				// paths open the parent asset itself as the document.
				documentAssetRef = getOptionAssetRef(3);
				AssetRef[] childAssetRefs = getOptionAssetRefs(1);				
				ChildAssetElementRel[] assetElementRels = getOptionChildAssetElementRels(0);
				boolean keepContent = getOptionBoolean(5);
				boolean proposeForDeletion = getOptionBoolean(12);
				// A single element relation is enough to take the element path, which never uses
				// childAssetRefs or proposeForDeletion.
				boolean detachElements = assetElementRels != null && assetElementRels.length != 0;
				if (detachElements) {
					// Remove/dissolve asset elements from layout
					layoutDocument = assetDetachAssetElementsPrepare(
							documentAssetRef, assetRef, assetElementRels, keepContent);
				}
				else {
					// Remove/dissolve assets from layout
					layoutDocument = assetDetachAssetPrepare(
							documentAssetRef, assetRef, childAssetRefs, 
							keepContent, proposeForDeletion);
				}
				// The parent asset is flagged with the "update" command after either prepare path.
				asset.setAssetManagerCmd("update");				
				break;
				
			case 6:
				setProgressToLayoutExecute();
				// Commits what state 3 stored in layoutDocument; if that is still null,
				// assetDetachCommit returns without doing anything.
				assetDetachCommit(layoutDocument);
				assetManager.writeLocalInfoFile(assetRef);
				break;
				
			case 7:
				// Rollback relies on the restore copies that saveDocumentForRestore kept during
				// state 3.
				getLayoutApplication().rollbackDocuments();
				break;
		}	
	}


	// --------------------------------------------------------------------------
	private LayoutDocument assetDetachAssetPrepare(AssetRef documentAssetRef, AssetRef parentAssetRef, AssetRef assetRefs[], 
			boolean keepContent, boolean proposeForDeletion) throws LayoutException, UserCancelledException {
		
		// UserCancelledException and LayoutException pass through unchanged. Every other
		// Throwable, including runtime exceptions and errors, is wrapped in a LayoutException.
		try {
			return _assetDetachAssetPrepare(documentAssetRef, parentAssetRef, 
					assetRefs, keepContent, proposeForDeletion);
		}
		catch (UserCancelledException e) {
			throw e;
		}
		catch (LayoutException e) {
			throw e;
		}		
		catch (Throwable e) {
			throw new LayoutException(e);
		}	
	}


	// --------------------------------------------------------------------------
	private LayoutDocument _assetDetachAssetPrepare(AssetRef documentAssetRef, AssetRef parentAssetRef, AssetRef assetRefs[], 
			boolean keepContent, boolean proposeForDeletion) throws Throwable {

		// A null assetRefs array fails here with a NullPointerException, which the wrapper then
		// turns into a LayoutException.
		logger.info("assetDetachAssetPrepare [documentAsset=" + documentAssetRef + 
				", parentAsset=" + parentAssetRef + ", assets=" + Arrays.asList(assetRefs) + 
				", keepContent=" + keepContent + ", proposeForDeletion=" + proposeForDeletion + "] - start");
		
		online();

		LayoutApplication.OpenDocumentResult openDocumentResult;
		if (documentAssetRef == null) {
			openDocumentResult = openDocument(null, parentAssetRef);		// parent asset 'on the fly'
		}
		else {
			openDocumentResult = openDocument(null, documentAssetRef);
		}
		PageBasedDocument document = PageBasedDocument.cast(openDocumentResult.document);
		// A document that was already open is saved before its restore copy is taken. The second
		// argument to saveDocumentForRestore tells the two cases apart, 1 for already open and 0
		// for newly opened.
		if (openDocumentResult.wasOpen) {
			saveDocument(document, null, true, false);
			saveDocumentForRestore(document, 1);
		} 
		else {
			saveDocumentForRestore(document, 0);
		}

		ArrayList<LayoutElementBox> assetBoxes = new ArrayList<LayoutElementBox>();
		// The preference is read once for the whole loop and defaults to false.
		boolean isCreateUserRelation = layoutApplication.getPreferencesXml().getAttrBoolean("create-assignment-rel-on-detach", false);
		// Remove/dissolve asset from layout 
		for (int i = 0; i < assetRefs.length; i++) {
			// The list is reused, so it is cleared on each pass; otherwise the boxes of an earlier
			// child would be processed again.
			assetBoxes.clear();
			AssetRef assetRef = assetRefs[i];
			if (documentAssetRef == null) {
				// Remove/dissolve 'on the fly'
				document.getBoxesOfPlacedChild(assetBoxes, parentAssetRef, assetRef);
			}
			else {
				// Remove/dissolve only on base of asset-elements referencing
				// given document asset
				ArrayList<LayoutElementBox> rootElements = new ArrayList<LayoutElementBox>();
				// Collects the boxes that place the parent inside the document, then searches only
				// within them for boxes of this child's asset id. Placements of the child under
				// other parents are left untouched.
				document.getBoxesOfPlacedChild(rootElements, documentAssetRef, parentAssetRef);
				LayoutDocument.findSubAssetBoxes(rootElements, assetRef.getAsset().getId(), assetBoxes);
			}			
			// keepContent dissolves each box through LayoutUtil.dissolveAssetBox; otherwise the
			// box's frame is removed.
			if (keepContent) {
				dissolveAssetBoxes(assetBoxes, documentAssetRef, parentAssetRef, assetRef);
			} 
			else {
				removeAssetBoxes(assetBoxes, documentAssetRef, parentAssetRef, assetRef);
			}

			// Remove the asset connection
			ChildAssetRel rel = parentAssetRef.getAsset().struct().getChildAssetRel(assetRef.getAsset(), AssetTyping.AssetRelType.ACTUAL);
			// By the time this check throws, the boxes of this child and of any earlier children
			// have already been changed in the document.
			if (rel == null) { 
				throw new LayoutRTException("Detach.10", "No actual asset child relation from parent {0} to child {1} found", 
						parentAssetRef, assetRef);
			}
			rel.removeWithElementRels();
			
			// createOrGet leaves at most one USER relation, even if one already exists.
			if (isCreateUserRelation) {
			    parentAssetRef.struct().createOrGetChildAssetRel(assetRef.getAsset(), AssetTyping.AssetRelType.USER);
			}
		}
		
		// Document changes are executed once, after all children are processed. The element path
		// instead executes them after each element.
		executeDocumentChanges(document);
		
		// Element relations are synced to the placements that remain after the boxes were changed.
		layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(document, parentAssetRef);
		if(proposeForDeletion) {
			proposeForDeletion(getAssetTransaction(), assetRefs, logger);
		}
		logger.info("assetDetachAssetPrepare [documentUid=" + document.getUid() + ", documentAsset=" + documentAssetRef + 
				", parentAsset=" + parentAssetRef + ", assets=" + Arrays.asList(assetRefs) + 
				", keepContent=" + keepContent + " ] - finished");
		
		return document;
	}

	
	// --------------------------------------------------------------------------
	// Propose assets for deletion
	public static void proposeForDeletion(AssetTransaction assetTransaction, AssetRef placedAssetRef[], Logger logger) {
		logger.info("propose for deletion: " + Arrays.toString(placedAssetRef));
		for (AssetRef assetRef : placedAssetRef) {
			// Only assets whose deletion state is NONE are changed; assets that are already
			// proposed or in any other state are skipped.
			if (AssetBase.AssetDeletionState.NONE == assetRef.getAsset().getDeletion()) {
				// A registered ref is swapped for a temporary ref before it joins the transaction,
				// and the PROPOSED state is then set on the asset of that temporary ref.
				if (assetRef.isRegistered()) {
					assetRef = assetRef.createTempAssetRef();
				}
				assetTransaction.findOrCreate(assetRef, 11);
				assetRef.getAsset().setDeletion(AssetBase.AssetDeletionState.PROPOSED);
			}
		}	
	}	
	
	
	// --------------------------------------------------------------------------
	private void removeAssetBoxes(ArrayList<LayoutElementBox> assetBoxes, 
			AssetRef documentAssetRef, AssetRef parentAssetRef, AssetRef assetRef) { 

		for (int i = 0; i < assetBoxes.size(); i++) {
			removeAssetBox(assetBoxes.get(i));
		}
	}
	
	
	// --------------------------------------------------------------------------
	private void removeAssetBox(LayoutElementBox assetBox) { 
		// deleteBox is true only for content type "none". Any other content type, including null,
		// passes false.
		boolean deleteBox = "none".equals(assetBox.getContentType());
		LayoutUtil.removeFrame(assetBox, deleteBox);		
	}

	
	// --------------------------------------------------------------------------
	private void dissolveAssetBoxes(ArrayList<LayoutElementBox> assetBoxes, 
			AssetRef documentAssetRef, AssetRef parentAssetRef, AssetRef assetRef) throws Exception { 

		for (int i = 0; i < assetBoxes.size(); i++) {
			LayoutUtil.dissolveAssetBox(assetTransaction, assetBoxes.get(i), parentAssetRef, assetRef);
		}
	}
	
	
	// --------------------------------------------------------------------------
	private LayoutDocument assetDetachAssetElementsPrepare(AssetRef documentAssetRef, AssetRef parentAssetRef,
			ChildAssetElementRel[] assetElementRels, boolean keepContent) throws UserCancelledException, LayoutException {

		// Opens the document the same way as the asset path, but logs nothing.
		try {	
			online();
	
			LayoutApplication.OpenDocumentResult openDocumentResult;
			if (documentAssetRef == null) {
				openDocumentResult = openDocument(null, parentAssetRef);		// parent asset 'on the fly'
			}
			else {
				openDocumentResult = openDocument(null, documentAssetRef);
			}	
			PageBasedDocument document = PageBasedDocument.cast(openDocumentResult.document);
			
			if (openDocumentResult.wasOpen) {
				saveDocument(document, null, true, false);
				saveDocumentForRestore(document, 1);
			} 
			else {
				saveDocumentForRestore(document, 0);
			}

			// Elements are detached in array order, and each one executes its own document
			// message.
			for (int i = 0; i < assetElementRels.length; i++) {
				detachAssetElement(documentAssetRef, parentAssetRef, keepContent, document, assetElementRels[i]);
			}
			// The document is reported once, after all elements are processed.
			layoutApplication.reportDocument(document, new LayoutMessage.ReportOptions());
			
			layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(document, parentAssetRef);
			
			return document;
		}
		catch (LayoutException e) {
			throw e;
		}
		catch (UserCancelledException e) {
			throw e;
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new LayoutException(e);
		}
	}

	
	// --------------------------------------------------------------------------
	private void detachAssetElement(AssetRef documentAssetRef, AssetRef parentAssetRef, boolean keepContent,
			PageBasedDocument document, ChildAssetElementRel assetElementRel) throws UserCancelledException, Throwable {
	
		// Loads the exact child version that the relation points to. If no asset is found, the
		// whole prepare is aborted.
		AssetRef assetRef = LoadAssetsAction.loadAssetVersion(getAssetTransaction(), assetElementRel.getChildAsset(), 
				assetElementRel.getChildVersion());
		if (assetRef == null) {
			throw new LayoutRTException("Detach.30", "placed asset not found for assetElementRel {0}", assetElementRel);
		}
		
		LayoutElementBox assetBox = document.getBoxByElementRel(assetElementRel);
		// When no box matches the relation, the box step is skipped, but the message still runs
		// and the relation is still deleted.
		if (assetBox != null) {
			if (keepContent) {
				LayoutUtil.dissolveAssetBox(assetTransaction, assetBox, parentAssetRef, assetRef);
			} 
			else {
				removeAssetBox(assetBox);
			}
		}
		
		// The document command is executed before the relation is deleted, so the box change is
		// applied first.
		LayoutMessage message = createMessage();
		message.appendCmdExecute(document);
		executeMessage(message);
		
		AssetUtil.deleteWithAssetRel(assetElementRel);
	}	
	
	
	// --------------------------------------------------------------------------	
	private void assetDetachCommit(LayoutDocument document) throws LayoutException, UserCancelledException {
		// A null document occurs when state 6 runs without a prepare step that produced one.
		if (document == null) {
			return;
		}

		logger.info("assetDetachCommit [document=" + document + "] - start");

		LayoutMessage message = createMessage();
		message.appendCmdSave(document, null, false);
		// The document key is taken while the message is being built. It is then paired with the
		// message's output XML once the message has executed, in order to set the current
		// selection.
		String documentKey = message.appendCmdReportSelection(document.getUid()).getDocumentKey();
		executeMessage(message);		
		
		setCurrentDocumentSelection(message.getOutputXml(), documentKey);
		
		logger.info("assetDetachCommit [document=" + document + "] - finished");
	}	
}
