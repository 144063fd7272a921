package com.evtator.client.javaclient.layout;
import com.evtator.client.javaclient.export.ExportPreferences;
import com.evtator.client.javaclient.layout.actions.ConvertLayoutDocumentAction;
import com.evtator.client.javaclient.layout.actions.FixPicturePathsAction;
import com.evtator.client.javaclient.layout.book.BookDocument;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutSlug;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AssetMetadataMappingAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.StorageItemUtil;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.util.FileUtil;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObject;
import com.evtator.support.xml.AXml;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Base class for layout applications.
 */
public abstract class LayoutApplication implements UserPreferencesListener, LayoutPreferences
{

    private static final Logger logger = Logger.getLogger(LayoutApplication.class.getName());

    // flags
    protected final boolean isServerMode;

    final Lock lock = new Lock();

    /**
     * Copies the actual asset element indexes from the frames of the child document onto the
     * matching frames, found by uid, in the parent document; all changes are sent in one
     * executeDocumentChanges call at the end.
     */
    private void updateSlugsOfParentDocument(PageBasedDocument document, AssetRef assetRef,
            PageBasedDocument childDocument) throws PluginException, UserCancelledException
    {
        ArrayList<LayoutElementBox> frames = new ArrayList<LayoutElementBox>();
        childDocument.getRootBoxesOfDocument(frames, assetRef);

        for (int i = 0; i < frames.size(); i++)
        {
            LayoutElementBox frame = frames.get(i);
            LayoutSlug slug = frame.getSlugEx();

            // The index must refer to an existing ACTUAL element of the asset; a missing element
            // counts as an internal error, not as user input.
            AssetElement assetElement = assetRef.getAsset().struct().getAssetElementByIndex(
                    AssetTyping.AssetRelType.ACTUAL, slug.getActualAssetElementIndex());
            if (assetElement == null)
            {
                throw new LayoutRTException("LayoutAssetApplication.60",
                        "internal error: no actual asset element with index {0} found for asset {1}",
                        slug.getActualAssetElementIndex(), assetRef);
            }

            LayoutElementBox parentDocFrame = document.getBoxByUid(frame.getUid());
            if (parentDocFrame == null)
            {
                throw new LayoutRTException("LayoutAssetApplication.70",
                        "internal error: frame {0} not found in parent document", frame.getUid());
            }

            // The slug is written on the parent document's frame, not on the child frame it was
            // read from.
            slug = parentDocFrame.getSlugEx();
            slug.setActualAssetElementRelChildIndex(assetElement.getIdx());
        }

        ArrayList<LayoutElementBox> childFrames = new ArrayList<LayoutElementBox>();
        // Sub frames take the whole child element relation attributes (relation index 0), while
        // the root frames above only get the element index.
        LayoutDocument.findSubFrames(frames, childFrames);
        for (int i = 0; i < childFrames.size(); i++)
        {
            LayoutElementBox frame = childFrames.get(i);
            LayoutSlug slug = frame.getSlugEx();

            ChildAssetElementRel childElementRel = LayoutUtil.getActualChildElementRelEx(assetRef,
                    slug, 0);

            String uid = frame.getUid();
            // The frame variable is reassigned to the parent document's box with the same uid; the
            // child frame is not used after this.
            frame = document.getBoxByUid(uid);
            if (frame == null)
            {
                throw new LayoutRTException("LayoutAssetApplication.70",
                        "internal error: frame {0} not found in parent document", uid);
            }

            slug = frame.getSlugEx();
            slug.setActualAssetElementRelAttributes(childElementRel);
        }

        executeDocumentChanges(document);
    }

    /**
     * same as {@link #checkDocument(LayoutDocument, AssetRef, AssetRef, boolean)} with forceCorrectionInServerMode=false
     */
    public void checkDocument(LayoutDocument document, AssetRef assetRef, AssetRef templateAssetRef) throws LayoutException, UserCancelledException
    {
        checkDocument(document, assetRef, templateAssetRef, false);
    }

