package com.evtator.client.javaclient.layout;
import com.evtator.client.javaclient.export.ExportPreferences;
import com.evtator.client.javaclient.layout.book.BookDocument;
import com.evtator.client.javaclient.layout.book.BookUtil;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetMetadataMappingAction;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.StorageItemUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.util.FileUtil;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.generated.StorageItemBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public
abstract class LayoutApplication implements UserPreferencesListener, LayoutPreferences {
	
	private static final Logger logger = Logger.getLogger(LayoutApplication.class.getName());
	
	protected final ApplicationSession appSession;
	
	public static final class StoryLinkRemoveHandler extends StoryLinkHandler {
		public StoryLinkRemoveHandler(boolean appendChangedElements) {
			super(appendChangedElements);
		}
		
		@Override
		protected void executeInternal(LayoutElementBox box) {
			box.changeToNonStoryLinkBox();
		}
	}
	
	/**
	 * Writes a placed text's storage to a file next to the document, or into a Links subfolder,
	 * and relinks the data link to that file. A story link is reimported through the file and then
	 * turned into a plain box.
	 */
	private void exportPlacedText(StorageItem storage, DataLink dataLink, PageBasedDocument document, FileBase documentFile, ExportPreferences exportParam, LayoutMessage message, Map<StorageItem,FileBase> storage2File, Set<FileBase> exportFileSet) throws UserCancelledException, DetailedException {
		
		if (dataLink.getFileLink() != null) {
			
			// The same storage placed several times is copied only once. Later links reuse the
			// file already written.
			FileBase textFile = storage2File.get(storage);
			
			if (textFile == null) {
				FileBase parentDir = documentFile.getParentFile();
				
				if ( exportParam.isCreateLinksFolder() ) {
					parentDir = parentDir.getChildFile( "Links" );
					parentDir.mkdir();
				}
				
				textFile = parentDir.getChildFile( StorageItemUtil.createExportFileName(storage, FileUtil.getMaxFilenameLength(), exportParam.isExportStorageID()) );
				
				// A unique name is chosen when replacing is off, or when another storage in this
				// export already claimed the same name, so two storages never overwrite each
				// other.
				if ( !exportParam.isReplaceFiles() || exportFileSet.contains(textFile) ) {
					textFile = FileUtil.getUniqueFile(textFile, FileUtil.getMaxFilenameLength());
				}
				exportFileSet.add(textFile);
				
				storage2File.put(storage, textFile);
				
				AssetMetadataMappingAction.setMetaDataAndCopyFromServer( getCurrentAction(), storage, textFile );
			}
			
			logger.info( "export text " + Asset.getAsset((DataObject) storage) + " (" + dataLink + "): " + textFile );
			
			FileLink locator = FileLink.createFromFile( document, textFile );
			
			if (dataLink.isStoryLink()) {
				String filter = getTextFilterName(getMimetypeText());
				for ( LayoutElementBox targetBox : dataLink.getBoxes() ) {
					importTextWithFileLink( targetBox, locator.getFile(), filter, message, new StoryLinkRemoveHandler(false) );
				}
			}
			else {
				message.appendCmdUpdateDataLink( dataLink, locator.getUri() );
			}
		}
		
	}

