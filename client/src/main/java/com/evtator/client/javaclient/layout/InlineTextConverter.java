/*
 * Finds text frames whose data link points to a virtual-file-system text resource that has no
 * story link yet, and replaces each frame's linked text with the same text imported without a file
 * link. inlineTextPlacements first calls mustConvertDocument as a quick check, then
 * collectInlineConversionJobs builds one job per text box. For each job it queues an export of the
 * box text to a temp file and an import back into the box on one shared LayoutMessage, sending the
 * message in chunks. Document changes are applied only after every chunk has run, and log reports
 * progress both to the logger and to the current action.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.AssetPlacementI;
import com.evtator.support.layout.AssetPlacements;

import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/** Convert InDesign TextFrame with linked text file into text frame with embedded story.  
  */
public class InlineTextConverter {
	
    private static final Logger logger = Logger.getLogger(InlineTextConverter.class.getName());
	
	private final LayoutApplication layoutApplication;
	/**
	 * When null, the application's inline setting decides. Otherwise this value replaces that
	 * setting, true or false, though VFS mode is still required.
	 */
	private final Boolean forceConversionOpt;

	public InlineTextConverter(LayoutApplication layoutApplication) {
		this(layoutApplication, null);
	}
	public InlineTextConverter(LayoutApplication layoutApplication, Boolean forceConversionOpt) {
		this.layoutApplication = layoutApplication;
		this.forceConversionOpt = forceConversionOpt;
	}
	
	/**
	 * Information about one text placement that must be inlined into the document.
	 */
	private final class InlineConversionJob {
		/** The InDesign text frame that must be inlined */
	    final LayoutElementBox box;
	    /** The id of the asset which is placed in the frame */
	    final long assetId;
	    /** The URL this frame has as story link */
	    final String storyLinkUrl;
	    
	    public InlineConversionJob(LayoutElementBox box, long assetId, String storyLinkUrl) {
			this.box = box;
			this.assetId = assetId;
			this.storyLinkUrl = storyLinkUrl;
		}

		@Override
		public String toString() {
			return "InlineConversionJob [box=" + box + ", assetId=" + assetId + ", storyLinkUrl=" + storyLinkUrl + "]";
		}
	}

	/** 
	 * Inline all text placements if possible. 
	 * @param document
	 * @throws Exception
	 */
	public void inlineTextPlacements(PageBasedDocument document) throws Exception {
		// Returns before any logging when the setting is off or no data link qualifies.
		if (!mustConvertDocument(document, layoutApplication, forceConversionOpt)) {
			return;
		}
		String documentDescription = document.toDialog();
		log("embedding-text-placements-check", "Check document {0} to embed text placements.", documentDescription);
		List<InlineConversionJob> inlineConversionJobs = collectInlineConversionJobs(document);
		int jobsSize = inlineConversionJobs.size();
		// Can still be zero after mustConvertDocument returned true, because a qualifying link may
		// have no text boxes among its boxes.
		if (jobsSize == 0) {
			return;
		}
		log("embedding-text-placements-found", "In document {0} {1} text placements are found to be embedded.", documentDescription, jobsSize);

        LayoutMessage message = layoutApplication.createMessage();
        String mimetypeName = layoutApplication.getMimetypeText();
        // The mimetype's extension names the temp files, so the exported text file has the
        // extension that belongs to the text mimetype.
        Mimetype mimetype = layoutApplication.getSession().getCachedTablesEx().getEntry(Mimetype.newPk(mimetypeName));
    	String extension = mimetype.getExtension();
        String textFilterName = layoutApplication.getTextFilterName(mimetypeName);
        
        int importCount = 0;
		for (InlineConversionJob inlineConversionJob : inlineConversionJobs) {
			LayoutElementBox box = inlineConversionJob.box;
	   		FileBase tempFile = layoutApplication.createTempFile("tmp", extension);
	   		// The export is queued ahead of the import in the same message, so the box's current
	   		// text is written to the temp file before importTextWithoutFileLink reads it back. The
	   		// handler gets the asset id and story URL that were taken from the placement.
	   		message.appendCmdExport(box, tempFile, textFilterName);
	   		
	   		layoutApplication.importTextWithoutFileLink(box, tempFile, textFilterName, message, new LayoutApplication.StoryLinkUpdateHandler(false, inlineConversionJob.assetId, inlineConversionJob.storyLinkUrl));
			
			importCount++;
			// The message is cleared after each flush so no command is sent twice. For example, 25
			// jobs are sent after the 10th and the 20th job, and the last 5 are sent by the check
			// below.
			if (importCount%10 == 0) { // message could be very big if doc contains hundreds of frames so send in chunks of 10
				layoutApplication.executeMessage(message);
				message.clear();
				log("embedding-text-placements-converted", "In document {0} {1} out of {2} text placements were embedded.", documentDescription, importCount, jobsSize);
			}
		}
   		
        // Sends the leftover commands when the job count is not a multiple of ten.
        if (message.existsCmds()) {
        	layoutApplication.executeMessage(message);
        }
        
		layoutApplication.executeDocumentChanges(document);
		// jobsSize is passed as both counts, so the final entry reports every placement as
		// embedded.
		log("embedding-text-placements-converted", "In document {0} {1} out of {2} text placements were embedded.", documentDescription, jobsSize, jobsSize);
	}
	
