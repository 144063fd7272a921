/*
 * Drives an external layout application by building LayoutMessage command batches to open, close
 * and save documents, and to produce derived storages (JPEG previews, text previews, EPS, PDF,
 * XML, IDML) attached to an asset's elements. Each operation follows the same pattern: create a
 * message from the LayoutApplication, append one or more commands, execute it once, then read the
 * output XML or update the local LayoutDocument. In saveDocumentWithPreviews the export commands,
 * the save and an optional close all travel in a single message, and the target temp files are
 * allocated before execution and checked afterwards. Inline text previews come back as XML in the
 * output and are written to their files only after execution. Pages are paired with asset child
 * elements by index.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stateless apart from the LayoutApplication; every command goes through it for message creation,
 * execution, progress reporting, cancellation checks and temp-file allocation.
 */
public class DocumentHandler {

    private final static Logger logger = Logger.getLogger(DocumentHandler.class.getName());

    /**
     * Set once by the constructor; all message creation, execution and configuration lookups go
     * through this instance.
     */
    private LayoutApplication layoutApplication;

    DocumentHandler(LayoutApplication layoutApplication) {
        this.layoutApplication = layoutApplication;
    }

    /**
     * Resolves the asset to a local file and delegates with suppressErrors true, hideDoc false and
     * default report options. The progress label uses the parent's display name when a parent is
     * given, so opening a child asset is reported under its parent.
     */
    protected LayoutApplication.OpenDocumentResult openDocument(AssetRef parentAssetRef, AssetRef assetRef) throws LayoutException, UserCancelledException {
        logger.info("openDocument [assetRef=" + assetRef + ", parentAssetRef=" + parentAssetRef + "] - start");
        if (parentAssetRef != null) {
            layoutApplication.getProgress().progressLog("layout-application-open-document", new Object[] { parentAssetRef.getDisplayName() });
        } else {
            layoutApplication.getProgress().progressLog("layout-application-open-document", new Object[] { assetRef.getDisplayName() });
        }
        FileBase localFile = layoutApplication.getLocalFile(parentAssetRef, assetRef);
        LayoutApplication.OpenDocumentResult result = openDocument(localFile, true, false, new LayoutMessage.ReportOptions());
        logger.info("openDocument [assetRef=" + assetRef + ", document " + result.document.toDialog() + "] - finished");
        return result;
    }

    /**
     * Fails with LayoutException before sending anything if the file is missing. Hidden and
     * visible opens differ in how the document report is obtained; both return the document plus
     * the application's was_open flag.
     */
    protected LayoutApplication.OpenDocumentResult openDocument(FileBase localFile, boolean suppressErrors, boolean hideDoc, LayoutMessage.ReportOptions reportOptions) throws LayoutException, UserCancelledException {
        logger.info("openDocument [file=" + localFile.getAbsolutePath() + ", suppressErrors=" + suppressErrors + ", hideDoc=" + hideDoc + "] - start");
        if (!localFile.exists()) {
            throw new LayoutException("DocumentHandler.10", "Document file does not exists: {0}", localFile.getAbsolutePath());
        }

        LayoutMessage message = layoutApplication.createMessage();
        String documentKey;
        // Hidden open: the final flag of the open command is true and the document key comes from
        // the open command itself, so no report is appended to this message.
        if (hideDoc) {
            documentKey = message.appendCmdOpen(localFile, hideDoc, false, suppressErrors, suppressErrors, suppressErrors, suppressErrors, true).getDocumentKey();
        } else {
            // Visible open: the report command is appended after the open in the same message, and
            // its key is the one used to find the document XML.
            message.appendCmdOpen(localFile, hideDoc, false, suppressErrors, suppressErrors, suppressErrors, suppressErrors, false);
            documentKey = message.appendCmdReportDocument("Df", reportOptions).getDocumentKey();
        }

        layoutApplication.executeMessage(message);
        // Absent attribute counts as not previously open, so the default false is what callers see
        // when the application omits it.
        boolean wasOpen = message.getOutputXml().getBoolean("commands.command.document@was_open", false);
        // The key from whichever command produced the document XML selects its entry in the
        // output.
        LayoutDocument document = layoutApplication.createDocument(LayoutDocument.findDocumentXmlByKeyEx(message.getOutputXml(), documentKey));
        // The hidden path needs a second round trip: the report is addressed by the document uid,
        // which only exists once the first message has been executed; updateDocument merges that
        // report into the same object.
        if (hideDoc) {
            // Get the document report, too
            message = layoutApplication.createMessage();
            documentKey = message.appendCmdReportDocument(document.getUidEx(), reportOptions).getDocumentKey();
            layoutApplication.executeMessage(message);
            document.updateDocument(message.getOutputXml(), documentKey);
        }
        // When the report carries no file, the opened local file is recorded so later saves and
        // closes still have a path.
        if (document.getFile() == null) {
            document.setManualFile(localFile);
        }
        logger.info("openDocument " + document + " (was open=" + wasOpen + ") - finished");
        return new LayoutApplication.OpenDocumentResult(document, wasOpen);
    }

