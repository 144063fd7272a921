/*
 * Builds and holds the editable layout document for one document asset, together with the child
 * assets placed in it and a snapshot of layout preferences, and implements the asset-owner and
 * layout-preference callbacks for that asset. Access is serialized by a reentrant lock taken with
 * timeouts; whichever lock call first acquires it runs a one-time initialization that loads child
 * assets, refreshes placements, optionally runs open scripts and counts placement alternatives per
 * box group. Refreshes build a new Document (rebuilt or cloned) and swap it in through an atomic
 * reference. The outermost unlock runs any deferred refresh, clears layout caches and fires one
 * model-changed event on the event thread. Query methods gather child asset refs for placed boxes
 * and relations and sort them with the nested order and comparator types.
 */
package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.collection.CollectionAsset;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.layout.commands.LayoutCommandPlace;
import com.evtator.client.support.layouteditor.GroupIdent;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.support.layouteditor.actions.RunScriptsAction;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LayoutEditorModel provides all necessary services to create a DocumentComponent document tree from an asset and all of
 * its potential placements.
 */
public class LayoutEditorModel implements AssetOwner, LayoutPreferences {

    final static Logger logger = Logger.getLogger(LayoutEditorModel.class.getName());

    /**
     * Replaced as a whole by updatePreferences, so every getter reads one consistent snapshot;
     * dispose sets it to null.
     */
    private final AtomicReference<LayoutEditorPreferences> prefs = new AtomicReference<LayoutEditorPreferences>();

    /**
     * Not final because dispose sets it to null, and isDisposed uses that null as the disposed
     * marker.
     */
    private LayoutSupport layoutSupport = new LayoutSupport(this);

    private final boolean readonly;
    private final boolean templateMode;
    /**
     * Outside template mode this is the ref returned by registering with this model as owner; in
     * template mode it is the unregistered ref passed in.
     */
    private final AssetRef documentAssetRef;
    private final long sourceAssetId;
    private final String documentMimetype;

    private final ThreadSafeListeners<LayoutEditorService.ModelListener> listeners =
            new ThreadSafeListeners<LayoutEditorService.ModelListener>("PlaceholderPlanningModelListeners");

    /**
     * Holds the current Document; refreshAll and the async alternative refresh replace it with a
     * new instance instead of editing it in place.
     */
    private final AtomicReference<Document> document;
    /**
     * Reentrant, so nested lock calls on one thread are allowed; unlockModel checks the hold count
     * so only the outermost release runs a deferred refresh, clears caches and fires events.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Set when refreshAll cannot run now, because the calling thread already holds the lock or the
     * 500 ms lock attempt timed out; the outermost unlockModel(Action, boolean) then runs the
     * refresh and clears it on success.
     */
    private volatile boolean refreshPending;
    /**
     * Set only at the end of a successful initInternal, so a failed initialization is retried by
     * the next init or lockModel call.
     */
    private volatile boolean isInitialized;
    private volatile boolean isModified;
    private volatile boolean hasUncommittedChanges;
    /**
     * Recorded by setDirty; the outermost unlock with fireEvents true clears it and fires a single
     * modelChanged, however many changes were marked while the lock was held.
     */
    private volatile boolean dirtyFlag;

    /**
     * Not volatile: read and reset inside initInternal, which runs under the lock, so scripts run
     * at most once per model.
     */
    private boolean executeScripts;


    /**
     * Child asset refs keyed by asset id; guarded by synchronizing on the map itself,
     * independently of the model lock, so readers such as getChildAsset do not need the model
     * lock.
     */
    private final Map<Long, AssetRef> childAssets = new HashMap<Long, AssetRef>();

    public LayoutEditorModel(final AssetRef documentAssetRef, long sourceAssetId, boolean readonly) {
        // A target group id of -1 builds the placeholder document with boxes of every group.
        this(documentAssetRef, sourceAssetId, readonly, false,  -1);
    }

    public LayoutEditorModel(AssetRef documentAssetRef, long sourceAssetId, boolean readonly,
                             boolean isTemplateMode, int targetGroupId) {
        this.readonly = readonly;
        this.templateMode = isTemplateMode;
        this.sourceAssetId = sourceAssetId;
        // Preferences are set before the document is built so that preference getters do not find
        // a null snapshot during the rest of construction.
        updatePreferences();
        if (!isTemplateMode) {
            // Registering may return a different ref instance; the parameter is reassigned so the
            // master storage lookup and the placeholder document below use the registered ref too.
            this.documentAssetRef = documentAssetRef = documentAssetRef.register(this, true);
        } else {
            // Template mode keeps the ref unregistered, matching dispose, refreshChildAssets and
            // addChildAssetInternal, which all skip registry calls in template mode.
            this.documentAssetRef = documentAssetRef;
        }

        // The document mimetype comes from the storage item named "master"; without that item it
        // stays null for the model's lifetime.
        final StorageItem master = documentAssetRef.getAsset().struct().getStorageItem("master");
        this.documentMimetype = master != null ? master.getMimetype() : null;

        // With a target group id other than -1 only boxes of that group are added; the document is
        // unchecked until initialization calls checkDocument.
        this.document = new AtomicReference<Document>(createPlaceholderDocument(documentAssetRef, targetGroupId));
    }

    /**
     * Has effect only before the first successful initialization, since initInternal reads it once
     * and then resets it to false.
     */
    public void setExecuteScripts(final boolean executeScripts) {
        this.executeScripts = executeScripts;
    }

    /**
     * Builds a new preferences object from this model and swaps it in; callers already holding the
     * previous snapshot from getPreferences keep the old values.
     */
    public void updatePreferences() {
        this.prefs.set(new LayoutEditorPreferences(this));
    }


    /**
     * Waits up to 30 seconds for the lock and throws IllegalStateException on timeout. When
     * initInternal fails it releases one hold of the lock itself before throwing, so on exception
     * this method never reaches its own unlock; on success the layout caches are cleared before
     * releasing.
     */
    public void init(Action action) throws Exception {
        if (lock.tryLock(30000, TimeUnit.MILLISECONDS)) {
            initInternal(action);
            clearCacheVariables();
            lock.unlock();
        } else {
            throw new IllegalStateException("cannot get lock to initialize model");
        }
    }

    /**
     * Precondition: the caller holds the lock. Work is skipped once isInitialized is true. On any
     * failure one hold of the lock is released and the error is rethrown wrapped, leaving
     * isInitialized false so a later lock attempt initializes again.
     */
    private void initInternal(Action action) {
        if (!isInitialized) {
            try {
                // refreshChildAssets asserts that the lock is held, which every caller of
                // initInternal guarantees.
                refreshChildAssets(action);

                Document document = getDocument();
                document.refreshPlacements();

                // Script failures are only logged, so initialization goes on with whatever
                // document the scripts left.
                if (executeScripts) {
                    try {
                        executeOpenScripts();
                    } catch (Throwable e) {
                        logger.log(Level.SEVERE, "Cannot execute script: " + e.getMessage(), e);
                    }
                    // The scripts run through an action that receives this model and may replace
                    // the document, so the local reference is fetched again.
                    document = getDocument();
                    // Cleared whether or not the scripts threw, so they are not attempted again.
                    executeScripts = false;
                }

                // Template mode never counts alternatives. In a web session counting runs now
                // under the held lock on the current document; otherwise an asynchronous action
                // counts on a clone and later takes the lock itself to copy the counts in.
                if (!templateMode) {
                    if (action.getSession().isWebSession()) {
                        refreshAllPlacementAlternatives(action, document);
                    } else {
                        refreshAllPlacementAlternativesAsync(action.getSession());
                    }
                }

                // Checked only after placements and alternative counts are set, and only when
                // every earlier step succeeded.
                document.checkDocument();
                isInitialized = true;
            } catch (Throwable e) {
                lock.unlock();
                e.printStackTrace();
                throw new IllegalStateException("cannot initialize layout editor model", e);
            }
        }
    }


