/*
 * Carries out a drop of dragged assets onto a layout document, either as a book entry or as
 * placements in a page-based document. The constructor clones the event's document, and all later
 * edits and saves go to that clone. execute locks the application and runs doDrop, which calls
 * _doDrop and rolls back if it fails. _doDrop validates the document checkout and every dragged
 * asset, then branches to dropOnBook or dropOnPageBasedDocument. On the page path,
 * handleNormalDrop checks the target, asks for confirmation, and saves and snapshots the document
 * into restoreDocument before any box is changed. It then builds layout commands and places them.
 * Both paths finish by executing document changes, updating the modified assets and saving.
 */
package com.evtator.client.javaclient.layout.actions;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.javaclient.assetelements.AssetPlacementDialog;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutApplication.PlacementInfo;
import com.evtator.client.javaclient.layout.LayoutDocumentRestore;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutRectangle;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.PageareaPlaceOption;
import com.evtator.client.javaclient.layout.PageareaUtil;
import com.evtator.client.javaclient.layout.book.BookDocument;
import com.evtator.client.javaclient.layout.book.BookEntryDocument;
import com.evtator.client.javaclient.layout.book.BookUtil;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementMediaContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementMsoContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.events.DropEvent;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.layout.commands.LayoutCommandPlace;
import com.evtator.client.support.transformation.TransformationDef;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Edits go to the cloned dropDocument. restoreDocument stays null until the first document
 * snapshot, so rollback only restores document state for failures that happen after that point.
 */
public class LayoutDropAction extends Action {
	//
	// Constructors
	//

	public LayoutDropAction(ApplicationSession appSession, DropEvent dropEvent, boolean showDialog) {
		super(appSession);
		this.layoutApplication = dropEvent.getForApplication();
		this.dropEvent = dropEvent;
		this.showDialog = showDialog;
		this.assetManager = appSession.getApplication().getAssetManager();
        // Server events are fetched once the whole action has finished, not during the drop.
        this.setFetchServerEventsAtEndOfAction(true);

        // clone the document: the drop document is used in the rollback (after restore of original document)
        this.dropDocument = dropEvent.getDocument().cloneDocument();

        // Runs this action under the controller of the owning application.
        this.setActionController(this.getApplication().getActionController());
	}

	//
	// Methods
	//

	protected void execute() throws UserCancelledException, Throwable {
		// The application lock is released in the finally block on every outcome, including
		// cancellation and silent refusal.
		try {
			setIndeterminateProgress(true);
			progressLog("layout-action-progress-message");
			layoutApplication.lockApplication(this);
			doDrop();
		}
		catch (DropNotAccepted exc) {
			// drop not accepted (e.g. because of state = nearline), do not log stacktrace 
		}
		catch (UserCancelledException exc) {
			// Cancellation is rethrown without being logged as an error.
			throw exc;
		}
		catch (Throwable exc) {
			// Any other failure is logged with the application name and document uid, then
			// rethrown to the caller.
			logger.log(Level.SEVERE, "Can't drop on " + layoutApplication.getName() + " document " + dropEvent.getDocumentUid(), exc);
			throw exc;
		}
		finally {
			layoutApplication.unlockApplication(this);
		}
	}

	@Override
	public String getDescription() {
		return appSession.getLocalizedString("action-layout-drop-description");
	}

	/**
	 * Locks the dragged assets with this action as the owner, then notifies observers. Without a
	 * lock manager nothing happens.
	 */
	public void lockObjects() {
		LockedObjects lockManager = getLockManager();
		if (lockManager != null) {
			lockManager.lockObjects(this, dropEvent.getDragSourceAssetRefs());
			lockManager.notifyObservers();
		}
	}

	/**
	 * Mirrors lockObjects: it releases the same dragged asset refs under this action as the owner.
	 */
	public void unlockObjects() {
		LockedObjects lockManager = getLockManager();
		if (lockManager != null) {
			lockManager.unlockObjects(this, dropEvent.getDragSourceAssetRefs());
			lockManager.notifyObservers();
		}
	}

    /**
     * ok becomes true only after _doDrop returns. Every throwable therefore triggers the rollback,
     * including cancellation and DropNotAccepted, and still propagates afterwards because the
     * finally catches nothing.
     */
    private void doDrop() throws Throwable, UserCancelledException {
    	boolean ok = false;
    	try {
    		_doDrop();
    		ok = true;
    	}
    	finally {
            if (!ok) {
        		handleDropRollback();
            }
    	}
    }

    /**
     * Undoes a failed drop as far as possible. It restores the snapshot, then removes the book
     * entry or the newly created box that the drop introduced.
     */
    private void handleDropRollback() {
        logger.info("rollback drop");
        
        try {
            // An offline application or a missing clone ends the rollback at once, before the temp
            // file cleanup at the end.
            if (!layoutApplication.isOnline()) {
                return;
            }

			if (dropDocument == null) {
				return;
			}

            // restore the document state
			if (restoreDocument != null) {
				// A snapshot exists only when the failure came after createRestoreDocument.
				// Validation failures have nothing to restore.
				restoreDocument.restore();
			}

			// For a book, the entry at the drop event's book index is deleted from the restored
			// document, or from the clone if no snapshot exists. A negative index or a missing
			// entry leaves the book unchanged.
			if (dropDocument.isBook()) {
				// in the case of dropping on a document in a book, the target is the book document
				BookDocument bookDocument = (BookDocument) (restoreDocument == null ? dropDocument : restoreDocument.getDocument());
				int bookIndex = dropEvent.findBookEntryDocument().getBookIndex();
                BookEntryDocument bookEntry = bookIndex < 0 ? null : bookDocument.getDocumentByBookIndex(bookIndex);
				if (bookEntry != null) {
                    bookEntry.delete();
                    layoutApplication.executeDocumentChanges(bookDocument);
				}
			}
			else {
				// Only a box that the drop event itself created is removed. It is looked up by uid
				// in the clone, and it is skipped if it is already disposed or belongs to a master
				// page.
				if (dropEvent.isNewBox()) {
                    LayoutElementBox newBox = ((PageBasedDocument) dropDocument).getBoxByUid(dropEvent.getDropBox().getUid());
					if (newBox != null && !newBox.isDisposed() && !newBox.isMasterElement()) {
                        newBox.delete();
                        layoutApplication.executeDocumentChanges(dropDocument);
					}
				}
			}
        }
        catch (Exception exc) {
            // Rollback errors are logged and swallowed so that the original failure is the one
            // that propagates.
            logger.log(Level.SEVERE, "Can't rollback drop", exc);
        }

        // Deletes the collected temporary files with the variant that raises no exceptions.
        LayoutApplication.deleteFilesNoEx(tempFiles);        
    }

