package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.client.javaclient.layout.FileLink;
import com.evtator.client.javaclient.layout.LayoutRectangle;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.layout.EvtatorLayoutTags;
import com.evtator.support.layout.PlacementMethod;
import com.evtator.support.model.DataObject;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * Base class for all box elements.
 */
public abstract class LayoutElementBox extends LayoutElement implements BoxInterface, PlaceTarget {

    public static final ElementType<LayoutElementBox> TYPE = new ElementType<LayoutElementBox>("box");

    /** Constants for different content type of a box. */
    public static final String CONTENT_NONE = "none";
    public static final String CONTENT_MSO = "mso";
    public static final String CONTENT_BUTTON = "button";

    protected LayoutElementBox(LayoutDocument doc, AXml xml, boolean isNew) {

        // For MSO and button elements assign the parent uid of the contained elements.
        super(doc, prepareXml(xml), TYPE, isNew);
    }

    /**
     * Prepare xml before passing it to constructor.
     * <p>
     * For MSO and button boxes, set the parent uid of the contained elements to the uid of this box.
     */
    private static AXml prepareXml(AXml xml) {
        String content = xml.getAttr("content");
        String parentId = xml.getAttr("uid");
        // Only MSO and button boxes own nested "element" nodes. Every one of them, at any depth
        // found by findAll, gets this box's uid as parent_uid so relations resolve to the box. The
        // xml is changed in place and returned for chaining.
        if (CONTENT_MSO.equals(content) || CONTENT_BUTTON.equals(content)) {
            for (AXml xml2 : xml.findAll("element")) {
                // assign parent element
                xml2.setAttr("parent_uid", parentId);
            }
        }
        return xml;
    }

    /**
     * Constructor for cloning elements.
     *
     * @param other the template of the new cloned element
     * @param clonedDocument the file of the cloned element
     */
    protected LayoutElementBox(LayoutElementBox other, FileBase clonedDocument) {
        // The clone shares the template's document and xml object rather than copying them;
        // clonedDocument is not used here. isNew is false, so the clone is treated as an existing
        // element.
        super(other.document, other.xml, TYPE, false);
    }

    /**
     * Update internal data from xml.
     */
    @Override
    protected void updateFromXml() {
        // Run again on every update so contained elements added to the xml since construction also
        // receive this box's uid as parent_uid before the base class reads them.
        prepareXml(xml);
        super.updateFromXml();
    }

    /**
     * Return the document this element is attached to.
     */
    @Override
    public PageBasedDocument getDocument() {
        return (PageBasedDocument) document;
    }

    /**
     *  Remove the run-around.
     */
    public abstract void removeRunaround();

    public abstract void removeFillColor();

    public abstract void setBorderColor(String colorValue);

    public abstract void setBorderWidth(double borderWidth);

    public abstract void setBorderAlignment(String align);

    public boolean isAutoFit() {
        if (this.xml == null) {
            return false;
        }
        return this.xml.getAttrBoolean("auto-fit", false);
    }

    @Override
    protected int getInitialSorting(int parentSorting) {
        // Sorting comes only from this box's own "zorder" attribute, default 1; parentSorting is
        // ignored.
        return this.xml.getAttrInt("zorder", 1);
    }

    public int getZOrder() {
        return this.xml.getAttrInt("zorder", 1);
    }

    public void setZOrder(int zOrder) {
        setAttribute("zorder", zOrder);
    }

    public AXml getMetadata() {
        // A group id of -1 means the box has no group slug; these accessors then return null (or
        // -1 for priority) instead of calling getGroupSlug.
        return getGroupId() == -1 ? null : getGroupSlug().getXml();
    }

    public String getPlacementCategory() {
        return getGroupId() == -1 ? null : getGroupSlug().getCategory();
    }

    public PlacementMethod getPlacementMethod() {
        return getGroupId() == -1 ? null : getGroupSlug().getPlacementMethod();
    }

    public String getTransformationKey() {
        return getGroupId() == -1 ? null : getGroupSlug().getTransformationKey();
    }

    public int getPriority() {
        return getGroupId() == -1 ? -1 : getGroupSlug().getPriority();
    }

    /** Get the x-position in spread coordinates. */
    public double getPageX() {
        return getAttributeDouble("page_x", 0.0);
    }

    public double getSpreadX() {
        return getPageElementEx().toSpreadX(getPageX());
    }

    public double getPageXMm() {
        // Converts pixels to millimetres and rounds half up to six decimals, e.g. 12.3456789 mm
        // becomes 12.345679. Math.floor(x + 0.5) rounds negative halves toward positive infinity.
        return Math.floor(Units.pixel2mm(getPageX()) * 1e6 + 0.5) / 1e6;
    }

    /** Get the y-position in spread coordinates. */
    public double getPageY() {
        return getAttributeDouble("page_y", 0.0);
    }

    public double getSpreadY() {
        return getPageElementEx().toSpreadY(getPageY());
    }

    public double getPageYMm() {
        // Same six-decimal half-up rounding as getPageXMm, applied to the y position.
        return Math.floor(Units.pixel2mm(getPageY()) * 1e6 + 0.5) / 1e6;
    }

    /** Get the x-position of the selection rectangle in spread coordinates. */
    public double getBoundPageX() {
        return getAttributeDouble("bound_page_x", 0.0);
    }

    /** Get the y-position of the selection rectangle in spread coordinates. */
    public double getBoundPageY() {
        return getAttributeDouble("bound_page_y", 0.0);
    }

    /** Get the height of the selection rectangle including border and outside strokes. */
    public double getBoundHeight() {
        return getAttributeDouble("bound_height", 0.0);
    }

    /** Get the width of the selection rectangle including border and outside strokes. */
    public double getBoundWidth() {
        return getAttributeDouble("bound_width", 0.0);
    }

    /**
     * Get the bounding rectangle in spread coordinates.
     */
    @Override
    public LayoutRectangle getBounds() {
        return new LayoutRectangle(getBoundPageX(), getBoundPageY(), getBoundWidth(), getBoundHeight());
    }