    /**
     * Selects cached script resource assets of the type set below whose target is this document's
     * asset (with its domain checked) and whose trigger event is the end of opening, then runs
     * them through a RunScriptsAction bound to this model. When no script matches nothing changes;
     * otherwise every page is marked and the model flagged dirty and modified.
     */
    private void executeOpenScripts() throws UserCancelledException, Exception {
        final ScriptResourceAsset.ScriptResourceAssetFilter filter = ScriptResourceAsset.createFilter();
        filter.setType(ResourceAsset.ResourceType.SCRIPT_INDESIGN);
        filter.setTargetAsset(getDocumentAssetRef().getAsset());
        filter.setCheckDomainOnTargetAsset(true);
        filter.setOnEvent(ScriptResourceAsset.Event.OPEN_DONE);

        final ApplicationSession appSession = ApplicationSession.getSession();

        // Reads the session's cached resource asset table, so scripts missing from that cache are
        // not found.
        final Iterable<ResourceAsset> records = appSession.getCachedTables().getTable(ResourceAsset.class).getRecords();
        // Keeps only the asset ids of the filtered script assets, which is what RunScriptsAction
        // is given.
        final List<Long> resourceAssetIds = IterableFj.<ScriptResourceAsset, Long>map(filter.filter(records), new FunctionalJava.F<ScriptResourceAsset, Long>() {
            @Override
            public Long f(ScriptResourceAsset asset) {
                return asset.getAssetId();
            }
        }).toList();
        if (!resourceAssetIds.isEmpty()) {
            final RunScriptsAction scriptAction = new RunScriptsAction(appSession, this, resourceAssetIds, null);
            scriptAction.setInternalAction(true);
            scriptAction.startExecution();

            // Read after the scripts ran, since they may have installed a different document.
            final Document document = getDocument();
            for (Page page : document.getPages()) {
                // Each page gets state bits 2 and loses its preview, as script changes may have
                // altered page content that the old preview showed.
                page.setStateBits(Integer.valueOf(2));
                page.setPreview(null);
            }
            // Dirty makes the next outermost unlock fire modelChanged; modified marks the model as
            // out of sync with the layout application, per isModified.
            setDirty(true);
            setModified(true);
        }
    }

    @Override
    public String getDocumentMimetype() {
        return documentMimetype;
    }

    /**
     * Chooses text mimetypes from the major number of the master storage item's application
     * version, after a first check on the document mimetype that returns one fixed type. A missing
     * version, an unparsable one or a major of zero or less falls back to the default type; major
     * 3 gives one type, 4 and 5 share one, 6 returns two types, and 7 or higher returns the
     * default.
     */
    @Override
    public String[] getTextMimetypes() {
        if (LayoutSupport.isXPressDocumentMimetype(documentMimetype)) {
            return new String[] { "text/x-xpress" };
        }

        // determine mimetypes of document:
        final StorageItem storage = this.documentAssetRef.struct().getStorageItem("master");
        // A missing master storage item is handled like a missing application version.
        final String appVersion = (storage != null) ? storage.getAppVersion() : null;

        if (appVersion == null) {
            return new String[] { "application/vnd.adobe.incopy-icml" };
        }

        // The no-exception parser yields null on bad input, which the next check sends to the
        // default type.
        final VersionNumber versionNumber = VersionNumber.fromStringNoEx(appVersion);
        if (versionNumber == null || versionNumber.major <= 0) {
            return new String[] { "application/vnd.adobe.incopy-icml" };
        }

        switch (versionNumber.major) {
        case 3:
            return new String[] { "text/x-indesign-incopy" };
        case 4:
        case 5:
            return new String[] { "application/x-incopy-interchange" };
        // Version 6 is the only major that yields two mimetypes: the default one first, then the
        // one used for majors 4 and 5.
        case 6:
            return new String[] {
                    "application/vnd.adobe.incopy-icml",
                    "application/x-incopy-interchange"
            };
        default:
            return new String[] { "application/vnd.adobe.incopy-icml" };
        }
    }

    /**
     * This and the preference getters below read the current snapshot at call time, so an
     * updatePreferences call in between changes later results.
     */
    @Override
    public List<StorageDef> getPlaceableStorageKeys() {
        return this.prefs.get().getPlaceableStorageKeys();
    }

    public boolean isPlacementOfAttributesOnlyEnabled() {
        return this.prefs.get().isAllowPlacementOfAttributes();
    }

    /**
     * Reads the same preference as isPlacementOfAttributesOnlyEnabled; the two methods never
     * differ.
     */
    @Override
    public boolean isAllowPlacementOfAttributes() {
        return isPlacementOfAttributesOnlyEnabled();
    }

    @Override
    public boolean isHierarchicalCollections() {
        return this.prefs.get().isHierarchicalCollections();
    }

    @Override
    public boolean isConvertExcel() {
        return this.prefs.get().isConvertExcel();
    }

    @Override
    public boolean isConvertWord() {
        return this.prefs.get().isConvertWord();
    }

    @Override
    public boolean isConvertXML() {
        return this.prefs.get().isConvertXML();
    }

    @Override
    public PlacementRule getPlacementRuleAuto() {
        return this.prefs.get().getPlacementRuleAuto();
    }

    @Override
    public PlacementRule getPlacementRuleManual() {
        return this.prefs.get().getPlacementRuleManual();
    }

    /**
     * Passes the ref given by the caller, which may differ from the model's own document ref.
     */
    @Override
    public boolean isCreateTargetPlaceholderElements(AssetRef documentAssetRef) {
        return this.prefs.get().isCreateTargetPlaceholderElements(documentAssetRef);
    }

    public boolean isReadonly() {
        return this.readonly;
    }

    /**
     * Only recorded here; refreshAll reads hasUncommittedChanges, not this flag, when it chooses
     * between rebuilding and cloning.
     */
    public void setModified(boolean isModified) {
        this.isModified = isModified;
    }

    /**
     * @return true if the model has modifications that are not in sync with the layout application tool (e.g. InDesign).
     */
    public boolean isModified() {
        return this.isModified;
    }

    /**
     * refreshAll with full refresh mode clones the document instead of rebuilding it from the
     * asset while this is true, so internal changes are kept.
     */
    public void setHasUncommittedChanges(boolean uncommittedChanges) {
        this.hasUncommittedChanges = uncommittedChanges;
    }

