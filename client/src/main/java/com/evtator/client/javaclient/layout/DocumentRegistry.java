/*
 * Keeps the list of checked out document assets, with at most one entry per document uid and per
 * asset id, and keeps it in step with the layout application and the asset manager. Entries arrive
 * three ways: registerDocumentAsset for a single document, rebuildFromDocList when validate finds
 * the list out of date, and selectionChanged, which loads a selected document's asset inside an
 * Action. The asset manager's changed and removed events drop entries whose assets are gone or no
 * longer checked out. Entry changes run under the registry's monitor and reset the cached
 * read-only snapshot, so getEntries builds a fresh copy on its next call. Each entry also keeps a
 * bounded history of deleted element relations that can be searched later.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.javaclient.layout.events.SelectionChangeEvent;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A registry of the checked out document assets that are open in the layout application,
 * mapping each document uid to its registered asset.
 */
public final class DocumentRegistry implements AssetOwner, AssetEventListener {

    private final static Logger logger = Logger.getLogger(DocumentRegistry.class.getName());

    /**
     * Pairs a document uid with its registered asset reference and records element relations
     * deleted from that document, so findDeletedElementRelation can look up a matching earlier
     * one.
     */
    public static final class RegistryEntry {

        public final String documentUid;
        public final AssetRef assetRef;

        /**
         * Ordered oldest first: relations are appended at the end, and lookups walk backwards so
         * the newest match wins.
         */
        private final List<ChildAssetElementRel> deletedElementRelations = new ArrayList<ChildAssetElementRel>();

        RegistryEntry(String documentUid, AssetRef assetRef) {
            this.documentUid = documentUid;
            this.assetRef = assetRef;
        }

        @Override
        public String toString() {
            return this.documentUid + ":" + this.assetRef;
        }

        /**
         * Stores a transient clone of a relation that is not new, after dropping any stored
         * relation that matches it exactly, parent index included, so each match is held once. New
         * relations are not stored. The cap trims one element per call: from 2000 entries an add
         * gives 2001, and each later call removes the oldest before adding, so the list holds at
         * most 2001.
         */
        public void addDeletedElementRelation(ChildAssetElementRel childRel) {
            synchronized (deletedElementRelations) {
                if (deletedElementRelations.size() > 2000) {
                    // Remove the oldest entry to limit the size.
                    deletedElementRelations.remove(0);
                }
                if (childRel.isNew() == false) {
                    // remove old entries
                    Iterator<ChildAssetElementRel> iter = deletedElementRelations.iterator();
                    while (iter.hasNext()) {
                        ChildAssetElementRel otherElemRel = iter.next();
                        if (isEqualElementRels(this.assetRef, childRel, otherElemRel, true)) {
                            iter.remove();
                        }
                    }
                    childRel = (ChildAssetElementRel) (Object) childRel.cloneAndMakeTransient(true);
                    deletedElementRelations.add(childRel);
                }
            }
        }

        /**
         * Find the most recently deleted matching relation and return it, or <code>null</code>
         * if not found.
         * @param placeTargetOpt optional place target; if it is a box, only relations with the box uid are considered
         */
        public ChildAssetElementRel findDeletedElementRelation(PlaceTarget placeTargetOpt,
                ChildAssetElementRel elemRel) {
            // The box-restricted search applies only when a place target is given, the relation
            // has an external id and its parent is this document. If the target is a box and no
            // stored relation with the box uid matches, null is returned without trying the
            // unrestricted search below.
            if (placeTargetOpt != null && elemRel.getIdExtern() != null
                    && elemRel.getParentAsset() == this.assetRef.getId()) {
                LayoutElementBox box = placeTargetOpt.saveCast(LayoutElementBox.class);
                if (box != null) {
                    String boxUid = box.getUid();
                    ListIterator<ChildAssetElementRel> iter = deletedElementRelations.listIterator(deletedElementRelations.size());
                    while (iter.hasPrevious()) {
                        ChildAssetElementRel otherElemRel = iter.previous();
                        if (boxUid.equals(otherElemRel.getIdExtern())) {
                            if (isEqualElementRels(this.assetRef, elemRel, otherElemRel, false)) {
                                return otherElemRel;
                            }
                        }
                    }
                    return null;
                }
            }
            ListIterator<ChildAssetElementRel> iter = deletedElementRelations.listIterator(deletedElementRelations.size());
            while (iter.hasPrevious()) {
                ChildAssetElementRel otherElemRel = iter.previous();
                if (isEqualElementRels(this.assetRef, elemRel, otherElemRel, false)) {
                    return otherElemRel;
                }
            }
            return null;
        }

