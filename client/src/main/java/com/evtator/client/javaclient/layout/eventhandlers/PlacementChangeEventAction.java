/*
 * Works through the handler's queue of placement change events one at a time, each under a lock on
 * the layout application. For each event it reports the page-based document and syncs element
 * relations from its placements, for the document asset and for checked-out inside assets. It then
 * gives new story link boxes their defaults and removes placements whose parent relation check
 * failed, and commits the modified assets in a per-event AssetTransaction. The callback fills
 * placementsToBeRemoved and pendingExceptions during the sync. Collected exceptions are shown as
 * dialogs once the event is committed and the lock released. Any thrown error rolls back, unlocks,
 * releases the handler and ends the action.
 */
package com.evtator.client.javaclient.layout.eventhandlers;

import com.evtator.client.javaclient.layout.DocumentRegistry;
import com.evtator.client.javaclient.layout.DocumentValidator;
import com.evtator.client.javaclient.layout.InlineTextConverter;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutApplicationInteractive;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.javaclient.layout.events.PlacementChangeEvent;
import com.evtator.client.javaclient.layout.incopy.InCopyDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileURL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * The placementChange event action.
 */
public class PlacementChangeEventAction extends Action {

	/**
	 * Owns the event queue; the action must release it through finished before ending, so that
	 * handleEvent can start a new action.
	 */
	private final PlacementChangeEventHandler handler;
	private final LayoutApplication layoutApplication;

	/**
	 * Set by handleEventNow for each event and read afterwards by removePlacements,
	 * getDummyImageURL and getDataLinksByAssets.
	 */
	private PageBasedDocument document;

	/**
	 * Filled by CheckUsageCountCallback during syncing, with each asset at most once, and cleared
	 * after every removal attempt.
	 */
	private List<AssetRef> placementsToBeRemoved = new ArrayList<>();
	/**
	 * Exceptions from failed parent relation checks; a non-empty list also skips the five second
	 * wait between events.
	 */
	private List<Exception> pendingExceptions = new ArrayList<>();


	/**
	 * Constructor.
	 */
	PlacementChangeEventAction(PlacementChangeEventHandler handler, PlacementChangeEvent event) {
		this.handler = handler;
		this.layoutApplication = handler.getLayoutApplication() ;
		// Runs as a background action; dialogs are suppressed, so execute shows collected
		// exceptions itself.
		setBackgroundAction(true);
		setSuppressDialogs(true);
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		while (true) {
			PlacementChangeEvent event = handler.nextEvent(this);
			// nextEvent has already called finished when the queue was empty.
			if (event == null) {
				// no more events; done
				return;
			}
			// Waits at most 10 * 1000 = 10000 ms; on timeout, queued events stay in the queue
			// until the next handleEvent starts a new action.
			if (!layoutApplication.lockApplication(this, 1000 * 10)) {
				logger.info("PlacementChangeEventAction: cannot lock layout application (timeout)");
				handler.finished(this);
				return;
			}
			LayoutApplicationInteractive interactiveApp = layoutApplication.getInteractiveApp();
			if (interactiveApp == null) {
				// Unlocks the application and releases the handler before leaving the loop;
				// the action then ends.
				layoutApplication.unlockApplication(this);
				handler.finished(this);
				break; // no interactive application, quit action
			}
			DocumentRegistry docRegistry = interactiveApp.getDocumentRegistry();
			// One transaction per event, so a failure rolls back only the current event's changes.
			AssetTransaction transaction = new AssetTransaction();
			try {
				// The registry is validated before handleEventNow looks up entries in it.
				docRegistry.validate(this);

				Collection<AssetRef> modifiedAssets = handleEventNow(transaction, event);

				if (!modifiedAssets.isEmpty()) {
					for (AssetRef asset : modifiedAssets) {
						// update placement assets
						asset.setAssetManagerCmd("update");
					}
					// The server step runs only when something changed; commit below runs in both
					// cases.
					transaction.executeServerStep(modifiedAssets);
				}

				transaction.commit();
				// Unlocked before the optional sleep, so other users of the application are not
				// blocked while waiting.
				layoutApplication.unlockApplication(this);

				PlacementChangeEvent nextEvent = handler.peekEvent();
				// if queue contains an event for the same document and no error occurred,
				// wait a few seconds
				if (nextEvent != null
						&& nextEvent.getDocumentUid() != null
						&& nextEvent.getDocumentUid().equals(event.getDocumentUid())
						&& pendingExceptions.isEmpty()) {
					// While sleeping, handleEvent replaces the queued event for this document
					// rather than adding one. For example, three more changes arriving within the
					// five seconds collapse into a single event.
					Thread.sleep(5 * 1000);
				}
			} catch (Throwable e) {
				Throwable cause = e;
				// An interrupt, whether thrown or only flagged, becomes a UserCancelledException,
				// which is not logged as severe.
				if (cause instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
					cause = new UserCancelledException(false);
				}
				if (!(cause instanceof UserCancelledException)) {
					logger.severe("Failed to handle placement change event: " + cause.getMessage());
				}
				// Rollback, unlock and finished all happen before the cause is thrown on, so the
				// handler can start a fresh action later.
				transaction.rollback();
				layoutApplication.unlockApplication(this);
				handler.finished(this);
				AssetTransaction.throwThrowable(cause); // this is fatal, end action
			}
			for (Throwable ex: pendingExceptions) {
				// The dialog owner is the action's owner only when it is an AppWindowBase,
				// otherwise null.
				AppWindowBase window = getOwner() instanceof AppWindowBase ? (AppWindowBase) getOwner() : null;
				ExceptionDialog.showDialog(window, ex, null, logger);
			}
			// Cleared so the next event starts with no exceptions and may wait again.
			pendingExceptions.clear();
		}
	}