    /**
     * @return true if the document has been changed internally but has not yet been written to the layout application tool (e.g. InDesign).
     */
    public boolean hasUncommittedChanges() {
        return this.hasUncommittedChanges;
    }

    /**
     * Refresh the placement alternatives of all groups asynchronuously.
     *
     * @param appSession
     */
    public void refreshAllPlacementAlternativesAsync(ApplicationSession appSession) {
        // Group ids are collected from the document current at call time; groups added before the
        // action runs are not refreshed.
        final Document document = getDocument();
        final List<Integer> groupIds = IterableFj.map(document.getAllGroups(), new FunctionalJava.F<GroupIdent, Integer>() {
            @Override
            public Integer f(GroupIdent group) {
                return group.getId();
            }
        }).toList();
        refreshPlacementAlternativesOfGroupsAsync(appSession, groupIds);
    }

    /**
     * Refresh the placement alternatives of the given groups asynchronuously.
     *
     * @param appSession
     */
    public void refreshPlacementAlternativesOfGroupsAsync(final ApplicationSession appSession, final Collection<Integer> groupIds) {
        // Runs as a separate action in two phases. First, counts are computed on a clone of the
        // current document without taking the model lock. Second, the lock is taken for up to 60
        // seconds (initializing the model if needed), the counts are copied into a fresh clone of
        // the then-current document, and that clone is installed and marked dirty and modified;
        // the unlock with events then fires modelChanged.
        ActionManager.execute(new Action(appSession) {
            @Override
            protected void execute() throws UserCancelledException, Throwable {
                // A clone isolates the counting from edits made to the live document while
                // transformations run.
                final Document documentCopy = cloneDocument(getDocument());
                final List<Box> boxes = new ArrayList<Box>();
                // An empty id collection means no lock, no document swap and no event.
                if (!groupIds.isEmpty()) {
                    for (Integer groupId : groupIds) {
                        // The list is reused across groups; it is cleared because
                        // getBoxesByGroupId adds into the list it is given.
                        boxes.clear();
                        documentCopy.getBoxesByGroupId(groupId, boxes);
                        if (!boxes.isEmpty()) {
                            refreshPlacementAlternativesOfGroupI(this, boxes);
                        }
                    }
                    lockModel(this, 60000);
                    try {
                        // The document may have been replaced while counting ran unlocked, so
                        // counts are copied into a fresh clone of the current one rather than
                        // installing the counting copy.
                        Document document = cloneDocument(getDocument());
                        for (Box box : documentCopy.getBoxes()) {
                            final Box box2 = document.resolve(box);
                            // resolve returns null for boxes that no longer exist in the current
                            // document; boxes in state 2 keep their own count.
                            if (box2 != null && !box2.hasState(2)) {
                                // Content-locked boxes get 0 even if a count was computed before
                                // they became locked.
                                final int count = box2.isContentLocked() ? 0 : box.getPlacementAlternativesCount();
                                box2.setPlacementAlternativesCount(count);
                            }
                        }
                        // Swapping in a new instance means readers that already hold the old
                        // document keep seeing unchanged counts.
                        setDocument(document);
                        setDirty(true);
                        setModified(true);
                    } finally {
                        unlockModel(this, true);
                    }
                }
            }
        });
    }

    /**
     * Synchronous variant: the caller must hold the lock, and counts are written into the boxes of
     * the given document in place. An empty collection returns at once.
     */
    public void refreshPlacementAlternativesOfGroups(Action action, Document document, Collection<Integer> groupIds) throws Exception {
        assert lock.isHeldByCurrentThread() : "refreshPlacementAlternatives: model not locked by current thread";

        if (groupIds.isEmpty()) {
            return;
        }

        final List<Box> boxesOfGroup = new ArrayList<Box>();
        for (Integer groupId : groupIds) {
            boxesOfGroup.clear();
            document.getBoxesByGroupId(groupId, boxesOfGroup);
            if (!boxesOfGroup.isEmpty()) {
                refreshPlacementAlternativesOfGroupI(action, boxesOfGroup);
            }
        }
    }

    /**
     * Refresh the placement alternatives of all groups synchronously.
     *
     * @param action
     * @param document
     * @throws UserCancelledException
     * @throws Exception
     */
    public void refreshAllPlacementAlternatives(Action action, Document document) throws UserCancelledException, Exception {
        // Passes every component, so boxes of each group are refreshed once and ungrouped boxes
        // individually.
        refreshPlacementAlternatives(action, document.getComponents());
    }

    /**
     *
     * Refresh the placement alternative count of the given components.
     *
     * All groups related to these boxes will be refreshed as well.
     *
     * @param action
     * @param components
     * @throws UserCancelledException
     * @throws Exception
     */
    public void refreshPlacementAlternatives(Action action, Collection<? extends DocumentComponent> components) throws UserCancelledException, Exception {
        // Non-box components are skipped. Content-locked boxes get 0. For a box with a group id
        // each group is refreshed once: with three boxes of group 7 the first one refreshes all
        // three and the other two are skipped by the set. A box with group id -1 is refreshed
        // alone only when its placement has a group transformation URL, otherwise its count is set
        // to 0.
        assert lock.isHeldByCurrentThread() : "refreshPlacementAlternatives: model not locked by current thread";

        if (components.isEmpty()) {
            return;
        }
        final Set<Integer> doneGroups = new HashSet<Integer>();
        final List<Box> boxesOfGroup = new ArrayList<Box>();
        for (DocumentComponent component : components) {
            if (component.isBox()) {
                final Box box = (Box)component;
                final int groupId = box.getGroupId();

                if (box.isContentLocked()) {
                    box.setPlacementAlternativesCount(0);
                    continue;
                }
                if (groupId != -1) {
                    // Set.add returns false for a group already handled, which keeps a group from
                    // being refreshed once per member box.
                    if (doneGroups.add(groupId)) {
                        boxesOfGroup.clear();
                        // Group members come from the component's own document, which need not be
                        // the model's current one.
                        component.getDocument().getBoxesByGroupId(groupId, boxesOfGroup);
                        refreshPlacementAlternativesOfGroupI(action, boxesOfGroup);
                    }
                } else {
                    if (box.hasPlacement() && box.getPlacement().getGroupTransformationUrl() != null) {
                        refreshPlacementAlternativesOfGroupI(action, Collections.singletonList(box));
                    } else {
                        box.setPlacementAlternativesCount(0);
                    }
                }
            }
        }
    }

