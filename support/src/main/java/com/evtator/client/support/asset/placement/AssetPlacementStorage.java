/*
 * Represents one storage item of one asset by holding live references to the asset, one of its
 * asset elements and the storage item. From these it answers placement queries: mimetype, display
 * name, dialog slots, whether a target box accepts it, equality and a placement key. It can also
 * materialise the stored content as a file and produce a layout command that places it.
 * makeTempAssetRef and replaceAssetRef swap the asset reference and look up the element and
 * storage again in the new asset's structure, by element type, index and storage key, so all three
 * fields always come from one structure. toAssetPlacementStorageRef converts to the lighter form,
 * which keeps only the identifying values.
 */
package com.evtator.client.support.asset.placement;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.StorageItemUtil;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.layout.commands.LayoutCommandPlace;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Representation of a given asset and one of its storage items.
 */
public class AssetPlacementStorage implements AssetPlacement {

    /**
     * Asset whose structure assetElement and storage were resolved from; it is only ever
     * reassigned together with those two fields.
     */
    private AssetRef assetRef;

    private AssetElement assetElement;

    private StorageItem storage;

    /**
     * Opaque caller-supplied object that is only stored and returned; a clone shares the same
     * instance.
     */
    private Object adornment;

    //
    // Construct/Clone...
    //

    /**
     * For internal use only!
     */
    AssetPlacementStorage(
            final AssetRef assetRef,
            final AssetElement assetElement,
            final StorageItem storage) {

        // All three references are required because the other methods dereference them without
        // further null checks.
        Check.notNull(assetRef, "AssetPlacementStorage: no assetRef given");
        Check.notNull(assetElement, "AssetPlacementStorage: no assetElement given: {0}", assetRef);
        Check.notNull(storage, "AssetPlacementStorage: no storage given: {0}", assetRef);

        this.assetRef = assetRef;
        this.assetElement = assetElement;
        this.storage = storage;
    }