	/**
	 * Actually handles the given event immediately.
	 *
	 * @return The modified assets
	 * @throws Exception Any error occurred.
	 */
	private Collection<AssetRef> handleEventNow(AssetTransaction ta, PlacementChangeEvent event) throws Exception {
		String docUid = event.getDocumentUid();
		if (docUid == null) {
			return Collections.emptySet();
		}
		LayoutApplicationInteractive interactiveApp = layoutApplication.getInteractiveApp();
		assert interactiveApp != null : "handleEventNow called in non interactive mode";
		DocumentRegistry docRegistry = interactiveApp.getDocumentRegistry();
		// Documents not in the registry, without a UID, not page based or failing to report are
		// all ignored by returning an empty set.
		DocumentRegistry.RegistryEntry entry = docRegistry.getEntryByUid(docUid);
		if (entry == null) {
			return Collections.emptySet();  // document not registered
		}

		try {
			LayoutDocument doc = layoutApplication.reportDocument(
					docUid, new LayoutMessage.ReportOptions());
			if (doc instanceof PageBasedDocument) {
				document = (PageBasedDocument) doc;
			} else {
				return Collections.emptySet();  // not a page based document
			}
		} catch (Exception e) {
			// document could not be reported
			return Collections.emptySet();
		}
		AssetRef documentAssetRef = entry.assetRef.createTempAssetRef();
		// A mismatch throws, so execute rolls back the transaction and ends the action.
		if (documentAssetRef.getId() != document.getAssetID()) {
			throw new Exception("Internal error: Wrong document registered for UID " + document.getUid()
					+ ": asset ID " + documentAssetRef.getId() + " != " + document.getAssetID());
		}

		List<AssetRef> modifiedAssets = new ArrayList<AssetRef>(2);
		List<LayoutElementBox> newStoryLinkBoxes = new ArrayList<LayoutElementBox>();

		// Boxes with story link content but no child element relations at level 0 are collected
		// before the syncs below run.
		for (LayoutElementBox box : document.getAllBoxes()) {
			if (box.hasStoryLinkContent()) {
				// check if there are already story link child asset element rels
				Collection<ChildAssetElementRel> childElementRels
						= LayoutUtil.getActualChildElementRelsByBox(documentAssetRef, box, 0);
				if (childElementRels.isEmpty()) {
					newStoryLinkBoxes.add(box);
				}
			}
		}

		try {
			// Failure here is only logged; syncing continues on the reported document.
			new InlineTextConverter(layoutApplication).inlineTextPlacements(document);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not embed text placements.", e); //$NON-NLS-1$
		}

		// The callback checks each new placement against the document asset and may queue it for
		// removal.
		layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(document, documentAssetRef, true, new CheckUsageCountCallback(documentAssetRef));
		if (documentAssetRef.getAsset().isNewDeletedOrModifiedRecursive()) {
			modifiedAssets.add(documentAssetRef);
		}

		try {
			// get checked out inside assets
			List<Long> insideIds = new ArrayList<Long>();
			// InCopy documents ask the asset manager for checked-out inside IDs. Others take
			// ACTUAL child relations whose child current version is -2.
			if (document instanceof InCopyDocument) {
				layoutApplication.getAssetManager().getCheckedoutInsideIds(documentAssetRef.getId(), insideIds);
			} else {
				for (ChildAssetRel rel: documentAssetRef.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
					if (rel.getChildCurrversion() == -2) {
						insideIds.add(rel.getChildAssetO());
					}
				}
			}
			if (!insideIds.isEmpty()) {
				List<AssetCacheKey> keys = new ArrayList<AssetCacheKey>();
				for (Long id: insideIds) {
					keys.add(new AssetCacheKey(id.longValue(), 0, -2));
				}
				// Null entries from the cache are skipped below.
				List<AssetRef> childAssets = ClientAssetCache.getInstance().getSync(this, keys);
				for (AssetRef childAsset: childAssets) {
					if (childAsset != null) {
						childAsset = childAsset.createTempAssetRef(); // store locally to commit at the end
						// sync placements of the inside asset
						layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(document, childAsset, true, new CheckUsageCountCallback(childAsset));
						if (childAsset.getAsset().isNewDeletedOrModifiedRecursive()) {
							modifiedAssets.add(childAsset);
						}
					}
				}
			}
		} catch (Throwable e) {
			logger.log(Level.WARNING, "failed to sync placements of inside checked out assets", e);
		}

		if (!newStoryLinkBoxes.isEmpty()) {
			// apply the story link box defaults immediately
			LayoutProcessId processId = layoutApplication.getCurrentProcessId();
			// Content lock is used when there is no process ID or its interface version is below
			// 2.8.34. For example, 2.8.33 gives true and 2.8.34 gives false.
			boolean contentLock = (processId == null || !processId.getInterfaceVersion().isGreaterOrEqual(2, 8, 34));
			List<LayoutElement> changedElements = new ArrayList<LayoutElement>();
			for (LayoutElementBox box : newStoryLinkBoxes) {
				box.setDefaultAttributesForStoryLinkBox(contentLock);
				changedElements.add(box);
			}
			// All new story link boxes are sent as one batch of changes.
			layoutApplication.executeDocumentChanges(changedElements);
		}

		if (!placementsToBeRemoved.isEmpty()) {
			try {
				// Errors are logged and do not fail the event; pendingExceptions still reach the
				// dialogs.
				removePlacements();
			} catch (Throwable e) {
				logger.log(Level.WARNING, "Failed to remove placements: " + e.getMessage(), e);
			} finally {
				// Cleared in every case, so the next event does not retry these assets.
				placementsToBeRemoved.clear();
			}
		}

		return modifiedAssets;
	}