    /**
     * Recomputes placement alternative counts for one box group. A readonly model or an empty list
     * changes nothing. Every box is first reset to 0, then unlocked boxes are kept as targets when
     * empty or placed with the group transformation URL found first. The URL names the placed
     * collection asset and the transformation, which creates one place command per target box. Any
     * failure is logged and leaves counts at 0.
     */
    private void refreshPlacementAlternativesOfGroupI(Action action, final List<Box> boxes) throws Exception {
        if (!boxes.isEmpty() && !isReadonly()) {

            final Box firstBox = boxes.get(0);
            String groupName = firstBox.getGroupName();
            // The name is used only in log messages: group name, else the group id as text, else
            // the first box's uid.
            if (groupName == null) {
                groupName = (firstBox.getGroupId() != -1) ? String.valueOf(firstBox.getGroupId()) : firstBox.getUid();
            }

            try {
                // determine target boxes and check whether box group has any transformation url:

                final List<Box> targetBoxes = new ArrayList<Box>(boxes.size());
                // Becomes the first group transformation URL found on a placed, unlocked box;
                // later boxes must match it.
                String transformationUrl = null;
                for (Box box : boxes) {
                    // Resetting first means any box that is skipped, gets no command, or meets a
                    // failure ends with 0 alternatives.
                    box.setPlacementAlternativesCount(0);

                    if (box.isContentLocked()) {
                        continue;
                    }

                    if (box.hasPlacement()) {
                        final String trUrl = box.getPlacement().getGroupTransformationUrl();
                        // Example: boxes A placed with URL U, B empty, C placed with URL V, D
                        // placed without URL. A sets U and is kept, B is kept, C is skipped
                        // because V differs, D is skipped for lacking a URL, giving targets A and
                        // B for transformation U.
                        if (trUrl == null || transformationUrl != null && !transformationUrl.equals(trUrl)) {
                            continue;
                        }
                        transformationUrl = trUrl;
                    }
                    targetBoxes.add(box);
                }

                // With no URL on any placed box there is no transformation to ask, so every count
                // stays 0.
                if (transformationUrl == null || targetBoxes.isEmpty()) {
                    return;
                }

                logger.info("refreshing placement alternatives of group " + groupName
                        + " (transformation " + transformationUrl + ")");

                // load chosen collection:

                final long childAssetId = AssetTransformationUtil.extractAssetIdFromUrl(transformationUrl);

                // Looked up in the child map first, then in the client asset cache or by a direct
                // load; null means the collection asset no longer exists.
                final AssetRef childAssetRef = getAsset(action, childAssetId);
                if (childAssetRef == null) {
                    logger.warning("Placed collection asset with id " + childAssetId + " does no longer exist");
                    return;
                }

                // get collection transformation used for group:

                final AssetTransformation transformation =
                        AssetTransformationUtil.getTransformationByUrl(transformationUrl);
                if (transformation == null) {
                    logger.warning("Layout group transformation does no longer exist: " + transformationUrl);
                    return;
                }
                // Only layout group transformations accept the target-box and alternative
                // properties set below.
                if (!transformation.isForLayoutGroup()) {
                    logger.warning("Transformation is not a layout group transformation: "
                            + transformationUrl);
                    return;
                }

                // create placement commands:

                final TransformationInput input = new TransformationInput(
                        childAssetRef, documentAssetRef);
                // The transformation is limited to the selected target boxes and asked to include
                // alternatives as well as the chosen placement.
                input.setProperty("evtator.modules.transformation.layout-group.target-boxes", targetBoxes);
                input.setProperty("evtator.modules.transformation.layout-group.include-alternatives", true);

                for (LayoutCommand command : transformation.createCommands(action, input)) {
                    // Each command is cast to a place command targeting a Box; any other type
                    // throws ClassCastException, which the catch below logs.
                    final LayoutCommandPlace placeCommand = (LayoutCommandPlace)command;
                    final Box box = (Box)placeCommand.getTargetBox();
                    // Locked boxes were reset to 0 above and are not targets; this check also
                    // keeps a box locked since then at 0.
                    if (!box.isContentLocked()) {
                        int count = placeCommand.getPossiblePlacements().size();
                        // The current placement is one of the possible placements, so it is not
                        // counted as an alternative: 4 possible placements on a placed box give 3,
                        // and a single one gives 0 via the max.
                        if (box.hasPlacement()) {
                            count = Math.max(0, count - 1);
                        }
                        box.setPlacementAlternativesCount(count);
                    }
                }

            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Failed to refresh placement alternative counters of group " + groupName, e);
            }
        }
    }


    /**
     * Validate whether any placement alternative is still valid.
     *
     * @param groupComponents
     */
    public void validatePlacementAlternativesOfGroupLocal(Collection<Box> groupComponents) {
        // Checks counts against the group's placements without running a transformation. The first
        // placed box with a group transformation URL sets the reference URL; if none has one,
        // every box gets 0. Otherwise locked boxes get 0, placed boxes with another or no URL get
        // 0, and boxes with the same URL or without placement keep their count.
        String transformationUrl = null;
        for (Box groupBox : groupComponents) {
            if (!groupBox.hasPlacement()) {
                continue;
            }
            transformationUrl = groupBox.getPlacement().getGroupTransformationUrl();
            if (transformationUrl != null) {
                break;
            }
        }
        // No placed box carries a URL, so no alternative can remain for any box.
        if (transformationUrl == null) {
            for (Box groupBox : groupComponents) {
                groupBox.setPlacementAlternativesCount(0);
            }
            return;
        }

        for (Box groupBox : groupComponents) {
            if (groupBox.isContentLocked()) {
                groupBox.setPlacementAlternativesCount(0);
                continue;
            }

            // Unplaced boxes fall through untouched and keep their existing count.
            if (groupBox.hasPlacement()) {
                final String trUrl = groupBox.getPlacement().getGroupTransformationUrl();
                if (trUrl != null && trUrl.equals(transformationUrl)) {
                    continue;
                }
                groupBox.setPlacementAlternativesCount(0);
            }
        }
    }

    public boolean isInitialized() {
        return this.isInitialized;
    }

    /**
     * Waits up to the timeout, then initializes the model if needed; returns false without
     * initializing on timeout. If initialization fails it has already released the lock and this
     * throws.
     */
    public boolean tryLockModel(Action action, long waitTimeoutMs) throws InterruptedException {
        if (lock.tryLock(waitTimeoutMs, TimeUnit.MILLISECONDS)) {
            if (!isInitialized) {
                initInternal(action);
            }
            return true;
        }
        return false;
    }