    /**
     * Sends a close command and marks the local document closed only after execution succeeds; on
     * LayoutException the local object is left as it was, the failure is logged and rethrown.
     * UserCancelledException propagates without the severe log.
     */
    protected void closeDocument(LayoutDocument document, boolean doSave, FileBase file) throws LayoutException, UserCancelledException {
        try {
            logger.info("closing document " + document.toDialog() + ", doSave=" + doSave + ", saveFile=" + file);
            layoutApplication.getProgress().progressLog("layout-application-close-document", new Object[] { document.toDialog() });
            LayoutMessage message = layoutApplication.createMessage();
            message.appendCmdClose(document, doSave, file);
            layoutApplication.executeMessage(message);
            document.closeDocument();
        } catch (LayoutException e) {
            logger.severe("can't close document " + document.toDialog() + ", doSave=" + doSave + ", saveFile=" + file + ": " + e);
            throw e;
        }
    }

    /**
     * Closes by uid alone, so there is no local LayoutDocument to mark closed; otherwise the same
     * logging and rethrow as the other overload.
     */
    protected void closeDocument(String documentUid, boolean doSave, FileBase file) throws LayoutException, UserCancelledException {
        try {
            logger.info("closing document with uid " + documentUid + ", doSave=" + doSave + ", saveFile=" + file);
            layoutApplication.getProgress().progressLog("layout-application-close-document", new Object[] { documentUid });
            LayoutMessage message = layoutApplication.createMessage();
            message.appendCmdClose(documentUid, doSave, file);
            layoutApplication.executeMessage(message);
        } catch (LayoutException e) {
            logger.severe("can't close document " + documentUid + ", doSave=" + doSave + ", saveFile=" + file + ": " + e);
            throw e;
        }
    }
    
    /**
     * Returns without messaging when not forced and the document is unchanged. A null saveTo
     * leaves the document's file as it was; a non-null one is recorded only after the save
     * executed without error.
     */
    protected void saveDocument(LayoutDocument document, FileBase saveTo, boolean force, boolean doSaveAs) throws LayoutException, UserCancelledException {
        if (!force && !document.isChanged()) {
            return; // ignore document not changed
        }
        logger.info("saveDocument [" + document.toDialog() + ", force=" + force + ", doSaveAs=" + doSaveAs + ", saveTo=" + saveTo + "] - start");
        layoutApplication.getProgress().progressLog("layout-application-save-document", new Object[] { document.toDialog() });
        LayoutMessage message = layoutApplication.createMessage();
        message.appendCmdSave(document, saveTo, doSaveAs);
        layoutApplication.executeMessage(message);
        if (saveTo != null) {
            document.setFile(saveTo);
        }
        logger.info("saveDocument [" + document.toDialog() + "] - finished");
    }