	private boolean exportPlacedAssetsByDataLinks(PageBasedDocument document, AssetRef documentAssetRef, FileBase documentFile, ExportPreferences exportParam) throws Exception {
		boolean exportPictures = exportParam.isExportIncludedPictures();
		boolean exportTexts = exportParam.isExportIncludedInCopyTexts();
		List<DataLink> dataLinks = new ArrayList<DataLink>(document.getDataLinks());
		if (dataLinks.isEmpty())
			return false;
		// Text links sort before all other links, and the order within each group is kept because
		// the sort is stable. Texts are therefore handled before the pictures, including pictures
		// anchored inside text.
		Collections.sort(dataLinks, new Comparator<DataLink>() {
			@Override
			public int compare(DataLink l1, DataLink l2) {
				boolean isTextLink1 = isTextLink(l1);
				boolean isTextLink2 = isTextLink(l2);
				if (isTextLink1)
					return isTextLink2 ? 0 : -1;
				return isTextLink2 ? 1 : 0;
			}
			private boolean isTextLink(DataLink dataLink) {
				for (DataLink.Link link : dataLink.getLinks()) {
					if (link.isTextLink())
						return true;
				}
				return false;
			}
		});
		Map<Long, AssetRef> childAssetRefs = loadPlacedAssetsRecursive(documentAssetRef);
		if (childAssetRefs.isEmpty())
			return false;
		
		Map<StorageItem,FileBase> storage2File = new HashMap<StorageItem,FileBase>();
		Set<FileBase> exportFileSet = new HashSet<FileBase>();
		
		LayoutMessage message = createMessage();
		
		Set<AssetRef> parentAssets = new HashSet<AssetRef>();
		int count = 0;
		// Exports each placed asset as an external file, or embeds it, and collects the update
		// commands in one message.
		lblDataLoop: for (DataLink dataLink : dataLinks) {
			if ( dataLink.isPlacedAsset() && (exportPictures || dataLink.isTextLink()) ) {
				for (DataLink.Link link : dataLink.getLinks()) {
					DataLink parentDataLink = link.getParentDataLink();
					// Skips links nested in a non-text parent link, such as content of a placed
					// sub-document. Only top-level links and links inside texts are exported.
					if (parentDataLink != null && !parentDataLink.isTextLink())
						continue lblDataLoop;
				}
				parentAssets.clear();
				for (DataLink.Link link : dataLink.getLinks()) {
					long parentAssetId = link.getParentAssetId();
					// A parent id of 0 or below, or the document's own id, means the link is
					// placed directly in the document.
					if (parentAssetId > 0 && parentAssetId != documentAssetRef.getId()) {
						AssetRef parentAssetRef = childAssetRefs.get(parentAssetId);
						if (parentAssetRef != null)
							parentAssets.add(parentAssetRef);
					}
					else
						parentAssets.add(documentAssetRef);
				}
				AssetRef childAssetRef = null;
				ChildAssetElementRel childElemRel = null;
				// Takes the first parent whose actual element relation resolves to a loaded child
				// asset. If none resolves, the data link is skipped and not counted.
				for (AssetRef parentAssetRef : parentAssets) {
					childElemRel = (ChildAssetElementRel) IterableFj.first( LayoutUtil.getActualChildElementRelsByDataLink(parentAssetRef, dataLink, 0) );
					if (childElemRel == null)
						continue;
					childAssetRef = childAssetRefs.get( childElemRel.getChildAsset() );
					if (childAssetRef != null)
						break;
				}
				if (childAssetRef != null) {
					boolean isTransformation = AssetTransformationUtil.isTransformation((AssetElementRel) childElemRel);
					if ( dataLink.isTextLink() ) {
						FileLink fileLink = dataLink.getFileLink();
						if (fileLink != null) {
							// Text is embedded instead of exported when text export is off, or
							// when the placement is a transformation, since a transformed result
							// has no storage of its own to link.
							boolean embedText = !exportTexts || isTransformation;
							if (embedText) {
								if (!fileLink.isStoryLink()) {
									for (LayoutElementBox targetBox : dataLink.getBoxes())
										importTextWithoutFileLink( targetBox, fileLink.getFile(), null, message, null );
								}
							}
							else {
								StorageItem storage = LayoutSupport.getAssetStorage( childAssetRef, childElemRel, getMimetypeID(), true );
								if (storage == null)
									logger.warning("no storage found for " + childAssetRef + "," + dataLink);
								else
									exportPlacedText(storage, dataLink, document, documentFile, exportParam, message, storage2File, exportFileSet);
							}
						}
					}
					else {
						StorageItem storage = LayoutSupport.getAssetStorage( childAssetRef, childElemRel, getMimetypeID(), true );
						if (storage == null)
							logger.warning("no storage found for " + childAssetRef + "," + dataLink);
						else
							exportPlacedPicture(storage, dataLink, document, documentFile, exportParam, message, storage2File, exportFileSet);
					}
					
					++count;
					// Flushes the accumulated commands every 10 exported links to keep each
					// message bounded. The rest is sent after the loop.
					if (count % 10 == 0) {
						executeMessage(message);
						message.clear();
					}
				}
			}
		}
		// Returns true only if a command was still pending at the end. If the count is an exact
		// multiple of 10, all commands were already flushed and false is returned even though
		// assets were exported.
		if (message.existsCmds()) {
			executeMessage(message);
			return true;
		}
		return false;
	}
	