    /**
     * Check the document using the document checker associated with this layout application (see {@link #getDocumentValidator()}).
     * 
     * @param document the document to check
     * @param assetRef the asset of the document
     * @param templateAssetRef the template asset
     * @param forceCorrectionInServerMode whether errors should always be corrected, even in server mode.
     */
    public void checkDocument(LayoutDocument document, AssetRef assetRef, AssetRef templateAssetRef, boolean forceCorrectionInServerMode) throws LayoutException, UserCancelledException
    {
        try
        {
            DocumentValidator documentValidator = getDocumentValidator();
            // The force flag is passed on only in server mode; in other modes the validator keeps
            // its own setting.
            if (isServerMode())
            {
                documentValidator.setForceCorrectionInServerMode(forceCorrectionInServerMode);
            }
            
            documentValidator.checkDocument(PageBasedDocument.cast(document), assetRef, templateAssetRef);
        }
        catch (UserCancelledException exc)
        {
            // UserCancelledException and LayoutException are rethrown unchanged; every other
            // Throwable, including Errors, is wrapped into a LayoutException.
            throw exc;
        }
        catch (LayoutException exc)
        {
            throw exc;
        }
        catch (Throwable exc)
        {
            throw new LayoutException(exc);
        }

    }

    /**
     * Checks the checked out text placed in the document using the document validator.
     */
    public void checkInsideCheckedoutText(PageBasedDocument document, AssetRef documentAssetRef,
            AssetRef textAssetRef) throws UserCancelledException, Throwable
    {
        try
        {
            getDocumentValidator().checkInsideCheckedoutText(document, documentAssetRef, textAssetRef);
        }
        catch (UserCancelledException exc)
        {
            throw exc;
        }
        catch (LayoutException exc)
        {
            throw exc;
        }
        catch (Throwable exc)
        {
            throw new LayoutException(exc);
        }
    }

    /**
     * Same as {@link #updateAssetElementStructure(AssetRef, LayoutDocument, boolean, boolean, LayoutSupport.TargetPlaceholderOption)} 
     * with document tags updated and using {@link LayoutSupport.TargetPlaceholderOption#IGNORE}.
     */
    public void updateAssetElementStructure(AssetRef assetRef, LayoutDocument document, boolean updateAssetFromTags)
            throws LayoutException, UserCancelledException
    {
        updateAssetElementStructure(assetRef, document, true, updateAssetFromTags, LayoutSupport.TargetPlaceholderOption.IGNORE);
    }
    
    /**
     * Same as the variant taking applied snippets, with document tags updated and without applied snippets.
     */
    public void updateAssetElementStructure(AssetRef assetRef, LayoutDocument document, boolean updateDocumentTags, boolean updateAssetFromTags,
            LayoutSupport.TargetPlaceholderOption targetPlaceholderOption) throws LayoutException, UserCancelledException
    {
        // The updateDocumentTags argument is ignored here and true is always passed on.
        updateAssetElementStructure(assetRef, document, true, updateAssetFromTags, targetPlaceholderOption, null);
    }

    /**
     * Updates the structure of the given asset from a page-based document and syncs the target placeholder elements.
     * Other documents are ignored.
     *
     * @param assetRef is the asset of which the structure is updated.
     * @param document is the document to update the asset element structure from.
     * @param updateDocumentTags Whether document tags should be updated.
     * @param updateAssetFromTags Whether the asset should be updated from the document tags.
     * @param targetPlaceholderOption Whether to create or remove target placeholder elements.
     * @param appliedSnippetsOpt Optional collection of applied snippets, may be {@code null}.
     */
    public void updateAssetElementStructure(AssetRef assetRef, LayoutDocument document, boolean updateDocumentTags, boolean updateAssetFromTags,
            LayoutSupport.TargetPlaceholderOption targetPlaceholderOption,
            Collection<SnippetPlacementHandler.SnippetPlaceResult> appliedSnippetsOpt) throws LayoutException, UserCancelledException
    {
        // Documents that are not page-based, for example books, leave the asset and its target
        // placeholders untouched.
        if (document instanceof PageBasedDocument)
        {
            getDocumentValidator().updateAssetElementStructure(
                    assetRef, (PageBasedDocument)document, updateDocumentTags, updateAssetFromTags, appliedSnippetsOpt);
            LayoutSupport.syncTargetPlaceholderElementsFromActualElements(assetRef, targetPlaceholderOption);
        }
    }

