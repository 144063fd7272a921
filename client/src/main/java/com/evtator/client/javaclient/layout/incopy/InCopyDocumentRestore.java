package com.evtator.client.javaclient.layout.incopy;

import com.evtator.client.javaclient.layout.LayoutDocumentRestore;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;

import java.io.File;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * InCopy document restore. This class is responsible for closing and reverting InCopy documents.
 * </p>
 *
 */
public class InCopyDocumentRestore implements LayoutDocumentRestore {
	// ============================================================================================
	// CONSTANTS
	// ============================================================================================

	/** logger for this class **/
	private final static Logger logger = Logger.getLogger(LayoutDocumentRestore.class.getName());

	// ============================================================================================
	// MEMBERS
	// ============================================================================================

	/** process id used to execute messages **/
	private LayoutProcessId processId;

	// ============================================================================================
	// FIELDS
	// ============================================================================================

	/** InCopy document to restore **/
	private InCopyDocument document;
	/** the layout application representing InCopy **/
	private InCopyApplication layoutApplication;
	/** the restore action to execute (see {@link LayoutDocumentRestore}) **/
	private int restoreAction;
	/** the original file of the InCopy document **/
	private FileBase originalDocumentFile;
	/** only when the document is in the restored state all restore actions won't be executed. **/
	private boolean isRestored = false;
	/** The list of file links used for the revert restore actions. **/
	private final LinkedList<FileLink> fileLinks = new LinkedList<FileLink>();

	// ============================================================================================
	// Helper classes
	// ============================================================================================

	/**
	 * The file link of an InCopy document. Used for the revert restore actions.
	 */
	private static final class FileLink {
		/** the UID of the layout element which contains the content. **/
		public final String boxUid;
		/** the linked file **/
		public final FileBase file;
		/** the mimetype of the file */
		public final String mimetype;

		FileLink(String boxUid, FileBase file, String mimetype) {
			this.boxUid = boxUid;
			this.file = file;
			this.mimetype = mimetype;
		}

		@Override
		public String toString() {
			return "[uid=" + boxUid + ", " + mimetype + ", " + file + "]";
		}

	} // static FileLink

	// ============================================================================================
	// CONSTRUCTORS
	// ============================================================================================

	/**
	 * Constructs a new InCopy document restore. If the restore action is REVERT_TO_LAST_SAVED or
	 * REVERT_TO_ORIGINAL_FILE this method collects all file links from the layout document.
	 *
	 * @param document the InCopy document to restore
	 * @param restoreAction the restore action (see {@link LayoutDocumentRestore})
	 * @throws LayoutException thrown for unpredicted exceptions
	 * @throws UserCancelledException thrown when user cancels action
	 */
	protected InCopyDocumentRestore(InCopyDocument document, int restoreAction)
			throws LayoutException, UserCancelledException {
		// The cast assumes every InCopyDocument reports an InCopyApplication; any other
		// application type fails here with a ClassCastException before any field is set.
		this.layoutApplication = (InCopyApplication) document.getLayoutApplication();
		this.processId = layoutApplication.getCurrentProcessIdEx();
		this.document = document;
		this.restoreAction = restoreAction;
		// The file is captured now so REVERT_TO_ORIGINAL_FILE can reopen it later, even after
		// setDocument replaces the document.
		this.originalDocumentFile = document.getFile();
		try {
			// Only actions 1 and 3 collect file links, because only those revert paths re-import
			// text; 2 and 4 are accepted but only logged.
			switch (restoreAction) {
				case 0:
					logger.info("prepare document " + document.toDialog() + " for restore (CLOSE)");
					break;
				case 1:
					logger.info("prepare document " + document.toDialog() + " for restore (REVERT_TO_LAST_SAVED)");
					saveFileLinks();
					break;
				case 2:
					logger.warning(
							"restore action RESTORE_ACTION_REVERT_TO_COPY is not supported for InCopy documents");
					break;
				case 3:
					logger.info("prepare document " + document.toDialog() + " for restore (REVERT_TO_ORIGINAL_FILE)");
					saveFileLinks();
					break;
				case 4:
					logger.warning(
							"restore action SAVE_AT_TEMP_FOLDER is not supported for InCopy documents");
					break;
				default:
					// An unknown action is caught by the generic Exception handler below and
					// rethrown as a LayoutException, not as IllegalArgumentException.
					throw new IllegalArgumentException("unknown restore action: " + restoreAction);
			}
		}
		catch (UserCancelledException e) {
			// User cancellation and Errors bypass the wrapping so callers can tell a cancel apart
			// from a failure.
			throw e; // pass on to caller
		}
		catch (Error e) {
			throw e; // pass on to caller
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Can't prepare document " + document + " for restore", e);
			throw new LayoutException(e, "LayoutDocumentRestore.10", "Can't prepare document {0} for restore",
					document);
		}
	}