	/**
	 * Checked marker exception for a drop that is refused quietly. execute catches it without
	 * logging or rethrowing.
	 */
	private static final class DropNotAccepted extends Exception {
		DropNotAccepted() {
		}
	}

    /**
     * Validates the drop document and the dragged assets in a fixed order before any document
     * change, then dispatches to the book or page-based path.
     */
    private void _doDrop() throws Throwable, UserCancelledException {
        logger.info("drop");

    	LayoutElementBox dropBox = null;
        if (dropEvent.getDropBox() != null) {
            // The event's drop box is looked up in the clone by extended uid, so later edits hit
            // the clone. It stays null when the event has no drop box.
            dropBox = (LayoutElementBox) dropDocument.getElementByUidEx(dropEvent.getDropBox().getUidEx());
        }

        // Works on a copy of the event's array of dragged refs.
        AssetRef[] dragAssetRefs = dropEvent.getDragSourceAssetRefs().clone();

		// null here covers every case where getTempAssetRef gives up: no asset id, no local
		// folder, no file, or a file outside the local folder. All of these are reported as "not
		// checked out".
		AssetRef documentAssetRef = getTempAssetRef(dropDocument);
		if (documentAssetRef == null) {
			throw new LayoutException("LayoutDropAction.not-checkedout", "Document ({0}) is not checkedout", dropDocument.getName());
		}
        // The reference returned by the action context is used from here on. executeAssetUpdates
        // later reads the modified assets from this same context.
        documentAssetRef = ActionContext.currentContext().addTransactionAsset(documentAssetRef);

		Asset dropAsset = documentAssetRef.getAsset();
		if (LayoutSupport.isTextAsset(dropAsset)) {
		    throw new LayoutException("LayoutDropAction.drop-on-text", "Drop on text document is not allowed");
        }

		// A book accepts exactly one dragged asset.
		boolean isDropOnBook = layoutApplication.isBookAsset(documentAssetRef);
		if (isDropOnBook && dragAssetRefs.length > 1) {
			throw new LayoutException("LayoutDropAction.drop-of-multiple-assets-on-book", "Drop of multiple assets on a book document is not allowed");
		}

		// An anchored box also accepts only a single asset.
		if (dragAssetRefs.length > 1 && dropBox != null && dropBox.isAnchoredBox()) {
			throw new LayoutException("LayoutDropAction.drop-of-multiple-assets-on-anchored-box", "Drop of multiple assets on an anchored box is not allowed");
		}

    	for (AssetRef dragAssetRef : dragAssetRefs) {
            // ignore non-online assets
    		if (dragAssetRef.getAsset().getStorageState() != AssetBase.AssetStorageState.ONLINE) {
    			// One offline asset refuses the whole drop silently, before any other check on
    			// later assets.
    			throw new DropNotAccepted();
    		}

    		long dropAssetID = dropDocument.getAssetID();
			// The document's own asset id is checked inside the loop, so it is tested once per
			// dragged asset.
			if (dropAssetID < 0) {
				throw new LayoutException("LayoutDropAction.no-attached-asset", "Drop on document with no attached asset");
			}

    		// An asset whose actual application is "collection" may only be dropped alone. With
    		// two refs where one is a collection, this throws.
    		if (dragAssetRefs.length > 1 && "collection".equals(dragAssetRef.getAsset().getActualApplication())) {
                throw new LayoutException("LayoutDropAction.collection-can-only-be-placed-standalone", "Collection can only be placed standalone");
    		}

			// For a book drop, the drop box is not examined by checkDragAsset, so a null box is
			// acceptable there.
			checkDragAsset(dragAssetRef, documentAssetRef, dropBox, isDropOnBook);
    	}

		//
		// drop the assets
		//

		if (isDropOnBook) {
			// The length check above guarantees the book path has exactly one asset when the array
			// is non-empty.
			dropOnBook(dragAssetRefs[0], documentAssetRef);
		}
		else {
			dropOnPageBasedDocument(dragAssetRefs, documentAssetRef, dropBox);
		}
    }

	/**
	 * @param dragAssetRefs the dragged assets; the array must have length > 0
	 */
	private void dropOnPageBasedDocument(AssetRef[] dragAssetRefs, AssetRef documentAssetRef, LayoutElementBox dropBox) throws LayoutException, UserCancelledException, DropNotAccepted, Throwable {
		// Rejects master-page boxes and the document's own frame, then resolves the box and places
		// the assets. After that it executes document changes, marks the target asset as placed,
		// updates the modified assets and saves the clone.
		logger.info("drop [dragAssets=" + Arrays.toString(dragAssetRefs) + ", dropBox=" + dropBox.getUid() + "] - start");

		if (dropBox.isMasterElement()) {
		    throw new LayoutException("LayoutDropAction.drop-on-master-page", "Drop on master page is not allowed");
		}

		// A frame whose asset id equals the document's own asset cannot receive a drop.
		if (dropBox.isFrame() && dropBox.getAssetID() == documentAssetRef.getId()) {
		    throw new LayoutException("LayoutDropAction.drop-on-own-frame", "Drop on own article or pagearea frame is not allowed");
		}

        layoutApplication.reportDocument(dropDocument, new LayoutMessage.ReportOptions());
        // After the report, the box is re-resolved against dropDocument so the placement uses the
        // document's current element.
        dropBox = dropDocument.resolve(dropBox);
        if ("text".equals(dropBox.getContentType())) {
        	// A text box is replaced by the box returned from getFirstTextBox, so placement
        	// targets that box rather than the one under the cursor.
        	dropBox = dropBox.getFirstTextBox();
        }
        AssetRef targetAssetRef = handleNormalDrop(dragAssetRefs, documentAssetRef, dropBox);

		layoutApplication.executeDocumentChanges(dropDocument);

		// update the modified assets with the placement history function on the target asset
        targetAssetRef = ActionContext.currentContext().addTransactionAsset(targetAssetRef);
        targetAssetRef.setFunction(Asset.HistoryFunction.PLACE_ACTUAL);
        executeAssetUpdates();

        // Final save of the clone after all placements and asset updates.
        layoutApplication.saveDocument(dropDocument, null, true, false);

        logger.info("drop [dragAssets=" + Arrays.toString(dragAssetRefs) + ", dropBox=" + dropBox.getUid() + "] - finished");
	}