	private Map<Long, AssetRef> loadPlacedAssetsRecursive(AssetRef rootAssetRef) throws UserCancelledException, Exception {
		// Maps asset id to the loaded reference. A later level may replace an earlier entry with a
		// newer version of the same asset.
		Map<Long, AssetRef> resultAssets = new HashMap<Long, AssetRef>(128);
		Map<Long, AssetCacheKey> keysOfLevel = new HashMap<Long, AssetCacheKey>(128);
		AssetRef[] parentAssets = { rootAssetRef };
		// Breadth-first walk over actual child relations: each pass loads one level of children,
		// and those become the parents of the next pass. The walk ends when a level adds no new or
		// newer keys, so a cycle is loaded at most until its versions stop increasing.
		for (;;) {
			for (AssetRef parentAsset : parentAssets) {
				if (parentAsset != null) {
					for (ChildAssetRel childRel : parentAsset.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
						long childAssetId = childRel.getChildAsset();
						// The current version of a child is loaded only when the parent itself is
						// the current version (currversion 0) and the relation has no pending
						// content update. Otherwise the version pinned in the relation is loaded.
						boolean canLoadCurrentVersion = (parentAsset.getCurrversion() == 0 && !childRel.isHasUpdateContent());
						AssetCacheKey key = ( canLoadCurrentVersion ? new AssetCacheKey(childAssetId, 0, 0) : new AssetCacheKey(childAssetId, childRel.getChildVersion(), -1) );
						AssetRef childAsset = resultAssets.get(childAssetId);
						// A child is queued for loading only if it is not loaded yet, or the
						// loaded copy is a fixed version and this relation asks for the current
						// one (version 0 or below) or a newer version. The current version is
						// never replaced by a fixed one.
						if (childAsset == null || childAsset.getCurrversion() != 0 && (key.version <= 0 || key.version > childAsset.getVersion())) { // if not already loaded -> check rel
							AssetCacheKey knownKey = keysOfLevel.get(childAssetId);
							// Same rule within one level: when several parents reference the same
							// child, the key for the current version or the highest version wins.
							// For example, keys for version 3 and then version 5 keep 5, and a key
							// for version 0 is never overwritten.
							if (knownKey == null || knownKey.version != 0 && (key.version <= 0 || key.version > knownKey.version))
								keysOfLevel.put(childAssetId, key);
						}
					}
				}
			}
			if (keysOfLevel.isEmpty())
				break;
			parentAssets = LoadAssetsAction.loadAssetsByKeys(getCurrentAction(), keysOfLevel.values());
			for (AssetRef assetRef : parentAssets) {
				if (assetRef != null)
					resultAssets.put(assetRef.getId(), assetRef);
			}
			// Cleared so that the next level starts with an empty key set. The loop's exit test
			// depends on this.
			keysOfLevel.clear();
		}
		return resultAssets;
	}
	
