package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.actions.ConvertLayoutDocumentAction;
import com.evtator.client.javaclient.layout.actions.FixPicturePathsAction;
import com.evtator.client.javaclient.layout.docmodel.GroupSlug;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSpread;
import com.evtator.client.javaclient.layout.docmodel.LayoutSlug;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PageareaUtil {

	private final static Logger logger = Logger.getLogger(PageareaUtil.class.getName()); 

	private PageareaUtil() {
	}

	/**
	 * Copy pagearea of another document.
	 *
	 * @param sourceDocumentAssetRef Source document asset
	 * @param sourcePagearea Source pagearea
	 * @param targetDocumentAssetRef Target document asset
	 * @param targetParentLayoutElement Target layout element
	 * @param bounds The bounds in internal coordinate space
	 * @param uidMap Maps old to new uids or <code>null</code>
	 * @return Pagearea box
	 * @throws Exception
	 * @throws UserCancelledException
	 */
	public static LayoutElementBox copyPageareaBox(AssetRef sourceDocumentAssetRef, LayoutElementBox sourcePagearea,
			AssetRef targetDocumentAssetRef, LayoutElement targetParentLayoutElement, Rectangle2D.Double bounds,
			Map<String, String> uidMap) throws Exception, UserCancelledException {
		PageBasedDocument targetDocument = (PageBasedDocument)targetParentLayoutElement.getDocument();
		LayoutElementBox parentBox = targetParentLayoutElement.getType() == LayoutElementBox.TYPE ? (LayoutElementBox)targetParentLayoutElement : null;
		// add page relative coordinates 
		double pageOffsetX = bounds.x;
		double pageOffsetY = bounds.y;
		if (parentBox != null) {
			pageOffsetX += parentBox.getPageX();
			pageOffsetY += parentBox.getPageY();
		}
		// set dummy size for box 
		LayoutRectangle targetBoxRect = new LayoutRectangle(pageOffsetX, pageOffsetY, 5, 5);
		String parentUid = parentBox != null ? parentBox.getUidEx() : null;
		LayoutElementBox targetDummyBox = LayoutUtil.createNewBox(targetDocument, targetParentLayoutElement.getPageElement(), targetBoxRect, 
				"none", parentUid);
		// copy the pagearea into the (dummy) box
		LayoutElementBox pageareaBox = copyPageareaBoxIntoBox(sourceDocumentAssetRef, sourcePagearea, targetDocumentAssetRef, targetDummyBox, uidMap);
		// if requested set the final size of the box
		if (bounds.width > 0 || bounds.height > 0) {
			LayoutApplication layoutApplication = targetDocument.getLayoutApplication();
			if (bounds.width > 0) {
				pageareaBox.setWidth(bounds.width);
			}
			if (bounds.height > 0) {
				pageareaBox.setHeight(bounds.height);
			}
			layoutApplication.executeDocumentChanges(targetDocument);
		}
		return pageareaBox;
	}

	/**
	 * Copy pagearea into a (empty, unchanged) box.
	 *
	 * @param sourceDocumentAssetRef Source document asset
	 * @param sourcePagearea Source pagearea
	 * @param targetDocumentAssetRef Target document asset
	 * @param targetBox Target box
	 * @param uidMap Maps old to new uids or <code>null</code>
	 * @return New pagearea box
	 * @throws Exception
	 */
	private static LayoutElementBox copyPageareaBoxIntoBox(AssetRef sourceDocumentAssetRef, LayoutElementBox sourcePagearea,
			AssetRef targetDocumentAssetRef, LayoutElementBox targetBox, Map<String, String> uidMap) throws Exception {
		PageBasedDocument targetDocument = targetBox.getDocument();
		LayoutApplication layoutApplication = targetDocument.getLayoutApplication();
		// This checks that placing a pagearea by copy is allowed for the current process before
		// the target document is changed.
		layoutApplication.checkPlacePageareaByCopy(layoutApplication.getCurrentProcessIdEx());
		// The parent uid is used for logging only. It falls back to the page uid for top-level
		// boxes.
		String parentUid = targetBox.getParentUid();
		if (parentUid == null) {
			parentUid = targetBox.getPageUid();
		}
		logger.info("copy pagearea box: sourceDocument=" + sourceDocumentAssetRef + ", sourceBox=" + sourcePagearea.getUid() + 
				", targetDocument=" + targetDocumentAssetRef + 
				", targetBox=" + targetBox.getUid() + ", parent=" + parentUid);
		// copy pagearea source pagearea into new box
		targetBox = copyBox(sourcePagearea, targetBox, false, uidMap);
		logger.info("copy pagearea finished - new target box: " + targetBox.getUid());
		
		// convert anchored boxes of applications that do not support anchored boxes into top level boxes
		LayoutUtil.convertChildAssetBoxesIntoTopLevelBoxes(layoutApplication.getCurrentActionEx(), targetBox, targetDocumentAssetRef, sourceDocumentAssetRef);
		
		// The source slug is deep-cloned into a mutable copy, so building the new pagearea slug
		// does not alter the source pagearea.
		AXml slugXml = sourcePagearea.getSlug().getXml().cloneMutableDeep();
		targetBox.createPageareaBoxSlug(slugXml, sourcePagearea.getLabel());
		setPageareaBoxLocking(targetBox);
		assert targetBox.isPageareaBox();
		targetBox.removeFromGroup();	// just in case it was a group of one
		
		layoutApplication.executeDocumentChanges(targetDocument);
		return targetBox;
	}
	
	/**
	 * Copy asset content as pagearea into target document.
	 *
	 * @param documentAssetRef Document
	 * @param targetAssetRef Target document container asset
	 * @param parentLayoutElement Target layout element
	 * @param sourceAssetRef Source asset to copy from
	 * @param sourceStorage Source storage of the asset to copy from
	 * @param sourceAssetElement
	 * @param bounds The bounds in internal coordinate space
	 * @param uidMap Map for old to new uids or <code>null</code>
	 * @return New pagearea box
	 * @throws Exception 
	 * @throws UserCancelledException 
	 */
	public static LayoutElementBox copyPageareaAsset(AssetRef documentAssetRef, AssetRef targetAssetRef, LayoutElement parentLayoutElement, 
			AssetRef sourceAssetRef, StorageItem sourceStorage, AssetElement sourceAssetElement, Rectangle2D.Double bounds, Map<String, String> uidMap
			) throws Exception, UserCancelledException {
		// Only frame assets, meaning pagearea or article assets, may be placed. The file type must
		// also be one the layout application opens.
		if (!LayoutSupport.isFrameAsset(sourceAssetRef)) {
			throw new IllegalArgumentException("copyPagearea called with non pagearea/article asset: " + sourceAssetRef);
		}
		PageBasedDocument document = (PageBasedDocument)parentLayoutElement.getDocument();
		LayoutApplication layoutApplication = document.getLayoutApplication();
		if (!layoutApplication.isSupportedMimetype(sourceStorage.getMimetype())) {
			throw new LayoutException("placed-pageareas-must-have-mimetype-of-document", "Placed pageareas or articles must have same file type as the document");
		}
		LayoutElementBox parentBox = parentLayoutElement.getType() == LayoutElementBox.TYPE ? (LayoutElementBox)parentLayoutElement : null;
		// add page relative coordinates 
		double pageOffsetX = bounds.x;
		double pageOffsetY = bounds.y;
		if (parentBox != null) {
			pageOffsetX += parentBox.getPageX();
			pageOffsetY += parentBox.getPageY();
		}
		// set dummy size for box 
		LayoutRectangle targetBoxRect = new LayoutRectangle(pageOffsetX, pageOffsetY, 5, 5);
		String parentUid = parentBox != null ? parentBox.getUidEx() : null;
		LayoutElementBox targetDummyBox = LayoutUtil.createNewBox(document, parentLayoutElement.getPageElement(), targetBoxRect, "none", parentUid);
		// copy the pagearea into the (dummy) box
		LayoutElementBox pageareaBox = copyPageareaAssetIntoBox(documentAssetRef, targetAssetRef, targetDummyBox,
				sourceAssetRef, sourceStorage, sourceAssetElement, uidMap);
		// if requested set the final size of the box
		if (bounds.width > 0 || bounds.height > 0) {
			if (bounds.width > 0) {
				pageareaBox.setWidth(bounds.width);
			}
			if (bounds.height > 0) {
				pageareaBox.setHeight(bounds.height);
			}
			layoutApplication.executeDocumentChanges(document);
		}
		return pageareaBox;
	}
	
	/**
	 * Copy asset content as pagearea into target box.
	 *
	 * @param documentAssetRef Document
	 * @param targetAssetRef Target document container asset
	 * @param targetBox Target box
	 * @param sourceAssetRef Source asset to copy from
	 * @param sourceStorage Source storage of the asset to copy from
	 * @param sourceAssetElement 
	 * @param uidMap Map for old to new uids or <code>null</code>
	 * @return New pagearea box
	 * @throws Exception 
	 * @throws UserCancelledException 
	 */
	public static LayoutElementBox copyPageareaAssetIntoBox(AssetRef documentAssetRef, AssetRef targetAssetRef, LayoutElementBox targetBox, 
			AssetRef sourceAssetRef, StorageItem sourceStorage, AssetElement sourceAssetElement, Map<String, String> uidMap) throws Exception, UserCancelledException {
		if (!LayoutSupport.isFrameAsset(sourceAssetRef)) {
			throw new IllegalArgumentException("copyPagearea called with non pagearea/article asset: " + sourceAssetRef);
		}
		PageBasedDocument targetDocument = targetBox.getDocument();
		LayoutApplication layoutApplication = targetDocument.getLayoutApplication();
		if (!layoutApplication.isSupportedMimetype(sourceStorage.getMimetype())) {
			throw new LayoutException("placed-pageareas-must-have-mimetype-of-document", "Placed pageareas or articles must have same file type as the document");
		}
		layoutApplication.checkPlacePageareaByCopy(layoutApplication.getCurrentProcessIdEx());
		String parentUid = targetBox.getParentUid();
		if (parentUid == null) {
			parentUid = targetBox.getPageUid();
		}
		logger.info("copy pagearea: sourceAsset=" + sourceAssetRef.getDisplayName() + ", sourceElementIdx=" + sourceAssetElement.getIdx() + 
				", targetBox=" + targetBox.getUid() + ", parent=" + parentUid);
		// copy source pagearea into new pagearea box on spread in target document
		CopyResult copyResult = copyPageareaAssetContent(targetDocument, targetBox, targetAssetRef, sourceAssetRef, sourceStorage, sourceAssetElement, uidMap);
		targetBox = copyResult.newTargetBox;
		logger.info("copy pagearea finished - new target box: " + targetBox.getUid());
		// convert anchored boxes of applications that do not support anchored boxes into top level boxes
		LayoutUtil.convertChildAssetBoxesIntoTopLevelBoxes(layoutApplication.getCurrentActionEx(), targetBox, targetAssetRef, sourceAssetRef);
		
		// The slug is built from the source asset reference here, not from cloned slug XML as in
		// copyPageareaBoxIntoBox.
		targetBox.createPageareaBoxSlug(sourceAssetRef);
		setPageareaBoxLocking(targetBox);
		targetBox.removeFromGroup();	// just in case it was a group of one
		
		layoutApplication.executeDocumentChanges(targetDocument);
		return targetBox;
		
	}
	private final static class CopyResult {
		
		public final LayoutElementBox newTargetBox;

		CopyResult(LayoutElementBox newTargetBox) {
			this.newTargetBox = newTargetBox;
		}
	}

	/**
	 * Copy source asset box into new box in target document.
	 *
	 * <p>Opens the document of the source asset file, converts it, fixes its picture paths,
	 * copies the source box into the target box and closes the source document again.</p>
	 *
	 * @param targetDocument Target document
	 * @param targetBox Target box
	 * @param targetAssetRef Target document container assset
	 * @param sourceAssetRef Source asset of copy operation
	 * @param sourceAssetStorage Storage of the original asset
	 * @param sourceAssetElement 
	 * @param uidMap Map for uids of old -> new uids on document level and element level or <code>null</code>
	 */
	private static CopyResult copyPageareaAssetContent(PageBasedDocument targetDocument,
			LayoutElementBox targetBox, AssetRef targetAssetRef, AssetRef sourceAssetRef, StorageItem sourceAssetStorage,
			AssetElement sourceAssetElement, Map<String, String> uidMap) throws LayoutException, UserCancelledException {
		
		// Set only once opening succeeds, so the finally block closes only a document that was
		// actually opened.
		PageBasedDocument sourceDocument = null;
		LayoutApplication layoutApplication = targetDocument.getLayoutApplication();
		try {
			FileBase sourceFile = AbstractAssetApplication.copyFromServerIntoTempFile(layoutApplication.getCurrentActionEx(), sourceAssetStorage);
			// The temp copy is registered with the layout application, which takes over ownership
			// of the file.
			layoutApplication.addTempFile(sourceFile);
			sourceDocument = PageBasedDocument.cast(layoutApplication.openDocument(sourceFile, 
					true, layoutApplication.isHiddenDocumentAllowed()).document);
			// The source box is looked up before conversion, by the asset element's external id.
			LayoutElementBox sourceBox = sourceDocument.getBoxByUidEx(sourceAssetElement.getIdExtern());
			ConvertLayoutDocumentAction convertAction = new ConvertLayoutDocumentAction(sourceDocument, sourceAssetRef);
			// Conversion and picture path fixing run on the source document before its box is
			// copied, so the copy carries the converted content.
			layoutApplication.getCurrentActionEx().executeNextEx(convertAction);
			// fix picture paths
			FixPicturePathsAction fixAction = new FixPicturePathsAction(sourceDocument, sourceAssetRef);
			layoutApplication.getCurrentActionEx().executeNextEx(fixAction);
			LayoutElementBox newTargetBox = copyBox(sourceBox, targetBox, false, uidMap);
			return new CopyResult(newTargetBox);
		} catch (Exception e) {
			// Any failure is rethrown as a layout exception. The null return only satisfies the
			// compiler.
			LayoutException.throwLayoutException(e);
			return null;
		} finally {
			if (sourceDocument != null) {
				layoutApplication.closeDocument(sourceDocument, false, null);
			}
		}
	}

	/**
	 * Copy box using layout application copy command.
	 *
	 * @param sourceBox Source box
	 * @param targetBox Target box
	 * @param deleteSourceBox Should the source box be deleted?
	 * @param uidMap Map collecting old -> new uids (document level and element levels) or <code>null</code> 
	 * @return Resulting target box
	 * @throws PluginException
	 * @throws UserCancelledException
	 */
	private static LayoutElementBox copyBox(LayoutElementBox sourceBox, LayoutElementBox targetBox, boolean deleteSourceBox, Map<String, String> uidMap
			) throws PluginException, UserCancelledException {

		PageBasedDocument targetDocument = targetBox.getDocument();
		LayoutApplication layoutApplication = targetDocument.getLayoutApplication();
		
		// Group ids are collected before the copy. A copied subtree that reuses an id already
		// present in the target document is rejected further down.
		Set<Integer> groupsOfDocument = collectGroupIds(targetDocument);

		logger.info("copy box: source box=" + sourceBox.getUid() + ", target box=" + targetBox.getUid());
		LayoutMessage message = layoutApplication.createMessage();
		// The copy command replaces the target box. The resulting uid is read back from the
		// reported output XML under the target key, so the old box object must not be used
		// afterwards.
		String targetKey = message.appendCmdCopy(sourceBox, targetBox, true, true).getTargetDocumentKey();
		if (deleteSourceBox) {
			ArrayList<LayoutElementBox> deletedBoxes = new ArrayList<LayoutElementBox>(50);
			LayoutUtil.removeBoxRecursive(sourceBox, deletedBoxes);
			message.appendCmdExecute(deletedBoxes);
		}
		String documentKey = message.appendCmdReportDocument(targetDocument.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();
		layoutApplication.executeMessage(message);
		layoutApplication.checkCancelled();
		AXml outputXml = message.getOutputXml();
		targetDocument.updateDocument(outputXml, documentKey);
		AXml documentXml = LayoutDocument.findDocumentXmlByKeyEx(outputXml, targetKey);
		String oldUid = documentXml.getEx("element@old_uid");
		String newUid = documentXml.getEx("element@uid");
		// The reported old_uid must be the dummy target box's uid. This confirms that the output
		// element belongs to this copy command.
		Check.isEqual(targetBox.getUid(), oldUid, "uid={0}, old_uid={1}", targetBox.getUid(), oldUid);
		LayoutElementBox newTargetBox = targetDocument.getBoxByUidEx(newUid);
		
		Set<Integer> newGroupIds = collectGroupIds(newTargetBox);
		for (Integer groupId : newGroupIds) {
			if (groupsOfDocument.contains(groupId)) {
				throw new LayoutRTException("error in copy of box " + newUid + " (old uid " + oldUid + "): " +
						"group with id " + groupId + " is already used in the document");
			}
		}
		
		// The box uid is recorded first, then every nested element that reports an old_uid.
		// Elements without an old_uid are skipped.
		if (uidMap != null) {
			uidMap.put(oldUid, newUid);
			// now also add the uids of the content elements
			for (AXml elementNd : documentXml.findAll("element.element")) {
				String fromUid = elementNd.getAttr("old_uid");
				   if (fromUid != null) {
					   String toUid = elementNd.getEx("@uid");
					   uidMap.put(fromUid, toUid);
				   }
			   }
		}
		logger.info("copied boxes: source box=" + sourceBox.getUid() + ", old target box=" + oldUid + ", new box=" + newUid);
		return newTargetBox;

	}
	
	/**
	 * Returns the group ids of all box elements in the document. -1 marks an ungrouped box and is
	 * left out.
	 */
	private static Set<Integer> collectGroupIds(PageBasedDocument document) {
		HashSet<Integer> result = new HashSet<Integer>();
		for (LayoutElement element : document.getElements()) {
			if (element.getType() == LayoutElementBox.TYPE) {
				int groupId = element.getGroupId();
				if (groupId != -1) {
					result.add(groupId);
				}
			}
		}
		return result;
	}
	
	/**
	 * Same as the document overload, but limited to the box's child elements as returned by the
	 * iterator.
	 */
	private static Set<Integer> collectGroupIds(LayoutElementBox box) {
		HashSet<Integer> result = new HashSet<Integer>();
		Iterator<LayoutElement> iter = box.getChildElementsIter(true, true);
		while (iter.hasNext()) {
			LayoutElement element = iter.next();
			if (element.getType() == LayoutElementBox.TYPE) {
				int groupId = element.getGroupId();
				if (groupId != -1) {
					result.add(groupId);
				}
			}
		}
		return result;
	}


	/**
	 * Place same mimetype content (used in place asset of same layout application of the document).
	 *
	 * @param message The layout message to append the commands to
	 * @param targetDocument The target document
	 * @param targetFrame The target frame to place into
	 * @param targetAssetRef The target document asset
	 * @param sourceAssetRef The source asset to copy from
	 * @param sourceAssetStorage The source layout document storage
	 * @param actualAssetElementRel The source asset element relation to place
	 * @param locking Which pagearea lock settings to use
	 * @return Opened source asset document - caller is responsible for closing the document
	 * @throws LayoutException If error copying
	 * @throws UserCancelledException If user cancels during copy
	 */
	public static PageBasedDocument placeSameMimetypeContent(LayoutMessage message, PageBasedDocument targetDocument, 
			LayoutElementBox targetFrame,
			AssetRef targetAssetRef, AssetRef sourceAssetRef, StorageItem sourceAssetStorage, 
			ChildAssetElementRel actualAssetElementRel, LayoutApplication.BoxLocking locking
		) throws LayoutException, UserCancelledException {
		PageBasedDocument sourceDocument = null;
		LayoutApplication layoutApplication = targetDocument.getLayoutApplication();
		try {
			// Non-frame assets return null with nothing opened, and the caller then has nothing to
			// close.
			if (!LayoutSupport.isFrameAsset(sourceAssetRef)) {
				return null;  // we do only support placed assets which are frame assets (i.e. pagearea or article assets)
			}
			
			FileBase sourceFile = AbstractAssetApplication.copyFromServerIntoTempFile(layoutApplication.getCurrentActionEx(), sourceAssetStorage);
			layoutApplication.addTempFile(sourceFile);
			sourceDocument = PageBasedDocument.cast(layoutApplication.openDocument(sourceFile, 
					true, layoutApplication.isHiddenDocumentAllowed()).document);
			// check that the document uses the correct slugs, correct them otherwise
			long documentAssetId = sourceDocument.getSlugEx().getAssetID();
			if (documentAssetId != sourceAssetRef.getId()) {
				try {
					logger.info("must correct slugs of placed article/pagearea asset " + sourceAssetRef.getDisplayName() + " first");
					// The manual asset id is reset to -1 so the validator rereads the slugs when
					// computing corrections.
					sourceDocument.setManualAssetID(-1);	// must reread slugs for correcting (for computing corrections)
					layoutApplication.getDocumentValidator().checkDocumentSlugs(sourceDocument, sourceAssetRef, null, true);
				} catch (Throwable e) {
					LayoutException.throwLayoutException(e);
				}
			}
			List<LayoutElement> rootElements = new ArrayList<LayoutElement>();
			sourceDocument.getRootElementsOfDocument(rootElements, sourceAssetRef);
			// With no root elements, or a first root that is not a box, the document is closed
			// here and null is returned.
			if (rootElements.isEmpty() || rootElements.get(0).getType() != LayoutElementBox.TYPE) {
				try {
					layoutApplication.closeDocument(sourceDocument, false, null);
				} catch (Throwable e) {
					// nothing to clean up
				}
				return null;
			}
			
			ConvertLayoutDocumentAction convertAction = new ConvertLayoutDocumentAction(sourceDocument, sourceAssetRef);
			layoutApplication.getCurrentActionEx().executeNextEx(convertAction);
			// fix picture paths
			FixPicturePathsAction fixAction = new FixPicturePathsAction(sourceDocument, sourceAssetRef);
			layoutApplication.getCurrentActionEx().executeNextEx(fixAction);
			
			// The element is looked up by the relation's child index among actual asset elements.
			AssetElement sourceAssetElement = sourceAssetRef.getAsset().struct().getAssetElementByIndex(
					AssetTyping.AssetRelType.ACTUAL, actualAssetElementRel.getChildIdx());
			if (sourceAssetElement == null) {
				throw new LayoutRTException("LayoutAssetApplication.120", "source asset element not found: {0}", actualAssetElementRel);
			}
			LayoutElementBox sourceFrame = LayoutDocument.findSourceFrameEx(sourceDocument.getElements(), sourceAssetElement);
			
			logger.info("copy boxes: sourceFrame=" + sourceFrame.getUid() + ", tragetFrame=" + targetFrame.getUid());
			// create new placed content slug on target box
			targetFrame.changeToPlacedAssetFrame(sourceAssetRef, actualAssetElementRel, locking.geometryLock, locking.childLock);
			
			// The frame change is executed first. The message is then cleared and the copy command
			// is appended but not executed; the caller runs it and must close the returned
			// document.
			message.appendCmdExecute(targetFrame);
			
			layoutApplication.executeMessage(message);
			message.clear();
			message.appendCmdCopy(sourceFrame, targetFrame, true, true);
			return sourceDocument;
		} catch (Throwable e) {
			if (sourceDocument != null) {
				try {
					layoutApplication.closeDocument(sourceDocument, false, null);
				} catch (Throwable ex) {
					logger.log(Level.SEVERE, "Cannot close source document " + sourceDocument.toDialog(), ex);
				}
			}
			LayoutException.throwLayoutException(e);
			return null;
		}
	}

	/**
	 * Set box locks for pageareas (which are frames containing visible text or other content).
	 * @param box The box to adapt
	 */
	public static void setPageareaBoxLocking(LayoutElementBox box) {
		// The pagearea box itself is left fully unlocked.
		box.setDeleteLock(false);
		box.setContentLock(false);
		box.setGeometryLock(false);

	    Collection<LayoutElementBox> childElements = box.getChildBoxesRecursive(true);
	    for (LayoutElementBox childBox : childElements) {
	    	LayoutElementBox parentFrame = childBox.getParentFrame();
	        // Children inside a frame other than this pagearea get delete and geometry locks.
	        // Their content is locked only without story link content.
	        if (parentFrame != null && !parentFrame.equals(box)) {
	            // never delete boxes with a parent frame
	        	childBox.setDeleteLock(true);
	            // never move boxes with a parent frame
	        	childBox.setGeometryLock(true);
	            if (!childBox.hasStoryLinkContent()) {
	                // no unwanted modifications for anchored pagearea boxes (with visible content)
	            	childBox.setContentLock(true);
	            }
	        } else if (childBox.isFrame()) {
	            // never delete or change anchored boxes
	        	childBox.setDeleteLock(true);
	        	childBox.setGeometryLock(false);	// user may move them arbitrarily on document
	        	childBox.setContentLock(true);
	        } else {
	        	// normal box - may be edited on document
	        	childBox.setDeleteLock(false);
	        	childBox.setGeometryLock(false);
	            // Content is unlocked only without story link content. Otherwise the current
	            // content lock is left as it is.
	            if (!childBox.hasStoryLinkContent()) {
	            	childBox.setContentLock(false);
	            }
	        }
	    }
	}

	/**
	 * Move box to a different spread.
	 * @param box The pagearea to move
	 * @param spread The spread to move to
	 * @param spreadX New X position
	 * @param spreadY New Y position
	 * @throws Exception if error
	 */
	public static void moveBoxToSpread(LayoutElementBox box, LayoutElementSpread spread, double spreadX, double spreadY) throws Exception {
        ArrayList<LayoutElementPage> childPages = spread.getChildElements(LayoutElementPage.TYPE);
        if (childPages.isEmpty()) {
            throw new IllegalStateException("Spread " + spread + " contains no pages.");
        }
        // find target page for box
        LayoutElementPage page = childPages.get(childPages.size() - 1);
        double pageX = spreadX;
        double pageY = spreadY;
        // Page widths are subtracted left to right until x falls inside a page. For example, pages
        // 600 wide with spreadX=750 give page 2 with x=150, and spreadX=600 also lands on page 2,
        // at x=0.
        for (LayoutElementPage childPage : childPages) {
            double childPageWidth = childPage.getWidth(); 
            if (pageX >= childPageWidth) {
                pageX -= childPageWidth;
            } else {
                page = childPage;
                break;
            }
        }
        // change page for box and coordinates
        moveBox(box, page, new Rectangle2D.Double(pageX, pageY, box.getBoundWidth(), box.getHeight()));
	}
	
	/**
	 * Move box to a different page.
	 *
	 * @param box The pagearea to move
	 * @param parentLayoutElement The new parent layout element
	 * @param bounds New bounds
	 * @throws LayoutException
	 * @throws UserCancelledException
	 */
	public static void moveBox(LayoutElementBox box, LayoutElement parentLayoutElement, Rectangle2D.Double bounds) throws LayoutException, UserCancelledException {
		// moving a text on curve makes no sense
		if (box.isTextOnPath()) {
			box = box.getHostBoxEx();
		}
		// Pagearea, frame, asset and group state are captured before the move. After the document
		// update they are re-checked to detect slug loss.
		boolean isPagearea = box.isPageareaBox();
		boolean isFrame = box.isFrame();
		long assetId = box.getAssetID();
		int groupId = box.getGroupId();
		String groupName = box.getGroupName();
		
		PageBasedDocument document = (PageBasedDocument)parentLayoutElement.getDocument();
		LayoutApplication layoutApplication = document.getLayoutApplication();
		// The place-by-copy check for the current process runs before any document change is made.
		layoutApplication.checkPlacePageareaByCopy(layoutApplication.getCurrentProcessIdEx());
		moveBoxNoDocumentUpdate(box, parentLayoutElement, bounds);
		layoutApplication.executeDocumentChanges(document);
		
		if (isPagearea) {
			// check that the box is still detected as pagearea
			Check.isTrue(box.isPageareaBox(), "box is no longer a pagearea after copy: {0}", box);
		} else if (isFrame) {
			// Check that the box is still detected as asset frame (no invalid slug generated)
			Check.isTrue(box.isFrame(), "box is no longer a frame after copy: {0}", box);
			Check.isTrue(!box.getSlug().isNull(), "box has lost slug information after copy: {0}", box);
			Check.isEqual(assetId, box.getAssetID(), "box has lost slug information after copy: {0}", box);
		}
		// A group id of -1 means the box had no group, so only grouped boxes are checked for group
		// loss.
		if (groupId != -1) {
			// check that slug of group hasn't gone
			Check.isTrue(box.getGroupId() != -1, "box has lost group information after move: {0}", box);
			Check.isEqual(groupName, box.getGroupName(), "box has lost group slug information after move: {0}", box);
		}
	}
	
	/**
	 * Move box (document API operation only).
	 * 
	 * <p>ATTENTION: changes to the document are not saved
	 * to server before layout application change operation.</p>
	 *
	 * @param box The pagearea to move
	 * @param parentLayoutElement The new parent layout element
	 * @param bounds New bounds
	 * @throws LayoutException If error moving box
	 * @throws UserCancelledException If user cancels while moving
	 */
	public static void moveBoxNoDocumentUpdate(LayoutElementBox box, LayoutElement parentLayoutElement, Rectangle2D.Double bounds
			) throws LayoutException, UserCancelledException {
		LayoutElementBox parentBox = parentLayoutElement.getType() == LayoutElementBox.TYPE ? (LayoutElementBox)parentLayoutElement : null;
		// add page relative coordinates 
		Rectangle2D.Double pageBounds = (Rectangle2D.Double)bounds.clone();
		if (parentBox != null) {
			pageBounds.x += parentBox.getPageX();
			pageBounds.y += parentBox.getPageY();
		}
		// For a box parent, the page uid comes from that box. Otherwise the parent element itself
		// is taken as the page.
		String parentPageUid = parentBox != null ? parentBox.getPageUid() : parentLayoutElement.getUidEx();
		assert parentPageUid != null;

		// The same-parent-or-same-page test picks the path. A box staying on its page is moved in
		// place and keeps its uid. Any other target goes through the move command, which may hand
		// back a different box object, so the local box is reassigned before the linked-frame pass
		// below.
		if (parentLayoutElement.getUid().equals(box.getParentElement().getUid()) || parentPageUid.equals(box.getPageUid())) {
			moveBoxOnSpread(box, parentLayoutElement, pageBounds);
		} else {
			// box must move to another page
			box = moveBoxToOtherPage(box, parentLayoutElement, pageBounds);
		}
		
		// Linked text frames in a group are re-parented together. Otherwise the chain would span
		// different parents after one of its frames moved. Only frames with the same group id are
		// touched, and only when their parent uid differs.
		if (box.getGroupId() != -1 && box.isTextBox() && (box.getPreviousTextBoxUid() != null || box.getNextTextBoxUid() != null)) {
			// we assume all boxes in one group are in the same area,
			// so when moving one linked frame then all must be moved together  
			String parentUid = box.getParentUid();
			int gid = box.getGroupId();
			for (LayoutElementBox b = box.getFirstTextBox(); b != null; b = b.getNextTextBox()) {
				if (b.getGroupId() == gid && !TypeConversion.equals(parentUid, b.getParentUid())) {
					b.setParentUidIfPossible(parentUid);
				}
			}
		}
	}
	
	/**
	 * Move box on the same spread using document interface.
	 * 
	 * <p>ATTENTION: changes to the document are not saved
	 * to server before layout application change operation.</p>
	 *
	 * @param box The pagearea to move
	 * @param parentLayoutElement The new parent layout element
	 * @param pageBounds New bounds in page coordinates
	 */
	private static void moveBoxOnSpread(LayoutElementBox box, LayoutElement parentLayoutElement, Rectangle2D.Double pageBounds) {
		// A box cannot be its own parent. Setting itself as parent uid would create a cycle.
		if (parentLayoutElement == box) {
			throw new IllegalStateException("box == parentLayoutElement: " + box);
		}
		box.setPageX(pageBounds.x);
		box.setPageY(pageBounds.y);

		if (pageBounds.width > 0) {
			box.setWidth(pageBounds.width);
		}
		if (pageBounds.height > 0) {
			box.setHeight(pageBounds.height);
		}

		// This step applies only when the new parent box sits on a different page of the spread
		// than the box. The x set above is shifted by one page width toward the parent's page. For
		// example, a parent on page 0 and a box on page 1 with page width 600 at x=50 gives
		// x=-550.
		if (parentLayoutElement.getType() == LayoutElementBox.TYPE && !parentLayoutElement.getPageUid().equals(box.getPageUid())) {
			// hack: adjust to left or right side of spread so that it can be reached (right side is otherwise off the screen or outside of the spread)
			LayoutElementPage parentPage = parentLayoutElement.getPageElementEx(); 
			LayoutElementPage boxPage = box.getPageElementEx(); 
			if (parentPage.getPageIndex() < boxPage.getPageIndex()) {
				box.setPageX(pageBounds.x - parentPage.getWidth());
			} else {
				box.setPageX(pageBounds.x + boxPage.getWidth());
			}
		}

		// The parent uid is cleared only when one is set. This avoids recording a change on boxes
		// that are already top level.
		if (parentLayoutElement.getType() == LayoutElementBox.TYPE) {
			box.setParentUid(parentLayoutElement.getUidEx());
		} else {
			if (box.getParentUid() != null) {
				box.setParentUid(null);
			}
		}
	}
	
	/**
	 * Move box to other page using move command.
	 * 
	 * <p>ATTENTION: changes to the document are not saved
	 * to server before layout application change operation.</p>
	 *
	 * @param box The pagearea to move
	 * @param parentLayoutElement The new parent layout element
	 * @param pageBounds New bounds in page coordinates
	 * @throws LayoutException If error moving box
	 * @throws UserCancelledException If user cancels while moving
	 */
	private static LayoutElementBox moveBoxToOtherPage(LayoutElementBox box, LayoutElement parentLayoutElement, Rectangle2D.Double pageBounds) throws LayoutException, UserCancelledException {
		return moveBoxByMoveCmd(box, parentLayoutElement, pageBounds);
	}
	
	/**
	 * Move box to other page using move command.
	 * 
	 * <p>ATTENTION: changes to the document are not saved
	 * to server before layout application change operation.</p>
	 *
	 * @param box The pagearea to move
	 * @param parentLayoutElement The new parent layout element
	 * @param pageBounds New bounds in page coordinates
	 * @throws LayoutException If error moving box
	 * @throws UserCancelledException If user cancels while moving
	 */
	private static LayoutElementBox moveBoxByMoveCmd(LayoutElementBox box, LayoutElement parentLayoutElement, Rectangle2D.Double pageBounds
	) throws LayoutException, UserCancelledException {

		String oldUid = box.getUidEx();

        // save slug information before move
		boolean isPagearea = box.isPageareaBox();
		LayoutElementPage targetPage = parentLayoutElement.getPageElementEx(); 
		LayoutElementBox parentBoxOpt = (LayoutElementBox)(parentLayoutElement.getType() == LayoutElementBox.TYPE ? parentLayoutElement : null);
        // Slug, asset, group and pagearea state are saved before the move command, which may
        // return a box with a new uid.
        boolean hasAssetSlug = !box.getSlug().isNull();
        long assetId = box.getAssetID();
        int groupId = box.getGroupId();
        String groupName = box.getGroupName();
        
        box = moveBox(box, targetPage, pageBounds, parentBoxOpt);
		if (pageBounds.width > 0) {
			box.setWidth(pageBounds.width);
		}
		if (pageBounds.height > 0) {
			box.setHeight(pageBounds.height);
		}
		
        // (sanity) check that slug information is still correct
        long assetId2 = box.getAssetID();
        int groupId2 = box.getGroupId();
        String groupName2 = box.getGroupName();
        
        Check.isTrue(hasAssetSlug == !box.getSlug().isNull(), "Box has lost it's asset slug after move: {0}", box);
        Check.isTrue(assetId == assetId2, "Box has lost it's asset slug after move: {0}", box);
        // A group id of zero or less counts as ungrouped here. Only a positive group id must
        // survive the move.
        Check.isTrue(groupId <= 0 || groupId2 > 0, "Box has lost it's group slug after move: {0}", box);
        Check.isTrue(groupId == groupId2, "Group ID has changed after move: {0}", box);
        Check.isTrue(TypeConversion.equals(groupName, groupName2), "Box has lost it's group slug after move: {0}", box);
        Check.isTrue(isPagearea == box.isPageareaBox(), "Box has lost it's pagearea information after move: {0}", box);
        
        Check.isTrue(targetPage.getUid().equals(box.getPageUid()), "Box was moved to wrong page: {0}", box);
        if (parentBoxOpt != null) {
        	Check.isTrue(parentBoxOpt.getUid().equals(box.getParentUid()), "Parent box not set correctly after move: ", box);
        }
        // Only in InDesign must the uid survive a move. Other applications may return a new uid.
        if (box.getDocument().getLayoutApplication().getID().equals("indesign")) {
        	Check.isTrue(oldUid.equals(box.getUid()), "Box uid must not change after move within InDesign: ", box);
        }
        
        return box;
	}
	
	/**
	 * Moves a box to the given target location in the document.
	 * 
	 * the source and the target must belong to the same document 
	 *
	 * @param sourceBox The box to move
	 * @param targetPage The page to move to
	 * @param targetPageBounds The new position and size in page coordinates
	 * @param parentBoxOpt The parent box or <code>null</code>
	 * @return Moved box
	 * @throws PluginException If error
	 * @throws UserCancelledException If user cancels
	 */
	private static LayoutElementBox moveBox(LayoutElementBox sourceBox, LayoutElementPage targetPage, Rectangle2D.Double targetPageBounds,
			LayoutElementBox parentBoxOpt) throws PluginException, UserCancelledException {
		
		// The move command works within one document. A parent box must also lie on the target
		// page.
		Check.isTrue(targetPage.getDocument() == sourceBox.getDocument(), "Source and target must belong to the same document");
		Check.isTrue(parentBoxOpt == null || parentBoxOpt.getPageElement() == targetPage, "Target parent element must be on target page");
		
		PageBasedDocument targetDocument = sourceBox.getDocument();
		LayoutApplication layoutApplication = targetDocument.getLayoutApplication();
		LayoutMessage message = layoutApplication.createMessage();
		logger.info("move box: source box=" + sourceBox.getUid() + 
				", target page=" + targetPage.getUid() +
				(parentBoxOpt != null ? ", target parent box=" + parentBoxOpt.getUid() : "") +
				", x=" + targetPageBounds.x + ", y=" + targetPageBounds.y);
		LayoutMessage.LayoutCommand moveCmd = message.appendCmdMove(sourceBox, targetPage, targetPageBounds.x, targetPageBounds.y);
		String documentKey = message.appendCmdReportDocument(targetDocument.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();
		layoutApplication.executeMessage(message);
		layoutApplication.checkCancelled();
		AXml outputXml = message.getOutputXml();
		targetDocument.updateDocument(outputXml, documentKey);
		
		// get uid of new box to ensure that the properties that are not part of the move or copy command are set correctly 
		AXml moveCmdXml = moveCmd.getOutputCommandXml();
		// The new uid is read from the move command's own output. The parent is then set again,
		// because the move command takes only page and position.
		String newUid = moveCmdXml.getEx("document.element@uid");
		LayoutElementBox newBox = targetDocument.getBoxByUidEx(newUid);
		newBox.setParentUidIfPossible((parentBoxOpt != null) ? parentBoxOpt.getUid() : null);
		return newBox;
		
	}

	/**
	 * Move box using copy command.
	 * 
	 * <p>ATTENTION: changes to the document are not saved
	 * to server before layout application change operation.</p>
	 *
	 * @param box The pagearea to move
	 * @param parentLayoutElement The new parent layout element
	 * @param pageBounds New bounds in page coordinates
	 * @param uidMap 
	 * @throws LayoutException If error moving box
	 * @throws UserCancelledException If user cancels while moving
	 */
	private static LayoutElementBox moveBoxByCopyCmd(LayoutElementBox box, LayoutElement parentLayoutElement, Rectangle2D.Double pageBounds, 
			Map<String, String> uidMap) throws LayoutException, UserCancelledException {
		boolean isPagearea = box.isPageareaBox();

		PageBasedDocument document = (PageBasedDocument)parentLayoutElement.getDocument();
		LayoutElementBox parentBox = (LayoutElementBox)(parentLayoutElement.getType() == LayoutElementBox.TYPE ? parentLayoutElement : null);
		
        // save slug information before move
		AXml slugXml = null;
		// The slug and group slug are captured before copyBox, because the source box is deleted
		// there.
		if (!box.getSlug().isNull()) {
			slugXml = box.getSlug().getXml().cloneMutableDeep();  // best try to clone into a mutable copy
		}
		GroupSlug groupSlug = box.getGroupSlug();
		String label = box.getLabel();

		// create dummy box in target document
		LayoutRectangle targetBoxRect = new LayoutRectangle(pageBounds.x, pageBounds.y, 5, 5);
		String parentUid = parentBox != null ? parentBox.getUidEx() : null;
		LayoutElementBox targetDummyBox = LayoutUtil.createNewBox(document, parentLayoutElement.getPageElement(), targetBoxRect, "none", parentUid);

		// copy the box into the (dummy) box
		LayoutElementBox newBox = copyBox(box, targetDummyBox, true, uidMap);
		
		if (pageBounds.width > 0) {
			newBox.setWidth(pageBounds.width);
		}
		if (pageBounds.height > 0) {
			newBox.setHeight(pageBounds.height);
		}

		// recreate asset slug on new box after move as moving may have destroyed it
		if (isPagearea) {
			newBox.createPageareaBoxSlug(slugXml, label);
			setPageareaBoxLocking(newBox);
			assert newBox.isPageareaBox();
		} else {
			// slugXml is null if the box had no asset slug
			if (slugXml != null) {
				newBox.createFrameSlug(slugXml, label);
				assert newBox.isFrame();
			}
			if (groupSlug != null) {
				newBox.createNewGroupSlug(groupSlug.getXml().cloneMutableDeep());  // best try to clone into a mutable copy
			}
		}
		return newBox;
	}

	/**
	 * Resize box (document API operation only).
	 * 
	 * <p>ATTENTION: changes to the document are not saved
	 * to server before layout application change operation.</p>
	 *
	 * @param documentAssetRef Document
	 * @param box The box to resize
	 * @param width New width or -1 if width should not be changed
	 * @param height New height or -1 if height should not be changed
	 * @throws LayoutException If error resizing box
	 * @throws UserCancelledException If user cancelled while resizing
	 */
	public static void resizeBox(AssetRef documentAssetRef, LayoutElementBox box, double width, double height
			) throws LayoutException, UserCancelledException {
		resizeBoxNoDocumentUpdate(box, width, height);
		PageBasedDocument document = box.getDocument();
		LayoutApplication layoutApplication = document.getLayoutApplication();
		layoutApplication.executeDocumentChanges(document);
	}
	
	/**
	 * Resize box (document API operation only).
	 * 
	 * <p>ATTENTION: changes to the document are not saved
	 * to server before layout application change operation.</p>
	 *
	 * @param box The box to resize
	 * @param width New width or -1 if width should not be changed
	 * @param height New height or -1 if height should not be changed
	 * @throws LayoutException If error
	 * @throws UserCancelledException If user cancels
	 */
	public static void resizeBoxNoDocumentUpdate(LayoutElementBox box, double width, double height) throws LayoutException, UserCancelledException {
		// resizing a text on curve makes no sense, resize its host box instead
		if (box.isTextOnPath()) {
			box = box.getHostBoxEx();
		}
		if (width > 0) {
			box.setWidth(width);
		}
		if (height > 0) {
			box.setHeight(height);
		}
	}

	/**
	 * Detach pagearea from document by deleting the pagearea box.
	 * 
	 * @param documentAssetRef Document
	 * @param pageareaBox Pagearea box to detach
	 * @throws LayoutException If error
	 * @throws UserCancelledException If user cancels while detaching
	 */
	public static void detachPagearea(AssetRef documentAssetRef,
			LayoutElementBox pageareaBox) throws LayoutException, UserCancelledException {
		PageBasedDocument document = pageareaBox.getDocument();
		LayoutApplication layoutApplication = document.getLayoutApplication();
		logger.info("detaching pagearea " + pageareaBox.getUid());
		removeBoxRecursive(documentAssetRef, pageareaBox);
		layoutApplication.executeDocumentChanges(document);
	}
	
	/**
	 * Removes a box and all its non-anchored child boxes recursively from the document,
	 * deleting their asset placements as well.
	 * 
	 * @param documentAssetRef Document
	 * @param box The box to remove.
	 */
	private static void removeBoxRecursive(AssetRef documentAssetRef, LayoutElementBox box) {
		Collection<LayoutElementBox> childElements = box.getChildBoxesRecursive(true);
		for (LayoutElementBox childBox : childElements) {
			// Anchored boxes, and boxes with an anchored parent, are not deleted directly.
			if (!childBox.isAnchoredBox() && childBox.getAnchoredParentBox() == null) {
				deleteBoxPlacement(documentAssetRef, childBox);
				childBox.delete();
			}
		}
		deleteBoxPlacement(documentAssetRef, box);
		box.delete();
	}

	private static void deleteBoxPlacement(AssetRef documentAssetRef, LayoutElementBox box) {
		LayoutSlug slug = box.getSlug();
		// Only placed-asset slugs have placements. Boxes with no slug or another kind of slug are
		// skipped.
		if (slug.isNull() || !slug.isPlacedAssetSlug()) {
			return;
		}
		// we regard haloid asset frames as part of their parent frame 
		LayoutElementBox parentFrame = box.getParentFrame();
		// Inside a frame that belongs to another asset, the placement is left to that parent
		// frame.
		if (parentFrame != null && parentFrame.getAssetID() != documentAssetRef.getId()) {
			return;
		}
		// Placements are looked up for the indices 0 and -2, and each one found is deleted with
		// its asset relation.
		ChildAssetElementRel childElementRel = LayoutUtil.getActualChildElementRel(documentAssetRef, slug, 0);
		if (childElementRel != null) {
			AssetUtil.deleteWithAssetRel(childElementRel);
		}
		childElementRel = LayoutUtil.getActualChildElementRel(documentAssetRef, slug, -2);
		if (childElementRel != null) {
			AssetUtil.deleteWithAssetRel(childElementRel);
		} 
	}

}