	/**
	 * Records placements whose parent asset refuses another actual parent relation, deferring both
	 * removal and error reporting until the sync is done.
	 */
	private final class CheckUsageCountCallback implements DocumentValidator.PlacementSyncCallback {

		private AssetRef parentAssetRef;

		public CheckUsageCountCallback(AssetRef parentAssetRef) {
			this.parentAssetRef = parentAssetRef;
		}

		@Override
		public void newPlacement(AssetRef placedAsset, PlaceTarget target) {
			try {
				LayoutSupport.checkMoreActualParentRelsAllowed(parentAssetRef, placedAsset);
			} catch (Exception e) {
				// Only the first exception per placed asset is kept; duplicates are matched by
				// AssetRef equality.
				if (!placementsToBeRemoved.contains(placedAsset)) {
					placementsToBeRemoved.add(placedAsset);
					pendingExceptions.add(e);
				}
			}
		}
	}


	/**
	 * Removes the placements of the assets in placementsToBeRemoved.
	 */
	private void removePlacements() throws Exception {
		Set<DataLink> dataLinksToBeRemoved = getDataLinksByAssets(placementsToBeRemoved);
		Set<LayoutElementBox> boxesToBeRemoved = new HashSet<LayoutElementBox>();
		// get boxes
		for (DataLink dataLink : dataLinksToBeRemoved) {
			// A set keeps a box shared by several data links from being removed twice.
			for (LayoutElementBox box : dataLink.getBoxes())
				boxesToBeRemoved.add(box);
		}
		// remove boxes
		for (LayoutElementBox box : boxesToBeRemoved)
			LayoutUtil.removeFrame(box, false);
		// Frame removals are sent together before the data links are checked again.
		layoutApplication.executeDocumentChanges(document);

		// keep only the data links still present in the document
		Set<DataLink> tmp = new HashSet<DataLink>();
		// For example, if four links were selected and removing frames dropped three, only one is
		// repointed below.
		for(DataLink dataLink : document.getDataLinks()) {
			if (dataLinksToBeRemoved.contains(dataLink)) {
				tmp.add(dataLink);
			}
		}
		dataLinksToBeRemoved = tmp;
		// remove datalinks
		if (!dataLinksToBeRemoved.isEmpty()) {
			// point the remaining data links to a dummy image
			String dummyImageUrl = getDummyImageURL();
			List<String> newURIs = new ArrayList<String>();
			// One URI per data link; all are the same URL, so the iteration order of the set does
			// not matter.
			for (int i = 0; i < dataLinksToBeRemoved.size(); i++) {
				newURIs.add(dummyImageUrl);
			}
			LayoutMessage message = layoutApplication.createMessage();
			message.appendCmdUpdateDataLinks(IterableFj.toList(dataLinksToBeRemoved), newURIs, false);
			// Afterwards the document is reported again so that document reflects the repointed
			// links.
			layoutApplication.executeMessage(message);
			// report document once more
			layoutApplication.reportDocument(document, new LayoutMessage.ReportOptions());
		}
	}