    /**
     * {@link UserPreferencesListener#userPreferencesChanged(ApplicationSession, UserPreferences, AXml)} method called when 
     * user preferences change: calls {@link #updatePreferences}.    
     */
    @Override
    public void userPreferencesChanged(ApplicationSession session, UserPreferences preferences, AXml xml)
    {
        updatePreferences(getPreferencesElement(preferences.getXml()));
    }
    
    public static final class OpenDocumentResult
    {
        public final LayoutDocument document;
        public final boolean wasOpen;
        
        public OpenDocumentResult(LayoutDocument document, boolean wasOpen)
        {
            this.document = document;
            this.wasOpen = wasOpen;
        }
    }
    
    /**
     * Simple reentrant synchronization lock.
     */
    final class Lock
    {
        volatile Action lockedByAction;
        private Thread lockedByThread;
        private int lockCounter = 0;

        void lock(Action action) throws UserCancelledException
        {
            // Waits at most 300000 ms, about five minutes, for the lock; a timeout is turned into
            // an IllegalStateException while cancellation or interruption surfaces as
            // UserCancelledException.
            if (!lock(action, 300000))
            {
                throw new IllegalStateException("timeout while waiting for lock of asset application " + getName());
            }
        }

        synchronized boolean lock(Action action, long timeout) throws UserCancelledException
        {
            logger.fine("lock application " + getName() + " [action " + action.getID() + "] started");
            Thread thread = Thread.currentThread();
            // Reentrant case: the owning thread only bumps the counter, so every nested lock must
            // be matched by its own unlock before other threads get in.
            if (lockedByThread == thread)
            {
                lockCounter++;
                logger.fine("lock application " + getName() + " finished - lockCounter=" + lockCounter);
                return true;
            }

            long t1 = 0;
            for (;;)
            {
                if (lockedByThread == null)
                {
                    lockedByThread = thread;
                    lockedByAction = action;
                    lockCounter = 1;
                    logger.fine("lock application " + getName() + " finished - lockCounter=1");
                    return true;
                }

                try
                {
                    // wait until lock gets available
                    final long now = System.currentTimeMillis();
                    // The start time is taken on the first pass that has to wait, so the timeout
                    // counts from the first wait, not from the time of the call.
                    if (t1 == 0)
                    {
                        t1 = now;
                    }
                    final long remainingTime = timeout - (now - t1);
                    if (remainingTime <= 0)
                    {
                        break;
                    }
                    // Waits in slices of at most 2000 ms so a cancelled action is noticed within
                    // about two seconds even if no unlock ever calls notifyAll.
                    wait(Math.min(remainingTime, 2000));
                }
                catch (InterruptedException e)
                {
                    // An interrupted wait counts as a user cancel; the interrupt flag is not
                    // restored here.
                    throw new UserCancelledException();
                }

                // check for cancellation
                if (action.isCanceled())
                {
                    // abort waiting for lock
                    throw new UserCancelledException();
                }
            }
            // Reached only when the remaining time has run out; the caller decides whether a
            // timeout is fatal.
            return false;
        }

