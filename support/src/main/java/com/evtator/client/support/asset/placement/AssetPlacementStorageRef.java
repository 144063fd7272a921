/*
 * Describes the same kind of placement as AssetPlacementStorage, but stores only the asset
 * reference plus element index, storage key and mimetype. The asset element and storage item are
 * fetched from the current asset structure on every call and may come back null. Switching the
 * asset in makeTempAssetRef or replaceAssetRef is therefore a single reassignment, and all later
 * lookups follow the new structure. Mimetype, key, equality and applicability work from the stored
 * values alone, while content access goes through getStorageEx, which insists the item exists.
 * Dialog slots reuse AssetPlacementStorage's static helper.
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
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Placement of an asset storage item that keeps only the asset reference, the element index,
 * the storage key and the storage mimetype. The asset element and storage item are looked up
 * from the asset structure on demand.
 */
public class AssetPlacementStorageRef implements AssetPlacement {

    /**
     * The only non-final field besides adornment; element and storage are always looked up through
     * its structure.
     */
    private AssetRef assetRef;

    /**
     * Checked to be non-negative at construction.
     */
    private final int elementIndex;

    private final String storageKey;

    /**
     * Captured once at construction and never re-read from the storage item, so getMimetype,
     * getKey, the display name and equality keep this value.
     */
    private final String storageMimetype;

    private Object adornment;

    //
    // Construct/Clone...
    //

    /**
     * For internal use only!
     */
    AssetPlacementStorageRef(
            final AssetRef assetRef,
            final AssetElement assetElement,
            final StorageItem storage) {

        // Copies index, key and mimetype out of the given element and storage; neither object is
        // retained.
        this(assetRef, assetElement.getIdx(), storage.getKey(), storage.getMimetype());
    }