    /**
     * Get the geometric rectangle in spread coordinates.
     * Note that this does not include strokes.
     */
    public LayoutRectangle getRectangle() {
        return new LayoutRectangle(getPageX(), getPageY(), getWidth(), getHeight());
    }

    public boolean hasPreviousTextBox() {
        return getPreviousTextBoxUid() != null;
    }

    public String getPreviousTextBoxUid() {
        return getAttribute("prevtextbox", null);
    }

    public String getNextTextBoxUid() {
        return getAttribute("nexttextbox", null);
    }

    /** Return next text box. */
    public LayoutElementBox getNextTextBox() {
        String nextTextBoxUid = getNextTextBoxUid();
        if (nextTextBoxUid == null) {
            return null;
        }
        return (LayoutElementBox) document.getElementByUid(nextTextBoxUid);
    }

    /** Return previous text box. */
    public LayoutElementBox getPreviousTextBox() {
        String prevTextBoxUid = getPreviousTextBoxUid();
        if (prevTextBoxUid == null) {
            return null;
        }
        return (LayoutElementBox) document.getElementByUid(prevTextBoxUid);
    }

    @Override
    public LayoutElementBox getFirstTextBox() {
        // Walks the "prevtextbox" chain back to the start of a threaded text flow. If a uid cannot
        // be resolved, it stops and returns the last box it found, which is this box when the
        // first lookup already fails. A cycle in the chain would loop forever.
        LayoutElementBox lastAssetTextBox = this;
        String previousUid = getPreviousTextBoxUid();
        while (previousUid != null) {
            LayoutElementBox previousTextBox = (LayoutElementBox) this.document.getElementByUid(previousUid);
            if (previousTextBox == null) {
                // previous text box not found in the document
                break;
            }
            lastAssetTextBox = previousTextBox;
            previousUid = lastAssetTextBox.getPreviousTextBoxUid();
        }
        return lastAssetTextBox;
    }

    public void setFillColor(String fillColor) {
        setAttribute("fill_color", fillColor);
    }

    public void setFillTint(double fillTint) {
        // Tint is a percentage; values outside 0..100 inclusive are rejected before anything is
        // written.
        if ((fillTint < 0.0) || (fillTint > 100.0)) {
            throw new IllegalArgumentException("Illegal tint value " + fillTint);
        }
        setAttribute("fill_tint", doubleToString(fillTint));
    }

    /** Don't place anchored boxes. */
    public void setParentUidIfPossible(String parentUid) {
        // Boxes anchored in text, and text-on-path boxes, keep their current parent uid; a
        // caller's value is silently ignored for them.
        if (!isAnchoredBox() && !isTextOnPath()) {
            setParentUid(parentUid);
        }
    }

    /**
     * Set flag for content lock.
     */
    public void setContentLock(boolean contentLock) {
        // Writes only on an actual change, so repeated calls with the same value leave the xml
        // untouched.
        if (getContentLock() != contentLock) {
            setAttribute("contentlock", contentLock);
        }
    }

    /**
     * Set flag for delete lock.
     */
    public void setDeleteLock(boolean deleteLock) {
        if (getDeleteLock() != deleteLock) {
            // Only turning the lock on is subject to the auto-variant check; turning it off always
            // proceeds. Frames are exempt from the check.
            if (deleteLock && !isFrame()) {
                // when setting a box lock, ignore if it is not variant specific (only auto variant)
                LayoutDocument doc = getDocument();
                // In auto-variant documents with variant-specific content, locks are set only on
                // master boxes; for any other box the request is dropped without notice.
                if (doc != null && doc.getSlug().isTaggedWith("auto_variant") && doc.isVariantSpecificContentEnabled()
                            && !isMasterBox()) {
                    return;
                }
            }
            setAttribute("deletelock", deleteLock);
        }
    }

    /**
     * Set flag for geometry lock.
     */
    public void setGeometryLock(boolean geometryLock) {
        if (getGeometryLock() != geometryLock) {
            // Only turning the lock on is checked; unlike setDeleteLock, frames are not exempt
            // here.
            if (geometryLock) {
                // when setting a box lock, ignore if it is not variant specific (only auto variant)
                LayoutDocument doc = getDocument();
                if (doc != null && doc.getSlug().isTaggedWith("auto_variant") && doc.isVariantSpecificContentEnabled()
                            && !isMasterBox()) {
                    return;
                }
            }
            setAttribute("geometrylock", geometryLock);
        }
    }

    public boolean getContentLock() {
        return getAttributeBoolean("contentlock", false);
    }

    public boolean getGeometryLock() {
        return getAttributeBoolean("geometrylock", false);
    }

    public boolean getDeleteLock() {
        return getAttributeBoolean("deletelock", false);
    }

    /** Set flag for suppress print. */
    public void setSuppressPrint(boolean suppressPrint) {
        setAttribute("suppressprint", suppressPrint);
    }

    public boolean isSuppressPrint() {
        return getAttributeBoolean("suppressprint", false);
    }

    /** Set the flag for frame element. */
    public void setIsFrame(boolean isFrame) {
        if (isFrame() != isFrame) {
            setAttribute("is_frame", isFrame);
        }
    }

    public String getName() {
        return getAttribute("name", "");
    }

    public void setName(String name) {
        setAttribute("name", name);
    }

    public String getContentType() {
        return getAttribute("content", CONTENT_NONE);
    }

    /**
     * @return <code>true</code> if this is a picture, video, or audio box (element type is one of Image, video or audio).
     */
    public boolean isPictureBox() {
        String content = getContentType();
        return "pict".equals(content) || "video".equals(content) || "audio".equals(content);
    }

    /**
     * @return <code>true</code> if this is a text box.
     */
    @Override
    public boolean isTextBox() {
        return "text".equals(getContentType());
    }

    /**
     * @return <code>true</code> if this is a MSO (Multistate Object) box. This could be either a 
     *         MSO or a button.
     */
    @Override
    public boolean isMultiStateObject() {
        String contentType = getContentType();
        return CONTENT_MSO.equals(contentType) || CONTENT_BUTTON.equals(contentType);
    }

