package com.evtator.client.javaclient.layout.actions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Detaches the placements of the selected boxes, or dissolves them
 * keeping their content.
 *
 */
public class LayoutDetachPlacementsAction extends Action {

	/**
	 * Boxes and document are replaced during execute by the freshly reported ones, so they are not
	 * final; modifiedAssets collects every asset that the final transaction saves.
	 */
	private final LayoutApplication layoutApplication;
    private Collection<LayoutElementBox> boxes;
    private PageBasedDocument document;
    private AssetRef documentAssetRef;
    private boolean keepContent;
    private boolean force;
    private Set<AssetRef> modifiedAssets = new ListSet<AssetRef>();

    public LayoutDetachPlacementsAction(LayoutApplication layoutApplication, Collection<LayoutElementBox> boxes) {
    	this.layoutApplication = layoutApplication;
		this.boxes = boxes;
        // An empty selection leaves document null, which makes execute return at once without
        // doing anything.
        document = boxes.isEmpty() ? null : boxes.iterator().next().getDocument();
	}

    /** if true dissolve placement else only detach the link */
    public final void setKeepContent(boolean keepContent) {
		this.keepContent = keepContent;
	}

    /** if true don't ask user */
    public final void setForce(boolean force) {
		this.force = force;
	}

    @Override
    public String getDescription() {
        if (!keepContent) {
            return appSession.getLocalizedString("action-asset-disconnect-elements");
        } else {
            return appSession.getLocalizedString("action-asset-release-elements");
        }
	}