	/**
	 * @param dragAssetRefs the dragged assets; the array must have length > 0
	 * @return the asset of the target element of the placement
	 */
	private AssetRef handleNormalDrop(AssetRef[] dragAssetRefs, AssetRef documentAssetRef, LayoutElementBox dropBox) throws LayoutException, UserCancelledException, DropNotAccepted, Throwable {
		// Checks the target, asks for confirmation where content would be replaced, snapshots the
		// document, and then copies pageareas or places assets into existing or new boxes. Returns
		// the target asset, which is the document or a child checked out inside it.
		if (dropBox.isMultiStateObject()){
			LayoutElementMsoContent entry = dropBox.getActiveMsoContent();
			// A multi-state object needs active content with a URI, and that content's data link
			// may feed at most one box.
			if (entry == null || entry.getUri() == null) {
				throw new MessageException("error-drop-on-empty-mso");
			}
			DataLink dataLink = entry.getDataLink();
			assert dataLink != null : "No data link found for " + entry.getUri();

			Collection<LayoutElementBox> dataLinkBoxes = dataLink.getBoxes();
			if (dataLinkBoxes.size() > 1) {
				// drop not possible on an mso with multiple placements
				throw new MessageException("error-drop-on-mso-multiple-placements");
			}
		}

		// havePageareas is true as soon as any dragged asset is both a pagearea and a layout
		// document asset. Such assets can be copied instead of placed.
		boolean havePageareas = false;
		{
            for (AssetRef dragAssetRef : dragAssetRefs) {
    			if (LayoutSupport.isPagearea(dragAssetRef) && LayoutSupport.isLayoutDocumentAsset(dragAssetRef)) {
    				havePageareas = true;
    				break;
    			}
            }
		}

        // With a single box, checkTargetBoxes only has to find that box's owning asset and verify
        // it.
        AssetRef targetAssetRef = checkTargetBoxes((PageBasedDocument) dropDocument, documentAssetRef, Collections.singleton(dropBox));
        assert targetAssetRef != null;
        logger.info("drop - target asset: " + targetAssetRef);
        targetAssetRef = ActionContext.currentContext().addTransactionAsset(targetAssetRef);
		boolean isCheckedoutInside = assetManager.isCheckedoutInside(documentAssetRef, targetAssetRef);
		// The transformation check and the replace confirmation apply only when one plain asset
		// replaces the content of an existing, non-pagearea box.
		if (!dropEvent.isNewBox() && !dropBox.isPageareaBox() && dragAssetRefs.length == 1 && !havePageareas) {
			TransformationDef transformationDef;
			if (dropBox.getTransformationKey() != null) {
				boolean haveLayoutGroupTransformation = false;
				// find layout group specific transformation defs in placeholder boxes
				if (dropBox.isPlaceholderBox()) {
					Iterable<TransformationDef> layoutGroupTransformations = TransformationDef.getTransformationDefsByUsage("evtator:indesign-layout-group-transformation");
					for (TransformationDef td : layoutGroupTransformations) {
						if (td.isApplicable(dragAssetRefs[0], targetAssetRef)) {
							haveLayoutGroupTransformation = true;
							break;
						}
					}
				}

				if (!haveLayoutGroupTransformation) {
    				AssetRef firstAsset = dragAssetRefs[0];
					String transformationKey = dropBox.getTransformationKey();
					String[] textMimetypes = dropBox.getPlacableTextMimetypes();
					transformationDef = TransformationDef.getTransformationDefByKey(transformationKey);

					// The box's transformation must exist, support the box's placeable text
					// mimetypes and apply to the drag and document assets. Otherwise an error
					// dialog is shown and the drop is refused without a second error log.
					if (transformationDef == null || !transformationDef.isSupportedMimetype(Arrays.asList(textMimetypes))
						 || !transformationDef.isApplicable(firstAsset.getAsset(), documentAssetRef.getAsset())) {
						String title = ApplicationSession.getSession().getLocalizedString("error");
						String message = ApplicationSession.getSession().getLocalizedString("layout-editor-cannot-place-transformation-not-applicable", firstAsset.getName());
						DialogFactory.showErrorDialog(title, message, getOwnerWindowComponent());
						throw new DropNotAccepted();
					}
				}
			}

        	showPlaceConfirmDialog(dropBox);
		}

		// get placeholder option for pagearea
		PageareaPlaceOption pageareaPlaceOption = null;
        if (havePageareas) {
        	// The place/copy choice is only requested when pageareas are involved. With several
        	// assets, no replace confirmation is shown inside it.
        	pageareaPlaceOption = selectPageareaPlaceOption(dropBox, dropEvent.isNewBox(), dragAssetRefs.length > 1);
        }

		// The clone is saved first so that the snapshot taken next captures a saved state. From
		// that point on, rollback restores it.
		layoutApplication.saveDocument(dropDocument, null, true, false);

		// save the document state for rollback
		restoreDocument = layoutApplication.createRestoreDocument(dropDocument, 1);

		// insert the assets into the target box or create new boxes for them
		LayoutElementPage page = dropBox.getPageElementEx();
		// The drop position on the page is the origin for any boxes created below.
		double pageOffsetX = dropEvent.getDropPageX();
		double pageOffsetY = dropEvent.getDropPageY();

		// New boxes are created in the drop box itself if it is a pagearea box, otherwise in its
		// enclosing pagearea box, and failing that on the page.
		LayoutElement parentLayoutElement = dropBox;
		if (!dropBox.isPageareaBox()) {
			parentLayoutElement = dropBox.getParentPageareaBox();
			if (parentLayoutElement == null)
				parentLayoutElement = page;
		}
		assert parentLayoutElement != null;

		// Example with COPY and three assets, two of them pageareas: the pageareas are copied at
		// (x,y) and (x+20,y+20). The remaining asset is placed into a new box starting at
		// (x+40,y+40), since no existing box is passed on.
		if (havePageareas && pageareaPlaceOption == PageareaPlaceOption.COPY) {
			// copy the pageareas, place the other assets
			ArrayList<AssetRef> placeAssets = new ArrayList<AssetRef>(dragAssetRefs.length);
			ArrayList<AssetRef> copyAssets = new ArrayList<AssetRef>(dragAssetRefs.length);

            for (int i = 0; i < dragAssetRefs.length; i++) {
            	AssetRef dragAsset = dragAssetRefs[i];
            	if (!(LayoutSupport.isPagearea(dragAsset) && LayoutSupport.isLayoutDocumentAsset(dragAsset))) {
            		placeAssets.add(dragAsset);
                }
            	else {
            		copyAssets.add(dragAsset);
                }
            }

            assert !copyAssets.isEmpty();
			copyPageareaAssets(parentLayoutElement, pageOffsetX, pageOffsetY, dropBox, documentAssetRef, targetAssetRef, copyAssets);
			pageOffsetX += copyAssets.size() * 20;
			pageOffsetY += copyAssets.size() * 20;

			// place the remaining assets
			placeDragAssets(parentLayoutElement, pageOffsetX, pageOffsetY, null, targetAssetRef, placeAssets, isCheckedoutInside);
		}
		else {
			// The drop box receives the first asset only when it is not a pagearea box and either
			// counts as new or is the single target. Two assets dropped on an existing box
			// therefore both get new boxes.
			LayoutElementBox firstTargetBox = null;
			if (!dropBox.isPageareaBox() && (isNewBox(dropBox) || dragAssetRefs.length == 1))
				firstTargetBox = dropBox;
			placeDragAssets(parentLayoutElement, pageOffsetX, pageOffsetY, firstTargetBox, targetAssetRef, Arrays.asList(dragAssetRefs), isCheckedoutInside);
		}

		return targetAssetRef;
	}