        /**
         * Non-blocking variant of lock: returns false at once when another thread holds the lock,
         * and never throws on cancellation.
         */
        synchronized boolean tryLock(Action action)
        {
            logger.fine("lock application " + getName() + " [action " + action.getID() + "] started");
            Thread thread = Thread.currentThread();
            if (lockedByThread == thread)
            {
                lockCounter++;
                logger.fine("lock application " + getName() + " finished - lockCounter=" + lockCounter);
                return true;
            }
            if (lockedByThread != null)
            {
                return false;
            }
            lockedByThread = thread;
            lockedByAction = action;
            lockCounter = 1;
            logger.fine("lock application " + getName() + " finished - lockCounter=1");
            return true;
        }

        /**
         * Not synchronized, yet it writes the owner fields and calls notifyAll, which requires the
         * monitor; notifyAll throws IllegalMonitorStateException unless the caller already holds
         * the monitor of this lock.
         */
        boolean unlock(Action action)
        {
            logger.fine("unlock application " + getName() + " [action " + action.getID() + "] started");
            final Thread thread = Thread.currentThread();
            // A thread that does not own the lock gets false and nothing changes.
            if (lockedByThread != thread)
            {
                return false;
            }
            // A nested unlock only decrements and returns false; true means the lock was really
            // released.
            if (lockCounter > 1)
            {
                lockCounter--;
                logger.fine("unlock application " + getName() + " finished - lockCounter=" + lockCounter);
                return false;
            }
            // The action is compared only on the final release, so nested lock calls may pass
            // different actions as long as the outermost action does the final unlock.
            if (lockedByAction != action)
            {
                throw new IllegalStateException("attempt to unlock layout application by foreign action: " + action);
            }

            lockCounter = 0;
            lockedByThread = null;
            lockedByAction = null;
            logger.fine("unlock application " + getName() + " finished - lockCounter=0");
            // Wakes the waiters in lock(Action, long) so they can retry taking the free lock.
            notifyAll();
            return true;
        }

        boolean isLockedByOtherThread()
        {
            // Reads the counter and owner without synchronizing, so the result may already be
            // stale when the caller uses it.
            return lockCounter > 0 && lockedByThread != Thread.currentThread();
        }

        boolean isLocked()
        {
            return lockCounter > 0;
        }
    }
    

    // ----------------------------------------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Hook to check the text link of the given frame.
     */
    public void checkTextLink(LayoutElementBox frame)
    {
        // nothing by default
    }