	/**
	 * Standalone documents have no layout asset, so no links are collected and a revert only
	 * closes and reopens the file.
	 */
	private void saveFileLinks() throws UserCancelledException, Exception {
		if (!document.isStandaloneDoc()) {
			final long layoutId = document.getSlugEx().getAssetID();
			// load the layout asset
			AssetRef layoutAssetRef = ClientAssetCache.getInstance().getSync(new AssetCacheKey(layoutId));
			// Fails when the layout asset is missing from the cache, which the constructor turns
			// into a LayoutException.
			Check.notNull(layoutAssetRef, "layout asset with id {0} does not exist for InCopy document {1}",
					new Object[] { layoutId, document });
			for (LayoutElement element : document.getAllElements()) {
				if (element.getType() == LayoutElementText.TYPE) {
					final LayoutElementText textElement = (LayoutElementText) element;
					if (textElement.getFilePath() != null) {
						// Assumes the parent of a text element is always a box; another parent
						// type throws ClassCastException.
						final LayoutElementBox box = (LayoutElementBox) textElement.getParentElement();
						// Only boxes bound to an asset (id not -1) whose link is a local folder
						// path are remembered; the relation lookup supplies the storage mimetype
						// used later to pick the import filter.
						if (box.getAssetID() != -1L && box.getFileLink().isLocalFolderPath()) {
							final ChildAssetElementRel childElementRel = LayoutUtil.getActualChildElementRelByUid(
									layoutAssetRef, box.getUid(), 0);
							if (childElementRel != null) {
								final FileBase textFile = ClientFileFactory.getInstance()
										.toFileBase(new File(textElement.getFilePath()));
								// The parent uid is stored instead of the box object because the
								// document is reopened on revert and boxes are looked up again by
								// uid.
								fileLinks.add(new FileLink(textElement.getParentUid(), textFile,
										childElementRel.getChildStorageMimetype()));
							}
						}
					}
				}
			}
		}
	} // private void saveFileLinks()

	// ============================================================================================
	// INTERFACE LayoutDocumentRestore
	// ============================================================================================

	@Override public final void setDocument(LayoutDocument newDocument) {
		this.document = (InCopyDocument) newDocument;
	}

	@Override public LayoutDocument getDocument() {
		return document;
	}

	@Override
	public int getRestoreAction() {
		return restoreAction;
	}