    /**
     * Records the local file and process-derived app version on the "master" storage of the
     * asset's actual root element, then saves and optionally closes in one message.
     * LayoutException and UserCancelledException pass through unchanged; any other exception is
     * wrapped in LayoutException.
     */
    protected void saveDocument(LayoutDocument document, String mimetype, AssetRef assetRef, FileBase saveTo, 
            boolean doSaveAs, boolean doClose) throws LayoutException, UserCancelledException {
        Asset asset = assetRef.getAsset();
        logger.info("save document: " + document.toDialog() + ", asset=" + assetRef + ", doSaveAs=" + doSaveAs + ", doClose=" + doClose + " - start");
        layoutApplication.getProgress().progressLog("layout-application-save-document", new Object[] { document.toDialog() });

        try {
            
            AssetElement assetRootElement = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            // The storage item is updated before the message runs, so if execution throws, it
            // already carries the new local file and app version.
            StorageItem storage = assetRootElement.struct().createOrGetStorageItem("master", mimetype);
            LayoutMessage message = layoutApplication.createMessage();
            if (saveTo != null)
                storage.setLocalFile(ClientFileFactory.getInstance().toFileBase(saveTo));
            // The stored app version is derived from the id of the currently running layout
            // process.
            LayoutProcessId  processId = layoutApplication.getCurrentProcessIdEx();
            storage.setAppVersion(LayoutApplication.getStorageAppVersion(processId));        
            message.appendCmdSave(document, saveTo, doSaveAs);
            // Close is appended after the save in the same message and passes doSave false with no
            // file, because the save command already covers it.
            if (doClose)
                message.appendCmdClose(document, false, null);
            layoutApplication.executeMessage(message);
            if (doClose) {
                // tell document to close now, without sending another request to close it!!
                document.closeDocument();
            }
            // May throw UserCancelledException after the save ran; in that case setFile below is
            // skipped.
            layoutApplication.checkCancelled();
    
            if (saveTo != null)
                document.setFile(saveTo);
            logger.info("save document: " + document.toDialog() + " - finished");
        
        } catch (LayoutException e) {
            throw e;
        } catch (UserCancelledException e) {
            throw e;
        } catch (Exception e) {
            throw new LayoutException(e);
        }
    }