    // ----------------------------------------------------------------------------------------------------------------------------------------
    // export
    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Exports the given document to the given export file.
     * Opens asset document then calls {@link #exportPageBasedDocument(PageBasedDocument, AssetRef, FileBase, ExportPreferences)} or
     * for books {@link #exportBook(BookDocument, AssetRef, FileBase, ExportPreferences)}.
     * 
     * @param assetRef is the asset of the document
     * @param assetStorage is the storage object of the actual version or {@code null}, if not available.
     * @param exportFile is the file the document content is being exported to.
     * @param exportParam export options.
     */
    public void exportDocument(AssetRef assetRef, StorageItem assetStorage, FileBase exportFile, ExportPreferences exportParam)
            throws LayoutException, IOException, UserCancelledException
    {
        // The application version stored with the actual storage item, if present, selects which
        // application version is brought online; otherwise the default is used.
        VersionNumber appVersion = null;
        if (assetStorage != null)
        {
            String appVersionStr = assetStorage.getAppVersion();
            if (appVersionStr != null)
            {
                appVersion = new VersionNumber(appVersionStr);
            }
        }
        if (appVersion == null)
        {
            online();
        }
        else
        {
            online(appVersion);
        }

        getProgress().progressLog("layout-application-export-document");

        final boolean hideDoc = isHiddenDocumentAllowed();
        // The document is closed here only on failure; on success the export methods close it
        // themselves, for example through the close command in exportPageBasedDocument.
        LayoutDocument document = openDocument(exportFile, true, hideDoc).document;
        logger.info("export " + document);
        boolean ok = false;
        try
        {
            if (document.isBook())
            {
                exportBook(BookDocument.cast(document), assetRef, exportFile, exportParam);
            }
            else
            {
                // exporting included files into a sub folder requires the document to be moved there and reopened
                if ((exportParam.isExportIncludedPictures() || exportParam.isExportIncludedInCopyTexts()) &&
                        exportParam.isCreateSubFolderForIncludedFiles() &&
                        (containsAssetFileLinks(PageBasedDocument.cast(document)) ||
                                ConvertLayoutDocumentAction.mustConvertDocument(PageBasedDocument.cast(document), assetRef, PageBasedDocument.cast(document).getBoxes())))
                {
                    // The open document has to be closed before its file is moved, and it is then
                    // reopened from the new place.
                    closeDocument(document, false, null);
                    
                    exportFile = moveDocumentInSubFolder(exportFile, exportParam);
                    document = openDocument(exportFile, true, hideDoc).document;
                }
                
                exportPageBasedDocument(PageBasedDocument.cast(document), assetRef, exportFile, exportParam);
            }
            ok = true;
        }
        catch (UserCancelledException exc)
        {
            throw exc;
        }
        catch (LayoutException exc)
        {
            throw exc;
        }
        catch (IOException exc)
        {
            throw exc;
        }
        catch (Throwable exc)
        {
            throw new LayoutException(exc);
        }
        finally
        {
            if (!ok)
            {
                closeDocument(document, false, null);
            }
        }
    }
    
    private FileBase moveDocumentInSubFolder(FileBase exportFile, ExportPreferences exportParam) throws IOException
    {
        // sub folder name is document name without extension
        FileBase docFile = exportFile;
        final FileBase dir = exportFile.getParentFile();
        final String docName = exportFile.getName();
        String subFolderName = exportFile.getFileNameWithoutExtension();
        // Example: for "report" without an extension the folder would get the same name as the
        // file, so the file is first renamed to a unique "tmp-report" sibling.
        if (docName.equals(subFolderName))
        {
            // document name has no extension: move the document to a temporary file first,
            // so the folder can get the same name
            final FileBase tempFile = FileUtil.getUniqueFile(dir.getChildFile("tmp-" + docName),
                    FileUtil.getMaxFilenameLength());
            tempFile.renameFromOrCopy(docFile);
            docFile = tempFile;
        }
        FileBase exportDirFile = dir.getChildFile(subFolderName);
        if (exportDirFile.exists())
        {
            // An existing directory is reused only when replacing files is allowed; an existing
            // plain file or a no-replace setting yields a unique directory name instead.
            if (!exportDirFile.isDirectory() || !exportParam.isReplaceFiles())
            {
                exportDirFile = FileUtil.getUniqueFile(exportDirFile, FileUtil.getMaxDirnameLength());
            }
        }
        exportDirFile.makeDirs();
        
        // The original name is kept in the sub folder even if the file was renamed to a temp name
        // before.
        exportFile = exportDirFile.getChildFile(exportFile.getName());
        logger.info("move document into sub folder: " + docFile + " --> " + exportFile);
        exportFile.renameFromOrCopy(docFile);
        
        return exportFile;
    }
    
    private boolean containsAssetFileLinks(PageBasedDocument document)
    {
        // With data links a placed asset link counts; without them any picture frame carrying a
        // non-null slug counts.
        if (document.supportsDataLinks())
        {
            for (DataLink dataLink : document.getDataLinks())
            {
                if (dataLink.isPlacedAsset())
                {
                    return true;
                }
            }
        }
        else
        {
            for (LayoutElementBox box : document.getAllBoxes())
            {
                if (box.isFrame() && !box.getSlug().isNull() && box.isPictureBox())
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Exports a page-based document, then saves and closes it.
     */
    public void exportPageBasedDocument(PageBasedDocument document, AssetRef assetRef, FileBase documentFile, ExportPreferences exportParam)
            throws Throwable
    {
        final ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
        document.getBoxes(boxes);
        
        // The box list is read before the conversion because mustConvertDocument and the action
        // both need it.
        boolean convertLayoutDocument = ConvertLayoutDocumentAction.mustConvertDocument(document, assetRef, boxes);
        if (convertLayoutDocument)
        {
            new ConvertLayoutDocumentAction(document, assetRef, boxes).startExecution();
        }
        
        boolean useDataLinks = document.supportsDataLinks();
        boolean fixPicturePaths = useDataLinks && isVFSMode() && !document.getDataLinks().isEmpty();
        if (fixPicturePaths)
        {
            FixPicturePathsAction action = new FixPicturePathsAction(document, assetRef);
            // The picture path fix runs only in VFS mode for documents that have data links.
            getCurrentActionEx().executeNextEx(action);
        }
        
        // refresh the flat box list after the document was changed
        if (convertLayoutDocument || fixPicturePaths)
        {
            boxes.clear();
            document.getBoxes(boxes);
        }
        
        // remove article frames if any
        for (LayoutElementBox box : boxes)
        {
            if (box.isArticleFrame())
            {
                logger.info("remove frame: " + box);
                box.delete();
            }
        }

        if (exportParam.isExportIncludedPictures() || exportParam.isExportIncludedInCopyTexts())
        {
            if (exportParam.isExportIncludedPictures())
            {
                getProgress().progressLog("layout-application-export-images");
            }
            if (useDataLinks)
            {
                // When exporting via data links reports false, the frames are used instead as a
                // fallback.
                if (!exportPlacedAssetsByDataLinks(document, assetRef, documentFile, exportParam))
                {
                    exportPlacedPicturesByFrames(document, assetRef, documentFile, exportParam);
                }
            }
            else
            {
                exportPlacedPicturesByFrames(document, assetRef, documentFile, exportParam);
            }
            getProgress().progressLog("layout-application-export-document");
        }
        else if (useDataLinks)
        {
            exportPlacedAssetsByDataLinks(document, assetRef, documentFile, exportParam);
        }

        // execute remaining commands (at least 1 cmd is always there: close document)
        final LayoutMessage message = createMessage();
        if (document.isChanged())
        {
            message.appendCmdExecute(document);
        }
        message.appendCmdClearSlugs(document);
        FileBase file = document.getFileEx();
        message.appendCmdClose(document, true, file);
        executeMessage(message);
    }

    /**
     * Exports the pictures placed in picture frames that reference an asset.
     */
    private void exportPlacedPicturesByFrames(PageBasedDocument document, AssetRef assetRef, FileBase documentFile,
            ExportPreferences exportParam) throws UserCancelledException, Throwable
    {
        ArrayList<LayoutElementBox> exportFrames = new ArrayList<LayoutElementBox>();
        for (LayoutElementBox box : document.getAllBoxes())
        {
            // An asset ID of -1 marks a frame without an asset.
            if (box.isFrame() && box.getAssetID() != -1L && box.isPictureBox())
            {
                exportFrames.add(box);
            }
        }
        if (exportFrames.isEmpty())
        {
            return;
        }

        // The placed assets are loaded once for all frames rather than for each frame.
        List<AssetRef> childAssetRefs = new ArrayList<AssetRef>(loadPlacedAssetsRecursive(assetRef).values());
        final Map<StorageItem, FileBase> storage2File = new HashMap<StorageItem, FileBase>();
        final Set<FileBase> exportFileSet = new HashSet<FileBase>();
        int count = 0;
        final LayoutMessage message = createMessage();
        for (LayoutElementBox frame : exportFrames)
        {
            StorageItem storage = LayoutUtil.getAssetStorageByFrame(frame, assetRef, childAssetRefs, getMimetypeID(), false);
            if (storage == null)
            {
                logger.warning("no storage found for image placed in frame: " + frame.toDialog());
            }
            else
            {
                exportPlacedPicture(storage, frame, frame.getDocument(), documentFile, exportParam, message,
                        storage2File, exportFileSet);
            }

            // commit after each 10 frames
            count++;
            if (count % 10 == 0)
            {
                executeMessage(message);
                message.clear();
            }
        }
        if (message.existsCmds())
        {
            executeMessage(message);
        }
    }

    /**
     * Copies the picture of the given storage next to the document and appends a command relinking the place target to it.
     */
    private void exportPlacedPicture(StorageItem storage, PlaceTarget placeTarget, PageBasedDocument document,
            FileBase documentFile, ExportPreferences exportParam, LayoutMessage message,
            Map<StorageItem, FileBase> storage2File, Set<FileBase> exportFileSet) throws UserCancelledException,
            DetailedException
    {
        final Asset childAsset = storage.getAsset();

        // choose the storage according to the OPI replace mode
        switch (exportParam.getOPIReplaceMode())
        {
            // NONE keeps the storage only if the target already has a file link; otherwise nothing
            // is exported for it.
            case NONE:
                if (placeTarget.getFileLink() == null)
                {
                    storage = null;
                }
                break;
            case LOW_RES:
                // LOW_RES swaps in the "opi" storage of the same element when one exists, HIGH_RES
                // swaps in the "master" one; without a match the original storage is kept.
                if (!"opi".equals(storage.getKey()))
                {
                    StorageItem newStorage = childAsset.struct().getStorageItem("opi", storage.getElementIdx());
                    if (newStorage != null)
                    {
                        logger.info("exchange hires picture with lowres (opi) picture in " + placeTarget + ": " + childAsset);
                        storage = newStorage;
                    }
                }
                break;
            case HIGH_RES:
                if ("opi".equals(storage.getKey()))
                {
                    StorageItem newStorage = childAsset.struct().getStorageItem("master", storage.getElementIdx());
                    if (newStorage != null)
                    {
                        logger.info("exchange lowres (opi) picture with hires picture in " + placeTarget + ": " + childAsset);
                        storage = newStorage;
                    }
                }
                break;
            default:
                break;
        }

        if (storage != null)
        {
            // each storage is exported only once
            FileBase pictureFile = storage2File.get(storage);
            // Several frames that share a storage reuse one exported file, and the copy from the
            // server happens only once per storage.
            if (pictureFile == null)
            {
                FileBase parentDir = documentFile.getParentFile();
                if (exportParam.isCreateLinksFolder())
                {
                    parentDir = parentDir.getChildFile("Links");
                    parentDir.mkdir();
                }
                pictureFile = parentDir.getChildFile(StorageItemUtil.createExportFileName(storage,
                        FileUtil.getMaxFilenameLength(), exportParam.isExportStorageID()));
                // A unique name is chosen when replacing is off, or when another storage in this
                // export already took the same file name.
                if (!exportParam.isReplaceFiles() || exportFileSet.contains(pictureFile))
                {
                    pictureFile = FileUtil.getUniqueFile(pictureFile, FileUtil.getMaxFilenameLength());
                }
                exportFileSet.add(pictureFile);
                storage2File.put(storage, pictureFile);
                AssetMetadataMappingAction.setMetaDataAndCopyFromServer(getCurrentAction(), storage, pictureFile);
            }
            logger.info("export picture " + Asset.getAsset((DataObject) storage) + " (" + placeTarget + "): " + pictureFile);

            final FileLink locator = FileLink.createFromFile(document, pictureFile);
            // A place target is either a frame, which gets an import picture command, or a data
            // link, which gets its URI updated.
            if (placeTarget.saveCast(LayoutElementBox.class) != null)
            {
                LayoutElementBox frame = placeTarget.saveCast(LayoutElementBox.class);
                message.appendCmdImportPicture(frame, locator, frame.getContentType(), "", false, true);
            }
            else
            {
                DataLink dataLink = placeTarget.saveCast(DataLink.class);
                assert dataLink != null;
                message.appendCmdUpdateDataLink(dataLink, locator.getUri());
            }
        }
    }


}