    /**
     * For internal use only!
     */
    AssetPlacementStorage(
            final AssetRef assetRef) {

        Check.notNull(assetRef, "AssetPlacementStorage: no assetRef given");

        this.assetRef = assetRef;
        // Selects the storage item keyed "master" and then takes the element from that item
        // itself, so element and storage cannot disagree.
        this.storage = assetRef.getAsset().struct().getStorageItemEx("master");
        this.assetElement = storage.getElementEx();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public AssetPlacementStorage clone() {
        try {
            // This is a shallow copy, so the clone shares the asset, element, storage and
            // adornment objects. Later reassignment of fields in one copy, as makeTempAssetRef
            // does, does not affect the other.
            return (AssetPlacementStorage)super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Cannot happen
            throw new IllegalStateException(e);
        }
    }

    //
    // Access asset & storage
    //

    @Override
    public AssetRef getAssetRef() {
        return this.assetRef;
    }//getAssetRef

    @Override
    public AssetRef makeTempAssetRef() {
        // Inside an action context the asset is added to the transaction, and whatever reference
        // that returns is used. Outside one, a registered asset gets a temp reference and an
        // unregistered one is kept as it is.
        AssetRef tempAssetRef = this.assetRef;
        final Action.ActionContext ctx = Action.ActionContext.currentContext();
        if (ctx != null) {
            tempAssetRef = ctx.addTransactionAsset(this.assetRef);
        }
        else if (this.assetRef.isRegistered()) {
            tempAssetRef = this.assetRef.createTempAssetRef();
        }

        // Only when the reference actually changed are the element and storage looked up again in
        // the new structure, so they stop pointing into the old asset's structure.
        if (this.assetRef != tempAssetRef) {
            final AssetElement newElement = tempAssetRef.struct().getAssetElementByIndexEx(
                    this.assetElement.getType(), this.assetElement.getIdx());
            // Both lookups use the old element's type and index and run before any field is
            // assigned, so if either lookup throws, the object is left unchanged.
            final StorageItem newStorage = tempAssetRef.struct().getStorageItemEx(this.storage.getKey(), this.assetElement.getIdx());
            this.assetRef = tempAssetRef;
            this.assetElement = newElement;
            this.storage = newStorage;
        }
        return tempAssetRef;
    }

    @Override
    public void replaceAssetRef(final AssetRef newAssetRef) {
        // The early return needs the same asset reference and also the very same element and
        // storage instances, compared by identity, that the structure returns now. If the same
        // reference's structure yields different objects, the fields are still refreshed.
        if ((this.assetRef == newAssetRef) &&
                (this.storage == newAssetRef.struct().getStorageItem(this.storage.getKey(), this.assetElement.getIdx())) &&
                (this.assetElement == newAssetRef.struct().getAssetElementByIndex(
                        this.assetElement.getType(), this.assetElement.getIdx()))) {
            // ok
            return;
        }

        // Same re-resolution as in makeTempAssetRef: element by type and index, storage by key and
        // index, with both looked up before the fields are overwritten.
        final AssetElement newElement = newAssetRef.struct().getAssetElementByIndexEx(
                this.assetElement.getType(), this.assetElement.getIdx());
        final StorageItem newStorage = newAssetRef.struct().getStorageItemEx(this.storage.getKey(), this.assetElement.getIdx());
        this.assetRef = newAssetRef;
        this.assetElement = newElement;
        this.storage = newStorage;
    }//replaceAssetRef

    @Override
    public AssetElement getAssetElement() {
        return this.assetElement;
    }//getAssetElement

    @Override
    public StorageItem getStorage() {
        return this.storage;
    }//getStorage

    @Override
    public int getElementIndex() {
        return this.assetElement.getIdx();
    }//getElementIndex

    @Override
    public String getStorageKey() {
        return this.storage.getKey();
    }//getStorageKey

    @Override
    public boolean hasPlacedMetadata() {
        // A plain storage placement never carries placed metadata.
        return false;
    }//hasPlacedMetadata

    @Override
    public void setAdornment(final Object adornment) {
        this.adornment = adornment;
    }//setAdornment

    @Override
    public Object getAdornment() {
        return this.adornment;
    }//getAdornment

    @Override
    public String getMimetype() {
        return this.storage.getMimetype();
    }//getMimetype

    @Override
    public String toString() {
        return this.assetRef + " [idx=" + getElementIndex() + ", storage-key=" + getStorageKey() + ", mimetype=" + getMimetype() + "]";
    }//toString

    /**
     * Return asset display name with suffix for sequence element, mimetype and storage key.
     */
    @Override
    public String getDisplayName() {
        final StringBuilder buf = new StringBuilder();
        buf.append(getAssetRef().getName());
        // A suffix is added only when the element is part of a sequence, meaning it has a
        // successor (next index other than -1) or a predecessor. For example, asset "Report" at
        // sequence index 2 with the master storage renders as "Report (2) [name]".
        if ((this.assetElement.getNextIdx() != -1) || (this.assetElement.struct().getPreviousInSequence() != null)) {
            buf.append(" (").append(this.assetElement.struct().getSequenceIndex()).append(")");
        }
        buf.append(" [");
        // The mimetype is looked up in the session's cached tables to get its display name; when
        // there is no entry, the raw mimetype string is shown instead.
        final Mimetype mimetype = ApplicationSession.getSession().getCachedTablesEx()
                .getEntry(Mimetype.newPk(this.storage.getMimetype()));
        final String mimetypeString;
        if (mimetype == null) {
            mimetypeString = this.storage.getMimetype();
        } else {
            mimetypeString = mimetype.getName();
        }
        buf.append(mimetypeString);
        // The "master" storage gets no key description; any other key is appended after a comma,
        // e.g. "[name, description]".
        if (!this.storage.getKey().equals("master")) {
            buf.append(", ");
            buf.append(StorageItemUtil.getKeyDescription(this.storage));
        }
        buf.append("]");
        return buf.toString();
    }//getDisplayName

    @Override
    public Map<String, AXml[]> getDialogSlots() {
        return getDialogSlots(this);
    }//getDialogSlots

    /**
     * Static so that AssetPlacementStorageRef can reuse it, whose element or storage lookups may
     * return null. The result has at most two entries, "asset_element" and "storage_item", each a
     * one-item array holding a deep mutable copy of the model XML, and is empty when both are
     * null.
     */
    public static Map<String, AXml[]> getDialogSlots(final AssetPlacement assetPlacement) {

        final Map<String, AXml[]> result = new HashMap<String, AXml[]>();

        int sequenceIndex = 0;

        // Handle asset_element
        final AssetElement assetElement = assetPlacement.getAssetElement();
        if (assetElement != null) {
            // The sequence index is stamped on both copies as corpus:seq_idx. When the element is
            // null it stays 0, so a lone storage slot gets seq_idx 0.
            sequenceIndex = assetElement.struct().getSequenceIndex();

            final AXml xml = assetElement.xml().cloneMutableDeep();

            // set attribute 'corpus:seq_idx'
            xml.setAttr("corpus:seq_idx", sequenceIndex);

            // Add custom slot
            result.put("asset_element", new AXml[] {xml});
        }

        // Handle storage_item
        final StorageItem storage = assetPlacement.getStorage();
        if (storage != null) {
            final AXml xml = storage.xml().cloneMutableDeep();

            // set attribute 'corpus:seq_idx'
            xml.setAttr("corpus:seq_idx", sequenceIndex);

            // Add custom slot
            result.put("storage_item", new AXml[] {xml});
        }

        return result;
    }//getDialogSlots

    @Override
    public boolean isApplicable(final BoxInterface targetBox, final ValidationPolicy policy) {
        // Content and attribute boxes accept only "text/xml". For file boxes, the STRICT policy
        // rejects XML, Excel and Word, and then admits only text mimetypes into text boxes and
        // only non-text into other boxes; any other policy accepts everything. For example,
        // "text/xml" returns true for a content box and false for a file box under STRICT.
        final String mimetype = getMimetype();
        final boolean isXml = "text/xml".equals(mimetype);

        if (targetBox.canPlaceContent() || targetBox.canPlaceAttributes()) {
            return isXml; // Content box
        }

        // Must be a file box
        if (policy == ValidationPolicy.STRICT) {
            // Do not allow embedded document in frame
            if (isXml) {
                return false;
            }

            // Do not embed excel and word documents
            if (LayoutSupport.isMicrosoftExcelMimetype(mimetype) || LayoutSupport.isMicrosoftWordMimetype(mimetype)) {
                return false;
            }

            // Textbox:     only text content can be embedded
            // Other boxes: only non-text content can be embedded
            if (targetBox.isTextBox()) {
                return LayoutSupport.isTextMimetype(mimetype);
            }

            return !LayoutSupport.isTextMimetype(mimetype);
        }

        return true;
    }//isApplicable

    @Override
    public FileBase getContentAsFile(
            final TransformationInput inputParams,
            final boolean useVFS,
            final ChildAssetElementRel actualChildElemRel,
            final VirtualFs.ResolveOption... vfsOptions) throws Exception {

        // With the virtual file system, the storage item is resolved to a local file using the
        // given options and wrapped as a FileBase. Otherwise its content is copied from the server
        // into a temp file under the current thread's action.
        if (useVFS) {
            // get or create virtual file system
            VirtualFs vfs = VFileSystemFactory.getOrCreateVirtualFs();
            Check.notNull(vfs, "Virtual file system not available");

            final File file = vfs.resolveFileForStorage(this.storage, vfsOptions);
            return ClientFileFactory.getInstance().toFileBase(file);
        }

        // copy into temporary file
        final Action action = Action.getCurrentThreadAction();

        return AbstractAssetApplication.copyFromServerIntoTempFile(action, this.storage);

    }//getContentAsFile

    @Override
    public boolean isEqualTo(final AssetElementRel<?> elementRel, final boolean versioned) {
        // A relation matches only when it points at the same storage key, is not attributes-only,
        // targets the same asset id (and the same version when versioned), has no URL and has no
        // server-action element in its XML data.
        final String storageKey = elementRel.getChildStorageKey();
        if ((storageKey == null) || !storageKey.equals(this.storage.getKey()) ||
                elementRel.isPlacedAttributesOnly()) {
            return false;
        }

        // check child asset reference
        if ((elementRel.getChildAsset() != this.assetRef.getId()) ||
                (versioned && (elementRel.getChildVersion() != this.assetRef.getVersion()))) {
            return false;
        }

        // check for url link
        if (elementRel.getUrl() != null) {
            return false;
        }

        // check for server-action
        final AXml xmlData = elementRel.getXmldata();
        if ((xmlData != null) && (xmlData.find("server-action") != null)) {
            return false;
        }
        return true;
    }//isEqualTo

    @Override
    public boolean isEqualTo(final AssetPlacement other, final boolean versioned) {
        if (this == other) {
            return true;
        }
        // Only the two storage placement classes can be equal. Because comparison goes through
        // accessors (asset id, version when versioned, element index, storage key and mimetype),
        // an AssetPlacementStorage and its ref form of the same item compare equal.
        if (!(other instanceof AssetPlacementStorage) && !(other instanceof AssetPlacementStorageRef)) {
            return false;
        }
        return (other.getAssetRef().getId() == this.assetRef.getId()) &&
                (!versioned || (other.getAssetRef().getVersion() == this.assetRef.getVersion())) &&
                (other.getElementIndex() == getElementIndex()) &&
                (other.getStorageKey().equals(getStorageKey())) &&
                (other.getMimetype().equals(getMimetype()));
    }//isEqualTo

    /**
     * Keeps only the asset reference plus the element index, storage key and mimetype; the ref
     * form looks up element and storage from the structure when asked.
     */
    public AssetPlacementStorageRef toAssetPlacementStorageRef() {
        return new AssetPlacementStorageRef(this.assetRef, this.assetElement, this.storage);
    }//toAssetPlacementStorageRef

    //
    // Support...
    //

    /*
     * (non-Javadoc)
     * @see com.evtator.client.support.asset.placement.AssetPlacement#getKey(boolean)
     */
    @Override
    public AssetPlacementKey getKey(final boolean versioned) {
        // An unversioned key uses version -1, so every version of the same storage item maps to
        // one key.
        return new AssetPlacementKey.PlacedStorageKey(
                this.assetRef.getId(),
                (versioned) ? this.assetRef.getVersion() : -1,
                getElementIndex(),
                this.storage.getKey(),
                this.storage.getMimetype());
    }//getKey

    /*
     * (non-Javadoc)
     * @see com.evtator.client.support.asset.placement.AssetPlacement#createCommands(
     * com.evtator.client.support.action.Action, com.evtator.client.support.transformation.TransformationInput)
     */
    @Override
    public List<LayoutCommand> createCommands(
            final Action action,
            final TransformationInput input) throws Exception {

        // A target box is mandatory; the result is always a single place command that carries this
        // placement.
        final BoxInterface targetBox = input.getTargetBox();
        if (targetBox == null) {
            throw new IllegalStateException("createCommands: No target box given");
        }

        final LayoutCommand command = new LayoutCommandPlace(targetBox, this);
        return Collections.singletonList(command);
    }//createCommands

    @Override
    public boolean canUseVFS() {
        // Storage content can always be resolved through the virtual file system, which
        // getContentAsFile does when asked.
        return true;
    }//canUseVFS

}//class AssetPlacementStorage
