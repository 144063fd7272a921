/*
 * Captures what is needed to bring a layout document back later and performs that restore on
 * request, chosen by a numeric action: 0 close, 1 revert to last saved, 2 revert to a copy, 3
 * revert to the original file, 4 save to a temp folder. The constructor runs the matching prepare
 * step, which for action 2 copies the file to a unique "_r" backup and for action 3 checks that
 * the file exists. restore() runs the matching step once, building LayoutMessage commands that the
 * layout application executes under the process id taken at construction. The reopening steps
 * refresh the document object or replace it, so the object must be built before the document is
 * changed.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.FileUtil;
import com.evtator.support.io.FileBase;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

class DefaultLayoutDocumentRestore implements LayoutDocumentRestore
{
	/**
	 * The logger is named after the interface, not this class.
	 */
	private static final Logger logger = Logger.getLogger(LayoutDocumentRestore.class.getName());

	/**
	 * Taken at construction; every message of a later restore runs under this process id.
	 */
	private LayoutProcessId processId;
	private LayoutDocument document;
	private LayoutApplication layoutApplication;

	private int restoreAction;
	/**
	 * Captured at construction, so a later save under another name does not change the file that
	 * reverting returns to.
	 */
	private FileBase originalDocumentFile;
	private FileBase backupFile;

	/** is document restored */
	private boolean isRestored = false;

	/**
	 * note: for REVERT_TO_COPY this creates a new document backup 
	 */
	protected DefaultLayoutDocumentRestore(LayoutApplication layoutApplication, LayoutDocument document, int restoreAction) throws LayoutException
	{
		this.processId = layoutApplication.getCurrentProcessIdEx();
		this.layoutApplication = layoutApplication;
		this.document = document;
		this.restoreAction = restoreAction;
		this.originalDocumentFile = document.getFile();
		try
		{
			// Only an IOException is wrapped into a LayoutException; unknown actions and the
			// IllegalStateExceptions from the prepare steps propagate unchanged.
			switch (restoreAction)
			{
				case 2:
					logger.info("prepare document " + document.toDialog() + " for restore (REVERT_TO_COPY)");
					prepareRestoreActionRevertToCopy();
					break;
	
				case 3:
					logger.info("prepare document " + document.toDialog() + " for restore (REVERT_TO_ORIGINAL_FILE)");
					prepareRestoreActionRevertToOriginalFile();
					break;
	
				case 4:
					logger.info("prepare document " + document.toDialog() + " for restore (SAVE_AT_TEMP_FOLDER)");
					prepareRestoreActionSaveAtTempFolder();
					break;
	
				case 0:
					logger.info("prepare document " + document.toDialog() + " for restore (CLOSE)");
					prepareRestoreActionClose();
					break;
	
				case 1:
					logger.info("prepare document " + document.toDialog() + " for restore (REVERT_TO_LAST_SAVED)");
					prepareRestoreActionRevertToLastSaved();
					break;
	
				default:
					throw new IllegalArgumentException("unknown restore action: " + restoreAction);
			}
		}
		catch(IOException e)
		{
			logger.log(Level.SEVERE, "Can't prepare document " + document + " for restore", e);
			throw new LayoutException(e,
							"LayoutDocumentRestore.10",
							"Can't prepare document {0} for restore",
							document);
		}
	}

	@Override
	public final void setDocument(LayoutDocument newDocument)
	{
		this.document = newDocument;
	}

	@Override
	public LayoutDocument getDocument()
	{
		return document;
	}

	@Override
	public int getRestoreAction()
	{
		return restoreAction;
	}

	/**
	 * Set only by the REVERT_TO_COPY preparation, and only after its copy succeeded; null for all
	 * other actions.
	 */
	public FileBase getBackupFile()
	{
		return backupFile;
	}

	public FileBase getOriginalDocumentFile()
	{
		return originalDocumentFile;
	}


	/*
	 * CLOSE
	 */
	protected void prepareRestoreActionClose()
	{
		// nothing to prepare
	}

	/*
	 * REVERT_TO_LAST_SAVED
	 */
	protected void prepareRestoreActionRevertToLastSaved()
	{
		// nothing to prepare
	}

	/*
	 * SAVE_AT_TEMP_FOLDER
	 */
	protected void prepareRestoreActionSaveAtTempFolder()
	{
		// nothing to prepare
	}

	/*
	 * REVERT_TO_ORIGINAL_FILE
	 */
	protected void prepareRestoreActionRevertToOriginalFile()
	{
		// Fails at construction so a missing file is reported before the document is changed.
		if (originalDocumentFile == null)
		{
			throw new IllegalStateException("document has no file");
		}
		if (! originalDocumentFile.exists())
		{
			throw new IllegalStateException("document file does not exist: " + originalDocumentFile);
		}
	}

	/*
	 * REVERT_TO_COPY
	 */
	protected void prepareRestoreActionRevertToCopy() throws IOException
	{
		originalDocumentFile = document.getFile();
		if (originalDocumentFile == null)
		{
			throw new IllegalStateException("document has no file");
		}

		// get extension (with dot)
		String fileName = originalDocumentFile.getName();
		String extension = getExtension(fileName);
		// Strips the extension, e.g. "report.v2.doc" gives extension ".doc" and base name
		// "report.v2".
		fileName = fileName.substring(0, fileName.length() - extension.length());

		// The backup is placed next to the original file.
		FileBase revertFile = getUniqueRevertFile(originalDocumentFile.getParentFile(), fileName, extension);

		// create document backup copy
		logger.info("make document backup: " + revertFile);
		FileUtil.copy(originalDocumentFile, revertFile);
		backupFile = revertFile;
	}

	/**
	 * @param folder
	 * @param fileName
	 * @param extension with dot
	 * @return a not yet existing revert file in the folder
	 */
	protected synchronized FileBase getUniqueRevertFile(FileBase folder, String fileName, String extension)
	{
		FileBase revertFile;

		// first try without counter, then append a counter until the file does not exist
		String revertFileName = fileName + "_r" + extension;
		revertFile = folder.getChildFile(revertFileName);
		for (int i = 1; revertFile.exists(); i++)
		{
			revertFile = folder.getChildFile(fileName + i + "_r" + extension);
		}
		return revertFile;
	}

	protected String getExtension(String fileName)
	{
		int dotIndex = fileName.lastIndexOf('.');
		// No dot, or a dot only at position 0 as in ".profile", gives an empty extension, so the
		// whole name is kept as base name.
		if (dotIndex <= 0)
		{
			return ""; //$NON-NLS-1$
		}
		else
		{
			return fileName.substring(dotIndex);
		}
	}

	@Override
	public void restore() throws LayoutException
	{
		// A completed restore makes further calls no-ops; a failed one leaves the flag false, so
		// it can be tried again.
		if (isRestored)
		{
			return;
		}

		layoutApplication.getProgress().progressLog("layout-application-restore", new Object[] { document.toDialog() });

		try
		{
			// Has no default case because the constructor already rejected unknown actions.
			switch (restoreAction)
			{
				case 2:
					logger.info("restore document " + document.toDialog() + " (REVERT_TO_COPY)");
					restoreActionRevertToCopy();
					break;

				case 3:
					logger.info("restore document " + document.toDialog() + " (REVERT_TO_ORIGINAL_FILE)");
					restoreActionRevertToOriginalFile();
					break;

				case 4:
					logger.info("restore document " + document.toDialog() + " (SAVE_AT_TEMP_FOLDER)");
					restoreActionSaveAtTempFolder();
					break;

				case 0:
					logger.info("restore document " + document.toDialog() + " (CLOSE)");
					restoreActionClose();
					break;

				case 1:
					logger.info("restore document " + document.toDialog() + " (REVERT_TO_LAST_SAVED)");
					restoreActionRevertToLastSaved();
					break;
			}
			// Set only after the step finished without an exception.
			isRestored = true;
			logger.info("document restored: " + document);
		}
		catch (Throwable e)
		{
			logger.log(Level.SEVERE, "Can't restore document " + document, e);
			throw new LayoutException(e,
							"LayoutDocumentRestore.20",
							"Can't restore document \"{0}\"",
							document);
		}
	}

	@Override
	public void restoreNoEx()
	{
		try
		{
			// Swallows every failure; callers learn of it only from the log written by restore().
			restore();
		}
		catch (Throwable e)
		{
			// ignore
		}
	}

	/*
	 * CLOSE
	 */
	protected void restoreActionClose() throws LayoutException
	{
		// check if already closed
		if (document.isClosed())
		{
			// A document that is already closed needs no closing.
			return;
		}

		logger.info("closing document " + document.toDialog());

		LayoutMessage message = document.getLayoutApplication().createMessage();
		message.appendCmdClose(document, false, null);
		executeMessage(message);
	}

	/*
	 * REVERT_TO_ORIGINAL_FILE
	 */
	protected void restoreActionRevertToOriginalFile() throws LayoutException
	{
		// Discards the current document state and reopens the file captured at construction.
		logger.info("closing document " + document.toDialog() + " and open backup document: " + originalDocumentFile);
		LayoutMessage message = document.getLayoutApplication().createMessage();
		// close document, confirm - not to save
		if (! document.isClosed())
		{
			message.appendCmdClose(document, false, null);
		}
		// open document
		message.appendCmdOpen(originalDocumentFile, false, false, true, true, true, true);
		// report opened document
		String documentKey = message.appendCmdReportFrontDocument(new LayoutMessage.ReportOptions()).getDocumentKey();

		// execute message, make new document
		executeMessage(message);
		// Refreshes the same document object from the reopened document.
		document.updateDocument(message.getOutputXml(), documentKey);
	}

	/*
	 * REVERT_TO_LAST_SAVED
	 */
	protected void restoreActionRevertToLastSaved() throws LayoutException
	{
		LayoutMessage message = document.getLayoutApplication().createMessage();
		
		// close document, confirm - not to save
		if (! document.isClosed())
		{
			message.appendCmdClose(document, false, null);
		}
		
		// Stays null when no file is reopened, which skips the update below.
		String documentKey = null;
		// Uses the document's current file, not the one captured at construction.
		FileBase file = document.getFile();
		if (file != null && file.exists())
		{
			logger.info("closing document " + document.toDialog() + " and open backup document: " + file);
			message.appendCmdOpen(file, false, false, true, true, true, true);
			// report opened document
			documentKey = message.appendCmdReportFrontDocument(new LayoutMessage.ReportOptions()).getDocumentKey();
		}
		else
		{
			logger.info("closing document (no backup document available)");
		}
		
		// A document that is already closed and has no file leaves the message empty, so nothing
		// is executed.
		if (message.existsCmds())
		{
			// execute message, make new document
			executeMessage(message);
			if (documentKey != null)
			{
				document.updateDocument(message.getOutputXml(), documentKey);
			}
		}
	}

	/*
	 * REVERT_TO_COPY
	 */
	protected void restoreActionRevertToCopy() throws LayoutException, IOException
	{
		// close
		if (! document.isClosed())
		{
			logger.info("closing document " + document.toDialog());
			LayoutMessage message = document.getLayoutApplication().createMessage();
			message.appendCmdClose(document, false, null); //close document, confirm - not to save

			// execute message
			executeMessage(message);
		}

		// delete
		FileBase documentFile = document.getFile();
		if (documentFile != null && documentFile.exists())
		{
			logger.info("deleting document file " + documentFile);
			LayoutApplication.deleteFileNoEx(documentFile, true);
		}
		if (! FileUtil.isSameFile(originalDocumentFile, documentFile)) // originalDocumentFile != currentFile
		{
			if (originalDocumentFile.exists())
			{
				logger.info("deleting original document file " + originalDocumentFile);
				LayoutApplication.deleteFileNoEx(originalDocumentFile, true);
			}
		}

		// rename
		logger.info("move backup file to original file: " + backupFile + " --> " + originalDocumentFile);
		// The backup taken at construction is put back at the original path.
		originalDocumentFile.renameFromOrCopy(backupFile);

		// open
		logger.info("opening original document file " + originalDocumentFile);
		LayoutMessage message = document.getLayoutApplication().createMessage();
		// open document
		message.appendCmdOpen(originalDocumentFile, false, false, true, true, true, true);
		// report opened document
		String documentKey = message.appendCmdReportFrontDocument(new LayoutMessage.ReportOptions()).getDocumentKey();

		// execute message, new document
		executeMessage(message);
		// Unlike the other steps, this replaces the document object; callers must read
		// getDocument() again afterwards.
		document = document.getLayoutApplication().createDocument(LayoutDocument.findDocumentXmlByKeyEx(message.getOutputXml(), documentKey));
	}

	/*
	 * SAVE_AT_TEMP_FOLDER
	 */
	protected void restoreActionSaveAtTempFolder() throws LayoutException
	{
		// The temp file gets the layout application's document extension.
		FileBase documentFile = layoutApplication.createTempFile("document", document.getLayoutApplication().getExtension()); //$NON-NLS-1$
		// save document
		logger.info("saving document into temp file: " + documentFile);
		LayoutMessage message = document.getLayoutApplication().createMessage();
		message.appendCmdClearSlugs(document);
		message.appendCmdSave(document, documentFile, false);
		// The document is reported by its uid because it stays open after saving.
		String documentKey = message.appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();

		// execute message, modify document
		executeMessage(message);
		document.updateDocument(message.getOutputXml(), documentKey);
	}

	/**
	 * A user cancel is turned into a LayoutException; other exceptions from the application
	 * propagate unchanged.
	 */
	private void executeMessage(LayoutMessage message) throws LayoutException
	{
		try
		{
			document.getLayoutApplication().executeMessage(message, processId, true, -1);
		}
		catch (UserCancelledException e)
		{
			throw new LayoutException("message canceled");
		}
	}

}
