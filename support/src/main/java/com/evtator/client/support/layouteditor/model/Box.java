/*
 * Models one frame of a layout document: its placeholder-group metadata, the asset placed into it,
 * its place in a text-frame chain and the state bits that drive locking, preview painting and CSS
 * styling. The constructor reads the group id, the content category, the auto-fit flag and any
 * existing child placement from the actual asset element, and updateAssetElement later refreshes
 * the group xml. GroupSlug wraps the group xml node and swaps in a fresh mutable clone before
 * editing a node that may be shared. The placement setters, detachPlacement and clearPlacement
 * change the placement state bits and the manual-placement flag, then run checkState. Cloning runs
 * in two phases so the previous-box link can be resolved in the new document. Tooltips are
 * assembled as HTML from group, placement and, in admin mode, debug data, and BoxIterator picks
 * the boxes out of any sequence of components.
 */
package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacementTransformation;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layouteditor.PlaceholderGroup;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.layout.PlacementMethod;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.Check;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Single component of a {@code Document}.
 * <p>
 * A {@code Box} can have an attached asset of different types and a child element
 * for text frames.
 * A box might also be associated with a {@code PlaceholderGroup} with various
 * placement-related metadata,
 * like the group id, priority, etc.
 */
public final class Box extends DocumentComponent implements BoxInterface {

    /**
     * Values compared against the asset element category held in contentType. A "none" box with no
     * placement still counts as a picture box (see isPictureBox).
     */
    public static final String CONTENT_TYPE_PICTURE = "pict";
    public static final String CONTENT_TYPE_TEXT = "text";
    public static final String CONTENT_TYPE_MSO = "mso";
    public static final String CONTENT_TYPE_BUTTON = "button";
    public static final String CONTENT_TYPE_NONE = "none";


    /**
     * Metadata for placeholder group.
     * Multiple boxes can be grouped if they share some common layout definition
     * identified by a <i>group id</i>.
     */
    public final class GroupSlug {
        /**
         * Volatile because the node is replaced rather than edited whenever it may be shared:
         * setGroupName and update assign a new clone to this field.
         */
        private volatile AXml groupXml;

        /**
         * With state bit 1 set, the given node is deep-cloned into a mutable copy, attached for
         * transactional tracking and stamped with the group id the builder resolved, so the
         * element's own node is left untouched. Without that bit the given node is stored as is.
         */
        private GroupSlug(int groupId, AXml groupXml) {
            if (hasState(1)) {
                groupXml = groupXml.cloneMutableDeep();
                DXml.attachDXmlTransactional(groupXml);
                groupXml.setAttr("group-id", groupId);
            }

            this.groupXml = groupXml;
        }

        /** Cloning-ctor. */
        GroupSlug(GroupSlug other) {
            if (other.groupXml.getParentNode() != null) {
                // if member of transactional container (must not have pending updates)
                // we just use the immutable group xml slug unchanged
                this.groupXml = other.groupXml;
            }
            else {
                // otherwise make a deep-clone
                // (e.g. containing group name update)
                this.groupXml = DXml.cast(other.groupXml).cloneDeep().xml();
            }
        }


        void update(AXml newGroupXml) {
            // Without state bit 1 and without local edits the incoming group xml simply replaces
            // the current one. In every other case the node is cloned, attached for transactional
            // tracking and given the current group name, so a local rename survives the refresh
            // while the other attributes are taken from the incoming xml.
            if (!hasState(1) && !isModified()) {
                groupXml = newGroupXml;
            }
            else {
                // Name and id are read before the field is overwritten, because both getters read
                // the node that is about to be replaced.
                String newGroupName = getGroupName();
                int currentGroupId = getGroupId();
                groupXml = newGroupXml.cloneMutableDeep();
                DXml.attachDXmlTransactional(groupXml);
                if (hasState(1)) {
                    // Only with state bit 1 is the resolved id carried over. Otherwise the
                    // group-id from the incoming xml stands.
                    groupXml.setAttr("group-id", currentGroupId);
                }
                groupXml.setAttr("group-name", newGroupName);
            }
        }


        /** Returns the group id. */
        public int getGroupId() {
            // Returns -1 when the attribute is absent. Box uses -1 throughout to mean "no group".
            return groupXml.getAttrInt("group-id", -1);
        }

        /** Returns the group name. */
        public String getGroupName() {
            return groupXml.getAttr("group-name");
        }

        /** Sets the group name. */
        public void setGroupName(String name) {
            // ensure mutable before update: placeholder_group_xml might be stored in
            // transaction context without pending updates.
            if (groupXml.getParentNode() != null) {
                // The clone replaces the field before setAttr runs, so a node held by a container
                // is never edited in place.
                groupXml = groupXml.cloneMutableDeep();
                DXml.attachDXmlTransactional(groupXml);
            }
            groupXml.setAttr("group-name", name);
            // Setting state bit 2 keeps checkState satisfied, since Box.checkState requires bit 2
            // whenever the group name is modified.
            Box.this.setStateBits(2);
        }

        /** Returns the placement method. */
        public PlacementMethod getPlacementMethod() {
            // A missing attribute yields null instead of being passed to
            // PlacementMethod.fromString.
            String s = groupXml.getAttr("placement-method");
            if (s == null) {
                return null;
            }
            return PlacementMethod.fromString(s);
        }