	/**
	 * returns a list of target boxes in drop order; if dropBox is set and is no pagearea box,
	 * it is returned as the first target box
	 */
	private List<LayoutElementBox> createTargetBoxes(LayoutElement parentLayoutElement, LayoutElementBox dropBox, int n, double pageOffsetX, double pageOffsetY) throws LayoutException, UserCancelledException {
		// Returns one box per asset. New 50x50 boxes are laid out diagonally, each shifted 20
		// units right and down from the previous one.
		LayoutRectangle targetBoxRect = new LayoutRectangle(pageOffsetX, pageOffsetY, 50, 50);

		ArrayList<LayoutRectangle> rectangles = new ArrayList<LayoutRectangle>(n);

		List<LayoutElementBox> targetBoxes = new ArrayList<LayoutElementBox>(n);

		// parentUid stays null when the parent is the page, so the new boxes sit directly on it.
		String parentUid = null;
		if (parentLayoutElement.getType() == LayoutElementBox.TYPE) {
			parentUid = parentLayoutElement.getUidEx();
		}

		if (dropBox != null && !dropBox.isPageareaBox()) {
			targetBoxes.add(dropBox);
		}

		// create dest boxes arrays of rectangles
		for (int i = targetBoxes.size(); i < n; ++i) {
			// The first rectangle is shifted only when slot 0 is taken by the drop box. For n=3
			// with a drop box, the rectangles are at (x+20,y+20) and (x+40,y+40); without a drop
			// box they are at (x,y), (x+20,y+20) and (x+40,y+40).
			if (i > 0) {
				targetBoxRect.translate(20, 20);
			}
			rectangles.add(new LayoutRectangle(targetBoxRect));
		}

		// createNewBoxes receives targetBoxes as the list to fill. placeDragAssets asserts that
		// the result holds one box per asset.
		if (!rectangles.isEmpty()) {

            // create new boxes
			LayoutUtil.createNewBoxes((PageBasedDocument) this.dropDocument,
									  parentLayoutElement.getPageElementEx(), rectangles, "none", parentUid, targetBoxes);
		}

		return targetBoxes;
	}

	/**
	 * Pairs each asset with a target box, selects its placement and collects all commands. Nothing
	 * is placed until every asset has a placement and has passed its checks.
	 */
	private void placeDragAssets(LayoutElement parentLayoutElement, double pageOffsetX, double pageOffsetY, LayoutElementBox dropBox, AssetRef targetAssetRef, List<AssetRef> dragAssetRefs, boolean isCheckedoutInside) throws Exception, LayoutException, DropNotAccepted, UserCancelledException {

		// With nothing to place, no boxes are created.
		if (dragAssetRefs.isEmpty()) {
			return;
		}

		List<LayoutElementBox> targetBoxes = createTargetBoxes(parentLayoutElement, dropBox, dragAssetRefs.size(), pageOffsetX, pageOffsetY);
		assert(targetBoxes.size() == dragAssetRefs.size());

		List<LayoutCommand> layoutCommands = new ArrayList<LayoutCommand>();

        for (int i = 0; i < dragAssetRefs.size(); ++i) {
        	AssetRef dragAssetRef = dragAssetRefs.get(i);
        	LayoutElementBox targetBox = targetBoxes.get(i);

        	// select the placement (e.g. asset element link, dtd element or single element)
			boolean isNewBox = i > 0 || isNewBox(targetBox);
            // selectPlacement may open a choice dialog and may throw cancellation.
            AssetPlacement assetPlacement = selectPlacement(dragAssetRef, targetAssetRef, targetBox, isNewBox);
    		if (assetPlacement == null) { // no elements for placement found
            	throw new MessageException("error-Layout.no-elements-for-placement-found", dragAssetRef.getAsset());
    		}

			// The check is repeated against the asset the placement actually uses, with the target
			// asset and box, as a non-book drop.
			checkDragAsset(assetPlacement.getAssetRef(), targetAssetRef, targetBox, false);

        	TransformationInput input = new TransformationInput(dragAssetRef, targetAssetRef, targetBox);
        	List<LayoutCommand> commands = assetPlacement.createCommands(this, input);
            layoutCommands.addAll(commands);
        }

        // execute the layout commands for placement of the drag assets on the target element
        executeLayoutCommands(targetAssetRef, layoutCommands);
	}

	/**
	 * Copies pagearea assets into the parent element, one after another at 20-unit diagonal steps.
	 */
	private void copyPageareaAssets(LayoutElement parentElement, double pageOffsetX, double pageOffsetY, LayoutElementBox dropBox, AssetRef documentAssetRef, AssetRef targetAssetRef, List<AssetRef> dragAssetRefs) throws Exception, UserCancelledException {
        if (dragAssetRefs.isEmpty()) {
            return;
        }

        PageBasedDocument document = (PageBasedDocument) parentElement.getDocument();
        double xOffset = pageOffsetX;
        double yOffset = pageOffsetY;
        // Inside a parent box, page coordinates become box-relative. For example, a drop at
        // (300,200) in a box at page position (100,50) gives an offset of (200,150).
        if (parentElement.getType() == LayoutElementBox.TYPE) {
        	LayoutElementBox parentBox = (LayoutElementBox) parentElement;
        	xOffset -= parentBox.getPageX();
        	yOffset -= parentBox.getPageY();
        }

        List<LayoutElementBox> pageareaBoxes = new ArrayList<LayoutElementBox>(dragAssetRefs.size());
        for (int i = 0; i < dragAssetRefs.size(); ++i) {
            AssetRef dragAssetRef = dragAssetRefs.get(i);

        	// check that the mimetype of the master storage is supported by the layout application
        	for (StorageItem storage : dragAssetRef.getAsset().struct().getStorageItemIter("master")) {
        		if (!layoutApplication.isSupportedMimetype(storage.getMimetype())) {
        		    throw new LayoutException("placed-pageareas-must-have-mimetype-of-document", "Placed pageareas or articles must have same file type as the document");
        		}
        	}

    		AssetPlacement placement = LayoutSupport.selectPageareaAssetPlacement(this, dragAssetRef, targetAssetRef);
    		if (placement == null) { // no elements for placement found
            	throw new MessageException("error-Layout.no-elements-for-placement-found", dragAssetRef.getAsset());
    		}

    		LayoutElementBox pageareaBox;
        	// Only the first asset may go into the drop box, and only when that box counts as new.
        	// All others are copied into zero-size bounds at the running offset.
        	if (i == 0 && dropBox != null && isNewBox(dropBox)) {
        		pageareaBox = PageareaUtil.copyPageareaAssetIntoBox(documentAssetRef, targetAssetRef, dropBox, dragAssetRef, placement.getStorage(), placement.getAssetElement(), null);
        	}
            else {
        		Rectangle2D.Double bounds = new Rectangle2D.Double(xOffset, yOffset, 0, 0);
        		pageareaBox = PageareaUtil.copyPageareaAsset(documentAssetRef, targetAssetRef, parentElement, dragAssetRef, placement.getStorage(), placement.getAssetElement(), bounds, null);
            }
        	xOffset += 20;
        	yOffset += 20;

        	pageareaBoxes.add(pageareaBox);
        }
	}