    /**
     * Returns the elements of this MSO content.<br/>
     * If it is not a MSO an empty set is returned.
     *
     * @return The elements of this MSO content.
     */
    public Iterable<LayoutElementMsoContent> getMsoContents() {
        if (!isMultiStateObject()) {
            return Collections.emptySet();
        }
        return getChildElements(LayoutElementMsoContent.TYPE);
    }

    /**
     * Returns the element of this MSO content that is active.<br/>
     * If no content is active, the first content is returned.
     *
     * @return The active element of this MSO content.
     * @see LayoutElementMsoContent#isActive()
     */
    public LayoutElementMsoContent getActiveMsoContent() {
        LayoutElementMsoContent firstMsoContent = null;
        // Returns the first active content in child order. If none is active, the first content is
        // returned; null only when there are no contents or the box is not an MSO.
        for (LayoutElementMsoContent msoContent : getMsoContents()) {
            if (msoContent.isActive()) {
                return msoContent;
            }
            if (firstMsoContent == null) {
                firstMsoContent = msoContent;
            }
        }
        return firstMsoContent;
    }

    /**
     * Retrieves all boxes that are linked to this box. All boxes that have
     * the same content will be passed into the given list.
     * @param result This parameter is used to store the result.
     */
    public void getBoxesOfSameContentElement(Collection<? super LayoutElementBox> result) {
        // Starts from the head of the threaded chain so every linked box is collected, including
        // those before this one. The result is not cleared first; boxes are appended to what it
        // already holds.
        LayoutElementBox currentBox = getFirstTextBox();
        while (currentBox != null) {
            result.add(currentBox);
            currentBox = currentBox.getNextTextBox();
        }
    }

    /**
     * Set the label that appears when the box is framed.
     * @param label the label that appears on the frame. Set to an empty string to
     * make no label visible.
     */
    public void setLabel(String label) {
        setAttribute("label", label);
    }

    public String getLabel() {
        return getAttribute("label", null);
    }

    public boolean getSuppressPrint() {
        return getAttributeBoolean("suppressprint", false);
    }

    public String getFillColor() {
        return getAttribute("fill_color", null);
    }

    public double getFillTint() {
        return getAttributeDouble("fill_tint", 0.0);
    }

    /**
     * Return the content of this box or null if the content can't be found in the
     * document.
     */
    @SuppressWarnings("unchecked")
    public <T extends LayoutElementBoxContent> T getContentElement() {
        String contentUid = getContentUid();
        if (contentUid == null) {
            return null;
        }
        return (T) document.getElementByUid(contentUid);
    }

    /**
     * @return the UID that can be used to find the content of this box using
     *         getElementByUid() or null if the box is empty or contains MSOs.
     */
    public String getContentUid() {
        String content = getContentType();
        return createContentUid(content);
    }

    /**
     * Create a <code>element_uid</code> attribute for the specified content type for this box.<br/>
     * The generated uid will follow the same scheme as {@link #getContentUid()} and will
     * be fully compatible for usage with {@link #getContentElement()}.
     *
     * @param contentType A string containing the desired content type for the <code>elementUid</code> attribute. The
     *            following values are permitted: <code>pict, text, video</code> or <code>audio</code>.
     * @return A string containing the generated <code>element_uid</code> attribute, or <code>null</code> if contentType
     *         is not supported.
     */
    public String createContentUid(String contentType) {
        if ("pict".equals(contentType)) {
            // Content uid is an optional "m" for master elements, one letter for the content type,
            // and this box's uid number. A master picture box with uid number 12 gives "mi12"; a
            // plain text box gives "t12". It must stay in step with the uid scheme getElementByUid
            // resolves.
            return (isMasterElement() ? "m" : "") + "i" + getUidNumber();
        } else if ("text".equals(contentType)) {
            return (isMasterElement() ? "m" : "") + "t" + getUidNumber();
        } else if ("video".equals(contentType)) {
            return (isMasterElement() ? "m" : "") + "v" + getUidNumber();
        } else if ("audio".equals(contentType)) {
            return (isMasterElement() ? "m" : "") + "a" + getUidNumber();
        }
        // "none", MSO, button and any other type have no content element, so getContentUid and
        // getContentElement return null for them.
        return null;
    }

    /**
     * Remove the frame attributes.
     */
    public void removeFrameAttributes() {
        // The slug goes first, then the frame flag and locks are cleared. The label is reset to ""
        // only when present, so no empty label attribute is added to boxes that never had one.
        removeSlug();
        setIsFrame(false);
        setGeometryLock(false);
        setContentLock(false);
        setDeleteLock(false);
        if (getLabel() != null) {
            setLabel("");
        }
    }

    /**
     * Remove the frame attributes for this Box and it's children.<br/>
     * This is done by removing the element's slug.
     */
    public void removeFrameAttributesRecursive() {
        removeFrameAttributesRecursive(this);
    }

    /**
     * Remove the frame attributes for box and it's children.<br/>
     * This is done by removing each element's slug.
     *
     * @param box The box to remove the frame attributes.
     */
    public static void removeFrameAttributesRecursive(LayoutElementBox box) {
        // Children that are frames and not deleted are handled first, recursing into their own
        // children, and this box is cleared last. Non-frame children are not visited.
        for (LayoutElementBox childBox : box.getChildBoxesRecursive(true)) {
            if (!childBox.isDeleted() && childBox.isFrame()) {
                removeFrameAttributesRecursive(childBox);
            }
        }
        box.removeFrameAttributes();
    }

    /**
     * Remove the basic frame attributes.
     */
    private void removeBasicFrameAttributes() {
        removeSlug();
        setIsFrame(false);
    }

    /**
     * Remove the basic frame attributes for this Box and it's children.<br/>
     * This is done by removing the element's slug.
     */
    public void removeBasicFrameAttributesRecursive() {
        removeBasicFrameAttributesRecursive(this);
    }