        /** Returns true if this group was modified somehow. */
        public boolean isModified() {
            return DXml.isNewDeletedOrModified(groupXml);
        }
        /** Returns true if the group name was modified. */
        public boolean isGroupNameModified() {
            // The group name's change record is read as a DXml update value. When no such record
            // exists, the name counts as unmodified.
            DXml.UpdateValue uv = DXml.UpdateValue.cast(groupXml.getDataAttr("group-name"));
            return uv != null && uv.isModified();
        }

        /** Returns the group metadata xml node. */
        public AXml getGroupXml() {
            return groupXml;
        }

        /** Returns the placement priority. */
        public int getPriority() {
            return groupXml.getAttrInt("priority", -1);
        }
        /** Returns the placement category. */
        public String getPlacementCategory() {
            return groupXml.getAttr("category");
        }
        /** Returns the transformation key. */
        public String getTransformationKey() {
            return groupXml.getAttr("transformation-key");
        }
        /** Returns true if the geometry of the box should be locked/readonly. */
        public boolean isGeometryLocked() {
            // The defaults differ: without the attribute, geometry counts as locked, while content
            // (next getter) counts as unlocked.
            return groupXml.getAttrBoolean("geometry-lock", true);
        }
        /** Returns true if the content of the box should be locked/readonly. */
        public boolean isContentLocked() {
            return groupXml.getAttrBoolean("content-lock", false);
        }
    }


    /**
     * Category of the actual asset element, which may be null. The placement setters fill it in
     * from the placed asset when it is null or "none".
     */
    private volatile String contentType;
    /**
     * Backward link in a text chain, set by setNextBox on the following box. The forward link is
     * not stored; getNextTextBox searches for it.
     */
    private Box previousBox;
    /**
     * Null when the box has no placeholder group. The delegating getters then return -1 or null.
     */
    private volatile GroupSlug groupSlug;
    /**
     * Written only by its setter, the cloning constructor and copyAttributesFrom. It is read only
     * for debug xml.
     */
    private volatile int placementAlternativesCount;
    /**
     * The atomic reference lets readers such as toDebugXml take a single snapshot of the
     * placement.
     */
    private final AtomicReference<Placement> placement = new AtomicReference<Placement>();
    private final AtomicReference<ComponentPreview> previewRef = new AtomicReference<ComponentPreview>();
    /**
     * True only in auto client variant documents when the placement was marked manual. It is reset
     * whenever the placement is detached or cleared.
     */
    private volatile boolean hasManualPlacement;
    private volatile boolean isAutoFit;


    Box(ComponentBuilder builder, Container parentComponent,
            AssetRef placedAssetRef, AssetElement actualAssetElement, boolean isNew) {
        super(builder, parentComponent, placedAssetRef, actualAssetElement, isNew);

        AXml groupXml = actualAssetElement.getPlaceholderGroupXml();

        // The group id is -1 when there is no group xml or no group-id attribute. With state bit
        // 1, a real id is first mapped through builder.resolveGroupId, and the GroupSlug
        // constructor then writes that resolved id into its cloned node.
        int groupId = (groupXml != null) ? groupXml.getAttrInt("group-id", -1) : -1;
        if (groupId != -1 && hasState(1)) {
            groupId = builder.resolveGroupId(groupId);
        }
        groupSlug = (groupId != -1) ? new GroupSlug(groupId, groupXml) : null;
        contentType = actualAssetElement.getCategory();

        AXml xmlData = actualAssetElement.getXmldata(); // XXX want this?
        if (xmlData != null) {
            // Read from the "box@auto-fit" path, defaulting to false. Without xml data, isAutoFit
            // keeps its default of false.
            isAutoFit = xmlData.getBoolean("box@auto-fit", false);
        }

        // check if box has been placed before
        DataObjectIterable<ChildAssetElementRel> childElemRels
            = actualAssetElement.struct().getChildAssetElementRelIter();
        // Only the first child relation is examined. Any relation at all means the box already
        // holds a placement, so bit 9, which hasPlacement reports, is set.
        ChildAssetElementRel childElemRel = childElemRels.first();
        if (childElemRel != null) {
            setStateBits(9);
            // set box to readonly if placed element is not on this page group and document variant
            AssetRef documentAssetRef = builder.getDocument().getDocumentAssetRef();
            // The lock bit is computed only for auto-variant documents. In other documents bit 5
            // is left as the superclass set it.
            if (AssetUtil.isAutoVariant(documentAssetRef.getAsset())) {
                hasManualPlacement = childElemRel.isManualPlacement();
                boolean locked = false;
                if (!hasManualPlacement) { // do not set readonly state for manual placements
                    AXml boxXml = actualAssetElement.getBoxXml();
                    // Lock order: the box xml "boxkey_masterbox" attribute if present, else the
                    // group's "master-box" attribute, else locked. This is the same order as
                    // isMasterBox. Example: no box attribute and a group with master-box="false"
                    // gives locked false, so bit 5 is cleared.
                    if (boxXml != null && boxXml.getAttrObject("boxkey_masterbox") != null) {
                        locked = boxXml.getAttrBoolean("boxkey_masterbox", true);
                    }
                    else if (groupXml != null) {
                        // defaults to locked if 'master-box' attribute is not there
                        locked = groupXml.getAttrBoolean("master-box", true);
                    }
                    else {
                        locked = true; // also if this box does not have a master box, we should make it readonly
                    }
                }
                setStateBits(locked, 5);
            }
        }
    }