	/**
	 * With the event's isNewBox flag set, every box counts as new.
	 */
	private boolean isNewBox(LayoutElementBox box) {
		// a box counts as new if it was created by the drop or differs from the drop box
		return dropEvent.isNewBox() || !box.equals(dropEvent.getDropBox());
	}

	/**
	 * Determines the single asset that owns the given boxes, verifies it, and then checks each
	 * box. For example, a box inside an article frame with asset 42 in document 7 yields target
	 * 42.
	 */
	private AssetRef checkTargetBoxes(PageBasedDocument document, AssetRef documentAssetRef, Collection<LayoutElementBox> boxesToCheck) throws UserCancelledException, LayoutException {
		long documentAssetId = document.getAssetID();

		long targetAssetId = -1;
		for (LayoutElementBox box : boxesToCheck) {
			long parentAssetId;
			
			// A box with no parent uid, or with no parent asset box, belongs to the document's own
			// asset.
			if (box.getParentUid() == null) {
				parentAssetId = documentAssetId;
			}
			else {
				LayoutElementBox parentAssetBox = box.getParentAssetBox();
				if (parentAssetBox == null) {
					parentAssetId = documentAssetId;
				}
				else {
					parentAssetId = parentAssetBox.getAssetID();
					assert(parentAssetId > 0) : "parent box has no assetId set in slug";
				}
			}

			// The first box fixes targetAssetId. Any later box with a different owner aborts the
			// drop.
			if (targetAssetId == -1) {
				targetAssetId = parentAssetId;
			}
			else if (targetAssetId != parentAssetId) {
				// all boxes must belong to the same target asset
	            throw new LayoutException("LayoutDropAction.cannot-place-collection-different-target-assets", "Cannot place collection. Boxes in this group belong to different target assets.");
			}
		}

		assert targetAssetId > 0;
		AssetRef targetAssetRef;
		if (targetAssetId == documentAssetId) {
			targetAssetRef = documentAssetRef;
		}
		else {
			// parent != document
			targetAssetRef = getTempAssetRef(targetAssetId, -2);
			if (targetAssetRef == null || !assetManager.isCheckedoutInside(documentAssetRef, targetAssetRef)) {
                throw new LayoutException("LayoutDropAction.drop-on-not-checkedout-child", "Drop on not-checkedout child asset is not allowed");
			}
		}

		for (LayoutElementBox box : boxesToCheck) {
			// The collection flag only selects which error messages are shown, and it is set when
			// more than one box is checked.
			checkTargetBox(document, box, documentAssetRef, targetAssetRef, boxesToCheck.size() > 1);
		}
		return targetAssetRef;
	}

	/**
	 * Only frames are examined; other boxes always pass. A frame must hold a placed asset, and
	 * that asset must not be checked out inside the target asset.
	 */
	private void checkTargetBox(PageBasedDocument document, LayoutElementBox targetBox, AssetRef documentAssetRef, AssetRef targetAssetRef, boolean isPlaceOfCollectionOnGroup) throws LayoutException, UserCancelledException {
		// check target box content
		if (targetBox.isFrame()) {
			if (!targetBox.isPlacedAssetFrame()) {
	        	if (isPlaceOfCollectionOnGroup) {
			        throw new LayoutException("LayoutDropAction.cannot-place-collection-drop-on-own-frame", "Cannot place collection. A box in the same group is used for the internal tree structure.");
            	}
            	else {
                    throw new LayoutException("LayoutDropAction.drop-on-own-frame", "Drop on own asset frame is not allowed");
            	}
			}

			// target is placed asset
            AssetRef currentPlacedAssetRef = getTempAssetRef(targetBox.getSlugEx().getAssetID(), 0);
            if (currentPlacedAssetRef != null && assetManager.isCheckedoutInside(targetAssetRef, currentPlacedAssetRef)) {
            	// drop on a box with a placed asset that is checkedout inside the target asset
            	if (isPlaceOfCollectionOnGroup) {
                    throw new LayoutException("LayoutDropAction.cannot-place-collection-drop-on-inside-checkedout-asset", "Cannot place collection. A box in the same group has placed an asset ({0}) that is checkedout inside the document.", currentPlacedAssetRef.getDisplayName());
            	}
            	else {
                    throw new LayoutException("LayoutDropAction.drop-on-inside-checkedout-asset", "Drop on inside-checkedout frame asset is not allowed");
            	}
            }
		}
	}