	/**
	 * Exports every online master document of the book into the book file's folder, then clears
	 * the book's slugs and closes it.
	 */
	private void exportBook(BookDocument bookDocument, AssetRef assetRef, FileBase documentFile, ExportPreferences exportParam) throws Throwable {
		logger.info( "export of book " + assetRef.getDisplayName() + " --> " + documentFile );
		
		FileBase targetFolder = documentFile.getParentFile();
		Action action = getCurrentActionEx();
		
		// export all child documents
		exportParam = exportParam.clonePrefs();
		exportParam.setCreateSubFolderForIncludedFiles(false);
		
		List<AssetRef> childAssets = BookUtil.loadChildAssets(action, assetRef);
		for (AssetRef childAssetRef : childAssets) {
			StorageItem storage = childAssetRef.getAsset().struct().getStorageItem( StorageItem.StorageItemKey.MASTER.getDBValue() );
			if (storage != null && storage.getState() == StorageItemBase.StorageState.ONLINE) {
				String filename = BookUtil.createLocalDocumentFilename(childAssetRef);
				FileBase targetFile = targetFolder.getChildFile(filename);
				// Fails before anything is written for this child rather than overwriting an
				// existing file when replacing is off. Children exported earlier stay written.
				if ( !exportParam.isReplaceFiles() && targetFile.exists() )
					throw new IOException("Cannot export book document: file with same name already exists in the target folder: " + targetFile.getName());
				
				logger.info( "export document of book: " + childAssetRef.getDisplayName() + " --> " + targetFile );
				
				AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication( childAssetRef.getAsset().getActualApplication() );
				
				// The owning application is locked around the export unless it is this layout
				// application, which the current action is already running in.
				boolean mustLock = true;
				if (assetApplication instanceof LayoutAssetApplication) {
					if ( ((LayoutAssetApplication) assetApplication).getLayoutApplication() == this ) // no extra lock for this layout application
						mustLock = false;
				}
				if (mustLock)
					assetApplication.lockApplication(action);
				try {
					assetApplication.export(appSession, childAssetRef, storage, targetFile, exportParam, action);
				}
				finally {
					if (mustLock)
						assetApplication.unlockApplication(action);
				}
			}
		}
		
		// clear slugs of book document and close it
		LayoutMessage message = createMessage();
		message.appendCmdClearSlugs(bookDocument);
		FileBase file = bookDocument.getFileEx();
		message.appendCmdClose(bookDocument, true, file);
		executeMessage(message);
	}
	
	public Mimetype getMimetypeOfFile(FileBase file) {
		CachedTables cachedTables = appSession.getCachedTables();
		if (cachedTables == null)
			return null;
		return cachedTables.getMimetypeUtil().getByFile(file);
	}

	public void unlockCurrentBoxSelection() throws LayoutException, UserCancelledException {
		DocumentSelection selection = getCurrentDocumentSelection();
		if (selection == null)
			return;
		LayoutElementBox[] boxes = selection.getSelectedBoxes();
		if (boxes.length == 0)
			return;
		for (int i = 0; i < boxes.length; i++) {
			LayoutElementBox box = boxes[i];
			logger.info("remove locks from box " + box);
			// Only the three lock attributes are cleared. Labels and frame attributes stay;
			// clearSlugsOfCurrentBoxSelection removes those too.
			box.setAttribute("contentlock", false);
			box.setAttribute("geometrylock", false);
			box.setAttribute("deletelock", false);
		}
		
		executeDocumentChanges( selection.getDocument() );
		checkCancelled();
	}
	
	public void clearSlugsOfCurrentBoxSelection() throws LayoutException, UserCancelledException {
		DocumentSelection selection = getCurrentDocumentSelection();
		if (selection == null)
			return;
		LayoutElementBox[] boxes = selection.getSelectedBoxes();
		if (boxes.length == 0)
			return;
		for (int i = 0; i < boxes.length; i++) {
			LayoutElementBox box = boxes[i];
			logger.info("clear slug of box " + box);
			box.setAttribute("contentlock", false);
			box.setAttribute("geometrylock", false);
			box.setAttribute("deletelock", false);
			box.setLabel(null);
			box.removeFrameAttributes();
		}
	
		executeDocumentChanges( selection.getDocument() );
		checkCancelled();
	}
	
	public void clearAllSlugsOfCurrentDocument() throws LayoutException, UserCancelledException {
		DocumentSelection selection = getCurrentDocumentSelection();
		if (selection == null)
			throw new LayoutException( "LayoutAssetApplication.90", "No document open" ); // Localized:"No document open"
		
		LayoutMessage message = createMessage();
		message.appendCmdClearSlugs( selection.getDocument() );
		executeMessage(message);
		checkCancelled();
	}
	