    /**
     * Cloning ctor.
     */
    private Box(Box other) {
        // previousBox is not copied here because it must point into the new document; clonePhase2
        // sets it. The placement and preview objects are shared by reference.
        super(other);
        this.groupSlug = (other.groupSlug != null) ? new GroupSlug(other.groupSlug) : null;
        this.contentType = other.contentType;
        this.placementAlternativesCount = other.placementAlternativesCount;
        this.placement.set(other.placement.get());
        this.previewRef.set(other.previewRef.get());
        this.hasManualPlacement = other.hasManualPlacement;
        this.isAutoFit = other.isAutoFit;
    }

    @Override
    DocumentComponent clonePhase1(Document newDocument) {
        return new Box(this);
    }

    @Override
    void clonePhase2(Document newDocument, DocumentComponent orgComponent) {
        super.clonePhase2(newDocument, orgComponent);
        Box other = (Box) orgComponent;

        if (other.previousBox != null) {
            // Maps the original's previous box to its counterpart in the new document. This needs
            // phase 1 to have created every component first.
            Box newPreviousBox = newDocument.resolve(other.previousBox);
            assert newPreviousBox != null;
            this.previousBox = newPreviousBox;
        }
    }

    @Override
    void copyAttributesFrom(DocumentComponent other) {
        super.copyAttributesFrom(other);
        // Of the Box-specific fields, only the alternatives count is copied.
        this.placementAlternativesCount = ((Box) other).placementAlternativesCount;
    }

    @Override
    void updateAssetElement(AssetRef newDocumentAssetRef, AssetElement newActualElement) {
        super.updateAssetElement(newDocumentAssetRef, newActualElement);

        // check if group information changed
        AXml groupXml = newActualElement.getPlaceholderGroupXml();
        // A missing group drops the slug. An existing slug is updated in place through
        // GroupSlug.update, which keeps a locally edited group name.
        int groupId = (groupXml != null) ? groupXml.getAttrInt("group-id", -1) : -1;

        if (groupId == -1) { // box wasn't associated with a group (before and still isnt)
            groupSlug = null;
        }
        else { // box now/still associated with group
            assert groupSlug != null; // reassociation with a different group not allowed!
            groupSlug.update(groupXml);
        }
    }


    @Override
    public boolean isDraggable() {
        // State bit 3 blocks dragging whatever the locks say. isResizable makes the same check.
        if (hasState(3)) {
            return false;
        }
        // A group-less but otherwise locked box could not be moved otherwise.
        return !isGeometryLocked();
    }

    /**
     * Returns true if the box has a placement which has been set manually.
     */
    public boolean hasManualPlacement() {
        return hasManualPlacement;
    }

    @Override
    public ComponentPreview getPreview() {
        return previewRef.get();
    }

    @Override
    public void setPreview(ComponentPreview preview) {
        previewRef.set(preview);
    }

    /**
     * Returns {@code true} if an asset is attached to this box.
     */
    public final boolean hasPlacement() {
        // Bit 9 is set by the constructor and the placement setters and cleared by detachPlacement
        // and clearPlacement.
        return hasState(9);
    }

    @Override
    public boolean hasPlacedAsset() {
        return hasPlacement();
    }

    @Override
    public int getPriority() {
        return (groupSlug != null) ? groupSlug.getPriority() : -1;
    }
    public AXml getGroupXml() {
        return (groupSlug != null) ? groupSlug.getGroupXml() : null;
    }

    @Override
    public boolean isPictureBox() {
        // A box is a picture box when its type is "pict", or "none" while nothing is placed. After
        // placement, a "none" box may have its type rewritten by the setters.
        return CONTENT_TYPE_PICTURE.equals(getContentType()) ||
        		(CONTENT_TYPE_NONE.equals(getContentType()) && !hasPlacement());
    }

    @Override
    public boolean isTextBox() {
        return CONTENT_TYPE_TEXT.equals(getContentType());
    }

    @Override
    public boolean isPlaceholderBox() {
        return groupSlug != null;
    }

	@Override
	public boolean isMultiStateObject() {
		// Both "mso" and "button" content types count as multi-state objects.
		return CONTENT_TYPE_MSO.equals(getContentType()) || CONTENT_TYPE_BUTTON.equals(getContentType());
	}


    @Override
    public boolean isBox() {
        return true;
    }

    @Override
    public final boolean canPlaceContent() {
        // The string compare runs first, so the stub is asked only for text boxes.
        if (!isTextBox()) { // cheapfirst
            return false;
        }
        return assetElementStub.canPlaceContent();
    }

    @Override
    public boolean canPlaceAttributes() {
        if (!isTextBox()) { // cheapfirst
            return false;
        }
        return assetElementStub.canPlaceAttributes();
    }

    void setNextBox(Box nextBox) {
        // Sets only the backward link: the argument gets this box as its previous box.
        nextBox.previousBox = this;
    }

    public Box getPreviousTextBox() {
        return previousBox;
    }

    public Box getNextTextBox() {
        // Returns at once when the stub has no next index. Otherwise it scans every document
        // component for the box whose previousBox is this one, so the cost grows with the
        // component count.
        if (assetElementStub.getNextIndex() == -1) {
            return null;
        }

        for (DocumentComponent c : getDocument().getComponents()) {
            if (c.isBox() && ((Box) c).previousBox == this) {
                return (Box) c;
            }
        }
        return null;
    }

