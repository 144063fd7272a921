package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.LayoutPreviewUtil;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

/**
 * Create a PDF.
 */
public class CreatePDFAction extends LayoutEditorAction
{
	/**
	 * Key, which can be used to retrieve this PDF from the storage.
	 */
	private String storageKey;

	public FileBase resultFile;

	public CreatePDFAction(ApplicationSession appSession, LayoutEditorModel model)
	{
		super(appSession, model);
		// With assertions off, this check does not run.
		assert (this.documentAssetRef.getCurrversion() == -2) : "documentAssetRef must be the checkedout version";
	}

	@Override
	public String getDescription()
	{
		return this.appSession.getLocalizedString("layout-editor-action-create-pdf");
	}

	/** {@inheritDoc} */
	@Override
	protected void execute() throws UserCancelledException, Throwable
	{
		if (this.model.isReadonly())
		{
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}

		// If there have been done changes, we have to commit them
		if (this.model.hasUncommittedChanges())
		{
			CommitChangesAction action = new CommitChangesAction(AbstractApplication.getInstance().getSession(), this.model);
			executeNextEx(action);
		}

		this.model.lockModel(this, 60000);
		try
		{
			executeInternal();
		}
		finally
		{
			this.model.unlockModel(this, true);
		}
	}

	/**
	 * Execute operations which modify the model.
	 *
	 * @throws UserCancelledException
	 *             if the task was canceled by the user
	 * @throws Throwable
	 *             if the task was aborted by an unhandled exception
	 */
	private void executeInternal() throws UserCancelledException, Throwable
	{
		logger.info("generating PDF for document " + this.documentAssetRef.getDisplayName());

		// From here the field points at a temporary copy, so later calls on this action see that
		// copy, not the model's reference.
		this.documentAssetRef = this.documentAssetRef.createTempAssetRef();
		// display progress
		progressLog("layout-editor-progress-create-pdf");

		// get input XML and determine PDF style; input XML must be a checked out layout asset
		AXml selectionXml = AXml.createElement("assets");
		selectionXml.appendChild(this.documentAssetRef.getAsset().xml().cloneMutableFlat());

		LayoutPreviewUtil.PDFPreferences pdfPrefs = LayoutPreviewUtil.getPDFPreferences();
		String pdfProfileName = pdfPrefs.profileName;
		// A profile name from the preview preferences takes precedence; user preferences are read
		// only when it is null or empty.
		if (pdfProfileName == null || pdfProfileName.length() == 0)
		{
			// pdf style name not provided in parameter -> fallback to layout-editor user preferences
			UserPreferences userPreferences = this.appSession.getUserPreferences();
			AXml prefXml = userPreferences.getXml().find("layout-editor");
			if (prefXml != null)
			{
				// value might be missing, but this is not critical
				pdfProfileName = prefXml.get("@pdf-profile-name");
				// The replaceOPI setting from the preview preferences is kept and only the profile
				// name is replaced.
				pdfPrefs = new LayoutPreviewUtil.PDFPreferences(pdfProfileName, pdfPrefs.replaceOPI);
			}
		}
		// An empty attribute counts the same as a missing one, and either fails with a user
		// message.
		if (pdfProfileName == null || pdfProfileName.length() == 0)
		{
			throw new MessageException("incopy-editor-error-pdfstyle-not-defined");
		}

		// Put the PDF not in your tmp folder, but in the asset cache
		FileBase targetFolder = AbstractApplication.getInstance().getAssetManager().getLocalAssetFolder(documentAssetRef.getAsset(), false);
		FileBase pdfFile = LayoutPreviewUtil.createLayoutPreview(this.appSession, this.documentAssetRef, null, pdfPrefs, targetFolder);

		this.resultFile = pdfFile;
	}

	/**
	 * Nothing in this class assigns storageKey, so this returns null.
	 */
	public final String getStorageKey()
	{
		return this.storageKey;
	}
}