	/**
	 * Checks shared by all targets come first, followed by the rules for books or anchored boxes.
	 * targetBox must be non-null unless isDropOnBook is set.
	 */
	private void checkDragAsset(AssetRef dragAssetRef, AssetRef dropAssetRef, LayoutElementBox targetBox, boolean isDropOnBook) throws DropNotAccepted, LayoutException {
		Asset dragAsset = dragAssetRef.getAsset();
		// ignore non-online assets
		if (dragAsset.getStorageState() != AssetBase.AssetStorageState.ONLINE) {
			throw new DropNotAccepted();
		}

		// An asset already checked out inside the drop target cannot be placed in it again.
		if (dragAsset.getCheckedOutInsideId() == dropAssetRef.getId()) {
            throw new LayoutException("LayoutDropAction.asset-is-checkedout-inside", "Placement of asset, which is already checkedout inside, is not allowed");
		}

		if (dragAsset.getId() == dropAssetRef.getId()) {
            throw new LayoutException("LayoutDropAction.drop-on-same", "Drop on same asset is not allowed");
		}

		// For video and audio, the server file of the master storage must be reachable. Any
		// failure to obtain it is reported as an unmounted volume.
		if (Asset.AssetType.VIDEO.hasMainType(dragAsset.getType()) || Asset.AssetType.AUDIO.hasMainType(dragAsset.getType())) {
			StorageItem master = dragAsset.struct().getStorageItem("master");
			if (master != null) {
				try {
					layoutApplication.getAssetManager().getServerFileEx(master);
				}
				catch (Exception exc) {
	            	throw new MessageException("error-volume-not-mounted-for-video");
				}
			}
		}

		LayoutSupport.checkMoreActualParentRelsAllowed(dropAssetRef, dragAssetRef);

		// end of check which is common for all targets

		if (isDropOnBook) {
            if (!layoutApplication.isPlacementInBookPossible(dropAssetRef, dragAssetRef)) {
            	throw new LayoutException("LayoutDropAction.cannot-placed-in-book", "Asset cannot be placed in book");
            }
        }
	    else if (targetBox.isAnchoredBox()) {
	    	// A text asset is rejected from anchored boxes as soon as any of its master storages
	    	// has a mimetype that allows checkout inside.
	    	if (LayoutSupport.isTextAsset(dragAsset)) {
				for (StorageItem storage : dragAsset.struct().getStorageItemIter("master")) {
					if (layoutApplication.isCheckoutInsidePossible(storage.getMimetype())) {
        	            // text assets are not allowed on anchored boxes
                        throw new LayoutException("LayoutDropAction.drop-of-text-on-anchored-box", "Text assets must not be placed in anchored boxes.");
					}
				}
			}
	    	else if (LayoutSupport.isFrameAsset(dragAssetRef) && LayoutSupport.isLayoutDocumentAsset(dragAssetRef)) {
        		// article and pagearea assets are not allowed on anchored boxes
        	    throw new LayoutException("LayoutDropAction.drop-of-article-on-anchored-box", "Article or pagearea assets must not be placed in anchored boxes.");
	    	}
    	}
	}

	/**
	 * Single-box form, never treated as a collection placed on a group.
	 */
	private void showPlaceConfirmDialog(LayoutElementBox targetBox) throws UserCancelledException {
		showPlaceConfirmDialog(Collections.singleton(targetBox), false);
	}

	/**
	 * Asks once whether existing content may be replaced. Declining throws UserCancelledException.
	 */
	private void showPlaceConfirmDialog(Collection<LayoutElementBox> targetBoxes, boolean isPlaceOfCollectionInGroup) throws UserCancelledException {
		if (!showDialog) {
			return;
		}

		// The "confirm-replacing-placements" preference is read with a default of true, so the
		// dialog is skipped only when it is explicitly false.
		if (!layoutApplication.getPreferencesXml().getAttrBoolean("confirm-replacing-placements", true))
			return;

		// if one of the boxes has a placed asset or non-empty content, the confirmation dialog is shown
		for (LayoutElementBox targetBox : targetBoxes) {
			String contentType = targetBox.getContentType();
			// A frame always counts as content. For a collection on a group, only a picture box
			// with a file link also counts; otherwise any content type other than "none" counts.
			boolean isBoxWithContent = targetBox.isFrame();
			if (!isBoxWithContent) {
				if (isPlaceOfCollectionInGroup) {
	                if (targetBox.isPictureBox()){
                        // check if the picture has a link
	                	LayoutElementMediaContent imageElement = (LayoutElementMediaContent) targetBox.getContentElement();
                        if (imageElement != null && imageElement.getFileLink() != null) {
                        	isBoxWithContent = true;
                        }
                    }
				}
				else {
					isBoxWithContent = !"none".equals(contentType);
				}
			}
			if (isBoxWithContent) {
				String message;
		        // The group message is used only when several boxes are involved. Otherwise the
		        // message depends on the content type: text, pict, or generic.
		        if (isPlaceOfCollectionInGroup && targetBoxes.size() > 1) {
                    message = "action-layout-drop-on-group-question-replace-asset";
		        }
		        else {
                    message = "action-layout-drop-question-replace-asset";
                    if ("text".equals(contentType)) {
                        message = "action-layout-drop-question-replace-text";
                    }
                    else if ("pict".equals(contentType)) {
                        message = "action-layout-drop-question-replace-picture";
                    }
		        }
                showConfirmDialog("action-layout-drop-question-replace-title", message);
                // Only the first box with content triggers a dialog.
                break;
			}
		}
	}

	/**
	 * Decides between placing and copying pageareas: from the configured option, from the default
	 * when dialogs are off, or by asking the user.
	 */
	private PageareaPlaceOption selectPageareaPlaceOption(LayoutElementBox dropBox, boolean isNewBox, boolean haveMultipleAssets) throws UserCancelledException {
		PageareaPlaceOption option = layoutApplication.getPageareaPlaceOption(appSession);
		PageareaPlaceOption defaultOption = layoutApplication.getPageareaPlaceDialogDefaultOption(appSession);

    	if (option != PageareaPlaceOption.ASK) {
    		// A configured PLACE into an existing non-pagearea box with a single asset still asks
    		// before replacing content.
    		if (!haveMultipleAssets) {
	        	if (!isNewBox && option == PageareaPlaceOption.PLACE && !dropBox.isPageareaBox()) {
	        		showPlaceConfirmDialog(dropBox);
	        	}
    		}
	    	return option;
    	}

    	// With dialogs suppressed, the ASK setting falls back to the configured dialog default.
    	if (!showDialog) {
    		return defaultOption;
    	}

        // Progress is hidden while the modal dialog is open and shown again only after a choice is
        // made.
        hide();

    	String title = appSession.getLocalizedString("layout-editor-place-pagearea-title");
    	String optionCancel = appSession.getLocalizedString("cancel");
    	String optionCopy = appSession.getLocalizedString("layout-editor-pagearea-copy");
    	String optionPlace = appSession.getLocalizedString("layout-editor-pagearea-place");
        String[] options = new String[]{optionPlace, optionCopy, optionCancel};
        String message = appSession.getLocalizedString("layout-editor-question-place-pagearea");
        String defaultOptionString = defaultOption == PageareaPlaceOption.PLACE ? optionPlace : optionCopy;
        int result = DialogFactory.showOptionDialog(title, message, options, defaultOptionString, getOwnerWindowComponent());
        // Comparing by reference works because options holds the same String objects. A negative
        // result covers escape or closing the dialog.
        if (result < 0 || optionCancel == options[result]) { // cancel or escape
    		throw new UserCancelledException();
        }

        show(500);
        return optionCopy == options[result] ? PageareaPlaceOption.COPY : PageareaPlaceOption.PLACE;
	}