    public boolean hasNextTextBox() {
        return assetElementStub.getNextIndex() != -1;
    }

    @Override
    public boolean hasPreviousTextBox() {
        return previousBox != null;
    }

    @Override
    public Box getFirstTextBox() {
        Box firstBox = this;
        // Follows previousBox links to the head of the chain. An unchained box returns itself.
        while (firstBox.previousBox != null) {
            firstBox = firstBox.previousBox;
        }
        return firstBox;
    }

    public AXml getBoxXml() {
        AssetElement assetElement = getAssetElement();
        if (assetElement != null) {
            return assetElement.getBoxXml();
        }
        return null;
    }

    public GroupSlug getGroupSlug() {
        return groupSlug;
    }
    @Override
    public int getGroupId() {
        return (groupSlug != null) ? groupSlug.getGroupId() : -1;
    }
    /** Returns the group name, if any. */
    public String getGroupName() {
        return (groupSlug != null) ? groupSlug.getGroupName() : null;
    }
    public PlaceholderGroup getGroup() {
        if (groupSlug == null) { // we don't want an exception here
            return null;
        }
        // A new PlaceholderGroup is built on every call from the group id and the document.
        PlaceholderGroup group = new PlaceholderGroup(groupSlug.getGroupId(), getDocument());
        // Every box must be part of the group.
        // Not fullfilled if there are multiple boxes for one placeholder in a document!
        assert !group.getBoxes().isEmpty();
        assert group.getBoxes().contains(this);
        return group;
    }

    @Override
    public PlacementMethod getPlacementMethod() {
        if (groupSlug == null) {
            return null;
        }
        return groupSlug.getPlacementMethod();
    }

    public boolean isMasterBox() {
        // Only auto client variants have master boxes. The attribute order matches the
        // constructor's lock logic, and both attributes default to true.
        if (!getDocument().isAutoClientVariant()) {
            return false;
        }
        AXml boxXml = getBoxXml();
        if (boxXml != null && boxXml.getAttrObject("boxkey_masterbox") != null) {
            return boxXml.getAttrBoolean("boxkey_masterbox", true); // XXX temporary attribute...
        }
        if (groupSlug != null) {
            AXml groupXml = groupSlug.getGroupXml();
            return groupXml.getAttrBoolean("master-box", true);
        }
        // XXX previewserver says 'false' but for GUI behaviour wanted return value is true
        return true;
    }


    @Override
    public String getContentType() {
        return contentType;
    }

    public String getContentTypeDisplayName() {
        // i18n
        String contentType = getContentType();
        // Returns an empty string for a null type. Otherwise the localized key is the prefix plus
        // the type, e.g. "text" looks up "placeholder-planning-box-content-text".
        if (contentType == null) {
            return "";
        }
        return AbstractApplication.getInstance().getSession().getLocalizedString(
                "placeholder-planning-box-content-" + getContentType());
    }

    @Override
    public AXml getMetadata() {
        // Returns the same node as getGroupXml, read directly from the slug's field.
        return (groupSlug != null) ? groupSlug.groupXml : null;
    }

    @Override
    public String getPlacementCategory() {
        return (groupSlug != null) ? groupSlug.getPlacementCategory() : null;
    }

    @Override
    public String getTransformationKey() {
        return (groupSlug != null) ? groupSlug.getTransformationKey() : null;
    }

    public String getPlacementCategoryDisplayName() {
        // i18n
        String category = getPlacementCategory();
        if (category == null) {
            return "";
        }
        CachedTables cachedTables = AbstractApplication.getInstance().getSession().getCachedTables();
        // Looks the category up in the cached feature table under the "evtator:placement-category"
        // key. When there is no entry, the raw category string is returned.
        FeatureValue value = cachedTables.getEntry(
                FeatureValue.newPk("evtator:placement-category", category));
        return (value != null) ? value.getName() : category;
    }

    public void setPlacementAlternativesCount(int count) {
        placementAlternativesCount = count;
    }

    /**
     * Returns the number of placement alternatives.
     */
    public int getPlacementAlternativesCount() {
        return placementAlternativesCount;
    }

    public Placement getPlacement() {
        return placement.get();
    }

    public AssetRef getPlacedAsset() {
        Placement pl = placement.get();
        return (pl != null) ? pl.getAssetRef() : null;
    }

    @Override
    public StorageItem getPreviewStorage() {
        Placement placement = getPlacement();
        if (placement == null) {
            return null;
        }

        // Prefers the element the placement already holds and falls back to the placed asset's
        // root actual element.
        AssetElement childActualElement = placement.getElement();
        if (childActualElement == null) {
            // either we do not require attributes to w/b', contents to place/update, or
            // we do not have cached element yet (e.g. while asset data is still being downloaded)
            childActualElement = placement.getAssetRef().getAsset().struct().getRootAssetElement(
                            AssetTyping.AssetRelType.ACTUAL);
        }

        if (childActualElement == null) {
            return null; // asset data not yet loaded into client session?
        }
        return AssetPermissionManager.getPreviewStorage(childActualElement);
    }

    @Override
    public boolean mustPaintPreview() {
        // A preview is painted only for picture boxes or boxes without a content type, with bit 2
        // set and at least one of bits 10, 12, 13, 4 or 7.
        return (isPictureBox() || getContentType() == null) &&
                hasState(2) &&
                hasAnyState(10, 12, 13, 4, 7);
    }