	public void updatePlaceholdersOfCurrentDocument() throws LayoutException, UserCancelledException {
		AssetRef documentAssetRef = getCurrentDocumentAssetRef();
		if (documentAssetRef == null)
			throw new LayoutException( "LayoutAssetApplication.90", "No document open" ); // Localized:"No document open"
		
		DocumentSelection selection = getCurrentDocumentSelection();
		// Reloads a fresh report of the open document instead of working on the cached selection
		// model.
		LayoutDocument document = reportDocument(selection.getDocument().getUid(), new LayoutMessage.ReportOptions());
		checkCancelled();
		if ( !(document instanceof PageBasedDocument) )
			return;
		
		updateXmlStructure(PageBasedDocument.cast(document), documentAssetRef, false);
		executeDocumentChanges(document);
	}

	public void addNotCheckedinPicturesOfCurrentDocument() throws LayoutException, UserCancelledException {
		AssetRef documentAssetRef = getCurrentDocumentAssetRef();
		if (documentAssetRef == null)
			throw new LayoutException( "LayoutAssetApplication.90", "No document open" ); // Localized:"No document open"

		DocumentSelection selection = getCurrentDocumentSelection();
		LayoutDocument document = reportDocument(selection.getDocument().getUid(), new LayoutMessage.ReportOptions());
		checkCancelled();
		if ( !(document instanceof PageBasedDocument) )
			return;
		
		saveDocument(document, null, true, false); 
		// Keeps a restore copy so that rollbackDocuments can undo partial placement if
		// addNotCheckedinPictures throws.
		saveDocumentForRestore(document, 3); // save document for restore in case of following errors

		boolean ok = false;
		try {
			addNotCheckedinPictures( documentAssetRef, PageBasedDocument.cast(document) );
			ok = true;
		}
		finally {
			if (!ok)
				rollbackDocuments();
		}
		
	}

	protected void addNotCheckedinPictures( AssetRef documentAssetRef, PageBasedDocument document ) throws LayoutException, UserCancelledException {
		// Changes are made on a temporary reference, so nothing touches the original until the
		// transaction commits.
		documentAssetRef = documentAssetRef.createTempAssetRef(); // work on a temporary asset ref
		ImportPreferences importParam = new ImportPreferences(appSession, true);
		Map<PlaceTarget, AssetPlacement> imageTargets = getNotCheckedinPictureBoxes(document, documentAssetRef, null, importParam, true, true);
		
		// Also commits when no pictures were found but collecting them still modified the asset.
		if ( !imageTargets.isEmpty() || documentAssetRef.getAsset().isNewDeletedOrModifiedRecursive() ) { // update asset
			AssetTransaction assetTransaction = new AssetTransaction( getCurrentActionEx(), new AssetRef[]{ documentAssetRef } );
			assetTransaction.registerTransaction( Action.ActionContext.currentContext() );
			try {
				if ( !imageTargets.isEmpty() )
					placeAdditionalPictures(assetTransaction, documentAssetRef, document, imageTargets, importParam, true);
				if ( documentAssetRef.getAsset().isNewDeletedOrModifiedRecursive() ) {
					documentAssetRef.setAssetManagerCmd( "update" );
					documentAssetRef.setFunction(Asset.HistoryFunction.PLACE_ACTUAL);
					getCurrentActionEx().executeNextEx( assetTransaction );
					getAssetManager().writeLocalInfoFile(documentAssetRef);
				}
			}
			catch (Throwable e) {
				LayoutException.throwLayoutException(e);
			}
			finally {
				assetTransaction.unregisterTransaction( Action.ActionContext.currentContext() );
			}
		}
		
		// When no unchecked-in picture was found, the progress window is hidden while the info
		// dialog is shown and then restored.
		if ( imageTargets.isEmpty() ) {
			String message = appSession.getLocalizedString("error-Layout.no-not-checkedin-pictures", new Object[]{document} );
			Action action = getCurrentActionEx().getActiveAction();
			action.hide();
			DialogFactory.showInfoDialog(null, message, action.getOwnerWindowComponent());
			action.show(500); // show progress window again after a delay
		}
	}
	
	/**
	 * Places a single content through the batch method and returns the frame the placement ended
	 * up in, which can differ from the one it was given.
	 */
	public LayoutElementBox placeAssetContent( PageBasedDocument targetDocument, AssetRef targetAssetRef, PlacementInfo placementInfo ) throws UserCancelledException, Exception {
		placeAssetContents(targetDocument, targetAssetRef, Collections.singleton(placementInfo));
		return placementInfo.getTargetFrame();
	}