	/**
	 * placeDragAssets passes the target asset here. Each command is turned into a PlacementInfo,
	 * all are placed in one call, and the resulting asset element relations are then flagged.
	 */
	private void executeLayoutCommands(final AssetRef documentAssetRef, List<LayoutCommand> layoutCommands) throws Exception {
        ArrayList<PlacementInfo> placementInfos = new ArrayList<PlacementInfo>(layoutCommands.size());
        int i = 0;
        for (LayoutCommand command : layoutCommands) {
        	// Every command is expected to be a place command.
        	LayoutCommandPlace placeCommand = (LayoutCommandPlace) (Object) command;
        	LayoutElementBox box = (LayoutElementBox) placeCommand.getTargetBox();
    		boolean isNewBox = i > 0 || isNewBox(box);
        	PlacementInfo pi = new PlacementInfo(placeCommand.getPlacement(), box);
        	if (placeCommand.getDeleteContent() != null) {
        		pi.deleteContent = placeCommand.getDeleteContent();
    		}
        	else {
        		// An explicit delete-content setting on the command wins. Otherwise new boxes
        		// always lose their old content, and existing boxes follow the
        		// delete-picture-attributes preference.
        		pi.deleteContent = isNewBox ? true : layoutApplication.getDeletePictureAttributesAtPlacement();
        	}
        	pi.setLocking(layoutApplication.getDefaultLockingForBoxWithPlacement());
        	pi.groupTransformationUrl = placeCommand.getGroupTransformationUrl();
        	pi.executeScripts = true;
            if (pi.deleteContent) {
            	PlacementRule rule = placeCommand.getPlacementRule();
            	if (rule == null) {
	                // Without a rule from the command, new boxes use FIT_BOX and existing ones use
	                // the manual placement rule. FIT_BOX also caps the box at the configured
	                // maximum width and height in millimetres.
	                rule = isNewBox ? PlacementRule.FIT_BOX : layoutApplication.getPlacementRuleManual();
            	}

                pi.autoAdjustPicture(rule);
                if (rule == PlacementRule.FIT_BOX) {
                    pi.maxBoxWidthMm = layoutApplication.getMaxWidthOfNewPictureBoxes();
                    pi.maxBoxHeightMm = layoutApplication.getMaxHeightOfNewPictureBoxes();
                }
            }
            placementInfos.add(pi);
            i++;
        }
        
        layoutApplication.placeAssetContents(PageBasedDocument.cast(dropDocument), documentAssetRef, placementInfos);
        for (PlacementInfo pi : placementInfos) {
            if (pi.actualAssetElementRel != null) {
            	// After placement, each created relation is flagged as manual or not depending on
            	// whether the target asset is an auto variant.
            	pi.actualAssetElementRel.setIsManualPlacement(AssetUtil.isAutoVariant(documentAssetRef.getAsset()));
            }
        }
	}

	/**
	 * @param targetBox the box of the placement; not passed on when isNewBox is set
	 */
	private AssetPlacement selectPlacement(AssetRef dragAssetRef, AssetRef targetAssetRef, LayoutElementBox targetBox, boolean isNewBox) throws UserCancelledException {
    	// Collects the possible placements. With none it returns null, with one it returns that
    	// one, and with several it lets the user pick, where closing the dialog means
    	// cancellation.
    	AssetPlacement.ValidationPolicy policy = AssetPlacement.ValidationPolicy.DEFAULT;

        // get placements
        List<AssetPlacement> placements = new LinkedList<AssetPlacement>();
        // A new box is not passed on, so its placements are not limited by its content.
        LayoutElementBox box = isNewBox ? null : targetBox;
    	LayoutSupport.getAssetPlacements(dragAssetRef, targetAssetRef, box, layoutApplication, policy, placements);

        // debug info: dump the placements
        if (logger.isLoggable(Level.INFO)) {
            int i = 1;
	        for (AssetPlacement p : placements) {
	        	logger.info("Placement #" + (i++) + " of " + dragAssetRef.getId() + " ---> " + p);
	        }
        }

    	if (placements.isEmpty()) {
    		return null;
    	}

    	if (placements.size() == 1) {
    		return placements.get(0);
    	}

    	// more than one placement possible, show the placement dialog
    	AssetPlacementUtil.sortByName(placements);

        hide();

        final AssetPlacementDialog.Config config = new AssetPlacementDialog.Config();
        config.dialogKey = "asset-placement-dialog";
        config.tableKey = "table-asset-placement-dialog";
        config.targetAssetRef = targetAssetRef;
        config.placements = placements;
        config.dialogTitle = getSession().getLocalizedString("asset-placement-dialog-title-place-asset", new Object[]{ targetAssetRef.getName() });
        config.owner = getOwnerWindowComponent();
        // The dialog runs on the UI thread, and this call waits for the user's choice.
        AssetPlacement item = UIUtilities.invokeAndWait(new Task<AssetPlacement>() {
        	@Override
        	public AssetPlacement run() throws Exception {
        		return AssetPlacementDialog.showDialog(config);
        	}
        });

        if (item == null) {
            throw new UserCancelledException();
        }

        show(500);
        return item;
	}

	/**
	 * Progress is ended for the duration of the modal confirmation and restarted only when the
	 * user confirms. A refusal throws cancellation with progress still ended.
	 */
	private void showConfirmDialog(String titleKey, String messageKey) throws UserCancelledException {
		progressEnd();
        if (!DialogFactory.showConfirmDialog(appSession.getLocalizedString(titleKey),
        									 appSession.getLocalizedString(messageKey),
                                             getOwnerWindowComponent())) {
        	throw new UserCancelledException();
		}
        progressStart();
	}

	/**
	 * Puts one DefaultAssetAction per asset registered as modified in the action context into a
	 * single transaction, then runs it as the next action.
	 */
	private void executeAssetUpdates() throws Throwable, UserCancelledException {
        AssetTransaction ta = new AssetTransaction();

        for (AssetRef assetRef : ActionContext.currentContext().getModifiedAssets()) {
            logger.info("update asset: " + assetRef);
            ta.add(new DefaultAssetAction(appSession, DefaultAssetApplication.getInstance(), assetRef, 11));
        }

        executeNextEx(ta);
	}

	/**
	 * Updates one asset through the asset application named by its actual application, using the
	 * same code 11 as executeAssetUpdates and the given history log function.
	 */
	private void executeAssetUpdate(AssetRef assetRef, HistoryLogFunction log) throws Throwable, UserCancelledException {
        AssetTransaction assetTransaction = new AssetTransaction(appSession);
        AssetAction assetAction = AssetApplicationManager.getInstance().getAssetApplication(assetRef.getAsset().getActualApplication()).createAssetAction(appSession,
                                    assetRef,
                                    11,
                                    log);
        assetTransaction.add(assetAction);
        executeNextEx(assetTransaction);
	}