    public void setNewPlacement(Placement newPlacement, boolean isManualPlacement) {
        if (newPlacement == null) {
            throw new NullPointerException("setNewPlacement: no placement given for box " + getUid());
        }
        placement.set(newPlacement);
        boolean locked; // we determine it
        if (!getDocument().isAutoClientVariant()) {
            locked = false; // don't complain about unssaved(UI) doc
            hasManualPlacement = false;
        }
        else {
            // Locked only in auto variants, for non-manual placements into master boxes. Example:
            // an auto variant, isManualPlacement false and isMasterBox true set bit 5; the same
            // call with a manual placement clears it.
            locked = !isManualPlacement && isMasterBox();
            hasManualPlacement = isManualPlacement;
        }

        // in case a new box was detached
        setStateBits(false /* clear */, 11, 10, 12, 13);
        // Sets bit 2, bit 10 and bit 9. getStateCSSSuffix reports this as
        // "modified-new-placement". Clearing first leaves 10 as the only one of bits 10 to 13.
        setStateBits(2, 10, 9);
        setStateBits(locked, 5);
        // The document's cached fields are invalidated because the placement set has changed.
        getDocument().invalidateCacheFields();

        // Fallback content type: a text asset gives "text", and any other non-frame asset gives
        // "pict". Frame assets leave the type null or "none".
        if (contentType == null || CONTENT_TYPE_NONE.equals(contentType)) {
            // XXX i see no reason why this fallback is here and imho all suppports(e.g. autofit) which could
            // rely on a valid content-type should be disabled if no content-type was send from server.
            AssetRef placedAssetRef = newPlacement.getAssetRef();
            if (placedAssetRef != null) {
                if (LayoutSupport.isTextAsset(placedAssetRef)) {
                    contentType = CONTENT_TYPE_TEXT;
                }
                else if (!LayoutSupport.isFrameAsset(placedAssetRef)) {
                    contentType = CONTENT_TYPE_PICTURE;
                }
            }
        }
        checkState();
    }

    public void setPlacement(AssetRef placedAssetRef, ChildAssetElementRel childElementRel, boolean canAccess) {
        // Rebuilds the placement from the stored relation. Unlike setNewPlacement, bits 10 to 13
        // are cleared without setting bit 2, and the manual flag comes from the relation.
        Placement pl = Placement.createPlacement(placedAssetRef, childElementRel, canAccess);
        placement.set(pl);

        setStateBits(false /*clear*/, 11, 10, 12, 13);
        setStateBits(9);
        getDocument().invalidateCacheFields();

        boolean locked; // we determine it
        if (getDocument().isAutoClientVariant()) {
            hasManualPlacement = childElementRel.isManualPlacement();
            locked = !hasManualPlacement && isMasterBox();
        }
        else {
            hasManualPlacement = false;
            locked = false; // don't complain about unsaved(UI) doc
        }
        setStateBits(locked, 5);
        // check if content type was not set (and should be)
        // eg. for boxes and shapes
        if (contentType == null || CONTENT_TYPE_NONE.equals(contentType)) {
            // XXX see comment for this hack above
            if (LayoutSupport.isTextAsset(placedAssetRef)) {
                contentType = CONTENT_TYPE_TEXT;
            }
            else if (!LayoutSupport.isFrameAsset(placedAssetRef)) {
                contentType = CONTENT_TYPE_PICTURE;
            }
        }
        checkState();
    }
    public void setPlacement(Placement placement, boolean isManualPlacement) {
        // Unlike the other setters, this one neither clears bits 10 to 13 nor invalidates the
        // document's cached fields.
        this.placement.set(placement);
        boolean locked; // we determine it
        if (!getDocument().isAutoClientVariant()) {
            locked = false; // don't complain about unssaved(UI) doc
            hasManualPlacement = false;
        }
        else {
            locked = !isManualPlacement && isMasterBox();
            hasManualPlacement = isManualPlacement;
        }

        setStateBits(9);
        // keep existing CONTENT_UPDATE etc. state
        setStateBits(locked, 5);

        // check if content type was not set (and should be)
        // eg. for boxes and shapes
        if (contentType == null || CONTENT_TYPE_NONE.equals(contentType)) {
            // Here placement is the parameter, which hides the field of the same name.
            AssetRef placedAssetRef = placement.getAssetRef();
            if (placedAssetRef != null) {
                if (LayoutSupport.isTextAsset(placedAssetRef)) {
                    contentType = CONTENT_TYPE_TEXT;
                }
                else if (!LayoutSupport.isFrameAsset(placedAssetRef)) {
                    contentType = CONTENT_TYPE_PICTURE;
                }
            }
        }
        checkState();
    }

    public void detachPlacement() {
        // Does nothing when nothing is placed, so no state bits or caches are touched.
        if (!hasPlacement()) {
            return;
        }

        // Clears bit 9 along with bits 10 to 13. Bit 2 is left as it was unless the branch below
        // sets it.
        setStateBits(false /* clear */, 9, 11, 10, 12, 13);
        // When placed asset had active child element with text (i.e. "act:hasChildren=true")
        // we don't want the plain text content anymore.
        if (assetElementStub.hasChildElementRels()) {
            setStateBits(2, 11);
        }
        placement.set(null);
        hasManualPlacement = false;
        getDocument().invalidateCacheFields();
        checkState();
    }