    /**
     * Computes every output flag for this asset up front; inline text previews need both
     * permission to create text previews and the application's inline support. Books get no
     * derived outputs, only the master storage update, save and optional close.
     */
    protected void saveDocumentWithPreviews(LayoutDocument document, AssetRef assetRef, FileBase saveTo,
            boolean doSaveAs, boolean doClose) throws LayoutException, UserCancelledException {
        Asset asset = assetRef.getAsset();
        boolean createTextPreview = layoutApplication.isAllowedCreateTextPreview(assetRef);
        boolean createInlineTextPreview = createTextPreview && layoutApplication.isInlineTextPreviewPossible();
        boolean createPreview = layoutApplication.isAllowedCreatePreview(assetRef);
        boolean createEps = layoutApplication.isAllowedCreateEps(assetRef);
        boolean createPdf = layoutApplication.isAllowedCreatePdf(assetRef);
        boolean createPdfPreview = layoutApplication.isAllowedCreatePdfPreview(assetRef);
        boolean createXml = layoutApplication.isAllowedCreateXml(assetRef);
        boolean createIdml = layoutApplication.isAllowedCreateIdml(assetRef);

        logger.info("save document: " + document.toDialog() + ", asset=" + assetRef + ", doSaveAs=" + doSaveAs + ", doClose=" + doClose + " [preview="
                + createPreview + ", textPreview=" + createTextPreview + ", eps=" + createEps + ", pdf=" + createPdf + ", pdfPreview=" + createPdfPreview
                + ", xml=" + createXml + "] - start");
        layoutApplication.getProgress().progressLog("layout-application-create-previews", new Object[] { document.toDialog() });
        try {

            AssetElement assetRootElement = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            // One asset child element per page-level root layout element; index i in both lists
            // must refer to the same page.
            List<AssetElement> assetChildElements = assetRootElement.struct().getChildSequenceIter().toList();

            LayoutMessage message = layoutApplication.createMessage();
            // textPreviews holds only text results, because inline ones must be exported from the
            // output XML after execution; storageItems gathers every result for the final file
            // check.
            ArrayList<PreviewResult> textPreviews = new ArrayList<DocumentHandler.PreviewResult>();
            ArrayList<PreviewResult> storageItems = new ArrayList<DocumentHandler.PreviewResult>();
            if (!document.isBook()) {
                ArrayList<LayoutElement> rootElements = new ArrayList<LayoutElement>();
                // Fills rootElements in document order for this asset; the size check below guards
                // the index pairing. For example, 3 root elements against 2 asset children throws
                // before any command is executed, and the generic catch turns it into a
                // LayoutException.
                PageBasedDocument.cast(document).getRootElementsOfDocument(rootElements, assetRef);
                if (rootElements.size() != assetChildElements.size()) {
                    throw new IllegalStateException("internal error: #rootElements=" + rootElements.size() + " <> #assetChildElements=" + assetChildElements.size());
                }
                boolean isCreateTextPreviewsPerPage = layoutApplication.isCreateTextPreviewsPerPage();
                // Text previews are either one for the whole document or one per page, never both,
                // depending on isCreateTextPreviewsPerPage.
                if (createTextPreview && !isCreateTextPreviewsPerPage) {
                    // create one preview for the whole document:
                    PreviewResult textPreview;
                    if (createInlineTextPreview)
                        textPreview = appendCmdCreateTextPreviewOfDocumentInline(message, document, assetRef, rootElements);
                    else
                        textPreview = appendCmdCreateTextPreviewOfDocument(message, document, assetRef, rootElements);
                    // The text preview helpers return null when no qualifying text boxes exist, so
                    // nothing is recorded for that case.
                    if (textPreview != null) {
                        textPreviews.add(textPreview);
                        storageItems.add(textPreview);
                    }
                }
                // For page i, each enabled output is created on asset child i from root layout
                // element i.
                for (int i = 0; i < assetChildElements.size(); i++) {
                    // page previews
                    if (createTextPreview && isCreateTextPreviewsPerPage) {
                        PreviewResult textPreview;
                        if (createInlineTextPreview)
                            textPreview = appendCmdCreateTextPreviewOfPageInline(message, document, assetChildElements.get(i), rootElements.get(i)); 
                        else
                            textPreview = appendCmdCreateTextPreviewOfPage(message, document, assetChildElements.get(i), rootElements.get(i)); 
                        if (textPreview != null) {
                            textPreviews.add(textPreview);
                            storageItems.add(textPreview);
                        }
                    }
                    if (createPreview) {
                        PreviewResult preview = appendCmdCreatePreview(message, document, assetChildElements.get(i), rootElements.get(i)); 
                        // set dpi:
                        preview.storage.setDpi(Math.round(layoutApplication.getPreviewResolution()));
                        storageItems.add(preview);
                    }
                    if (createEps) {
                        PreviewResult eps = appendCmdCreateEps(message, document, assetChildElements.get(i), rootElements.get(i)); 
                        storageItems.add(eps);
                    }
                    if (createPdf) {
                        PreviewResult pdf = appendCmdCreatePdf(message, document, assetChildElements.get(i), rootElements.get(i)); 
                        storageItems.add(pdf);
                    }
                    if (createPdfPreview) {
                        PreviewResult pdfPreview = appendCmdCreatePdfPreview(message, document, assetChildElements.get(i), rootElements.get(i)); 
                        storageItems.add(pdfPreview);
                    }
                }
                // XML and IDML exports are produced once per document on the root asset element,
                // not per page.
                if (createXml) {
                    PreviewResult xml = appendCmdCreateXml(message, assetRef, document); 
                    storageItems.add(xml);
                }
                if (createIdml) {
                    PreviewResult xml = appendCmdCreateIdml(message, assetRef, document); 
                    storageItems.add(xml);
                }
            }
            // The master storage uses the application's own mimetype id, unlike the other
            // saveDocument overload which takes it from the caller.
            StorageItem storage = assetRootElement.struct().createOrGetStorageItem("master", layoutApplication.getMimetypeID());
            if (saveTo != null)
                storage.setLocalFile(ClientFileFactory.getInstance().toFileBase(saveTo));
            LayoutProcessId  processId = layoutApplication.getCurrentProcessIdEx();
            storage.setAppVersion(LayoutApplication.getStorageAppVersion(processId));        
            // Save and optional close are appended after all export commands in the same message.
            message.appendCmdSave(document, saveTo, doSaveAs);
            
            if (doClose)
                message.appendCmdClose(document, false, null);

            layoutApplication.executeMessage(message);
            // The close already ran inside the message, so only the local state is updated here.
            if (doClose) {
                // tell document to close now, without sending another request to close it!!
                document.closeDocument();
            }
            layoutApplication.checkCancelled();
    
            if (saveTo != null)
                document.setFile(saveTo);

            // Inline text preview data exists only in this message's output XML, so export must
            // come after executeMessage and reuse the same message object.
            if (createInlineTextPreview) {
                layoutApplication.getProgress().progressLog("layout-application-export-text-previews", new Object[] { document.toDialog() });
                // export the inline text previews to the file storages...
                exportTextPreviews(message, textPreviews);
            }
            // Runs after save and close; a missing or empty output file fails the whole call with
            // LayoutException even though the document was already saved.
            checkPreviews(storageItems);
            
            logger.info("save document: " + document.toDialog() + " - finished");
        
        } catch (LayoutException e) {
            throw e;
        } catch (UserCancelledException e) {
            throw e;
        } catch (Exception e) {
            throw new LayoutException(e);
        }
    }