        /**
         * Relations match when parent asset, child asset and child index agree. With equal parent
         * indexes they always match, and with strictParentCheck a different parent index means no
         * match. Otherwise a different parent index is accepted only when the parent is the
         * document asset itself, the document is not a text asset, and both parent indexes resolve
         * to ACTUAL elements whose own parent index is not -1.
         */
        private static boolean isEqualElementRels(AssetRef documentAsset, ChildAssetElementRel newRel,
                ChildAssetElementRel oldRel, boolean strictParentCheck) {
            if (newRel.getParentAsset() == oldRel.getParentAsset()
                    && newRel.getChildAsset() == oldRel.getChildAsset()
                    && newRel.getChildIdx() == oldRel.getChildIdx()) {
                if (newRel.getParentIdx() == oldRel.getParentIdx()) {
                    return true;
                }
                if (strictParentCheck) {
                    return false;
                }
                // the parent index can only be different if it's a link
                boolean isTextOrInsideAsset = newRel.getParentAsset() != documentAsset.getId()
                        || LayoutSupport.isTextAsset(documentAsset);
                if (isTextOrInsideAsset) {
                    return false;
                }
                // if it's a link, the old and new element must have linked parents
                AssetElement parentElement1 = documentAsset.struct().getAssetElementByIndex(
                        AssetTyping.AssetRelType.ACTUAL, newRel.getParentIdx());
                AssetElement parentElement2 = documentAsset.struct().getAssetElementByIndex(
                        AssetTyping.AssetRelType.ACTUAL, oldRel.getParentIdx());
                if (parentElement1 == null || parentElement2 == null) {
                    return false;
                }
                if (parentElement1.getParentIdx() == -1 || parentElement2.getParentIdx() == -1) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    private final LayoutApplication layoutApplication;

    /**
     * Guarded by this registry's monitor; every mutation sets readonlySnapshot to null.
     */
    private final List<RegistryEntry> entries;
    /**
     * Cached unmodifiable copy of entries handed out by getEntries; null means it must be rebuilt.
     */
    private List<RegistryEntry> readonlySnapshot;


    /**
     * Listens to the asset manager from construction on, so assetsChanged and assetsRemoved can
     * arrive before any document is registered; dispose removes the listener again.
     */
    DocumentRegistry(LayoutApplication layoutApplication) {
        this.entries = new ArrayList<RegistryEntry>();
        this.layoutApplication = layoutApplication;
        this.layoutApplication.getAssetManager().addListener(this);
    }

    /**
     * Removes the listener before clearing and releasing all asset registrations owned by this
     * registry.
     */
    void dispose() {
        this.layoutApplication.getAssetManager().removeListener(this);
        this.clear();
    }

    public synchronized int size() {
        return this.entries.size();
    }

    /** Get a readonly snapshot. */
    synchronized List<RegistryEntry> getEntries() {
        // The snapshot is a copy, so callers can iterate it while the registry changes; the same
        // list object is returned until the next mutation.
        if (this.readonlySnapshot == null) {
            this.readonlySnapshot = Collections.unmodifiableList(new ArrayList<RegistryEntry>(this.entries));
        }
        return this.readonlySnapshot;
    }

    public synchronized RegistryEntry getEntryByUid(String documentUid) {
        return iGetByUid(documentUid);
    }

    synchronized RegistryEntry getEntryByAssetId(long assetId) {
        return iGetByAssetId(assetId);
    }

    /**
     * Linear search returning the first entry with the uid, or null; callers must hold the
     * monitor.
     */
    private RegistryEntry iGetByUid(String uid) {
        for (RegistryEntry entry : this.entries) {
            if (entry.documentUid.equals(uid)) {
                return entry;
            }
        }
        return null;
    }

    private RegistryEntry iGetByAssetId(long id) {
        for (RegistryEntry entry : this.entries) {
            if (entry.assetRef.getId() == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Releases all asset registrations owned by this registry in one call instead of per entry,
     * then empties the list and drops the snapshot.
     */
    synchronized void clear() {
        logger.info("unregister all document assets");
        AssetRegistry.unregisterAllAssetsOf(this);
        this.entries.clear();
        this.readonlySnapshot = null;
    }

    /**
     * Register a document asset. Only the currversion==-2 can be registered.
     */
    synchronized void registerDocumentAsset(String documentUid, AssetRef assetRef) {
        if (assetRef.getCurrversion() != -2) {
            throw new IllegalStateException("Only the checked out version can be registered: " + assetRef);
        }
        RegistryEntry entry1 = iGetByUid(documentUid);
        RegistryEntry entry2 = iGetByAssetId(assetRef.getId());
        // Only logs; the mismatch is resolved by the removals below.
        if (entry1 == null || entry1 != entry2) {
            // have invalid registration, these entries will be replaced following
            if (entry1 != null) {
                logger.info("Document "+documentUid+", "+assetRef
                    + " is already registered for assetId "+entry1.assetRef.getId());
            }
            if (entry2 != null) {
                logger.info("Document "+documentUid+", "+assetRef
                    + " is already registered with uid "+entry2.documentUid);
            }
        }
        if (entry1 != null) {
            this.entries.remove(entry1);
        }
        // Skipped when both lookups found the same entry, which the first removal already took
        // out.
        if (entry2 != null && entry2 != entry1) {
            this.entries.remove(entry2);
        }
        // The stored reference is the one returned by ensureRegistered, not the argument.
        assetRef = assetRef.ensureRegistered(this, true);
        this.entries.add(new RegistryEntry(documentUid, assetRef));
        this.readonlySnapshot = null;
    }

    /**
     * Loads the checked out copies of listed documents that have a local info file and replaces
     * all entries with them. docUids and loadKeys are filled in parallel and the result array is
     * read by the same index, so the uid at position i is paired with the asset loaded for key i.
     * Loading runs outside the monitor; only the clear and refill hold it. If no listed document
     * qualifies it returns without clearing, leaving the existing entries in place.
     */
    void rebuildFromDocList(LayoutMessage message, String docListXmlKey)
            throws UserCancelledException, Exception
    {
        Action action = this.layoutApplication.getCurrentActionEx().getActiveAction();
        List<AssetCacheKey> loadKeys = new ArrayList<AssetCacheKey>();
        List<String> docUids = new ArrayList<String>();

        // find all document assets
        String dbName = ApplicationSession.getSession().getDatabaseName();
        for (AXml documentXml : message.getOutputXml().findAll(docListXmlKey + ".document")) {
            String uid = documentXml.getAttr("uid");
            long assetId = documentXml.getLong("slug.asset@id", -1L);
            if (uid != null && assetId != -1L) {
                // The temporary asset carries only database name and asset id and is built just to
                // ask whether a local info file exists.
                Asset dummyAsset = AssetFactory.createTempAsset(dbName, assetId, -1, 0).getAsset();
                if (this.layoutApplication.getAssetManager().existsLocalInfoFile(dummyAsset)) {
                    docUids.add(uid);
                    loadKeys.add(new AssetCacheKey(assetId, 0, -2));
                }
            }
        }
        if (loadKeys.isEmpty()) {
            return;
        }

        AssetRef[] assetRefs = LoadAssetsAction.loadAssetsByKeys(action, loadKeys);
        logger.info("register document assets: " + Arrays.toString(assetRefs));

        synchronized (this) {
            this.clear();
            for (int i = 0; i < assetRefs.length; i++) {
                String uid = docUids.get(i);
                AssetRef assetRef = assetRefs[i];
                // Keys that loaded no asset are skipped, so their uids get no entry.
                if (assetRef != null) {
                    assetRef = assetRef.register(this, false);
                    this.entries.add(new RegistryEntry(uid, assetRef));
                    this.readonlySnapshot = null;
                }
            }
        }
    }

    /**
     * Validate the registry against the documents open in the layout application and
     * rebuild it if they differ.
     */
    public void validate(Action action)
            throws UserCancelledException, Exception
    {
        LayoutMessage message = this.layoutApplication.createMessage();
        AXml docListCmdXml = message.appendCmdDocList().getXml();
        String docListKeyPath = docListCmdXml.getKey() + ".documents";
        this.layoutApplication.executeMessage(message);
        
        Map<String, Long> openDocsMap = new HashMap<String, Long>();
        boolean mustRebuild = false;
        synchronized (this) {
            for (AXml documentXml : message.getOutputXml().findAll(docListKeyPath + ".document")) {
                String uid = documentXml.getAttr("uid");
                long assetId = documentXml.getLong("slug.asset@id", -1L);
                // Recorded before the validity check, so documents lacking uid or asset id are in
                // the map too.
                openDocsMap.put(uid, assetId);
                if (uid != null && assetId != -1L) {
                    RegistryEntry entry = this.iGetByAssetId(assetId);
                    if (entry == null) {
                        mustRebuild = true;
                        break;
                    } else {
                        if (entry.documentUid.equals(uid)) {
                            // document already registered and the uid ok
                        } else {
                            if (this.iGetByUid(uid) != null) {
                                // rebuild needed
                                mustRebuild = true;
                                break;
                            } else {
                                int index = this.entries.indexOf(entry);
                                // RegistryEntry fields are final, so a rename replaces the entry
                                // at the same position and keeps its asset reference, but the new
                                // entry starts with an empty deleted-relation history.
                                this.entries.set(index, new RegistryEntry(uid, entry.assetRef));
                                this.readonlySnapshot = null;
                            }
                        }
                    }
                }
            }
            // When the first loop broke early the map is incomplete, but then this check is
            // skipped because a rebuild is already due.
            if (!mustRebuild) {
                for (RegistryEntry entry : this.entries) {
                    // Example: an entry (u1, 5) where the reply lists u1 with asset 6, or no u1 at
                    // all, forces a rebuild.
                    Long assetId = openDocsMap.get(entry.documentUid);
                    if (assetId == null || !assetId.equals(entry.assetRef.getId())) {
                        mustRebuild = true;
                        break;
                    }
                }
            }
        }
        if (mustRebuild) {
            logger.info("must rebuild document registry");
            this.rebuildFromDocList(message, docListKeyPath);
        }
    }

    /**
     * Removes only the first entry with that uid and releases its asset registration; an unknown
     * uid changes nothing.
     */
    synchronized void documentClosed(String documentUid) {
        Iterator<RegistryEntry> iter = this.entries.iterator();
        while (iter.hasNext()) {
            RegistryEntry entry = iter.next();
            if (entry.documentUid.equals(documentUid)) {
                logger.info("unregister document asset " + entry.assetRef);
                entry.assetRef.unregister(this);
                iter.remove();
                this.readonlySnapshot = null;
                return;
            }
        }
    }

    /**
     * Add and if necessary load the selected document asset in a lazy way. Does not validate.
     */
    synchronized void selectionChanged(SelectionChangeEvent event) {
        // Returns early when the event has no uid or asset id, or when the uid's entry already
        // holds that asset. Otherwise loading version -2 and registering it happen inside an
        // Action handed to ActionManager, and registration happens only if a local info file
        // exists for the loaded asset.
        final String uid = event.getDocumentUid();
        final long assetId = event.getDocumentAssetId();
        if (uid == null || assetId == -1) {
            return;
        }
        RegistryEntry entry = this.getEntryByUid(uid);
        if (entry != null && entry.assetRef.getId() == assetId) {
            return;
        }
        Action action = new Action() {
            protected void execute() throws UserCancelledException, Throwable {
                AssetRef assetRef = LoadAssetsAction.loadAssetCurrVersion(this, assetId, -2);
                if (assetRef != null && layoutApplication.getAssetManager().existsLocalInfoFile(assetRef.getAsset())) {
                    registerDocumentAsset(uid, assetRef);
                }
            }
        };
        ActionManager.execute(action);
    }

    @Override
    public String toString() {
        return "DocumentRegistry#" + this.hashCode();
    }

    /**
     * Ignored: entries change only on changed and removed events.
     */
    @Override
    public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
    }

    @Override
    public void assetsNew(AssetRef[] assetRefs) {
    }

    /**
     * Drops an entry when a reported asset has its id, is version -2 or 0 and is no longer checked
     * out, and releases its registration; the inner loop ends once the entry is removed.
     */
    @Override
    public void assetsChanged(AssetRef[] assetRefs) {
        synchronized (this) {
            Iterator<RegistryEntry> iter = this.entries.iterator();
            while (iter.hasNext()) {
                RegistryEntry entry = iter.next();
                for (AssetRef asset : assetRefs) {
                    if (asset.getId() == entry.assetRef.getId()
                            && (asset.getCurrversion() == -2 || asset.getCurrversion() == 0)
                            && asset.getAsset().isCheckedout() == false) {
                        entry.assetRef.unregister(this);
                        iter.remove();
                        this.readonlySnapshot = null;
                        // there is no reason to check other assets
                        break;
                    }
                }
            }
        }
    }

    /**
     * Matching is delegated to AssetUtil.containsSameAssetRef; each matching entry is removed and
     * its registration released.
     */
    @Override
    public void assetsRemoved(AssetRef[] assetRefs) {
        synchronized (this) {
            Iterator<RegistryEntry> iter = this.entries.iterator();
            while (iter.hasNext()) {
                RegistryEntry entry = iter.next();
                if (AssetUtil.containsSameAssetRef(assetRefs, entry.assetRef)) {
                    entry.assetRef.unregister(this);
                    iter.remove();
                    this.readonlySnapshot = null;
                }
            }
        }
    }

}