    @Override
    public boolean hasToolTip() {
        return true; // check for special tooltips, like overset indicator
    }
    @Override
    public Object getToolTipKey(int x, int y, Rectangle componentBoundsPx) {
        ApplicationSession appSession = ApplicationSession.getSession();
        // The overset key is returned only when the preference is on, the point lies inside the
        // indicator bounds and overset data exists. Otherwise Box.class selects the general
        // tooltip in getToolTipText.
        if (getModel().getPreferences().isShowOverset() &&
                TextAssetPreviewUtil.oversetIndicatorBounds(appSession,
                        componentBoundsPx.x, componentBoundsPx.y,
                        componentBoundsPx.width, componentBoundsPx.height).contains(x, y)
                && getOversetInfo() != null) {
            return TextAssetPreviewUtil.OversetInfo.class;
        }
        return Box.class;
    }
    public TextAssetPreviewUtil.OversetInfo getOversetInfo() {
        Box firstTextBox = getFirstTextBox();
        // Overset counts are read from the chain head's child relation. Info is returned only if a
        // count is positive, e.g. c=0, w=0, l=2 gives OversetInfo(2, 0, 0), with arguments in the
        // order lines, words, chars.
        if (isTextBox() && firstTextBox.hasState(9)) {
            ChildAssetElementRel elementRel = firstTextBox.getChildElementRel();
            if (elementRel != null) {
                int c = elementRel.getOversetCharcount();
                int w = elementRel.getOversetWordcount();
                int l = elementRel.getOversetLinecount();
                if (c > 0 || w > 0 || l > 0) {
                    return new TextAssetPreviewUtil.OversetInfo(l, w, c);
                }
            }
        }
        return null;
    }

    @Override
    public String getToolTipText(Object key) {
        if (key == null) {
            return null;
        }
        else if (key == Box.class) {
            StringBuilder buf = new StringBuilder("<html><table width=\"300\"><tr><td>");
            ApplicationSession appSession = AbstractApplication.getInstance().getSession();
            boolean isAdminMode = AppEnvironment.isAdminMode();

            if (getContentType() != null) {
                String content = getContentTypeDisplayName();
                // Localized labels and text taken from data are HTML-escaped before appending.
                // Numeric ids and counts are appended directly.
                buf.append(MiscUtilities.escapeHtml(
                        appSession.getLocalizedString("placeholder-planning-tooltip-label-content")))
                   .append(": ").append(MiscUtilities.escapeHtml(content));
            }
            if (getGroupId() != -1) {
                if (buf.length() > 0) {
                    buf.append("<br>");
                }
                // XXX check for same name of different groups in app server before
                String groupName = getGroupName();
                if (groupName != null) {
                    buf.append(MiscUtilities.escapeHtml(
                            appSession.getLocalizedString("placeholder-planning-tooltip-label-group")))
                       .append(": ").append(MiscUtilities.escapeHtml(groupName))
                       .append(" (").append(appSession.getLocalizedString("placeholder-planning-tooltip-label-group-id"))
                       .append(" ").append(getGroupId()).append(")");
                }
                else {
                    buf.append(MiscUtilities.escapeHtml(
                            appSession.getLocalizedString("placeholder-planning-tooltip-label-group")))
                       .append(": ").append(getGroupId());
                }
            }
            if (isAdminMode) {
                if (buf.length() > 0) {
                    buf.append("<br>");
                }
                // Admin mode adds the uid, parent page area, page, state string and z-order for
                // diagnosis.
                buf.append("Box-ID: ").append(getUid());

                Pagearea pa = getParentPagearea();
                if (pa != null) {
                    buf.append("<br>");
                    buf.append(MiscUtilities.escapeHtml(
                            appSession.getLocalizedString("placeholder-planning-tooltip-label-parent-pagearea")))
                        .append(": ").append(pa.getUid());
                }
                // XXX figure out the format for boxes on prepress pagearea
                // are boxes draggable/resizable from the main pagearea to prepress pagearea"

                Page page = getPage(); // not null
                buf.append("<br>");
                buf.append(MiscUtilities.escapeHtml(
                        appSession.getLocalizedString("placeholder-planning-tooltip-label-page")))
                   .append(": ").append(page.getSequenceIndex()) // i18n (-> seqindex role)
                   .append(" (").append(page.getUid()).append(")");
                buf.append("<br>");
                buf.append("State: ").append(getStateString());
                buf.append("<br>");
                buf.append("Z-Order: ").append(getZOrder()).append(" (Level ").append(getLevel()).append(")");
            }
            if (getPlacementCategory() != null) {
                String category = getPlacementCategoryDisplayName();
                if (buf.length() > 0) {
                    buf.append("<br>");
                }
                buf.append(MiscUtilities.escapeHtml(
                        appSession.getLocalizedString("placeholder-planning-tooltip-label-category")))
                   .append(": ").append(MiscUtilities.escapeHtml(category));
            }
            // Priority is shown only when it is zero or more; -1 means no group or no priority
            // attribute.
            if (getPriority() >= 0) {
                if (buf.length() > 0) {
                    buf.append("<br>");
                }
                buf.append(MiscUtilities.escapeHtml(
                        appSession.getLocalizedString("placeholder-planning-tooltip-label-priority")))
                   .append(": ").append(getPriority());
            }
            if (getTransformationKey() != null) {
                String transformationKey = getTransformationKey();
                if (buf.length() > 0) {
                    buf.append("<br>");
                }
                buf.append(MiscUtilities.escapeHtml(
                        appSession.getLocalizedString("placeholder-planning-tooltip-label-transformation")))
                    .append(": ").append(MiscUtilities.escapeHtml(transformationKey));
            }

            Placement placement = getPlacement();
            if (placement != null) {
                if (buf.length() > 0) {
                    buf.append("<br>");
                }
                buf.append(MiscUtilities.escapeHtml(
                        appSession.getLocalizedString("placeholder-planning-tooltip-label-placed")))
                   .append(": ").append(MiscUtilities.escapeHtml(placement.getAssetRef().getName()));

                // An attributes-only placement gets a label and no mimetype line. A transformation
                // shows its converter name. Any other placement shows its sequence index when the
                // element has a next index or an index above zero.
                boolean isOnlyAttributes = AssetPlacementUtil.isOnlyAttributes(placement.getAssetPlacement());
                if (isOnlyAttributes) {
                    buf.append(" (").append(MiscUtilities.escapeHtml(
                            appSession.getLocalizedString("placement-attributes-only"))).append(")");
                }
                else if (AssetPlacementUtil.isTransformation(placement.getAssetPlacement())) {
                    String converterDisplayName = ((AssetPlacementTransformation) placement.getAssetPlacement()).getConverterDisplayName();
                    buf.append(" (").append(MiscUtilities.escapeHtml(
                            appSession.getLocalizedString("placement-transformation"))).append(" \"")
                            .append(converterDisplayName).append("\")");
                }
                else {
                    AssetElement element = placement.getElement();
                    if (element != null && (element.getNextIdx() != -1
                            || element.struct().getSequenceIndex() > 0)) {
                        buf.append(" (").append(element.struct().getSequenceIndex()).append(")");
                    }
                }
                if (!isOnlyAttributes) {
                    if (buf.length() > 0) {
                        buf.append("<br>");
                    }
                    buf.append("Mimetype: ").append(MiscUtilities.escapeHtml(placement.getStorageMimeType()));
                }
                // The collection asset is looked up by id. Its name is shown when found, otherwise
                // the raw id.
                if (placement.getCollectionId() > 0) {
                    AssetRef collectionAssetRef = appSession.getAssetRegistry()
                            .getRegAsset(placement.getCollectionId(), 0); //asset service required
                    buf.append("<br>");
                    buf.append(MiscUtilities.escapeHtml(
                            appSession.getLocalizedString("placeholder-planning-tooltip-label-collection")))
                       .append(": ")
                       .append(((collectionAssetRef != null)
                                    ? MiscUtilities.escapeHtml(collectionAssetRef.getName())
                                    : placement.getCollectionId()));
                }
            }
            buf.append("</td></tr></table></html>");
            return buf.toString();
        }
        else if (key == TextAssetPreviewUtil.OversetInfo.class) {
            TextAssetPreviewUtil.OversetInfo oi = getOversetInfo();
            if (oi != null) {
                return TextAssetPreviewUtil.getOversetInfoText(ApplicationSession.getSession(), oi);
            }
        }
        return null;
    }