    /**
     * Loads the document's asset only if the document has an asset id and its file lies under the
     * asset manager's local folder. Any other case returns null.
     */
    private AssetRef getTempAssetRef(LayoutDocument document) throws UserCancelledException, LayoutException {
        long assetID = document.getAssetID();
        if (assetID < 0) {
            logger.severe("No Asset ID");
            return null;
        }

        File localFolder = assetManager.getLocalFolder(false);
        if (localFolder == null) {
        	return null;
		}
        File file = document.getFile();
        if (file == null) {
            logger.severe("File is null");
			return null;
        }
		try {
	        // Canonical paths are compared by prefix, so links and relative segments cannot hide
	        // where the file really is.
	        if (!file.getCanonicalPath().startsWith(localFolder.getCanonicalPath())) {
	        	logger.severe("Local file not on local folder: " + file.getAbsolutePath() + ", local folder: " + localFolder.getAbsolutePath());
	            return null;
	        }
		}
		catch (IOException exc) {
			logger.log(Level.SEVERE, "Error while getting canonical paths", exc);
        	return null;
		}
		return getTempAssetRef(assetID, -2);
    }

    /**
     * Cancellation passes through unchanged. Any other failure while loading is wrapped in a
     * LayoutException.
     */
    private AssetRef getTempAssetRef(long assetID, int currVersion) throws UserCancelledException, LayoutException {
        try {
			return LoadAssetsAction.loadAssetCurrVersion(this, assetID, currVersion);
		}
        catch (UserCancelledException exc) {
			throw exc;
		}
		catch (Throwable exc) {
			throw new LayoutException(exc);
		}
    }

    //
    // BEGIN drop on book
    //

	private void dropOnBook(AssetRef dragAssetRef, AssetRef dropAssetRef) throws Throwable {
        // Sets the dragged document as the file of the book entry at the drop event's index and
        // saves the book. It creates an actual child relation if none exists and may check out the
        // placed document.
        logger.info("drop on book [dragAsset=" + dragAssetRef + "] - start");

    	Asset	dragAsset = dragAssetRef.getAsset();
    	Asset	dropAsset = dropAssetRef.getAsset();

        // The book is taken from a fresh report of the document by uid, not from the clone.
        BookDocument bookDocument = BookDocument.cast(layoutApplication.reportDocument(dropDocument.getUid(), new LayoutMessage.ReportOptions()));
        FileBase localFile = BookUtil.createLocalDocumentFile(dropAssetRef, dragAssetRef);

    	ChildAssetRel childRel = dropAsset.struct().getChildAssetRel(dragAsset.getId(), 0, AssetTyping.AssetRelType.ACTUAL);
        // The drop is rejected only when both an actual child relation exists and the book already
        // contains the local file. Either condition alone is allowed.
        if (childRel != null && bookDocument.getDocumentByFile(localFile) != null) {
            throw new LayoutException("LayoutDropAction.multiple-placement-in-book", "Documents can only be placed once in book documents");
		}

		// The book is saved, then snapshotted with mode 2 for rollback.
		layoutApplication.saveDocument(bookDocument, null, true, false);
		restoreDocument = layoutApplication.createRestoreDocument(bookDocument, 2);

		BookEntryDocument bookEntry = dropEvent.findBookEntryDocument();

		int bookIndex = bookEntry.getBookIndex();
		if (bookIndex < 0) {
            throw new IllegalStateException("book index not set in drop event");
        }
		// The entry is re-fetched from the reported book by index, so the file is set on that
		// book's own entry.
		bookEntry = bookDocument.getDocumentByBookIndexEx(bookIndex);
		bookEntry.setFile(localFile);
		layoutApplication.executeDocumentChanges(bookDocument);
    	layoutApplication.saveDocument(bookDocument, null, true, false);

    	ChildAssetRel newChildRel = null;
		// A relation that already existed is reused without updating the drop asset.
		if (childRel == null) {
			// create child asset relation and update the drop asset
			newChildRel =  dropAsset.struct().createOrGetChildAssetRel(dragAssetRef.getAsset(), AssetTyping.AssetRelType.ACTUAL);
			logger.info("update drop asset " + dropAssetRef);
            executeAssetUpdate(dropAssetRef, Asset.HistoryFunction.PLACE_ACTUAL);
		}

		// The checkout after placement is controlled by an application setting.
		if (layoutApplication.isCheckoutDocumentAfterPlacedInBook()) {
        	checkoutPlacedDocument(dragAssetRef, dropAssetRef, newChildRel);
        }

        layoutApplication.activateDocument(bookDocument);
		layoutApplication.activateApplicationAtEndOfAction();

        logger.info("drop on book [dragAsset=" + dragAssetRef + "] - finished");
	}

	/**
	 * Checks out the dragged document inside the book only when it is not yet checked out,
	 * checkout is permitted, and a checkout inside the book is possible. On any failure, a
	 * relation created by this drop is removed before rethrowing.
	 */
	private void checkoutPlacedDocument(AssetRef dragAssetRef, AssetRef dropAssetRef, ChildAssetRel newChildRel) throws Throwable, UserCancelledException {
        try {
        	if (!dragAssetRef.getAsset().isCheckedout() && AssetPermissionManager.getPermissionCheckout(dragAssetRef)
                    && layoutApplication.isCheckoutInsidePossible(dropAssetRef, dragAssetRef)) {
		        CheckoutAction checkoutAction = CheckoutAction.createInstance(appSession, new AssetRef[]{dragAssetRef}, false, null);
		        checkoutAction.setParentAssetRef(dropAssetRef);
		        executeNextEx(checkoutAction);
            }
		}
		catch (Throwable exc) {
            // A pre-existing relation (newChildRel null) is left untouched. Only a relation
            // created by this drop is deleted, followed by an update of the drop asset.
            if (newChildRel != null) {
				newChildRel.delete();
	            executeAssetUpdate(dropAssetRef, null);
            }
           	throw exc;
		}
    }

	//
    // END drop on book
    //

	private final DefaultAssetManager assetManager;
    private LayoutApplication layoutApplication;
    private DropEvent dropEvent;
    /**
     * Temporary files deleted at the end of a rollback.
     */
    private List<FileBase> tempFiles = new LinkedList<FileBase>();
    /**
     * Clone of the event's document, and the target of all edits.
     */
    private LayoutDocument dropDocument;
    /**
     * null until a snapshot is taken before the first change. Rollback restores it only when it is
     * set.
     */
    private LayoutDocumentRestore restoreDocument;
    /**
     * When false, replace confirmations and the pagearea question are skipped. The placement
     * choice dialog is still shown when several placements exist.
     */
    private boolean showDialog;
}