    /**
     * Remove the basic frame attributes for box and it's children.<br/>
     * This is done by removing each element's slug.
     *
     * @param box The box to remove the frame attributes.
     */
    private static void removeBasicFrameAttributesRecursive(LayoutElementBox box) {
        for (LayoutElementBox childBox : box.getChildBoxesRecursive(true)) {
            if (!childBox.isDeleted() && childBox.isFrame()) {
                removeBasicFrameAttributesRecursive(childBox);
            }
        }
        box.removeBasicFrameAttributes();
    }

    @Override
    public boolean isTargetFrame(long assetId, int assetElementRelParentIndex, long assetElementRelChildId, int assetElementRelChildIndex, int assetElementRelIndex) {
        // Only a frame with a slug can be a target.
        if (slug.isNull() || !isFrame()) {
            return false;
        }

        // for a target frame asset-id, from/to idx and asset element rel must match
        if (slug.getAssetID() != assetElementRelChildId
                    || slug.getActualAssetElementRelParentIndex() != assetElementRelParentIndex
                    || slug.getActualAssetElementRelChildIndex() != assetElementRelChildIndex
                    || slug.getActualAssetElementRelIndex() != assetElementRelIndex) {
            return false;
        }

        // for a target frame asset-ids must match
        LayoutElementBox parentFrame = getParentAssetBox();
        if (parentFrame != null) {
            return parentFrame.getAssetID() == assetId;
        } else {
            return document.getAssetID() == assetId;
        }
    }

    /**
     * Checks, if the target frame, defined by this box, is target of given child asset element
     * rel.
     *
     * @param childAssetElementRel The child asset element rel.
     * @return <code>true</code>, if this frame is target of child asset element rel.
     */
    public boolean isTargetOf(ChildAssetElementRel childAssetElementRel) {
        Asset parentAsset = Asset.getAsset((DataObject) childAssetElementRel);
        // These are assertions only; with assertions off, a detached relation or missing root
        // element fails later with a NullPointerException.
        assert parentAsset != null : "elementRel not attached to a parent asset: " + childAssetElementRel;
        AssetElement rootElement = parentAsset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        assert rootElement != null : "parent asset has no actual root element";

        // text placed box is not a target of a child asset element rel (where parent element is the root element)
        if (isMultiStateObject() || childAssetElementRel.getParentIdx() == rootElement.getIdx()) {
            return false;
        }

        // check frame slug, if box it a frame
        if (isFrame()) {
            return isTargetFrame(childAssetElementRel);
        }

        FileLink fileLink = getFileLink();
        if (fileLink == null) {
            return false;
        }

        boolean result = false;

        // for local file children check, if file name matches
        if (fileLink.isLocalFolderPath(childAssetElementRel.getChildAsset())) {
            result = true;
        }
        // for asset children check AssetURL and child-uuid
        else if (fileLink.isPlacedAssetURL() && !fileLink.isLocalFolderPath()) {
            result = LayoutUtil.isActualChildElementRelForUri(childAssetElementRel, fileLink.getUri(),
                childAssetElementRel.getChildCurrversion());
        }

        // check, that parent assets match between parent of the document and of the asset element rel
        if (result) {
            // A file match counts only when this box also belongs to the relation's parent asset.
            result = this.belongsTo(parentAsset);
        }

        return result;
    }