    // ------ compound box updates ------

    void clearPlacement() {
        // Like detachPlacement but unconditional: it sets no modification bits and does not
        // invalidate the document's cached fields.
        setStateBits(false /*clear*/, 11, 10, 12, 13, 9);
        placement.set(null);
        hasManualPlacement = false;
        checkState();
    }

    @Override
    public String toDebugString() {
        return "[id="+uid+", content="+getContentType()
        +", page="+getPage().getSequenceIndex()
        +", idx="+assetElementStub.getIndex()
        +", groupId="+getGroupId() +", groupName="+getGroupName()
        +", category="+getPlacementCategory()
        +", priority="+getPriority()
        +", bounds=("+bounds.x+", "+bounds.y+", "+bounds.width+", "+bounds.height+")]";
    }
    @Override
    public String toString() {
        return "box["+uid+"]";
    }
    @Override
    public AXml toDebugXml() {
        Placement pl = placement.get(); // as atomic as possible ,-)
        AXml xml = super.toDebugXml("box");

        xml.setAttr("content", getContentType());
        // The alternatives count is written only for grouped boxes or placements that have a group
        // transformation URL.
        if (getGroupId() != -1 || (pl != null && pl.getGroupTransformationUrl() != null)) {
            xml.setAttr("alternatives-count", placementAlternativesCount);
        }

        int nextIdx = assetElementStub.getNextIndex();
        if (nextIdx != -1) {
            xml.setAttr("next-index", nextIdx);
            Box nextBox = getNextTextBox();
            if (nextBox != null) {
                xml.setAttr("next-box", nextBox.getUid());
            }
        }
        if (previousBox != null) {
            xml.setAttr("previous-box", previousBox.getUid());
        }

        // Always written, with -1 when the box has no group.
        xml.setAttr("group-id", getGroupId());
        AXml groupXml = getGroupXml();
        if (groupXml != null) {
            xml.appendChild(groupXml.cloneMutableDeep());
        }

        if (pl != null) {
            AXml placementXml = pl.toDebugXml();
            if (hasManualPlacement) {
                placementXml.setAttr("is-manual", true);
            }
            xml.appendChild(placementXml);
        }
        return xml;
    }