	@Override
	public void restore() throws LayoutException, UserCancelledException {
		// don't do anything if the document has executed restore!
		if (isRestored) {
			return;
		}
		layoutApplication.getProgress().progressLog("layout-application-restore",
				new Object[] { document.toDialog() });
		try {
			switch (restoreAction) {
				case 0:
					logger.info("restore document " + document.toDialog() + " (CLOSE)");
					restoreActionClose();
					break;
				case 1:
					logger.info("restore document " + document.toDialog() + " (REVERT_TO_LAST_SAVED)");
					restoreActionRevertToLastSaved();
					break;
				case 3:
					logger.info("restore document " + document.toDialog() + " (REVERT_TO_ORIGINAL_FILE)");
					restoreActionRevertToOriginalFile();
					break;
				// Unsupported actions (2 and 4) are marked restored without doing anything, so
				// later calls also do nothing.
				default:
					isRestored = true;
					return;
			}
			// Only set after a successful action; if an exception is thrown the flag stays false
			// and restore may be retried.
			isRestored = true;
			logger.info("document restored: " + document);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Can't restore document " + document, e);
			throw new LayoutException(e, "LayoutDocumentRestore.20", "Can't restore document \"{0}\"",
					document);
		}
	}

	/**
	 * Swallows every Throwable, including Errors and cancellation, so a failed restore is silent
	 * here.
	 */
	@Override
	public void restoreNoEx() {
		try {
			restore();
		}
		catch (Throwable e) {
			// ignore
		}
	}

	private void restoreActionClose() throws LayoutException {
		if (document.isClosed()) {
			return;
		}
		logger.info("closing document " + document.toDialog());
		LayoutMessage message = document.getLayoutApplication().createMessage();
		message.appendCmdClose(document, false, null);
		executeMessage(message);
	}

	private void restoreActionRevertToLastSaved() throws Exception {
		// Uses the current document's file, which may differ from originalDocumentFile after
		// setDocument.
		restoreBackupDocument(document.getFile());
	}

	private void restoreActionRevertToOriginalFile() throws LayoutException {
		restoreBackupDocument(originalDocumentFile);
	}

	/**
	 * Restores a InCopy document from a backup file.
	 *
	 * @param backupFile the InCopy backup file
	 * @throws LayoutException thrown for exceptions
	 */
	private void restoreBackupDocument(FileBase backupFile) throws LayoutException {
		// close the document
		if (!document.isClosed()) {
			LayoutMessage message = layoutApplication.createMessage();
			message.appendCmdClose(document, false, null);
			executeMessage(message);
		}

		// With a null or missing backup file the document is just left closed.
		if (backupFile != null && backupFile.exists()) {
			try {
				// open backup document if necessary and import InCopy text containers
				if (!fileLinks.isEmpty()) {
					// Replaces the document field with the reopened instance; later calls work on
					// the new one.
					document = (InCopyDocument) layoutApplication.openDocument(backupFile, true, true).document;
					LayoutMessage message = layoutApplication.createMessage();
					for (FileLink fileLink : fileLinks) {
						LayoutElementBox frame = document.getBoxByUid(fileLink.boxUid);
						// Links whose box vanished or whose text file no longer exists are skipped
						// silently.
						if (frame != null && fileLink.file.exists()) {
							// The content lock is cleared so the import can write into the frame.
							frame.setContentLock(false);
							message.appendCmdExecute(frame);
							layoutApplication.importTextWithFileLink(frame, fileLink.file,
									layoutApplication.getTextFilterName(fileLink.mimetype), message, null);
						}
					}
					// All imports are batched into one message and run together.
					executeMessage(message);
				}
				// reopen the restored InCopy document
				layoutApplication.openDocument(document.getFileEx(), true, false);
			}
			catch (UserCancelledException e) {
				throw new LayoutException("message canceled");
			}
		}
	}

	/**
	 * Executes the given message on the layout application.
	 *
	 * @param message the message to execute
	 * @throws LayoutException thrown for exceptions
	 */
	private void executeMessage(LayoutMessage message) throws LayoutException {
		try {
			// Every command runs under the process id captured at construction, with a timeout
			// value of -1.
			layoutApplication.executeMessage(message, processId, true, -1);
		}
		catch (UserCancelledException e) {
			// Cancellation is turned into a LayoutException, so callers of restore see it as a
			// failure, not a cancel.
			throw new LayoutException("message canceled");
		}
	}

} // class InCopyDocumentRestore