    /**
     * The application stays locked for the whole run; any exception rolls back all document
     * changes before it is rethrown, and the lock is always released.
     */
    protected void execute() throws UserCancelledException, Throwable {
    	layoutApplication.lockApplication(this);
    	try {
            // Books and documents without an asset ID (-1) are skipped silently.
            if (document == null || document.isBook() || document.getAssetID() == -1) {
                return;
            }
            documentAssetRef = layoutApplication.getDocumentAssetRef(document, -2);
            if (documentAssetRef == null) {
    			return;
    		}
            // report the prepared document (no adjustment, check)
            document = (PageBasedDocument)layoutApplication.reportDocument(document.getUid(), new LayoutMessage.ReportOptions());
            // sync dangling element_rel's with its placements
    		layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(document, documentAssetRef);
            // re-report the document to have the changes
            document = (PageBasedDocument)layoutApplication.reportDocument(document.getUid(), new LayoutMessage.ReportOptions());
            // The earlier box objects belong to the previous report, so they must be mapped onto
            // the re-reported document before anything is looked up.
            boxes = document.resolve(boxes);

            // create assets keys for parent asset search
            Set<AssetCacheKey> keys = new ListSet<AssetCacheKey>();
            // First pass: collect every ancestor asset between a placed box and the document root,
            // so all parents load in one batch instead of one call per box.
            for (LayoutElementBox box : boxes) {
                box = document.getBoxByUid(box.getUid());
                if (box == null) {
                    continue;
                }
                if (box.hasPlacedAsset()) {
                    for (LayoutElementBox parentAssetBox = box.getParentAssetBox(); parentAssetBox != null; parentAssetBox = parentAssetBox.getParentAssetBox()) {
                        long parentId = parentAssetBox.getAssetID();
                        // Stops climbing at the document asset itself, because that one is already
                        // held as documentAssetRef and is not loaded again.
                        if (parentId == -1 || parentId == documentAssetRef.getId()) { // placed in document root
                            break;
                        }
                        keys.add(new AssetCacheKey(parentId, 0, -2));
                    }
                }
            }
            // load the parent assets in a batch
            AssetRef[] parentAssets;
            // Nothing is loaded when no box sits inside a nested asset; an empty array keeps the
            // later lookups uniform.
            if (!keys.isEmpty()) {
                parentAssets = LoadAssetsAction.loadAssetsByKeys(this, keys);
            } else {
                parentAssets = new AssetRef[0];
            }

            // create assets keys for placed asset search
            List<LayoutElementBox> assetBoxes = new ArrayList<LayoutElementBox>(boxes.size());
            // The key set is reused for the second pass, which collects the placed child assets.
            keys.clear();
            for (LayoutElementBox box : boxes) {
                boolean haveAsset = false;
                box = document.getBoxByUid(box.getUid());
                if (box == null) {
                    continue;
                }
                if (box.hasPlacedAsset()) {
                    LayoutElementBox assetBox = box.getParentAssetBox();
                    AssetRef parentAssetRef = assetBox != null && assetBox.getAssetID() != documentAssetRef.getId() ? AssetUtil.findById(parentAssets, assetBox.getAssetID()) : documentAssetRef;
                    long assetId = box.getAssetID();
                    if (assetId != -1) {
                        keys.add(new AssetCacheKey(assetId));
                        haveAsset = true;
                    } else if (box.isMultiStateObject() && parentAssetRef != null) {
                        for (DataLink dataLink : box.getDataLinks()) {
                            long childAssetId = getChildAssetId(dataLink, parentAssetRef);
                            if (childAssetId != -1) {
                                keys.add(new AssetCacheKey(childAssetId));
                                haveAsset = true;
                            }
                        }
                    }
                    if (haveAsset) {
                        assetBoxes.add(box);
                    }
                }
            }
            // Returning here happens before the save and before the confirmation dialog, so a
            // selection without assets changes nothing.
            if (assetBoxes.isEmpty()) { // nothing to do
                return;
            }
            // load the child assets in a batch
            AssetRef placedAssetsArr[] = LoadAssetsAction.loadAssetsByKeys(this, keys);
            // Parents and children go into one list so the permission checks and detach steps can
            // find either kind by ID and version.
            List<AssetRef> placedAssets = IterableFj.concat(parentAssets, placedAssetsArr).toList();

            // check if all detaches of assets in boxes are allowed
    		for (LayoutElementBox box : assetBoxes) {
    			if (!checkDetachPermissionForBox(box, placedAssets)) {
    				logger.info("detach not allowed for box " + box);
    		        // error "operation not allowed"
                    throw new MessageException(keepContent ? "dissolve-placements-error-message" : "detach-placements-error-message");
    			}
    		}
            // Confirmation is skipped when force is set or when the preference turns it off (it
            // defaults to on); cancelling throws, so the catch rolls back.
            if (!force && layoutApplication.getPreferencesXml().getAttrBoolean("confirm-detaching-placements", true) && !showConfirmDialog()) {
                throw new UserCancelledException();
            }
            // save document changes
    		layoutApplication.saveDocument(document, null, true, false);
    		layoutApplication.saveDocumentForRestore(document, 1);

    		// work on a temporary asset ref of the document
    		documentAssetRef = documentAssetRef.createTempAssetRef();
    		modifiedAssets.add(documentAssetRef);
    		// get current properties
    		boolean isCreateUserRelation = layoutApplication.getPreferencesXml().getAttrBoolean("create-assignment-rel-on-detach", false);

    		// dissolve placed assets
    		for (LayoutElementBox box : assetBoxes) {
	        	if (box.hasPlacedAsset()) {
	        		if (box.isMultiStateObject()) {
			            detachMso(box, placedAssets, isCreateUserRelation);
	        		} else {
			            detachAssetBox(box, placedAssets, isCreateUserRelation);
	        		}
	        	}
    		}
    		// execute changes removing asset elements
    		layoutApplication.executeDocumentChanges(document);
    		// sync the element_rel's
    		layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(document, documentAssetRef);

    		// All collected assets, the document and the checked-out parents, are written in one
    		// transaction as updates.
    		for (AssetRef assetRef : modifiedAssets) {
    			assetRef.setAssetManagerCmd("update");
    		}
    		AssetTransaction ta = new AssetTransaction(this, modifiedAssets);
    		executeNextEx(ta);
			// report selection to update the UI
            layoutApplication.reportSelection();

            layoutApplication.activateApplicationAtEndOfAction();
    	} catch (Exception e) {
    		layoutApplication.rollbackDocuments();
    		throw e;
    	} finally {
        	layoutApplication.unlockApplication(this);
    	}
    }