	/**
	 * Uses the same data-link filter as mustConvertDocument. The placement is built only at the
	 * first text box of each link, so a link without text boxes never creates one, and all text
	 * boxes of one link share its asset id and story URL. A malformed URL aborts the whole
	 * collection.
	 */
	private List<InlineConversionJob> collectInlineConversionJobs(PageBasedDocument document) throws MalformedURLException {
        // find text boxes linked to a VFS text resource which has no story link yet

		List<InlineConversionJob> inlineConversionJobs = new ArrayList<InlineConversionJob>();

		for (DataLink dataLink : document.getDataLinks()) {
			if (dataLink.isVirtualFileSystemPath() && dataLink.hasTextResourceLink() && !dataLink.isStoryLink()) {
				String restUrl = dataLink.toRestUrl();
				if (restUrl == null) {
					continue;
				}
				restUrl = ShortUrlUtil.checkAndResolveUrlWithFilename(restUrl);
				AssetPlacementI placement = null;
				long assetId = -1;
				String storyLinkUrl = null;
				for (LayoutElementBox box : dataLink.getBoxes()) {
					if (box.isTextBox()) {
						if (placement == null) {
							placement = AssetPlacements.createPlacementFromRestURL(restUrl, false);
							assetId = placement.getAssetId();
							storyLinkUrl = placement.toEvtatorURL(false);
						}
						inlineConversionJobs.add(new InlineConversionJob(box, assetId, storyLinkUrl));
					}
				}
			}
		}
		return inlineConversionJobs;
	}

	/**
	 * Static so callers can run the check without a converter. It returns true only when the
	 * setting is on, the application is in VFS mode and at least one data link passes the filter
	 * with a non-null rest URL.
	 */
	public static boolean mustConvertDocument(PageBasedDocument document, LayoutApplication layoutApplication, Boolean forceConversionOpt) {
		// flag documentSetting for doc or app
		boolean inlineVfsTextPlacements = forceConversionOpt == null ? layoutApplication.isInlineVfsTextPlacements() : forceConversionOpt;
		if (inlineVfsTextPlacements && layoutApplication.isVFSMode()) {
			for (DataLink dataLink : document.getDataLinks()) {
				if (dataLink.isVirtualFileSystemPath() && dataLink.hasTextResourceLink() && !dataLink.isStoryLink() && dataLink.toRestUrl() != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The text is formatted with MessageFormat only when params are given. The action's progress
	 * log gets the message key and the raw params, not the formatted English text, and it is
	 * skipped when there is no current action.
	 */
	private void log(String messageKey, String enMessage, Object... params) {
		if (params != null && params.length > 0) {
			enMessage = MessageFormat.format(enMessage, params);
		}
		logger.info(enMessage);
		
		// message shown in analyze history
		Action layoutAction = layoutApplication.getCurrentAction();
		if (layoutAction != null) {
			layoutAction.progressLog(messageKey, params);
		}
	}
}