	public static class BoxLocking {
		public boolean geometryLock;
		public boolean contentLock;
		public boolean deleteLock;
		public boolean childLock;
		@Override
		public String toString() {
			return "geometryLock=" + geometryLock + ", contentLock=" + contentLock + ", deleteLock=" + deleteLock + ", childLock=" + childLock;
		}
	}
	
	/**
	 * Outside VFS mode, a box with a placement is locked against deletion, content changes and
	 * child changes, but can still be moved. In VFS mode all locks stay false.
	 */
	public BoxLocking getDefaultLockingForBoxWithPlacement() {
		BoxLocking locking = new BoxLocking();
		if ( !isVFSMode() ) {
			locking.geometryLock = false;
			locking.deleteLock = true;
			locking.contentLock = true;
			locking.childLock = true;
		}
		return locking;
	}
	
	public static class PlacementInfo {
		private PlaceTarget target;
		public PlaceTarget previousVariantTarget;
		private final AssetPlacement placement;
		public ChildAssetElementRel targetAssetElementRel;
		public ChildAssetElementRel actualAssetElementRel;
		public String groupTransformationUrl;
		public boolean deleteContent;
		public BoxLocking boxLocking = new BoxLocking();
		public Double maxBoxWidthMm;
		public Double maxBoxHeightMm;
		private boolean adjustPicturePlacement;
		public boolean adjustLocking = true;
		private PlacementRule placementRule;
		private Double scaleX;
		private Double scaleY;
		private Double offsetX;
		private Double offsetY;
		private Double rotationAngle;
		public boolean autoConvert = true;
		public boolean isNewAsset;
		public boolean updateDataLinkWithoutReload;
		public boolean executeScripts;
		public boolean createElementRelation = true; // relate runtime asset with design asset element by default
		public boolean updateContentElements;
		public LayoutElementPage pageElement;
		public LayoutRectangle newBoxRectangle;
		public boolean ignoreContentUpdate;
		
		public PlacementInfo( AssetPlacement placement, PlaceTarget target ) {
			this.placement = placement;
			this.target = target;
		}
		
		public AssetPlacement getPlacement() {
			return placement;
		}
		
		public void setLocking( BoxLocking locking ) {
			// A null value is rejected because the locking object is read without null checks.
			if (locking == null) {
				throw new IllegalArgumentException( "Box locking must not be set to null" );
			}
			boxLocking = locking;
		}
		
		/**
		 * Each picture adjustment method also sets adjustPicturePlacement. Values that are never
		 * set stay null, meaning no change.
		 */
		public void autoAdjustPicture( PlacementRule placementRule ) {
			adjustPicturePlacement = true;
			this.placementRule = placementRule;
		}
		
		public void scalePicture( double scaleX, double scaleY ) {
			adjustPicturePlacement = true;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
		}
		
		public void translatePicture( double x, double y ) {
			adjustPicturePlacement = true;
			this.offsetX = x;
			this.offsetY = y;
		}
		
		public void rotatePicture( double angle ) {
			adjustPicturePlacement = true;
			this.rotationAngle = angle;
		}
		
		/**
		 * A new frame is created only when both a page and a rectangle are given. Otherwise the
		 * existing target is used.
		 */
		public boolean hasToCreateNewTargetFrame() {
			return pageElement != null && newBoxRectangle != null;
		}

		public PlaceTarget getTarget() {
			return target;
		}

		public LayoutElementBox getTargetFrame() {
			return target.getBox();
		}

		/**
		 * Replaces the target with the box itself, which is used as a place target.
		 */
		public void setTargetFrame(LayoutElementBox targetFrame) {
			this.target = targetFrame;
		}
		
		public AssetRef getSourceAssetRef() {
			return placement.getAssetRef();
		}
		
		public StorageItem getSourceAssetStorage() {
			return placement.getStorage();
		}
		
		public void replaceSourceAssetRef( AssetRef newSourceAssetRef ) {
			placement.replaceAssetRef(newSourceAssetRef);
		}
	}

}