    @Override
    public boolean isSourceFrame(AssetElement assetElement) {
        if (isFrame()) {
            long assetId = slug.getAssetID();
            // A slug asset id of -1 means no asset. The element index must match, and the asset id
            // may match either the element's asset id or its DTO's original id.
            if (assetId != -1L && slug.getActualAssetElementIndex() == assetElement.getIdx()
                        && (assetId == assetElement.getAssetId() || assetId == assetElement.getAssetDTO().getIdOrg())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getPageIndex() {
        return getUidNumber(getPageUid());
    }

    /**
     * Check whether this box is a placed-asset frame element.
     *
     * @return true, if element is a frame, has a slug (not empty) and the slug is a placed-asset slug
     */
    public boolean isPlacedAssetFrame() {
        // Check, if this box is "frame" or "element".
        if (!isFrame()) {
            return false;
        }
        if (slug.isNull()) {
            return false;
        }
        return slug.isPlacedAssetSlug();
    }

    /**
     * Update relations to other existing elements of the document.
     */
    @Override
    public void updateRelations() {
        LayoutElement parentObject = null;

        // parentUid > hostBox > pageObject
        String parentUid = getParentUid();
        // Parent resolution order: an explicit parent uid; otherwise the host box's parent, after
        // refreshing the host's own relations; otherwise the page. An explicit uid that no longer
        // resolves also falls back to the page.
        if (parentUid != null) {
            parentObject = this.document.getElementByUid(parentUid);
        } else {
            LayoutElementBox hostBox = getHostBox();
            if (hostBox != null) {
                hostBox.updateRelations();
                parentObject = hostBox.getParentElement();
            }
        }

        if (parentObject == null) {
            parentObject = getPageElement();
        }
        setParentElement(parentObject);
    }

    /** Set the x-position in spread coordinates. */
    public void setPageX(double pageX) {
        setAttribute("page_x", doubleToString(pageX));
    }

    /** Set the y-position in spread coordinates. */
    public void setPageY(double pageY) {
        setAttribute("page_y", doubleToString(pageY));
    }

    /**
     * Set the width in spread coordinates.
     * Note: This is the width of the elements rectangle.
     */
    public void setWidth(double geomWidth) {
        setAttribute("width", doubleToString(geomWidth));
    }

    /**
     * Set the height in spread-coordinates.
     * Note: This is the height of the elements rectangle without strokes.
     */
    public void setHeight(double geomHeight) {
        setAttribute("height", doubleToString(geomHeight));
    }

    /**
     * Set the boundings rectangle in page spread coordinates.
     *
     * @param pageRect The page rectangle in page spread coordinates.
     */
    public void setPageRectangle(LayoutRectangle pageRect) {
        // Position is written before size. Each value is a separate attribute write.
        setPageX(pageRect.getX());
        setPageY(pageRect.getY());
        setWidth(pageRect.getWidth());
        setHeight(pageRect.getHeight());
    }

    /**
     * Changes the box to a selected layout frame.<br>
     * This sets or removes the necessary "slug" tags and the frame and label attribute.
     *
     * @param assetRef The reference to the placed asset.
     * @param actualAssetElementRel Use its index as child element index when the box is layout frame.
     * @param geometryLock <code>true</code> to lock geometry of box.
     * @param contentLock <code>true</code> to lock content of box.
     */
    public void changeToPlacedAssetFrame(AssetRef assetRef, ChildAssetElementRel actualAssetElementRel, boolean geometryLock, boolean contentLock) {
        logger.info("create slug for placed asset " + assetRef + " - frame=" + getUid() + "(geometryLock=" + geometryLock + ", contentLock=" + contentLock + ")");
        changeToPlacedAssetFrameNoLock(assetRef, actualAssetElementRel);

        setGeometryLock(geometryLock);
        setContentLock(contentLock);
    }

    /**
     * Changes the box to a selected layout frame.<br>
     * This sets or removes the necessary "slug" tags and the frame and label attribute.
     *
     * @param assetRef The reference to the placed asset.
     * @param actualAssetElementRel Use its index as child element index when the box is layout frame.
     */
    public void changeToPlacedAssetFrame(AssetRef assetRef, ChildAssetElementRel actualAssetElementRel) {
        logger.info("create slug for placed asset " + assetRef + " - frame=" + getUid());
        changeToPlacedAssetFrameNoLock(assetRef, actualAssetElementRel);
    }

    /**
     * Create a slug for a pagearea box.
     */
    public void createPageareaBoxSlug(AssetRef pageareaRef) {
        logger.info("create slug for pagearea frame " + getUid() + " - asset " + pageareaRef);
        slug = new LayoutSlug(this);
        slug.setPageareaAttributes(pageareaRef);
        setIsFrame(false);
        // The label is "PA" plus the pagearea asset id read back from the slug just filled in.
        setLabel("PA" + slug.getXml().get("pagearea@asset_id"));
    }

    public void createPageareaBoxSlug(AXml slug, String label) {
        this.slug = new LayoutSlug(this, slug);
        this.slug.markChanged();
        setIsFrame(false);
        setLabel(label);
    }

    public void createFrameSlug(AXml slug, String label) {
        this.slug = new LayoutSlug(this, slug);
        this.slug.markChanged();
        setIsFrame(true);
        setLabel(label);
        // Frames are delete-locked on creation, subject to the auto-variant rule in setDeleteLock.
        setDeleteLock(true);
    }

    /**
     * Tests whether the box has a story-link in its content.
     *
     * @return <code>true</code>, if the box has a story-link; otherwise <code>false</code>.
     */
    public boolean hasStoryLinkContent() {
        LayoutElementBoxContent content = getContentElement();
        if (content == null) {
            return false;
        }
        return content.hasStoryLink();
    }

    /**
     * Changes the box to a layout frame without setting the content and geometry lock.
     * <p>
     * This sets or removes the necessary "slug" tags and the frame and label attribute.
     *
     * @param assetRef AssetRef for the placed asset.
     * @param actualAssetElementRel The child element rel relationship.
     */
    private void changeToPlacedAssetFrameNoLock(AssetRef assetRef, ChildAssetElementRel actualAssetElementRel) {
        // Any existing slug is replaced by a fresh one. It is marked changed before its attributes
        // are filled.
        slug = new LayoutSlug(this);
        slug.markChanged();
        slug.setAssetRefAttributes(assetRef);
        if (actualAssetElementRel != null) {
            slug.setActualAssetElementRelAttributes(actualAssetElementRel);
        }
        setIsFrame(true);
        // The label shows the placed asset id.
        setLabel(String.valueOf(assetRef.getAsset().getId()));
        setDeleteLock(true);
    }

    /**
     * Changes the box to a selected box containing a story-link as content.<br/>
     * If the box has no previous content, a new text box content is added to
     * this box.<br/>
     * If the box does not have a text content yet, the box is changed to refer
     * to a text content.
     *
     * @param articleId The asset id used as label of the box.
     * @param url The target url for the link
     * @param contentLock Parameter is for making decision on contentlock flag to be set or not
     */
    public void changeToStoryLinkBox(long articleId, String url, boolean contentLock) {
        // Only the slug and frame flag are dropped; existing locks and label stay until
        // setAttributesForStoryLinkBox runs.
        if (isFrame()) {
            removeBasicFrameAttributes();
        }
        // A null url leaves the content unchanged; only the label and lock are applied.
        if (url != null) {
            LayoutElementBoxContent content = getContentElement();
            if (content == null) {
                content = getDocument().createTextContentElement(this);
            }
            else if (!"text".equals(getContentType())) {
                String elementUid = createContentUid("text");
                content.updateUid(elementUid);
            }
            content.setStoryLinkUrl(url);
        }
        setAttributesForStoryLinkBox(articleId, contentLock);
    }

    /** Delegate to {@link #setAttributesForStoryLinkBox(long, boolean)} with the current asset id. */
    public void setDefaultAttributesForStoryLinkBox(boolean contentLock) {
        setAttributesForStoryLinkBox(getAssetID(), contentLock);
    }

    private void setAttributesForStoryLinkBox(long articleId, boolean contentLock) {
        // An id of -1 means no asset and leaves the label as it is. A false contentLock never
        // clears an existing lock.
        if (articleId != -1L) {
            setLabel(String.valueOf(articleId));
        }
        if (contentLock) {
            setContentLock(true);
        }
    }

    /**
     * Changes the box from a box containing a story-link to a simple container box.<br/>
     * The story-link set for this box is removed.
     */
    public void changeToNonStoryLinkBox() {
        LayoutElementBoxContent content = getContentElement();
        // Only boxes that currently have a story link are reset. The link is cleared with ""
        // rather than removed.
        if ((content != null) && (content.getStoryLinkUrl() != null)) {
            content.setStoryLinkUrl("");
            if (getLabel() != null) {
                setLabel("");
            }
            setContentLock(false);
        }
    }

    /**
     * Changes the box to a selected asset frame.<br>
     * This sets or removes the necessary "slug" tags and the frame and label attribute.
     *
     * @param aref The reference to the placed asset.
     * @param geometryLock <code>true</code> to lock geometry of box.
     */
    public void changeToAssetFrame(AssetRef aref, AssetElement targetAssetElement, AssetElement actualAssetElement, boolean geometryLock) {
        logger.info("create slug for asset " + aref + " - frame=" + getUid() + " (geometryLock=" + geometryLock + ")");

        slug = new LayoutSlug(this);
        slug.markChanged();
        slug.setAssetRefAttributes(aref);
        if (targetAssetElement != null) {
            slug.setTargetAssetElementAttributes(targetAssetElement);
        }

        if (actualAssetElement != null) {
            slug.setActualAssetElementAttributes(actualAssetElement);
        }

        setIsFrame(true);
        setLabel(String.valueOf(aref.getAsset().getId()));
        setDeleteLock(true);

        setGeometryLock(geometryLock);
    }

    @Override
    public void setAttribute(String name, String value) {
        // Null is stored as "", so the attribute is kept but empty instead of being removed.
        if (value == null) {
            value = "";
        }
        super.setAttribute(name, value);
    }

    public void setAssetID(long assetId) {
        LayoutSlug slug = getSlugEx();
        // getSlugEx is used here rather than the slug field; the label follows the new asset id.
        slug.setAssetID(assetId);
        setLabel(String.valueOf(assetId));
    }

    /**
     * Returns the box this element is anchored in, if any.
     *
     * @return The box this element is anchored in, if any.
     */
    public LayoutElementBox getAnchoredParentBox() {
        // Walks up to the nearest ancestor box that is itself anchored in text; null if none is
        // found.
        for (LayoutElement parent = getParentElement(); parent != null; parent = parent.getParentElement()) {
            if ((parent.getType() == LayoutElementBox.TYPE) && ((LayoutElementBox) parent).isAnchoredBox()) {
                return (LayoutElementBox) parent;
            }
        }

        return null;
    }

    /** Checks if this box is anchored in a text. */
    public final boolean isAnchoredBox() {
        return LayoutElement.isTextUid(getParentUid());
    }

    /**
     * Checks whether this is a placeholder box, e.g. a box for an advertisement.<br/>
     * The decision, whether a box is a placeholder box, is made by the layout application.
     *
     * @return <code>true</code> if the layout application defines this to be a placeholder box.
     */
    public final boolean isPlaceholderBox() {
        return document.getLayoutApplication().isPlaceholderBox(this);
    }

    public final boolean isPageareaBox() {
        // A pagearea box carries a pagearea slug but is not a frame; createPageareaBoxSlug clears
        // the frame flag for this reason.
        return !isFrame() && !getSlug().isNull() && getSlug().isPageareaSlug();
    }

    public boolean isArticleFrame() {
        return isFrame() && (getAssetID() != -1) && CONTENT_NONE.equals(getContentType());
    }

    public boolean isValidBoxForPlaceholder() {
        return !isAnchoredBox() && !isPageareaBox();
    }

    public Object getPlaceholderGroupKey() {
        return document.getLayoutApplication().getPlaceholderGroupKey(this);
    }

    /**
     * Returns whether this element has a xml structure with target or source attributes.
     *
     * @return <code>true</code> if the content of this object has a layout xml structure with target or source
     *         attributes applied.
     */
    public final boolean hasXmlStructure() {
        LayoutXmlStructure xmlStructure = getXmlStructure();
        if (xmlStructure == null) {
            return false;
        }
        if (!hasTargetOrSourceAttribute(xmlStructure.getXml())) {
            return false;
        }
        return true;
    }

    /**
     * Returns whether this element has a content xml structure which can be used for placements.
     *
     * @return a flag indicating whether this element has an xml structure usable for content placement.
     * @see LayoutXmlStructure#canPlaceContent()
     */
    public final boolean canPlaceContent() {
        if (!isTextBox()) {
            return false;
        }
        LayoutXmlStructure xmlStructure = getXmlStructure();
        if (xmlStructure == null) {
            return false;
        }
        return xmlStructure.canPlaceContent();
    }

    /**
     * Returns whether this element has a content xml structure which can be used for attribute placements.
     *
     * @return a flag indicating whether this element has an xml structure usable for attribute placement.
     * @see LayoutXmlStructure#canPlaceAttributes()
     */
    public boolean canPlaceAttributes() {
        if (!isTextBox()) {
            return false;
        }
        LayoutXmlStructure xmlStructure = getXmlStructure();
        if (xmlStructure == null) {
            return false;
        }
        return xmlStructure.canPlaceAttributes();
    }

    /**
     * Recursive depth-first search: true as soon as any node in the subtree is a evtator-content
     * node carrying a configuration asset key, or has a "source" or "target" attribute. Text nodes
     * and leaves end the recursion through getFirstChild returning null.
     */
    private boolean hasTargetOrSourceAttribute(AXml xml) {
        // a "evtator-content" node with a configuration asset key counts as placement target
        if (EvtatorLayoutTags.evtatorContent.getName().equals(xml.getNodeName())
                && xml.getAttr(EvtatorLayoutTags.configurationAssetKey.getName()) != null) {
            return true;
        }

        // check xml node for attribute
        if ((xml.getAttrObject("source") != null)
            || (xml.getAttrObject("target") != null)) {
            return true;
        }

        // check all children recursively
        for (AXml childXml = xml.getFirstChild(); childXml != null; childXml = childXml.getNextSibling()) {
            if (hasTargetOrSourceAttribute(childXml)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a list of all anchored {@code LayoutElementBox}es in this text box.
     *
     * @return A list of all anchored {@code LayoutElementBox}es in this text box.
     */
    public List<LayoutElementBox> getAnchoredBoxes() {
        if (!isTextBox()) {
            return Collections.emptyList();
        }
        LayoutElementText textContent = (LayoutElementText) getContentElement();
        if (textContent == null) {
            return Collections.emptyList();
        }
        return textContent.getChildBoxes();
    }

    /**
     * Returns a list of all anchored {@code LayoutElementBox}es in this text box, including
     * all recursively anchored {@code LayoutElementBox}es.
     *
     * @param allowIntermediateFrames Passed on to the text content when collecting the child boxes.
     * @return A list of all anchored {@code LayoutElementBox}es in this text box and all recursively anchored
     *         {@code LayoutElementBox}es.
     */
    public List<LayoutElementBox> getAnchoredBoxesRecursive(boolean allowIntermediateFrames) {
        if (!isTextBox()) {
            return Collections.emptyList();
        }
        LayoutElementText textContent = (LayoutElementText) getContentElement();
        if (textContent == null) {
            return Collections.emptyList();
        }
        return textContent.getChildBoxesRecursive(allowIntermediateFrames);
    }

    @Override
    public String toString() {
        if (isDisposed()) {
            return type + "[uid=" + uid + ", disposed)";
        }
        else {
            return type + "[uid=" + uid + ", content=" + getContentType() + ", parentUID=" + getParentUid()
                        + ", isFrame=" + isFrame() + ", assetID=" + getAssetID()
                        + ((getFileLink() != null) ? (", file=" + getFileLink().getUri()) : "") + "]";
        }
    }

    @Override
    public String toDialog() {
        // Display text priority: the asset id for frames, then a non-empty label, then name, then
        // group name, then the bare uid.
        if (isFrame()) {
            return uid + ", Asset " + getSlug().getAssetID();
        }

        // Check for label name
        String s = getLabel();
        if ((s != null) && (s.length() > 0)) {
            return uid + ", " + s;
        }

        // Check for element name
        s = getName();
        if ((s != null) && (s.length() > 0)) {
            return uid + ", " + s;
        }

        // Check for group name
        s = getGroupName();
        if ((s != null) && (s.length() > 0)) {
            return uid + ", " + s;
        }

        return uid;
    }

    /**
     * Returns the mime types supported when placing text content to this element.
     *
     * @return the supported mime types.
     */
    public String[] getPlacableTextMimetypes() {
        if (!isTextBox()) {
            return new String[0];
        }
        // Boxes with a placement xml structure accept only "text/xml"; other text boxes use the
        // layout application's types, and non-text boxes none.
        if (canPlaceContent() || canPlaceAttributes()) {
            return new String[] { "text/xml" };
        }
        return getDocument().getLayoutApplication().getTextMimetypes();
    }

    /**
     * Get the placement key for the asset that corresponds to the layout object.
     *
     * @param versioned <code>true</code> if the result is for versioned storage.
     * @return the placement key or <code>null</code> if no placement key
     *         can be obtained of the asset.
     */
    public AssetPlacementKey getPlacementKey(boolean versioned) {
        LayoutDocument doc = getDocument();
        try {
            if (!isFrame()) {
                return null;
            }
            LayoutSlug slug = getSlug();
            if (slug.isNull()) {
                return null;
            }

            // get actual asset element rel from document asset
            // and find out the element rel index
            AssetRef docAssetRef = doc.getDocumentAssetRef(-2);
            if (docAssetRef == null) {
                return null;
            }
            ChildAssetElementRel childElemRel = LayoutUtil.getActualChildElementRelByUid(docAssetRef, getUid(), 0);
            if (childElemRel == null) {
                return null;
            }

            return AssetPlacementKey.fromElementRel((AssetElementRel) childElemRel, versioned);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to load document asset of document " + doc, ex);
            return null;
        }
    }

    @Override
    public FileLink getFileLink() {
        LayoutElementBoxContent content = getContentElement();
        // Embedded content has no external file, so it reports no file link.
        return (content == null) || content.isEmbedded() ? null : content.getFileLink();
    }

    /**
     * Returns the DataLinks of this box.
     *
     * @return - The DataLinks of this box.
     */
    public List<DataLink> getDataLinks() {
        if (!document.supportsDataLinks()) {
            return Collections.emptyList();
        }
        // Only MSOs or boxes with an external file link can have data links; others skip scanning
        // the document.
        if (!isMultiStateObject() && (getFileLink() == null)) {
            return Collections.emptyList();
        }
        List<DataLink> dataLinkList = null;
        String boxUid = getUid();
        for (DataLink dataLink : document.getDataLinks()) {
            if (dataLink.isForBoxUid(boxUid)) {
                if (dataLinkList == null) {
                    // Most boxes have at most one data link, so the first match is held in an
                    // immutable singleton list. A second match copies it into an ArrayList before
                    // adding, because add on the singleton would throw
                    // UnsupportedOperationException.
                    dataLinkList = Collections.singletonList(dataLink);
                } else {
                    // The copy happens only at size 1; after that the list is already the mutable
                    // ArrayList and further links are appended directly.
                    if (dataLinkList.size() == 1) {
                        // switch to mutable list
                        dataLinkList = new ArrayList<DataLink>(dataLinkList);
                    }
                    dataLinkList.add(dataLink);
                }
            }
        }
        // No link matched: return the shared empty list rather than null, so callers can iterate
        // without a null check.
        if (dataLinkList == null) {
            return Collections.emptyList();
        }
        return dataLinkList;
    }

    /**
     * Returns the first DataLink of this box.
     *
     * @return - The DataLink of this box.
     */
    public final DataLink getDataLink() {
        if (!document.supportsDataLinks()) {
            return null;
        }
        if (!isMultiStateObject() && (getFileLink() == null)) {
            return null;
        }
        String boxUid = getUid();
        for (DataLink dataLink : document.getDataLinks()) {
            if (dataLink.isForBoxUid(boxUid)) {
                return dataLink;
            }
        }
        return null;
    }

    /**
     * Returns whether you are able to modify this elements xml structure.<br/>
     * <p/>
     * This means, the xml structure is applied, and the data link is missing, is not a file or is an InDesign
     * checkout of this box.
     *
     * @return <code>true</code> if you are able to modify the xml structure of this element, otherwise <code>false</code>.
     * @see #hasXmlStructure()
     */
    public final boolean hasModifiableXmlStructure() {
        if (getXmlStructure() != null) {
            DataLink dataLink = getDataLink();
            // Modifiable unless a file data link exists that is not this box's InDesign checkout.
            if (dataLink == null || !dataLink.isFile() || dataLink.isInDesignCheckout(getUid())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public LayoutElementBox getBox() {
        return this;
    }

    @Override
    public Iterable<LayoutElementBox> getBoxes() {
        return Collections.singleton(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends LayoutPathQueryElement> T saveCast(Class<T> targetClass) {
        // Only an exact LayoutElementBox class request succeeds; subclasses and superclasses both
        // get null.
        if (targetClass == LayoutElementBox.class) {
            return (T) this;
        } else {
            return null;
        }
    }

    public boolean isEmbeddedImage() {
        if (isPictureBox()) {
            LayoutElementMediaContent image = (LayoutElementMediaContent) getContentElement();
            if ((image != null) && image.isEmbedded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether this box belongs to the given asset.<br/>
     * This is the case, e.g. if the box is a frame for this asset or there is an image from this asset place at this
     * box.
     *
     * @param asset The asset to check.
     * @return <code>true</code> if this box belongs to the asset, otherwise <code>false</code>.
     */
    public boolean belongsTo(Asset asset) {
        final long assetId = asset.getId();
        if (getAssetID() == assetId) {
            return true;
        }
        LayoutElement parent = getParentElement();
        while (parent != null) {
            if (parent instanceof LayoutElementBox) {
                LayoutElementBox parentBox = (LayoutElementBox) parent;
                // The first placed-asset ancestor box decides the answer; picture boxes count only
                // when they are frames or have no file link. MSOs are passed over.
                if (!parentBox.isMultiStateObject() && parentBox.hasPlacedAsset()
                            && (!parentBox.isPictureBox() || parentBox.isFrame() || (parentBox.getFileLink() == null))) {
                    return parentBox.getAssetID() == assetId;
                    // special case for text boxes with a file link
                } else if (parentBox.isTextBox() && (parentBox.getFileLink() != null)) {
                    // A text box with a file link ends the search. Only in text documents can it
                    // belong, and only when it sits directly on a page for a new document asset.
                    if (!document.isTextDocument()) {
                        return false;
                    }
                    // new assets (internal document asset): only text boxes on the top level belong to the asset
                    if (asset.isNew() && ((document.getAssetID() == assetId) || (document.getAssetID() == -1L))
                                && (parentBox.getParentElement() instanceof LayoutElementPage)) {
                        return true;
                    }
                    return false;
                }
            }
            parent = parent.getParentElement();
        }

        // this is for new assets (internal document asset) on top level
        if (asset.isNew() && ((document.getAssetID() == assetId) || (document.getAssetID() == -1L))) {
            return true;
        }

        // managed layout documents (doc asset)
        return document.getSlug().getAssetID() == assetId;
    }

    @Override
    public boolean hasPlacedAsset() {
        // A slug or file asset id counts first. MSOs are then checked through their contents and
        // data links, and non-frame boxes through their file link.
        if (getAssetID() != -1L) {
            return true;
        }
        if (isMultiStateObject()) {
            for (LayoutElementMsoContent mso : getMsoContents()) {
                String uri = mso.getUri();
                if (FileLink.isPlacedAssetURL(uri)) {
                    return true;
                }
            }

            for (DataLink link : getDataLinks()) {
                String uri = link.getUri();
                if (FileLink.isPlacedAssetURL(uri)) {
                    return true;
                }
            }
        } else if (!isFrame()) {
            final FileLink fileLink = getFileLink();
            if (fileLink != null) {
                return fileLink.isPlacedAssetURL();
            }
        }
        return false;
    }

    @Override
    public long getAssetID() {
        // A slug wins over the file link. MSOs without a slug report -1.
        if (!slug.isNull()) {
            return slug.getAssetID();
        }
        if (isMultiStateObject()) {
            return -1L;
        }
        FileLink fileLink = getFileLink();
        if (fileLink != null) {
            return fileLink.getAssetId();
        } else {
            return -1L;
        }
    }

    /**
     * Returns the asset element index for this box.
     *
     * @return the asset element index for this box.
     */
    public int getAssetElementIndex() {
        // Only a positive slug asset id uses the slug's index; otherwise the file link's index or
        // -1.
        if (getSlug().getAssetID() > 0L) {
            return getSlug().getActualAssetElementRelChildIndex();
        }

        FileLink fileLink = getFileLink();
        if (fileLink != null) {
            return fileLink.getAssetElementIndex();
        } else {
            return -1;
        }
    }

    public String getLayerName() {
        return getAttribute("layer_name", null);
    }

    public void setLayerName(String layerName) {
        setAttribute("layer_name", layerName);
    }

    public String getLayerUid() {
        return getAttribute("layer_uid", null);
    }

    public void setLayerUid(String layerUid) {
        setAttribute("layer_uid", layerUid);
    }

    /**
     * Allows to set a key-value pair to this box.<br>
     * This does not need to be a key-value pair previously defined in document
     * metadata.
     *
     * @param key The key of the key-value pair to be added to the box
     * @param value The value to be set for the given key
     */
    public void setKeyValue(String key, String value) {
        if (value == null) {
            value = "";
        }
        // Box keys live as "boxkey_"-prefixed attributes; null becomes "", which getKeyValue reads
        // back as null.
        setAttribute("boxkey_" + key, value);
    }

    /**
     * Returns the content of a key-value pair for this box.<br>
     * Returns null if the given key does not refer to a key-value pair being
     * set to this box, or if the pair has no content.<br>
     *
     * @return The content of a key-value pair applied to this box.
     * @param key The key of the key-value pair set to this box.
     */
    public String getKeyValue(String key) {
        String value = getAttribute("boxkey_" + key, null);
        // Empty and absent values are both reported as null, so they cannot be told apart.
        if ((value != null) && (value.isEmpty())) {
            value = null;
        }
        return value;
    }

    public boolean isMasterBox() {
        return getAttributeBoolean("boxkey_masterbox", false);
    }

}