    /**
     * For each non-null preview, finds the output document XML whose key matches the report
     * command's key and writes it as UTF-8 to the preview's local file. When no matching XML is
     * found the file is left as it was and checkPreviews judges it afterwards.
     */
    private void exportTextPreviews(LayoutMessage message, ArrayList<?> textPreviews) throws IOException {
        for (int i=0; i < textPreviews.size(); i++) {
            PreviewResult preview = (PreviewResult)textPreviews.get(i);
            if (preview != null) {
                AXml documentXml = message.getOutputXml().find("documents.document@key", preview.documentKey);
                if (documentXml != null) {
                    logger.fine("save text preview to file: " + preview.storage.getLocalFile());
                    documentXml.exportXml(preview.storage.getLocalFile(), "UTF-8");
                }
            }
        }
    }

    /**
     * Null entries are skipped; the first storage whose local file is unset, missing or zero bytes
     * long stops the check with a LayoutException naming the storage key.
     */
    private void checkPreviews(ArrayList<PreviewResult> storageItems) throws LayoutException {
        for (PreviewResult preview: storageItems) {
            if (preview == null)
                continue;
            FileBase file = preview.storage.getLocalFile();
            if (file == null) {
                throw new LayoutException("DocumentHandler.20", "Failed to write {0} storage: no local file", preview.storage.getKey(), file);
            } else if (!file.exists()) {
                throw new LayoutException("DocumentHandler.21", "Failed to write {0} storage: local file does not exist: {1}", preview.storage.getKey(), file);
            } else if (file.length() == 0) {
                throw new LayoutException("DocumentHandler.21", "Failed to write {0} storage: local file is empty: {1}", preview.storage.getKey(), file);
            }
        }
    }

    /**
     * Pairs a storage item with the report command key used to find inline text in the output XML;
     * file-based outputs use a null key.
     */
    private final class PreviewResult {
        public final StorageItem storage;
        public final String documentKey;
        PreviewResult(StorageItem storage, String documentKey) {
            this.storage = storage;
            this.documentKey = documentKey;
        }
    }
    