    /**
     * Takes the lock without initializing, for callers that must not trigger initialization.
     */
    public boolean tryLockModel(long waitTimeoutMs) throws InterruptedException {
        return lock.tryLock(waitTimeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Unlike tryLockModel, a timeout throws RuntimeException instead of returning false;
     * initialization follows on success.
     */
    public void lockModel(Action action, long waitTimeoutMs) throws InterruptedException {
        if (!lock.tryLock(waitTimeoutMs, TimeUnit.MILLISECONDS)) {
            throw new RuntimeException("cannot acquire lock for model");
        }
        if (!isInitialized) {
            initInternal(action);
        }
    }

    /**
     * Only the outermost release does extra work, and only while the model is not disposed: it
     * runs a deferred refresh, decides whether to fire an event and clears layout caches. The
     * event is fired after the lock is released, so listeners run without this thread holding it.
     */
    public void unlockModel(Action action, boolean fireEvents) {
        final int holdCount = lock.getHoldCount();
        boolean mustFireEvent = false;

        // The disposal check keeps clearCacheVariables from running after dispose has nulled
        // layoutSupport.
        if (holdCount == 1 && !isDisposed()) {
            if (refreshPending) {
                logger.info("refreshPending - refreshing model now");
                try {
                    // allowForCurrentThread is true because this thread holds the lock; the public
                    // overload would only set refreshPending again. The nested tryLockModel raises
                    // the hold count and refreshAll's finally lowers it back to 1.
                    refreshAll(action, getDocument(), false, true);
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "cannot refresh model", e);
                }
                // The event is requested even when the refresh threw, as long as fireEvents is
                // true; refreshPending then stays set for the next outermost unlock.
                mustFireEvent = fireEvents;
            }
            if (dirtyFlag && fireEvents) {
                mustFireEvent = true;
                dirtyFlag = false;
            }
            clearCacheVariables();
        }
        // Released after the hold-count check, since getHoldCount must be read while this thread
        // still holds the lock.
        lock.unlock();

        if (mustFireEvent) {
            fireModelChanged(false);
        }
    }

    /**
     * Same as the Action overload but never runs a deferred refresh and does not check disposal;
     * refreshPending stays set until an unlockModel(Action, boolean) call runs it.
     */
    public void unlockModel(boolean fireEvents) {
        final int holdCount = lock.getHoldCount();
        boolean mustFireEvent = false;

        if (holdCount == 1) {
            if (dirtyFlag && fireEvents) {
                mustFireEvent = true;
                dirtyFlag = false;
            }
            clearCacheVariables();
        }
        lock.unlock();
        if (mustFireEvent) {
            fireModelChanged(false);
        }
    }

    /**
     * Only records the flag; nothing fires until an outermost unlock with fireEvents true.
     */
    public void setDirty(boolean dirty) {
        dirtyFlag = dirty;
    }

    /**
     * Called after initialization and at each outermost unlock, so layout support caches do not
     * outlive one locked section.
     */
    private void clearCacheVariables() {
        layoutSupport.clearCacheVariables();
    }


    /**
     * Refresh document asset, all pages and all children assets of the model.
     *
     * Existing children are re-used whenever possible.
     *
     * @param action
     * @param document
     * @return true if the document was refreshed.
     * @throws UserCancelledException
     * @throws Exception
     */
    public boolean refreshAll(Action action, Document document, boolean fullRefreshMode) throws UserCancelledException, Exception {
        // Always passes false for allowForCurrentThread, so a caller that already holds the lock
        // only marks the refresh pending and gets false; it then runs at that thread's outermost
        // unlockModel(Action, boolean).
        return refreshAll(action, document, fullRefreshMode, false);
    }

    /**
     * Tries the lock for 500 ms, initializing if needed, and on timeout marks the refresh pending.
     * Returns false when the given document is no longer the current one. Full mode first reloads
     * the document asset by its cache key, then rebuilds the document from the asset unless there
     * are uncommitted changes, in which case it clones. The new document is installed and child
     * assets are refreshed.
     */
    private boolean refreshAll(Action action, Document document, boolean fullRefreshMode, boolean allowForCurrentThread)
            throws UserCancelledException, Exception {
        if (!allowForCurrentThread && lock.isHeldByCurrentThread()) {
            refreshPending = true;
            return false;
        }
        if (tryLockModel(action, 500)) {
            try {
                // A caller holding an outdated document gets false instead of overwriting a newer
                // one.
                if (getDocument() != document) {
                    return false;
                }
                if (fullRefreshMode) {
                    // The forced load bypasses cached copies; the loaded asset is detached from
                    // its temporary ref and put into the model's registered document ref.
                    final AssetCacheKey key = documentAssetRef.getAsset().getCacheKey();
                    final AssetRef[] newAssetRefs = LoadAssetsAction.forceLoadAssets(action, Collections.singleton(key));
                    final Asset asset = newAssetRefs[0].detachAsset();
                    documentAssetRef.setAsset(asset);
                }

                final Document oldDocument = getDocument();
                Document newDocument;
                // With uncommitted changes even full mode clones, so those changes survive, with
                // the clone bound to the reloaded asset ref.
                if (fullRefreshMode && !hasUncommittedChanges()) {
                    newDocument = oldDocument.rebuildDocumentFromAsset(documentAssetRef);
                } else {
                    newDocument = cloneDocument(oldDocument, documentAssetRef);
                }

                // Full mode sets state 0 on every new page. Otherwise state 0 is copied by index
                // only over the shorter page count: with 5 old pages and 3 new ones, indices 0 to
                // 2 are checked.
                if (fullRefreshMode) {
                    for (Page page : newDocument.getPages()) {
                        page.setStateBits(Integer.valueOf(0));
                    }
                } else {
                    final int n = Math.min(oldDocument.getPageCount(), newDocument.getPageCount());
                    for (int i = 0; i < n; i++) {
                        if (oldDocument.getPage(i).hasState(0)) {
                            newDocument.getPage(i).setStateBits(Integer.valueOf(0));
                        }
                    }
                }

                setDocument(newDocument);
                // Runs on the new document, so child assets needed only by the old document are
                // dropped and unregistered.
                refreshChildAssets(action);
                // Cleared only on success; an exception above leaves it set for the next outermost
                // unlock.
                refreshPending = false;
                return true;
            } finally {
                // Plain unlock, not unlockModel: refreshAll neither fires events nor clears
                // caches; its caller's outermost unlock does that.
                lock.unlock();
            }
        } else {
            // Reached when the 500 ms wait times out; the refresh is deferred to the thread that
            // holds the lock.
            logger.info("refreshAll: could not get lock");
            refreshPending = true;
            return false;
        }
    }

    /**
     * @return the asset ref representing the document asset or the template asset that is used in the model.
     */
    public AssetRef getDocumentAssetRef() {
        return documentAssetRef;
    }

    /**
     * @return the original source asset id of the document.
     */
    public long getSourceAssetId() {
        return sourceAssetId;
    }

    /**
     * Update the document asset ref of the model from one created in that creation of an asset
     * (setting new id and version).
     *
     * @param tempAssetRef
     * @return the document asset ref instance of the model.
     */
    public AssetRef updateDocumentAssetFromTempAssetRef(AssetRef tempAssetRef) {
        // Outside template mode the asset registry is updated from the temporary ref, and when any
        // ref changed the application's asset manager, if present, fires a change event. In
        // template mode the unregistered document ref instead gets a deep clone of the temporary
        // ref's asset. Both paths return the model's own ref.
        if (!templateMode) {
            final Collection<AssetRef> updated =
                    AssetRegistry.updateAssetRegistryFromAssetRefs(Collections.singleton(tempAssetRef));
            if (!updated.isEmpty()) {
                final DefaultAssetManager assetManager =
                        AbstractApplication.getInstance().getAssetManager();
                if (assetManager != null) {
                    assetManager.fireAssetChangedEvent(updated);
                }
            }
        } else {
            // Cloning keeps the model's ref from sharing an asset object with the temporary ref.
            this.documentAssetRef.setAsset(tempAssetRef.getAsset().cloneDeep());
        }
        return this.documentAssetRef;
    }

    /**
     * A filter group id of -1 keeps boxes of every group.
     */
    public Document createPlaceholderDocument(AssetRef documentAssetRef) {
        return new Document(this, documentAssetRef, documentMimetype, -1);
    }

    /**
     * Create a placeholder document instance for the given asset.
     * If filterGroupId is not -1, only boxes of that group are added.
     *
     * @param documentAssetRef
     * @param filterGroupId
     * @return A new document instance (unchecked)
     */
    public Document createPlaceholderDocument(AssetRef documentAssetRef, int filterGroupId) {
        return new Document(this, documentAssetRef, documentMimetype, filterGroupId);
    }

    /**
     * refreshAll uses this to bind the clone to the document ref after a possible reload.
     */
    public Document cloneDocument(Document document, AssetRef newDocumentAssetRef) {
        return document.clone(newDocumentAssetRef);
    }

    public Document cloneDocument(Document document) {
        return document.clone();
    }

    /**
     * Disposes the current document, empties the child map, unregisters this model from every
     * asset outside template mode and drops the preferences and layout support. After this
     * getDocument returns null and isDisposed returns true.
     */
    public void dispose() {
        this.document.get().dispose();
        this.document.set(null);

        synchronized (this.childAssets) {
            this.childAssets.clear();
        }
        if (!templateMode) {
            AssetRegistry.unregisterAllAssetsOf(this);
        }
        this.prefs.set(null);
        this.layoutSupport.dispose();
        this.layoutSupport = null;
        listeners.clear();
    }

    public boolean isDisposed() {
        return this.layoutSupport == null;
    }

    public final Document getDocument() {
        return this.document.get();
    }

    public final void setDocument(Document newData) {
        // Checked only with assertions enabled; otherwise a null document is stored.
        assert newData != null : "attempt to set null document";
        this.document.set(newData);
    }

    public final AXml getPreferencesXml() {
        return this.prefs.get().prefsXml;
    }

    public final LayoutEditorPreferences getPreferences() {
        return this.prefs.get();
    }

    public final Color getBoxBorderColor() {
        return prefs.get().boxBorderColor;
    }

    public final Color getPageareaBorderColor() {
        return prefs.get().pageareaBorderColor;
    }

    public final Color getModifiedBoxBorderColor() {
        return prefs.get().modifiedBoxBorderColor;
    }

    public final Color getModifiedPageareaBorderColor() {
        return prefs.get().modifiedPageareaBorderColor;
    }

    public final Color getSelectedBoxBorderColor() {
        return prefs.get().selectedBoxBorderColor;
    }

    public final Color getSelectedPageareaBorderColor() {
        return prefs.get().selectedPageareaBorderColor;
    }

    public final Color getDropBoxBorderColor() {
        return prefs.get().dropBoxBorderColor;
    }

    public final Color getDropPageareaBorderColor() {
        return prefs.get().dropPageareaBorderColor;
    }

    public final String getBorderAlignment() {
        return prefs.get().borderAlignment;
    }

    public final Color getGuidesColor() {
        return prefs.get().guidesColor;
    }

    @Override
    public boolean isCheckMinimalDPIOnCheckin() {
        return this.prefs.get().isCheckMinimalDPIOnCheckin();
    }

    public final int getMagneticPixelDistance() {
        return prefs.get().magneticPixelDistance;
    }


    /**
     * Returns only refs already in the child map, null otherwise; nothing is loaded.
     */
    public AssetRef getChildAsset(long id) {
        synchronized (this.childAssets) {
            return this.childAssets.get(Long.valueOf(id));
        }
    }

    /**
     * Tries the child map, then the client asset cache when one exists, then a direct load. Refs
     * from the cache or the load are not added to the child map.
     */
    public AssetRef getAsset(final Action action, final long id) throws UserCancelledException, Exception {
        final AssetRef assetRef = getChildAsset(id);
        if (assetRef != null) {
            return assetRef;
        }
        // try to get it from cache:
        final ClientAssetCache cache = ClientAssetCache.getInstance();
        if (cache != null) {
            return cache.getSync(action, new AssetCacheKey(id));
        }
        return LoadAssetsAction.loadAsset(action, new AssetCacheKey(id));
    }

    /**
     * Rebuilds the child map for the current document; the caller must hold the lock. Under the
     * map monitor it snapshots current refs and collects needed ids, queueing only ids not yet
     * mapped. Loading happens outside the monitor; loaded refs are permission-filtered and
     * registered outside template mode. Finally the map holds only refs whose id is needed and the
     * rest are unregistered: a map with 10 and 20 and needed ids 10 and 30 loads 30, keeps 10 and
     * unregisters 20.
     */
    public void refreshChildAssets(Action action) throws UserCancelledException, Exception {
        assert lock.isHeldByCurrentThread() : "refreshChildAssets: model not locked by current thread";

        final Document document = getDocument();

        final List<AssetCacheKey> loadKeys = new ArrayList<AssetCacheKey>();

        final Set<Long> childIds = new HashSet<Long>();
        // Starts with every ref currently mapped, so refs still needed are reused without
        // reloading.
        final List<AssetRef> registeredChildAssetsCopy = new ArrayList<AssetRef>();
        synchronized (this.childAssets) {
            registeredChildAssetsCopy.addAll(this.childAssets.values());

            AssetRef documentAssetRef = document.getDocumentAssetRef();
            // Outside template mode every child relation except variants is needed, plus
            // collection ids above 0 from actual element relations; template mode needs only
            // element relations whose parent index is used by a box.
            if (!templateMode) {
                for (ChildAssetRel childRel : documentAssetRef.getAsset().struct().getChildAssetRelIter()) {
                    final AssetTyping.AssetRelType type = childRel.getType();
                    if (AssetTyping.AssetRelType.VARIANT != type) {
                        final long childId = childRel.getChildAsset();
                        // childIds.add returns false for a repeated id, so each id is queued at
                        // most once; mapped ids are kept but not reloaded.
                        if (childIds.add(childId) && !childAssets.containsKey(childId)) {
                            loadKeys.add(new AssetCacheKey(childId, 0, 0));
                        }
                    }
                }
                for (ChildAssetElementRel childElemRel : documentAssetRef.getAsset().struct()
                        .getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                    final long collectionId = childElemRel.getChildCollectionId();
                    if (collectionId > 0) {
                        if (childIds.add(collectionId) && !childAssets.containsKey(collectionId)) {
                            loadKeys.add(new AssetCacheKey(collectionId, 0, 0));
                        }
                    }
                }
            } else {
                // Box element indexes select which element relations count; boxes with index -1
                // have no element and are ignored.
                final Set<Integer> elementIndexSet = new HashSet<Integer>();
                for (Box box : document.getBoxes()) {
                    final int elementIndex = box.getAssetElementIndex();
                    if (elementIndex != -1) {
                        elementIndexSet.add(elementIndex);
                    }
                }
                for (ChildAssetElementRel childElementRel : documentAssetRef.getAsset().struct()
                        .getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                    if (elementIndexSet.contains(childElementRel.getParentIdx())) {
                        final long childId = childElementRel.getChildAsset();
                        if (childIds.add(childId) && !childAssets.containsKey(childId)) {
                            loadKeys.add(new AssetCacheKey(childId, 0, 0));
                        }
                    }
                }
            }

            for (DocumentComponent component : document.getComponents()) {
                // Components in state 1 bring the asset id of their element stub, which must be
                // neither -1 nor the document's own id.
                if (component.hasState(1)) {
                    final long childId = component.getAssetElementStub().getAssetId();
                    assert childId != -1 : "no asset id stored in new component "+component; //$NON-NLS-1$
                    assert childId != documentAssetRef.getId() : "wrong asset id stored in new component" + component; //$NON-NLS-1$
                    if (childIds.add(childId) && !childAssets.containsKey(childId)) {
                        loadKeys.add(new AssetCacheKey(childId, 0, 0));
                    }
                }
                // Placed boxes in state 1 or 10 bring their placed asset and, when above 0, their
                // collection.
                if (component.isBox()) {
                    final Box box = (Box)component;
                    final Placement placement = box.getPlacement();
                    if (placement != null) {
                        if (!placement.canAccess()) {
                            // only refresh accessible assets!
                            final long childId = placement.getAssetRef().getId();
                            // Removes an equal key queued by an earlier relation or component; the
                            // id stays in childIds, so an already-mapped ref for it is kept.
                            loadKeys.remove(new AssetCacheKey(childId, 0, 0));
                        } else if (box.hasState(1) || box.hasState(10)) {
                            final long childId = placement.getAssetRef().getId();
                            if (childIds.add(childId) && !childAssets.containsKey(childId)) {
                                loadKeys.add(new AssetCacheKey(childId, 0, 0));
                            }
                            if (placement.getCollectionId() > 0) {
                                if (childIds.add(placement.getCollectionId())  && !childAssets.containsKey(placement.getCollectionId())) {
                                    loadKeys.add(new AssetCacheKey(placement.getCollectionId(), 0, 0));
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!loadKeys.isEmpty()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("loading child assets: "+loadKeys);
            }
            // Permission filtering may drop loaded assets; their ids stay needed but get no entry
            // in the map.
            final AssetRef[] tempAssets =
                    AssetPermissionManager.filter(LoadAssetsAction.loadAssetsByKeys(action, loadKeys));
            // Outside template mode each loaded ref is registered with this model as owner, and
            // the registered instance is kept.
            for (AssetRef tempAssetRef : tempAssets) {
                if (!templateMode) {
                    registeredChildAssetsCopy.add(tempAssetRef.register(this, false));
                } else {
                    registeredChildAssetsCopy.add(tempAssetRef);
                }
           }
        }

        // Map contents are replaced in one synchronized step, so readers never see it half
        // rebuilt.
        synchronized (this.childAssets) {
            this.childAssets.clear();
            for (AssetRef assetRef : registeredChildAssetsCopy) {
                if (childIds.contains(assetRef.getId())) {
                    this.childAssets.put(assetRef.getId(), assetRef);
                } else {
                    // Refs no longer needed are unregistered outside template mode, as only then
                    // were they registered.
                    if (!templateMode) {
                        assetRef.unregister(this);
                    }
                }
            }
        }
    }

    /**
     * Copies entries into the caller's map under the monitor; existing entries in the result map
     * are kept or overwritten, not cleared.
     */
    public void getAllChildAssets(Map<Long, AssetRef> result) {
        synchronized (this.childAssets) {
            result.putAll(this.childAssets);
        }
    }

    /**
     * Returns the ref stored for that id after the call, which may be the one already there rather
     * than the argument.
     */
    public AssetRef addChildAsset(AssetRef assetRef) {
        synchronized (this.childAssets) {
            return addChildAssetInternal(assetRef);
        }
    }

    public void addChildAssets(AssetRef[] assetRefs) {
        synchronized (this.childAssets) {
            for (AssetRef childAssetRef : assetRefs) {
                // Null entries are skipped, so arrays with gaps are accepted.
                if (childAssetRef == null) {
                    continue;
                }
                addChildAssetInternal(childAssetRef);
            }
        }
    }

    /**
     * Caller must synchronize on childAssets.
     */
    private AssetRef addChildAssetInternal(final AssetRef assetRef) {
        // The caller must synchronize on childAssets.
        AssetRef registeredAssetRef = this.childAssets.get(assetRef.getId());

        // A ref is registered when none is stored for its id, or when its version differs and is
        // not 0: stored version 3 with incoming 4 replaces the entry, incoming 0 keeps version 3.
        final boolean mustRegister = registeredAssetRef == null
                || registeredAssetRef.getCurrversion() != assetRef.getCurrversion() &&
                        assetRef.getCurrversion() != 0;

        if (mustRegister) {
            // Outside template mode the ref returned by registering is stored, not the argument
            // itself.
            registeredAssetRef = (!templateMode) ? assetRef.register(this, false) : assetRef;
            this.childAssets.put(registeredAssetRef.getId(), registeredAssetRef);
        }
        return registeredAssetRef;
    }

    @Override
    public String toString() {
        return "LayoutEditorModel["+ this.documentAssetRef.getId() + "]";
    }

    public void addListener(LayoutEditorService.ModelListener listener) {
        this.listeners.addListener(listener);
    }

    public void removeListener(LayoutEditorService.ModelListener listener) {
        this.listeners.removeListener(listener);
    }

    /**
     * Listeners are called on the event thread through the application; any failure, including one
     * thrown by a listener, is logged as a warning and not rethrown.
     */
    public void fireModelChanged(final boolean isFullRefresh) {
        try {
            AbstractApplication.getInstance().invokeOnEDT(new Task<Void>() {
                @Override
                public Void run() throws Exception {
                    for (LayoutEditorService.ModelListener listener : listeners) {
                        listener.modelChanged(isFullRefresh);
                    }
                    return null;
                }
            });
        } catch (Throwable e) {
            logger.log(Level.WARNING, "fireModelChanged", e);
        }
    }


    /**
     * Locks for up to 60 seconds, initializing if needed, and unlocks with events, so a deferred
     * refresh may run and modelChanged may fire on the way out.
     */
    public List<AssetRef> queryChildAssets(Action action, OrderDef[] orderDef)
            throws InterruptedException {

        this.lockModel(action, 60000);
        try {
            return executeAssetQueryInternal(orderDef);
        } finally {
            this.unlockModel(action, true);
        }
    }

    /**
     * Needed ids are the placed asset of every placed box, its collection id when not -1, and each
     * child relation other than actual and variant. Only ids with a ref in the child map produce a
     * result, as a temporary copy of that ref. Without an order definition the order follows the
     * hash set.
     */
    private List<AssetRef> executeAssetQueryInternal(OrderDef[] orderDef) {
        final Document document = getDocument();
        final Set<Long> requiredChildIds = new HashSet<Long>();
        final Set<Long> collectionIds = new HashSet<Long>();
        for (Box box : document.getBoxes()) {
            if (!box.hasPlacement()) {
                continue;
            }
            final Placement placement = box.getPlacement();
            if (placement != null) {
                if (placement.getCollectionId() != -1) {
                    requiredChildIds.add(placement.getCollectionId());
                    collectionIds.add(placement.getCollectionId());
                }
                requiredChildIds.add(placement.getAssetRef().getId());
            }
        }
        for (ChildAssetRel rel : document.getDocumentAsset().struct().getChildAssetRelIter()) {
            final AssetTyping.AssetRelType type = rel.getType();
            if (type == AssetTyping.AssetRelType.ACTUAL || type == AssetTyping.AssetRelType.VARIANT) {
                continue;
            }
            requiredChildIds.add(rel.getChildAsset());
        }
        final Map<Long, AssetRef> childAssets = new HashMap<Long, AssetRef>();
        this.getAllChildAssets(childAssets);

        // get all affected layout children:

        final ArrayList<AssetRef> resultAssetRefs = new ArrayList<AssetRef>(requiredChildIds.size());
        for (Long assetId : requiredChildIds) {
            final AssetRef assetRef = childAssets.get(assetId);
            if (assetRef != null) {
                // Callers receive temporary refs instead of the model's registered refs.
                resultAssetRefs.add(assetRef.createTempAssetRef());
            }
        }

        if (orderDef != null) {
            Collections.sort(resultAssetRefs, new AssetComparator(orderDef));
        }
        return resultAssetRefs;
    }

    /**
     * Same locking as queryChildAssets.
     */
    public List<AssetRef> executeCheckedOutQuery(Action action, OrderDef[] orderDef)
            throws InterruptedException {

        this.lockModel(action, 60000);
        try {
            return executeCheckedOutQueryInternal(orderDef);
        } finally {
            this.unlockModel(action, true);
        }
    }

    /**
     * Differs from the child asset query in that a placed box contributes its collection id when
     * that is above 0 and its asset id only otherwise, never both.
     */
    private List<AssetRef> executeCheckedOutQueryInternal(OrderDef[] orderDef) {
        final Document document = getDocument();
        final Set<Long> resultIds = new HashSet<Long>();
        for (Box box : document.getBoxes()) {
            if (!box.hasPlacement()) {
                continue;
            }
            final Placement placement = box.getPlacement();
            if (placement != null) {
                if (placement.getCollectionId() > 0) {
                    resultIds.add(placement.getCollectionId());
                } else {
                    resultIds.add(placement.getAssetRef().getId());
                }
            }
        }
        for (ChildAssetRel rel : document.getDocumentAsset().struct().getChildAssetRelIter()) {
            final AssetTyping.AssetRelType type = rel.getType();
            if (type == AssetTyping.AssetRelType.ACTUAL || type == AssetTyping.AssetRelType.VARIANT) {
                continue;
            }
            resultIds.add(rel.getChildAsset());
        }
        final Map<Long, AssetRef> childAssets = new HashMap<Long, AssetRef>();
        this.getAllChildAssets(childAssets);

        // get all affected layout children:

        final ArrayList<AssetRef> resultAssetRefs = new ArrayList<AssetRef>(resultIds.size());
        for (Long assetId : resultIds) {
            final AssetRef assetRef = childAssets.get(assetId);
            if (assetRef != null) {
                resultAssetRefs.add(assetRef.createTempAssetRef());
            }
        }

        if (orderDef != null) {
            Collections.sort(resultAssetRefs, new AssetComparator(orderDef));
        }
        return resultAssetRefs;
    }

    /**
     * Definition of a sort order.
     */
    public static final class OrderDef {
        /**
         * Key looked up in each asset's XML by the comparators.
         */
        public final String sourceKey;
        public final boolean ascending;
        public OrderDef(String sourceKey, boolean ascending) {
            this.sourceKey = sourceKey;
            this.ascending = ascending;
        }
        /**
         * Reads each sortorders.order element: attribute by is the key and ascending defaults to
         * true. Returns null for null XML or no order elements, which callers treat as unsorted.
         */
        public static OrderDef[] getQueryOrderDef(AXml queryParametersXml) {
            if (queryParametersXml == null) {
                return null;
            }
            final int n = queryParametersXml.count("sortorders.order");
            if (n == 0) {
                return null;
            }
            // Sized from the element count, then filled by walking the same path with findNext.
            final OrderDef[] result = new OrderDef[n];
            AXml orderXml = queryParametersXml.find("sortorders.order");
            int i = 0;
            while (orderXml != null) {
                result[i++] = new OrderDef(
                        orderXml.getAttr("by"),
                        orderXml.getAttrBoolean("ascending", true));
                orderXml = orderXml.findNext();
            }
            return result;
        }
    }


    /**
     * Sorts AssetRef instances by the field values defined in OrderDef[].
     */
    public static final class AssetComparator implements Comparator<AssetRef> {
        /**
         * Built from the session locale when the comparator is created, so an application session
         * must exist then.
         */
        private final Collator collator = Collator.getInstance(
                ApplicationSession.getSession().getLocale());
        private final OrderDef[] orderDefs;
        public AssetComparator(OrderDef[] orderDefs) {
            this.orderDefs = orderDefs;
        }
        /**
         * Compares order definitions in turn; the first non-zero result decides and is negated for
         * descending order. With name ascending then date descending, equal names fall through to
         * a reversed date comparison.
         */
        @Override
        public int compare(AssetRef assetRef1, AssetRef assetRef2) {
            final AXml xml1 = assetRef1.getAsset().xml();
            final AXml xml2 = assetRef2.getAsset().xml();
            for (OrderDef order : orderDefs) {
                final int result = compareAssetXmls(order, xml1, xml2);
                if (result != 0) {
                    return order.ascending ? result : -result;
                }
            }
            return 0;
        }
        /**
         * A missing value sorts before a present one when ascending; two missing values are equal,
         * so the next order definition decides.
         */
        private int compareAssetXmls(OrderDef order, final AXml xml1, final AXml xml2) {
            String value1 = xml1.get(order.sourceKey);
            String value2 = xml2.get(order.sourceKey);
            if (value1 == null) {
                return (value2 == null) ? 0 : -1;
            }
            if (value2 == null) {
                return 1;
            }
            return this.collator.compare(value1, value2);
        }
    }

    /**
     * Sorts AXml instances by the field values defined in OrderDef[].
     */
    public static final class AssetXMLComparator implements Comparator<AXml> {
        /**
         * Same rules as AssetComparator, applied to XML values directly instead of through an
         * asset ref.
         */
        private final Collator collator = Collator.getInstance(
                ApplicationSession.getSession().getLocale());
        private final OrderDef[] orderDefs;
        public AssetXMLComparator(OrderDef[] orderDefs) {
            this.orderDefs = orderDefs;
        }
        @Override
        public int compare(AXml xml1, AXml xml2) {
            for (OrderDef order : orderDefs) {
                final String value1 = xml1.get(order.sourceKey);
                final String value2 = xml2.get(order.sourceKey);
                int result;
                // A missing value sorts first when ascending, last when descending.
                if (value1 == null) {
                    result = (value2 == null) ? 0 : -1;
                } else if (value2 == null) {
                    result = 1;
                } else {
                    result = this.collator.compare(value1, value2);
                }
                if (result != 0) {
                    return order.ascending ? result : -result;
                }
            }
            return 0;
        }
    }

    /**
     * Delegates loading to the layout support, which is null after dispose.
     */
    public CollectionAsset getCollection(Action action, AssetRef assetRef) throws Exception {
        return layoutSupport.loadCollectionAsset(action, assetRef);
    }

    /**
     * Creates a new validator bound to this model on every call.
     */
    public LayoutEditorDocumentValidator getDocumentValidator() {
        return new LayoutEditorDocumentValidator(this);
    }
}