    // ------ BoxIterator: convenience iterator over all boxes in a list of objects ------

    /**
     * Iterator over all boxes in a list of {@code DocumentComponent}s.
     * Convenience {@code Iterable} and {@code Iterator} for the repetitive following code pattern:
     *
     * <pre>
     * for (DocumentComponent comp : components) {
     *     if (comp.isBox()) {
     *         Box box = (Box) comp;
     *         ...
     *     }
     * }
     * </pre>
     */
    public static final class BoxIterator implements Iterable<Box>, Iterator<Box> {
        private final Iterable<? extends DocumentComponent> components;
        /**
         * Null until the first use, then holds the live iterator. Each call to iterator() restarts
         * it, so only one traversal can run at a time.
         */
        private Iterator<? extends DocumentComponent> iter;
        private Box nextBox;

        public BoxIterator(Iterable<? extends DocumentComponent> components) {
            this.components = components;
        }

        private void init() {
            this.iter = components.iterator();
            // Look-ahead: nextBox holds the next box to return, or null when none are left.
            this.nextBox = nextBox();
        }

        private Box nextBox() {
            while (iter.hasNext()) {
                DocumentComponent comp = iter.next();
                if (comp.isBox()) {
                    return (Box) comp;
                }
            }
            return null;
        }

        @Override
        public Iterator<Box> iterator() {
            init();
            return this;
        }

        @Override
        public boolean hasNext() {
            // Lazy init lets hasNext and next work without a prior call to iterator().
            if (iter == null) {
                init();
            }
            return (nextBox != null);
        }

        @Override
        public Box next() {
            if (iter == null) {
                init();
            }
            if (nextBox == null) {
                throw new NoSuchElementException("no more boxes");
            }
            Box result = nextBox;
            // The look-ahead advances before returning, so hasNext stays correct.
            nextBox = nextBox();
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove not supported by BoxIterator");
        }
    }


    @Override
    public String getStateCSSSuffix() {
        // When bit 2 is clear the suffix depends only on bit 9. Otherwise the first of bits 10,
        // 11, 12, 13 that is set wins, e.g. bits 2 and 11 give "modified-detached-placement"; with
        // none of them set the result is "modified-attributes".
        if (!hasState(2)) { // !modified
            return (hasPlacement() ? "has-placement" : "empty");
        }
        else if (hasState(10)) {
            return "modified-new-placement";
        }
        else if (hasState(11)) {
            return "modified-detached-placement";
        }
        else if (hasState(12)) {
            return "modified-transformed-placement";
        }
        else if (hasState(13)) {
            return "modified-content-update";
        }
        return "modified-attributes";
    }

    @Override
    public void checkState() {
        super.checkState();
        // A modified group name must come with bit 2, otherwise Check.isTrue fails; setGroupName
        // sets that bit for this reason.
        if (groupSlug != null && groupSlug.isGroupNameModified()) {
            Check.isTrue(hasState(2), "wrong state for {0}: {1}", this, getStateString());
        }
    }

    @Override
    public boolean isContentLocked() {
        LayoutEditorModel model = getDocument().getModel();
        // A read-only model locks content for every box. After that, frame boxes and placeholder
        // boxes are checked against different permission names.
        if (model.isReadonly()) {
            return true;
        }
        if (!isPlaceholderBox())
            return !hasLayoutEditorPermission("app_layout_editor_frame_boxes_content_change");
        else
            return groupSlug.isContentLocked() ||
                !hasLayoutEditorPermission("app_layout_editor_group_boxes_content_change");
    }

    public boolean isGeometryLocked() {
        LayoutEditorModel model = getDocument().getModel();
        if (model.isReadonly()) {
            return true;
        }
        // In auto variants, master boxes are always locked. Elsewhere the document-wide geometry
        // lock applies, and then the group flag or the permission decides.
        if (getDocument().isAutoClientVariant()) {
            if (isMasterBox()) {
                return true;
            }
        }
        else if (getDocument().isGeometryLocked()) {
            return true;
        }
        if (!isPlaceholderBox()) {
            return !hasLayoutEditorPermission("app_layout_editor_frame_boxes_geometry_change");
        }
        else {
            return groupSlug.isGeometryLocked() ||
                !hasLayoutEditorPermission("app_layout_editor_group_boxes_geometry_change");
        }
    }

    @Override
    public boolean isResizable() {
        if (hasState(3)) {
            return false;
        }
        return !isGeometryLocked();
    }

    @Override
    public String[] getPlacableTextMimetypes() {
        if (!isTextBox()) {
            // Non-text boxes accept no text mimetypes.
            return new String[0];
        }
        // When the stub can place neither content nor attributes, the model's text mimetypes are
        // returned. Otherwise only "text/xml" is accepted.
        if (!assetElementStub.canPlaceContent() && !assetElementStub.canPlaceAttributes()) {
            return getDocument().getModel().getTextMimetypes();
        }
        return new String[]{"text/xml"}; // XXX other formats also possible
    }

    @Override
    public AssetPlacementKey getPlacementKey(boolean versioned) {
        if (!hasPlacement()) {
            // Null without a placement. Otherwise the key is taken from the current placement,
            // versioned or not.
            return null;
        }
        return getPlacement().getKey(versioned);
    }

    @Override
    public boolean isAutoFit() {
        return isAutoFit;
    }
}