	/**
	 * @return URL of dummy image file (added into same directory as document is located).
	 */
	private String getDummyImageURL()throws Exception {
		// The image sits next to the document file; an existing, non-empty file is reused without
		// download.
		final File dummyImageFile = new File(document.getFileEx().getParentFile(), "dummy.png");
	    String dummyImageUrl = new FileURL(dummyImageFile).toURLString();

		// download the dummy image if it is missing or empty
		if (!dummyImageFile.exists() || dummyImageFile.length() == 0) {
			// Fetched over the RMI connection; the consumer copies the stream into the file.
			appSession.getRMIConnection().getResourceAsStream(
					new RMIClientConnection.Consumer() {
						@Override
						public void read(Map<String, String> headerFields, InputStream in) throws IOException {
							OutputStream out = new FileOutputStream(dummyImageFile);
							ClientFileFactory.streamCopy(in, out, null);
							out.close();
						}
					}, "evtator:///service/resources/icon/assettype-picture./iconset/default/background/bright/minsize/128/file");
		}

		return dummyImageUrl;
	}


	/**
	 * Selects the document's data links that point to any given asset through a virtual file
	 * system path. The set removes duplicates across assets.
	 */
	private Set<DataLink> getDataLinksByAssets(Iterable<AssetRef> assets) {
		Set<DataLink> result = new HashSet<DataLink>();
		for (AssetRef assetRef : assets) {
			long assetId = assetRef.getId();
			for (DataLink dataLink : document.getDataLinks()) {
				if (dataLink.isVirtualFileSystemPath() && dataLink.getFileLink().getAssetId() == assetId) {
					String restUrl = dataLink.toRestUrl();
					if (restUrl != null) {
						// Short URLs are resolved first; a null result skips the link.
						restUrl = ShortUrlUtil.checkAndResolveUrlWithFilename(restUrl);
						if (restUrl != null && restUrl.contains("/storage/") && !restUrl.contains("/transform")) {
							// only storage files, no transformations
							result.add(dataLink);
						}
					}
				}
			}
		}
		return result;
	}

}