    /**
     * Collects text boxes that start a text chain (no previous text box) and are not inside an
     * anchored box, so a threaded story is reported once through its first box. With no such box
     * it returns null without appending a command or creating a storage item.
     */
    private PreviewResult appendCmdCreateTextPreviewOfPageInline(LayoutMessage message, LayoutDocument document, AssetElement assetElement, LayoutElement layoutElement) throws Exception {
        PreviewResult result = null;
        ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
        Collection<LayoutElementBox> childBoxes = layoutElement.getChildBoxesRecursive(true);
        for (LayoutElementBox box: childBoxes) {
            if (box.getContentType().equals("text")
                    && box.getPreviousTextBox() == null 
                    && !DocumentHandler.isAnchoredBox(box)) {
                boxes.add(box);
            }
        }
        if (!boxes.isEmpty()) {
            LayoutElementBox[] textBoxes = boxes.toArray(new LayoutElementBox[boxes.size()]);
            LayoutMessage.ReportOptions options = new LayoutMessage.ReportOptions();
            String mimetypeTextPreview = layoutApplication.getMimetypeTextPreview();
            // Checked only when there is text to report, so a missing text preview mimetype fails
            // only for pages that have text.
            Check.notEmpty(mimetypeTextPreview, "no mimetype for text previews defined");
            // Minimal report mode with the inline story filter for the text preview mimetype makes
            // the report carry the story text that exportTextPreviews later writes out.
            options.reportMode = "minimal";
            options.inlineStoryFilterName = layoutApplication.getTextFilterName(mimetypeTextPreview);
            options.properties = layoutApplication.getTextPreviewReportOptions();
            String documentKey = message.appendCmdReportElements(textBoxes, options).getDocumentKey();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("create inline text preview for document " + document.toDialog() + ", elementUid=" + layoutElement.getUid() + ", assetElementIdx="
                        + assetElement.getIdx() + " - textBoxes: [" + LayoutElement.toUidStringList(textBoxes) + "]");
            }
            // The "content" storage is attached to this page's asset element and gets a temp file
            // now, before the message runs.
            StorageItem storage = assetElement.struct().createOrGetStorageItem("content", mimetypeTextPreview);
            layoutApplication.createLocalTempFile(storage.getAsset(), storage);
            result = new PreviewResult(storage, documentKey);
        }
        return result;
    }
    
    /**
     * Same selection as the per-page inline variant, but across all root elements, with the single
     * "content" storage placed on the asset's actual root element.
     */
    private PreviewResult appendCmdCreateTextPreviewOfDocumentInline(LayoutMessage message, LayoutDocument document, AssetRef assetRef, List<LayoutElement> rootElements) throws Exception {
        PreviewResult result = null;
        ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
        for (LayoutElement rootElement: rootElements) {
            Collection<LayoutElementBox> childBoxes = rootElement.getChildBoxesRecursive(true);
            for (LayoutElementBox box: childBoxes) {
                if (box.getContentType().equals("text")
                        && box.getPreviousTextBox() == null 
                        && !DocumentHandler.isAnchoredBox(box)) {
                    boxes.add(box);
                }
            }
        }
        if (!boxes.isEmpty()) {
            LayoutElementBox[] textBoxes = boxes.toArray(new LayoutElementBox[boxes.size()]);
            LayoutMessage.ReportOptions options = new LayoutMessage.ReportOptions();
            String mimetypeTextPreview = layoutApplication.getMimetypeTextPreview();
            Check.notEmpty(mimetypeTextPreview, "no mimetype for text previews defined");
            options.reportMode = "minimal";
            options.inlineStoryFilterName = layoutApplication.getTextFilterName(mimetypeTextPreview);
            options.properties = layoutApplication.getTextPreviewReportOptions();
            String documentKey = message.appendCmdReportElements(textBoxes, options).getDocumentKey();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("create inline text preview for document " + document.toDialog() + " - textBoxes: [" + LayoutElement.toUidStringList(textBoxes) + "]");
            }
            AssetElement rootElement = assetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            assert rootElement != null: "rootElement not found";
            StorageItem storage = rootElement.struct().createOrGetStorageItem("content", mimetypeTextPreview);
            layoutApplication.createLocalTempFile(storage.getAsset(), storage);
            result = new PreviewResult(storage, documentKey);
        }
        return result;
    }

    /**
     * Keeps every non-anchored text box, chained or not, and maps each through
     * getLayoutElementForTextPreview, dropping boxes that map to null. The export text command
     * writes straight to the storage's temp file, so no document key is needed.
     */
    private PreviewResult appendCmdCreateTextPreviewOfPage(LayoutMessage message, LayoutDocument document, AssetElement assetElement, LayoutElement layoutElement) throws Exception {
        PreviewResult result = null;
        ArrayList<LayoutElement> textElements = new ArrayList<LayoutElement>();
        Collection<LayoutElementBox> childBoxes = layoutElement.getChildBoxesRecursive(true);
        for (LayoutElementBox box: childBoxes) {
            if (box.getContentType().equals("text") && !DocumentHandler.isAnchoredBox(box)) {
                LayoutElement contentElement = layoutApplication.getLayoutElementForTextPreview(box);
                if (contentElement != null) {
                    textElements.add(contentElement);
                }
            }
        }
        if (!textElements.isEmpty()) {
            String mimetypeTextPreview = layoutApplication.getMimetypeTextPreview();
            Check.notEmpty(mimetypeTextPreview, "no mimetype for text previews defined");
            StorageItem storage = assetElement.struct().createOrGetStorageItem("content", mimetypeTextPreview);
            layoutApplication.createLocalTempFile(storage.getAsset(), storage);
            // The temp file was just created for this storage, so the local file is expected to be
            // set here.
            FileBase file = storage.getLocalFileEx();
            message.appendCmdExportText(textElements, file, layoutApplication.getTextFilterName(mimetypeTextPreview));
            result = new PreviewResult(storage, null);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("create text preview for document " + document.toDialog() + ", elementUid=" + layoutElement.getUid() + ", assetElementIdx="
                        + assetElement.getIdx() + " - textBoxes: [" + LayoutElement.toUidStringList(textElements) + "] - file=" + file);
            }
        }
        return result;
    }
    
    /**
     * Whole-document file export: only first boxes of text chains that are not anchored are mapped
     * to content elements, and the result goes to the "content" storage of the asset's actual root
     * element.
     */
    private PreviewResult appendCmdCreateTextPreviewOfDocument(LayoutMessage message, LayoutDocument document, AssetRef assetRef, List<LayoutElement> rootElements) throws Exception {
        PreviewResult result = null;
        ArrayList<LayoutElement> textElements = new ArrayList<LayoutElement>();
        for (LayoutElement rootElement: rootElements) {
            Collection<LayoutElementBox> childBoxes = rootElement.getChildBoxesRecursive(true);
            for (LayoutElementBox box: childBoxes) {
                if (box.getContentType().equals("text") 
                        && box.getPreviousTextBox() == null 
                        && !DocumentHandler.isAnchoredBox(box)) {
                    LayoutElement contentElement = layoutApplication.getLayoutElementForTextPreview(box);
                    if (contentElement != null) {
                        textElements.add(contentElement);
                    }
                }
            }
        }
        if (!textElements.isEmpty()) {
            // we need the root element of the active asset:
            AssetElement rootElement = assetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            assert rootElement != null: "rootElement not found";
            String mimetypeTextPreview = layoutApplication.getMimetypeTextPreview();
            Check.notEmpty(mimetypeTextPreview, "no mimetype for text previews defined");
            StorageItem storage = rootElement.struct().createOrGetStorageItem("content", mimetypeTextPreview);
            layoutApplication.createLocalTempFile(storage.getAsset(), storage);
            FileBase file = storage.getLocalFileEx();
            message.appendCmdExportText(textElements, file, layoutApplication.getTextFilterName(mimetypeTextPreview));
            result = new PreviewResult(storage, null);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("create text preview for document " + document.toDialog() + " - textBoxes: [" + LayoutElement.toUidStringList(textElements) + "] - file=" + file);
            }
        }
        return result;
    }

    /**
     * Walks from the box up through its parents and returns true if the box itself or any
     * enclosing box is anchored. The walk ends at a page or when there is no parent, so a page
     * element is never tested; e.g. a text box inside a group inside an anchored frame yields
     * true.
     */
    public static boolean isAnchoredBox(LayoutElementBox box) {
        // all flows inside an anchored box become anchored too...
        LayoutElement element = box;
        do {
            if (element instanceof LayoutElementBox) {
                if (((LayoutElementBox) element).isAnchoredBox()) {
                    return true;
                }
            }
            element = element.getParentElement();
        } while (element != null && !(element instanceof LayoutElementPage));
        return false;
    }

    /**
     * Creates the "preview" JPEG storage with a temp file and a preview command whose scale,
     * resolution, JPEG quality and full-resolution-graphics setting all come from application
     * settings.
     */
    private PreviewResult appendCmdCreatePreview(LayoutMessage message, LayoutDocument document, AssetElement assetElement, LayoutElement layoutElement) throws Exception {
        StorageItem storage = assetElement.struct().createOrGetStorageItem("preview", "image/jpeg");
        FileBase file = layoutApplication.createLocalTempFile(storage.getAsset(), storage);
        LayoutMessage.PreviewCommand cmd = message.appendCmdPreview(layoutElement, file, "JPEG");
        cmd.setScale(layoutApplication.getPreviewFactor());
        cmd.setResolution(layoutApplication.getPreviewResolution());
        cmd.setJPEGQuality(layoutApplication.getPreviewJPEGQuality());
        cmd.setFullResolutionGraphics(layoutApplication.getPreviewFullResolutionGraphics());
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("create preview for document " + document.toDialog() + ", elementUid=" + layoutElement.getUid()
                    + ", assetElementIdx=" + assetElement.getIdx() + ", factor=" + layoutApplication.getPreviewFactor()
                    + ", resolution=" + layoutApplication.getPreviewResolution() + ", file=" + file);
        }
        return new PreviewResult(storage, null);
    }

    /**
     * Creates the "eps" storage and an EPS command in colour, using the configured preview format
     * and scale factor.
     */
    private PreviewResult appendCmdCreateEps(LayoutMessage message, LayoutDocument document, AssetElement assetElement, LayoutElement layoutElement) throws Exception {
        StorageItem storage = assetElement.struct().createOrGetStorageItem("eps", "application/postscript");
        FileBase file = layoutApplication.createLocalTempFile(storage.getAsset(), storage);
        String epsPreviewFormat = layoutApplication.getEpsPreviewFormat();
        float epsFactor = layoutApplication.getEpsFactor();
        message.appendCmdEps(layoutElement, file, "color", epsPreviewFormat, epsFactor);
        logger.fine("create eps for document " + document.toDialog() + ", elementUid=" + layoutElement.getUid()
                + ", assetElementIdx=" + assetElement.getIdx() + " - format=" + epsPreviewFormat
                + ", factor=" + epsFactor + ", file=" + file);
        return new PreviewResult(storage, null);
    }

    /**
     * Creates the "pdf" storage and a PDF command using the configured PDF style.
     */
    private PreviewResult appendCmdCreatePdf(LayoutMessage message, LayoutDocument document, AssetElement assetElement, LayoutElement layoutElement) throws Exception {
        StorageItem storage = assetElement.struct().createOrGetStorageItem("pdf", "application/pdf");
        FileBase file = layoutApplication.createLocalTempFile(storage.getAsset(), storage);
        message.appendCmdPdf(layoutElement, file, false, layoutApplication.getPdfStyleName());
        logger.fine("create pdf for document " + document.toDialog() + ", elementUid=" + layoutElement.getUid()
                + ", assetElementIdx=" + assetElement.getIdx() + " - file="
                + file);
        return new PreviewResult(storage, null);
    }

    /**
     * Same as the PDF export but stored under the PDF-preview storage key and rendered with the
     * separate PDF preview style.
     */
    private PreviewResult appendCmdCreatePdfPreview(LayoutMessage message, LayoutDocument document, AssetElement assetElement, LayoutElement layoutElement) throws Exception {
        StorageItem storage = assetElement.struct().createOrGetStorageItem(StorageItem.StorageItemKey.PDF_PREVIEW.getDBValue(), "application/pdf");
        FileBase file = layoutApplication.createLocalTempFile(storage.getAsset(), storage);
        message.appendCmdPdf(layoutElement, file, false, layoutApplication.getPdfPreviewStyleName());
        logger.fine("create pdf preview for document " + document.toDialog() + ", elementUid=" + layoutElement.getUid()
                + ", assetElementIdx=" + assetElement.getIdx() + " - file="
                + file);
        return new PreviewResult(storage, null);
    }

    /**
     * Exports the whole document's XML structure to the "xml-structure" storage on the actual root
     * element; Check.notNull fails with the asset in the message when that element is absent.
     */
    private PreviewResult appendCmdCreateXml(LayoutMessage message, AssetRef assetRef, LayoutDocument document) throws Exception {
        AssetElement rootElement = assetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        Check.notNull(rootElement, "asset {0} has no actual root element", assetRef);
        StorageItem storage = rootElement.struct().createOrGetStorageItem("xml-structure", "text/xml");
        FileBase file = layoutApplication.createLocalTempFile(storage.getAsset(), storage);
        message.appendCmdExportXml(document, file);
        logger.info("exporting xml for document " + document.toDialog() + " - file=" + file);
        return new PreviewResult(storage, null);
    }

    /**
     * Exports the whole document as an IDML package to the IDML storage on the actual root
     * element, with the same root element check as the XML export.
     */
    private PreviewResult appendCmdCreateIdml(LayoutMessage message, AssetRef assetRef, LayoutDocument document) throws Exception {
        AssetElement rootElement = assetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        Check.notNull(rootElement, "asset {0} has no actual root element", assetRef);
        StorageItem storage = rootElement.struct().createOrGetStorageItem(StorageItem.StorageItemKey.IDML.getDBValue(), "application/vnd.adobe.indesign-idml-package");
        FileBase file = layoutApplication.createLocalTempFile(storage.getAsset(), storage);
        message.appendCmdExportIdml(document, file);
        logger.info("exporting IDML for document " + document.toDialog() + " - file=" + file);
        return new PreviewResult(storage, null);
    }
}