    /**
     * A box holding its own asset ID is checked for that asset alone; a multi state box is refused
     * if any one of its linked children is refused.
     */
    private boolean checkDetachPermissionForBox(LayoutElementBox box, Collection<AssetRef> placedAssets) {
        LayoutElementBox parentAssetBox = box.getParentAssetBox();
        // Boxes that have no parent asset box are resolved against the document asset.
        AssetRef parentAssetRef = (parentAssetBox != null && parentAssetBox.getAssetID() != documentAssetRef.getId()) ? AssetUtil.findById(placedAssets, parentAssetBox.getAssetID()) : documentAssetRef;
        long assetId = box.getAssetID();
        if (assetId != -1) {
            return checkDetachPermissionForBox(box, assetId, placedAssets);
        } else if (box.isMultiStateObject()) {
            for (DataLink dataLink : box.getDataLinks()) {
                long childAssetId = getChildAssetId(dataLink, parentAssetRef);
                if (childAssetId != -1 && !checkDetachPermissionForBox(box, childAssetId, placedAssets)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns -1 when the data link has no actual child element rel; when there are several, only
     * the first is used.
     */
    public static long getChildAssetId(DataLink dataLink, AssetRef parentAssetRef) {
        ChildAssetElementRel childElemRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByDataLink(parentAssetRef, dataLink, 0));
        if (childElemRel != null) {
        	return childElemRel.getChildAsset();
        }
        return -1;
    }

	/**
	 * check if the detach operation on the given box is allowed.
     * @param box the checked box
	 * @return true if all operations on the whole hierarchy are allowed
	 */
    private boolean checkDetachPermissionForBox(LayoutElementBox box, long childAssetId, Collection<AssetRef> placedAssets) {
        // Detaching the document from itself is refused.
        if (childAssetId == documentAssetRef.getId()) { // invalid placement
            return false;
        }
        // In a text asset document, a box nested inside any asset other than the document itself
        // may not be detached.
        if (LayoutSupport.isTextAsset(documentAssetRef)) {
            // In this case (modifying a text asset) it is not allowed to
            // delete (parts of) the parent asset.
            LayoutElementBox rootAssetBox = getRootAssetBox(box);
    		if (rootAssetBox != null && rootAssetBox.getAssetID() != documentAssetRef.getId()) {
    			return false;
    		}
    	}
        AssetRef parentAssetRef = null;
        // let's check if we want to add something to a parent asset
        LayoutElementBox parentAssetBox = box.getParentAssetBox();
        // Only one level of nested asset is supported, and that parent must be checked out
        // (version -2) inside this document.
        if (parentAssetBox != null && parentAssetBox.getAssetID() != documentAssetRef.getId()) {
            LayoutElementBox parentParentAssetBox = parentAssetBox.getParentAssetBox();
            if (parentParentAssetBox != null && parentParentAssetBox.getAssetID() != documentAssetRef.getId()) {
        	    return false; // parent-parent assets are not allowed
            }
            parentAssetRef = AssetUtil.findByIdAndCurrversion(placedAssets, parentAssetBox.getAssetID(), -2);
            if (parentAssetRef == null || !layoutApplication.getAssetManager().isCheckedoutInside(documentAssetRef, parentAssetRef)) {
        	    return false; // the parent asset must be checked out inside the document
            }
    	}
        if (parentAssetRef == null) {
        	parentAssetRef = documentAssetRef;
        }
        AssetRef childAssetRef = AssetUtil.findByIdAndCurrversion(placedAssets, childAssetId, 0);
        if (childAssetRef == null) {
        	// A child that could not be loaded is allowed through, so that dangling placements can
        	// still be removed.
        	return true; // not found -> can be detached
        }
        if (!AssetPermissionManager.getPermissionDetach(parentAssetRef, new AssetRef[]{childAssetRef})) {
            return false; // detach operation not allowed
        }
        // Dissolving needs an extra permission beyond detach, because the content is copied into
        // the parent.
        if (keepContent && !layoutApplication.getPermissionManager().isAllowedToDissolveBox(box, parentAssetRef, childAssetRef)) {
            return false;
        }
        return true;
    }


	/**
	 * get the outermost ancestor asset box of this box if there is any
	 * @param box the initial model layout element box to scan for the parent asset box
	 * @return the outermost ancestor asset box (or null)
	 */
	private static LayoutElementBox getRootAssetBox(LayoutElementBox box) {
		LayoutElementBox rootAssetBox = null;
        for (LayoutElementBox parentAssetBox = box.getParentAssetBox(); parentAssetBox != null; parentAssetBox = parentAssetBox.getParentAssetBox()) {
            rootAssetBox = parentAssetBox;
		}
		return rootAssetBox;
	}

	/**
	 * Detach or dissolve the asset placed in the given box, modifying the checked out parent asset
     * @param assetBox the box with the leaf asset to detach
	 * @throws UserCancelledException if the disconnect operation was cancelled
	 * @throws Exception if something went wrong
	 */
	private void detachAssetBox(LayoutElementBox assetBox, Collection<AssetRef> placedAssets, boolean isCreateUserRelation)
		throws UserCancelledException, Exception {
        AssetRef parentAssetRef = getParentAsset(assetBox, placedAssets);
		// getParentAsset only returns checked-out parents or the document's temporary ref, so only
		// those two get modified.
		assert parentAssetRef.getCurrversion() == -2 : "not the checked out version: " + parentAssetRef;
		modifiedAssets.add(parentAssetRef);

        Collection<ChildAssetElementRel> childElementRels = LayoutUtil.getActualChildElementRelsByBox(parentAssetRef, assetBox, 0);
        for (ChildAssetElementRel childElementRel : childElementRels) {
		    AssetRef childAssetRef = AssetUtil.findByIdAndCurrversion(placedAssets, assetBox.getAssetID(), 0);
		    // When the content is kept, the version actually placed is loaded if it differs from
		    // the current content version, so the dissolved content matches what was placed.
		    if (childElementRel != null && keepContent && childAssetRef != null && childElementRel.getChildVersion() != childAssetRef.getAsset().getContentVersion()) {
                childAssetRef = LoadAssetsAction.loadAssetVersion(this, childAssetRef.getId(), childElementRel.getChildVersion());
		    }
		    if (logger.isLoggable(Level.INFO)) {
		    	if (parentAssetRef != documentAssetRef) {
			        logger.info("detaching asset box: " + assetBox.getUid() + ", child=" + childAssetRef + ", parent=" + parentAssetRef);
		    	} else {
			        logger.info("detaching asset box: " + assetBox.getUid() + ", child=" + childAssetRef);
		    	}
		    }
		    // Dissolving needs both the element rel and the child asset; without either, the box
		    // is only stripped or removed.
		    if (keepContent && childElementRel != null && childAssetRef != null) {
                LayoutUtil.dissolveAssetBox(this, assetBox, parentAssetRef, childAssetRef);
		    } else {
		        removeAssetBox(assetBox);
		    }
		    if (childElementRel != null) {
			    AssetUtil.deleteWithAssetRel(childElementRel);
	            // Optionally create a user relation for the child linked from the current asset
	            if (isCreateUserRelation && childAssetRef != null) {
                    // A user relation is added only when no actual relation to this child exists
                    // already, so no duplicate relation is made.
                    if (parentAssetRef.struct().getChildAssetRel(childAssetRef.getId(), childAssetRef.getCurrversion(), AssetTyping.AssetRelType.ACTUAL) == null) {
		            	parentAssetRef.struct().createOrGetChildAssetRel(childAssetRef.getAsset(), AssetTyping.AssetRelType.USER);
		            }
	            }
		    }
        }
	}

    private void detachMso(LayoutElementBox box, Collection<AssetRef> placedAssets, boolean isCreateUserRelation) throws LayoutException {
        AssetRef parentAssetRef = getParentAsset(box, placedAssets);
        assert parentAssetRef.getCurrversion() == -2 : "not the checked out version: " + parentAssetRef;
        modifiedAssets.add(parentAssetRef);

        if (logger.isLoggable(Level.INFO)) {
            if (parentAssetRef != documentAssetRef) {
                logger.info("detaching MSO: " + box.getUid() + ", parent=" + parentAssetRef);
            } else {
                logger.info("detaching MSO: " + box.getUid());
            }
        }
        boolean havePlacedAssets = false;
        AssetElement rootElement = parentAssetRef.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        if (rootElement != null) {
            // The label lets the inner box loop skip the whole data link.
            nextDataLink:
            for (final DataLink dataLink : box.getDataLinks()) {
                Collection<ChildAssetElementRel> childRels = LayoutUtil.getActualChildElementRelsByDataLink(parentAssetRef, dataLink, 0);
                childRels = IterableFj.filter(childRels, new FunctionalJava.F<ChildAssetElementRel, Boolean>() {
                    @Override
                    public Boolean f(ChildAssetElementRel rel) {
                        // Only rels hanging directly under the root asset element count as
                        // placements of this box.
                        return rel.getParentIdx() == rootElement.getIdx();
                    }
                }).toList();
                if (!childRels.isEmpty()) {
                    havePlacedAssets = true;
                    // keep the element rels if another multi state box still uses them
                    for (ChildAssetElementRel childElemRel : childRels) {
                        // If another live multi state box shares one of these rels, the whole data
                        // link is left untouched, so that box keeps its content.
                        for (LayoutElementBox box2 : box.getDocument().getBoxesByElementRel(childElemRel)) {
                            if (!box2.isDeleted() && !box.getUid().equals(box2.getUid()) && box2.isMultiStateObject()) {
                                continue nextDataLink;
                            }
                        }
                    }
                    // delete the child properties
                    for (ChildAssetElementRel childElemRel : childRels) {
                        AssetUtil.deleteWithAssetRel(childElemRel);
                        if (isCreateUserRelation) { // optionally create a user relation from the current asset to the child
                            long childId = childElemRel.getChildAsset();
                            AssetRef childAssetRef = AssetUtil.findByIdAndCurrversion(placedAssets, childId, 0);
                            if (childAssetRef != null && parentAssetRef.struct().getChildAssetRel(childAssetRef.getId(), childAssetRef.getCurrversion(), AssetTyping.AssetRelType.ACTUAL) == null) {
                                parentAssetRef.struct().createOrGetChildAssetRel(childAssetRef.getAsset(), AssetTyping.AssetRelType.USER);
                            }
                        }
                    }
                }
            }
        }
        // The throw comes after the rels were already deleted; it relies on the caller's rollback
        // to undo them.
        if (havePlacedAssets) {
            if (keepContent) { // multi state items cannot be dissolved
                throw new LayoutException("Multi state boxes cannot be dissolved.");
            }
            LayoutUtil.removeBoxRecursive(box);
        }
    }

    private void removeAssetBox(LayoutElementBox assetBox) {
        // Keeping content only drops the frame attributes; otherwise the frame is removed, and the
        // box itself is deleted only when its content type is "none".
        if (keepContent) {
            assetBox.removeFrameAttributes();
        } else {
            final boolean deleteBox =
                "none".equals(assetBox.getContentType());
            LayoutUtil.removeFrame(assetBox, deleteBox);
        }
    }

	/**
     * search for the parent asset of the given box
     * @param box the initial box
	 * @return the parent asset if the given box is a child of an asset box or the document asset
	 */
    private AssetRef getParentAsset(LayoutElementBox box, Collection<AssetRef> placedAssets) {
        AssetRef parentAssetRef = null;
        // let's check if we want to add something to a parent asset
        LayoutElementBox parentAssetBox = box.getParentAssetBox();
        if (parentAssetBox != null) {
	        long assetId = parentAssetBox.getAssetID();
	        // A parent ID equal to the document asset, or -1, falls back to documentAssetRef.
	        if (assetId != -1 && assetId != documentAssetRef.getId()) {
	        	parentAssetRef = AssetUtil.findByIdAndCurrversion(placedAssets, assetId, -2);
	        	assert parentAssetRef != null;
	        }
        }
        if (parentAssetRef == null) {
        	parentAssetRef = documentAssetRef;
        }
        return parentAssetRef;
    }

    private boolean showConfirmDialog() {
		final String title = getDescription();
		final String message = appSession.getLocalizedString(keepContent
				? "dissolve-placements-confirm-message" : "detach-placements-confirm-message");

		// The action is hidden during the modal dialog and shown again after 500, given as the
		// argument to show.
		hide();
		boolean result = DialogFactory.showConfirmDialog(title, message, getOwnerWindowComponent());
        show(500);
        return result;
    }

}