    /**
     * For internal use only!
     */
    AssetPlacementStorageRef(
            final AssetRef assetRef,
            final int elementIndex,
            final String storageKey,
            final String storageMimetype) {

        Check.notNull(assetRef, "AssetPlacementStorage: no assetRef given");
        // The index must be non-negative, and the key and mimetype non-null, because the accessors
        // return these fields unchecked.
        Check.isTrue(elementIndex >= 0, "AssetPlacementStorage: no assetElement given: {0}", assetRef);
        Check.notNull(storageKey, "AssetPlacementStorage: no storageKey given: {0}", assetRef);
        Check.notNull(storageMimetype, "AssetPlacementStorage: no storageMimetype given: {0}", assetRef);

        this.assetRef = assetRef;
        this.elementIndex = elementIndex;
        this.storageKey = storageKey;
        this.storageMimetype = storageMimetype;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public AssetPlacementStorageRef clone() {
        try {
            // This is a shallow copy; the final fields and the adornment are shared, while
            // assetRef can later be reassigned independently in each copy.
            return (AssetPlacementStorageRef)super.clone();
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
        // Same decision as in AssetPlacementStorage: use the transaction's asset inside an action
        // context, otherwise a temp reference for a registered asset; no re-resolution is needed
        // here.
        final Action.ActionContext ctx = Action.ActionContext.currentContext();
        if (ctx != null) {
            this.assetRef = ctx.addTransactionAsset(this.assetRef);
        }
        else if (this.assetRef.isRegistered()) {
            this.assetRef = this.assetRef.createTempAssetRef();
        }

        return this.assetRef;
    }//makeTempAssetRef

    @Override
    public void replaceAssetRef(final AssetRef newAssetRef) {
        // Identity comparison is enough because no element or storage object is cached.
        if ((this.assetRef == newAssetRef)) {
            // ok
            return;
        }

        // replace
        this.assetRef = newAssetRef;
    }//replaceAssetRef

    @Override
    public String getStorageKey() {
        return this.storageKey;
    }//getStorageKey

    @Override
    public int getElementIndex() {
        return this.elementIndex;
    }//getElementIndex

    @Override
    public AssetElement getAssetElement() {
        // Always looks up the ACTUAL element type at the stored index; the result can be null.
        return this.assetRef.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, this.elementIndex);
    }//getAssetElement

    @Override
    public StorageItem getStorage() {
        // Returns null when the structure has no item with this key at this index.
        return this.assetRef.struct().getStorageItem(this.storageKey, this.elementIndex);
    }//getStorage

    public StorageItem getStorageEx() {
        // Check.notNull reports the asset, key and mimetype when the item is missing, instead of
        // handing null on.
        final StorageItem storage = getStorage();
        Check.notNull(storage, "storage item not found: asset={0}, key={1}, mimetype={2}",
                this.assetRef, this.storageKey, this.storageMimetype);
        return storage;
    }//getStorageEx

    @Override
    public boolean hasPlacedMetadata() {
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
        return this.storageMimetype;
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
        // The sequence suffix is skipped when the element cannot be found; mimetype and key are
        // still shown from the stored values.
        final AssetElement assetElement = getAssetElement();
        if (assetElement != null) {
            if ((assetElement.getNextIdx() != -1) || (assetElement.struct().getPreviousInSequence() != null)) {
                buf.append(" (").append(assetElement.struct().getSequenceIndex()).append(")");
            }
        }
        buf.append(" [");
        final Mimetype mimetype = ApplicationSession.getSession().getCachedTablesEx()
                .getEntry(Mimetype.newPk(this.storageMimetype));
        final String mimetypeString;
        if (mimetype == null) {
            mimetypeString = this.storageMimetype;
        } else {
            mimetypeString = mimetype.getName();
        }
        buf.append(mimetypeString);
        if (!this.storageKey.equals("master")) {
            buf.append(", ");
            // The key description is derived from the stored key string, so no storage lookup is
            // needed.
            buf.append(StorageItemUtil.getKeyDescription(this.storageKey));
        }
        buf.append("]");
        return buf.toString();
    }//getDisplayName

    @Override
    public Map<String, AXml[]> getDialogSlots() {
        // Either slot is omitted when its lookup returns null, and seq_idx falls back to 0 without
        // an element.
        return AssetPlacementStorage.getDialogSlots(this);
    }//getDialogSlots

    @Override
    public boolean isApplicable(final BoxInterface targetBox, final ValidationPolicy policy) {
        // Same rules as AssetPlacementStorage.isApplicable, applied to the stored mimetype.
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

        if (useVFS) {
            // get or create virtual file system
            VirtualFs vfs = VFileSystemFactory.getOrCreateVirtualFs();
            Check.notNull(vfs, "Virtual file system not available");

            // getStorageEx is used so a missing storage item fails at this point rather than
            // passing null into the resolver.
            final File file = vfs.resolveFileForStorage(getStorageEx(), vfsOptions);
            return ClientFileFactory.getInstance().toFileBase(file);
        }

        // copy into temporary file
        final Action action = Action.getCurrentThreadAction();

        return AbstractAssetApplication.copyFromServerIntoTempFile(action, getStorageEx());

    }//getContentAsFile

    @Override
    public boolean isEqualTo(final AssetElementRel<?> elementRel, final boolean versioned) {
        // Beyond the same key, attributes-only, asset, URL and server-action checks, the
        // relation's child mimetype must equal the stored one. A null child mimetype makes equals
        // return false.
        final String storageKey = elementRel.getChildStorageKey();
        if ((storageKey == null) || !storageKey.equals(this.storageKey) ||
                 elementRel.isPlacedAttributesOnly()) {
            return false;
        }

        // check storage type
        if (!getMimetype().equals(elementRel.getChildStorageMimetype())) {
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
        // Same comparison as AssetPlacementStorage, so the two forms of one item are equal in
        // either direction.
        if (!(other instanceof AssetPlacementStorage) && !(other instanceof AssetPlacementStorageRef)) {
            return false;
        }
        return (other.getAssetRef().getId() == this.assetRef.getId()) &&
                (!versioned || (other.getAssetRef().getVersion() == this.assetRef.getVersion())) &&
                (other.getElementIndex() == getElementIndex()) &&
                (other.getStorageKey().equals(getStorageKey())) &&
                (other.getMimetype().equals(getMimetype()));
    }//isEqualTo

    //
    // Support...
    //

    /*
     * (non-Javadoc)
     * @see com.evtator.client.support.asset.placement.AssetPlacement#getKey(boolean)
     */
    @Override
    public AssetPlacementKey getKey(final boolean versioned) {
        // Built purely from stored fields, so it works even when the structure no longer holds the
        // item; version is -1 when unversioned.
        return new AssetPlacementKey.PlacedStorageKey(
                this.assetRef.getId(),
                (versioned) ? this.assetRef.getVersion() : -1,
                this.elementIndex,
                this.storageKey,
                this.storageMimetype);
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
        // Content is resolved lazily through getStorageEx, so the virtual file system can always
        // be used.
        return true;
    }//canUseVFS

}//class AssetPlacementStorageRef
