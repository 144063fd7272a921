package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.client.javaclient.layout.BoundingBox;
import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.LayoutRectangle;
import com.evtator.client.support.util.CheckL;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.model.DataObject;
import com.evtator.support.util.Check;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Element in a layout document.
 */
public abstract class LayoutElement extends LayoutPathQueryElement {

    // uid including leading character, ex: "box224"
    protected String uid;

    protected LayoutSlug slug;

    protected GroupSlug groupSlug;
    
    protected ElementType<?> type;
    
    protected LayoutDocument document;

    private String parentUid;

    /**
     * Parent element, may be null if document consists of only spreads.
     * This reference is updated by the layout document.
     */
    private LayoutElement parentElement;

    /**
     * Internal flag updated by layout document
     */
    private boolean isDisposed;
    
    public int sorting;
    
	private LayoutXmlStructure xmlStructure;

    /**
     * Fails fast on a null document, before any state is set, so every element built this way has
     * a document.
     */
    protected LayoutElement(LayoutDocument document, AXml xml, ElementType<?> type, boolean markNew) {
        super(xml, false);
        if (document == null) {
        	throw new NullPointerException("attempt to create LayoutElement without document: " + xml.cloneMutableFlat());
        }
        setTransactional(true);
        if (markNew) {
            markNew();
        }
        this.document = document;
        this.type = type;
        // update attributes to create slug etc. (needed to ask the slug for assetID when copying etc.)
        updateAttributes();
        // remove slug/xmlstructure
        setXml(xml.cloneMutableFlat());
    }

    /**
     * This constructor leaves document null, so anything that reads document (child iteration,
     * spread, page or host lookups) fails until a document is set.
     */
    @SuppressWarnings("unchecked")
    protected LayoutElement(AXml xml, ElementType<?> type, boolean markNew) {
        super(xml, false);
        setTransactional(true);
        if (markNew) {
            markNew();
        }
        this.type = type;
        // update attributes to create slug etc. (needed to ask the slug for assetID when copying etc.)
        updateAttributes();
        // remove slug/xmlstructure
        setXml(xml.cloneMutableFlat());
    }

    /**
     * Drops the references to document, parent and XML; after this most getters that use xml or
     * document throw, while toString() still works through isDisposed.
     */
    protected void dispose() {
        this.slug = LayoutSlug.NULL;
        this.document = null;
        this.parentElement = null;
        this.parentUid = null;
        this.xml = null;
        this.isDisposed = true;
    }
    
    /**
     * Get the assetID assigned to this element. 
     * This might be the assetID defined explicitly by the asset attribute or the sub-asset of the group.
     * <p> 
     * Note: some objects may have a slug but constantly have assetID=0
     * 
     * @return assetID or -1 if no ID is set
     */
    public long getAssetID() {
        // A local copy, so the check and the call below use the same slug even if the field is
        // replaced in between.
        LayoutSlug mySlug = slug;
        if (mySlug == LayoutSlug.NULL) {
            return -1;
        } else {
            return mySlug.getAssetID();
        }
    }
    
    /**
     * Called during document construction to get the initial sorting value for this element in order to reconstruct the stack order in the layout.
     * <p> 
     * Depending on the element type, the zorder attribute might not be available. If no zorder attribute is present, this method
     * returns the sorting of the parent element, so that during document construction, all these objects are 
     * returned in order. Note: as a consequence, these objects cannot be stacked without a zorder attribute. 
     * 
     * @param parentSorting Sorting of the parent element
     * @return Initial sorting value
     */
    protected int getInitialSorting(int parentSorting) {
        // When zorder is missing, elements share their parent's sorting value, so their relative
        // stack order comes only from the order in which they are constructed.
        return xml.getAttrInt("zorder", parentSorting);
    }
    
    public boolean hasPlacedAsset() {
        if (getAssetID() != -1) {
            return true;
        } else {
        	return false;
        }
    }

    /**
     * Check if this is a master element. Can be used in constructors.
     */
    public boolean isMasterElement() {
        return isMasterUid(uid);
    }

    /**
     * Check if the uid is the uid of a master element. 
     */
    public static boolean isMasterUid(String uid) {
        // Master uids start with 'm'; null or empty is never a master.
        return uid != null && uid.length() > 0 && uid.charAt(0) == 'm';
    }

    /**
     * Check if the uid is the uid of a text box element. 
     * @param uid
     */
    public static boolean isTextUid(String uid) {
        // Matches uids that start with "t" or with "mt", the master variant of the same prefix.
        return uid != null && (uid.startsWith("t") || uid.startsWith("mt"));
    }

    /**
     * Get the 0-relative page index of the page where this element resides.
     * <p> 
     * Note: element or parent containing page element must be attached to a document.
     * 
     * @return page index or -1 if element is not located on a page (master/inactive elements)
     */
    public abstract int getPageIndex();

    /**
     * Update element relations. Called during document construction when all elements are created.
     * <p>
     * Possible implementation:
     * <ul>
     * <li> Search parent element for this element
     * <li> Search all children of this element
     * </ul>
     * 
     * How the parent/child/others are searched depends on the element type.
     * See the element sub-types for examples.
     */
    public abstract void updateRelations();
    
    @Override
    public void updateMeFromXml(AXml xml) {
        super.updateMeFromXml(xml);
        // remove slug/xmlstructure
        setXml(xml.cloneMutableFlat());
    }
    
    @Override
    @SuppressWarnings("unchecked")
    protected void updateFromXml() {
        updateAttributes();
    }

    protected void updateAttributes() {
        this.uid = getAttribute("uid", null);
        // An empty uid attribute is stored as null, so equals() and hashCode() treat it as having
        // no uid.
        if (uid != null && uid.length() == 0) {
            uid = null;
        }
        this.parentUid = getAttribute("parent_uid", null);
        // slug is <slug><map><item>
        AXml slugXml = xml.find("slug");
        if (slugXml == null) {
            this.slug = LayoutSlug.NULL;
        } else {
            // Deep copies, so the slug objects don't share nodes with the XML that is made flat
            // afterwards.
            this.slug = new LayoutSlug(this, slugXml.cloneMutableDeep());
        }
		// groupslug is <groupslug><map><item> 
        slugXml = xml.find("groupslug");
        if (slugXml == null) {
            this.groupSlug = GroupSlug.NULL;
        } else {
            this.groupSlug = new GroupSlug(this, slugXml.cloneMutableDeep());
        }
        // xml structure
        AXml newXmlStructure = xml.find("xml_structure");
        if (newXmlStructure == null) {
            this.xmlStructure = null;
        } else {
            this.xmlStructure = new LayoutXmlStructure(this, newXmlStructure.cloneMutableDeep());
        }
    }

    public LayoutDocument getDocument() {
        return document;
    }

    /**
     * Get the containing parent element, if any.
     * 
     * @return Parent element or null
     */
    public LayoutElement getParentElement() {
        return parentElement;
    }

    /**
     * Get the containing parent frame, if any. Note: layout elements on master pages do <b> not </b> have 
     * a parent frame, even if they <b> are </b> on a frame on a master page.
     * 
     * @return Parent frame or null
     */
    @Deprecated
    public LayoutElementBox getParentFrame() {
        LayoutElement parentToCheck = getParentElement();     
        while (parentToCheck != null) {
            if (parentToCheck.isFrame()) {
                return (LayoutElementBox)parentToCheck;
            }
            parentToCheck = parentToCheck.getParentElement();
        }
        return null;
    }

    /**
     * Get the nearest parent frame that is an article frame.
     * 
     * @return Parent article frame or null
     */
    public LayoutElementBox getParentArticleOrPageareaFrame() {
        LayoutElement parentToCheck = getParentElement();  
        while (parentToCheck != null) {
            if (parentToCheck.isFrame() && ((LayoutElementBox)parentToCheck).isArticleFrame()) {
                return (LayoutElementBox)parentToCheck;
            }
            parentToCheck = parentToCheck.getParentElement();
        }
        return null;
    }
    
    /**
     * Get the nearest parent box with a placed asset that is not a multi-state object.
     * 
     * @return Parent asset box or null
     */
    public LayoutElementBox getParentAssetBox() {
        LayoutElement parentToCheck = getParentElement();  
        while (parentToCheck != null) {
        	if (parentToCheck instanceof LayoutElementBox) {
        		LayoutElementBox parentBox = (LayoutElementBox) parentToCheck;
        		if (!parentBox.isMultiStateObject() && parentBox.hasPlacedAsset()) {
        			return parentBox;
        		}
        	}
            parentToCheck = parentToCheck.getParentElement();
        }
        return null;
    }

    /**
     * Get the nearest parent pagearea box.
     * 
     * @return Parent pagearea box or null
     */
    public LayoutElementBox getParentPageareaBox() {
        LayoutElement parentToCheck = getParentElement();  
        while (parentToCheck != null) {
            if (parentToCheck.type == LayoutElementBox.TYPE && ((LayoutElementBox)parentToCheck).isPageareaBox()) {
                return (LayoutElementBox)parentToCheck;
            }
            parentToCheck = parentToCheck.getParentElement();
        }
        return null;
    }
    
    /**
     * Get the nearest parent box that is a frame or a pagearea box.
     * 
     * @return Parent frame or pagearea box or null
     */
    public LayoutElementBox getParentPageareaOrFrame() {
        LayoutElement parentToCheck = getParentElement();  
        while (parentToCheck != null) {
            if (parentToCheck.type == LayoutElementBox.TYPE && (parentToCheck.isFrame() || ((LayoutElementBox)parentToCheck).isPageareaBox())) {
                return (LayoutElementBox)parentToCheck;
            }
            parentToCheck = parentToCheck.getParentElement();
        }
        return null;
    }
    
    /**
     * Get the parent frame or pagearea box, or the page element if there is none.
     */
    public LayoutElement getLayerElement() {
    	LayoutElementBox boxParent = getParentPageareaOrFrame();
    	if (boxParent != null) {
    		return boxParent;
    	} else {
    		return getPageElementEx();
    	}
    }

    /**
     * Update the parent element reference. Updated by a layout document.
     *  
     * @param parent New parent element
     */
    @SuppressWarnings("unchecked")
    protected void setParentElement(LayoutElement parent) {
        this.parentElement = parent;
    }

    public String getParentUid() {
        return parentUid;
    }

    /**
     * Set the parent UID for this element. An empty UID is treated as null.
     *  
     * @param newUID New parent UID
     */
    public void setParentUid(String newUID) {
        if (newUID != null && newUID.length() == 0) {
            newUID = null;
        }
        // A parent uid equal to this element's own uid would make the element its own parent,
        // which would loop the parent walks.
        if (newUID != null && newUID.equals(getUid())) {
            throw new IllegalStateException("Attempt to set parent_uid to myself: " + this + " (new parent_uid=" + newUID + ")");
        }

        // Null is written as an empty attribute, and updateAttributes() reads an empty value back
        // as null.
        setAttribute("parent_uid", (newUID != null) ? newUID : "");
        this.parentUid = newUID;
    }

    /**
     * Get the slug of this element.
     * 
     * @return Slug or slug NULL instance
     */
    public LayoutSlug getSlug() {
        return slug;
    }

    /**
     * Get the slug of this element. Throws exception if no slug could be found.
     * 
     * @return Slug
     */
    public LayoutSlug getSlugEx() {
        if (slug.isNull()) {
            throw new LayoutRTException("LayoutElement.10", "slug not found for element: uid={0}, type={1}", uid, type);
        }
        return slug;
    }
    
    /**
     * Get the group id of the element or -1 if no group has been set.
     *  
     * @return -1 if no group is assigned, id>=0, else
     *  
     */
    public final int getGroupId() {
        return getAttributeInt("groupid", -1);
    }

    /**
     * Add this item to the group.
     * Only use 0 or -1 if you want to unset the groupid of a grouped element.
     * @param groupId TID of the group element or 0 if not set for a -1 groupid 
     * @throws IllegalStateException if the element is already part of a group object 
     *  with an assigned group id
     */
    public final void setGroupId(int groupId) {
        // 0 clears the group and is always allowed; any other id is accepted only while the
        // current id is -1 (no group).
        if (groupId != 0) {
            if (getGroupId() != -1) {
                throw new IllegalStateException("setGroupId: element has already a group id: " + toDialog());
            }
        }
        setAttribute("groupid", groupId);
    }

    public final String getGroupName() {
        // The name is returned only while the group id attribute is set, even if a group slug is
        // present.
        if (getGroupId() == -1) {
            return null;
        } else {
            return groupSlug.getName();
        }
    }

    public final void setGroupName(String groupName) {
        getOrCreateGroupSlug().setName(groupName);
        setUpdateCmd();
    }
    
    /**
     * Get the group slug. May be NULL but will not return a Java null reference.
     * @return group slug or GroupSlug.NULL
     */
    public GroupSlug getGroupSlug() {
        return groupSlug;
    }

    /**
     * Get the group slug. Throws exception if no group slug is set.
     * @return group slug
     */
    public GroupSlug getGroupSlugEx() {
        if (groupSlug.isNull()) {
            throw new LayoutRTException("LayoutElement.10", "group slug not found for element: uid={0}, type={1}", uid, type);
        }
        return groupSlug;
    }

    public LayoutXmlStructure getXmlStructure() {
    	return this.xmlStructure;
    }
    
    /**
     * Get the type of this element
     * @return Element type
     */
    public ElementType<?> getType() {
        return type;
    }
    
    /**
     * Get the UID of this element. For pages, this can be null
     */
    public final String getUid() {
        return uid;
    }

    /**
     * Get the uid of this element. Throw an exception if uid not set.
     * @return uid, not null
     */
    public final String getUidEx() {
        if (uid == null) {
            throw new RuntimeException("uid not set for element: " + this);
        }
        return uid;
    }
    
    /**
     * Get the number part of the UID.
     */
    public final int getUidNumber() {
        return getUidNumber(uid);
    }
    
    public static int getUidNumber(String myUid) {
        if (myUid == null) {
            return -1;
        }
        int uidLen = myUid.length();
        // Parses from the first digit to the end, e.g. "box224" gives 224 and "mt7" gives 7; a
        // non-digit after that digit, as in "b2x", makes parseInt throw, and a uid with no digit
        // gives -1.
        for (int i = 0; i < uidLen; ++i) {
            char c = myUid.charAt(i);
            if (Character.isDigit(c)) {
                String part1 = myUid.substring(i);
                int myID = Integer.parseInt(part1);
                return myID;
            }
        }
        return -1;
    }

    /**
     * Create and attach a new slug. The slug will be marked as new.
     * 
     * @return Slug
     */
    public LayoutSlug createSlug() {
        // An existing slug is kept and returned unchanged; only a missing slug is replaced and
        // marked changed.
        if (this.slug.isNull()) {
            this.slug = new LayoutSlug(this);
            this.slug.markChanged();
        }
        return slug;
    }

    public void removeSlug() {
        if (this.slug.isNull()) {
        	return;
        }
    	// An empty slug marked changed replaces the old one, so the next update command carries
    	// the removal instead of just dropping the slug.
    	this.slug = new LayoutSlug(this);
    	this.slug.markChanged();
    	setUpdateCmd();
    }

    /**
     * Create and attach a new group slug. The group slug will be marked as new
     * @param mapXml
     * @return Freshly created group slug
     */
    public GroupSlug createNewGroupSlug(AXml mapXml) {
        groupSlug = new GroupSlug(this, mapXml);
        groupSlug.markChanged();
        return groupSlug;
    }

    public GroupSlug getOrCreateGroupSlug() {
        if (groupSlug.isNull()) {
        	groupSlug = new GroupSlug(this);
            groupSlug.markChanged();
        }
        return groupSlug;
    }

    /**
     * Removes the group object and sets the group id to 0.
     */
    public void removeFromGroup() {
        // 0 always passes the check in setGroupId, so this never throws.
        setGroupId(0);
        if (!groupSlug.isNull()) {
        	// Same as removeSlug: an empty group slug marked changed, so the removal reaches the
        	// update command.
        	groupSlug = new GroupSlug(this);
        	groupSlug.markChanged();
        }
    }

    //------------------------------------------------------------------------
    // Child elements handling
    //------------------------------------------------------------------------

    /**
     * Get an iterator over all children of this element. 
     */
    public Iterator<LayoutElement> getChildElementsIter() {
        return getChildElementsIter(false, false);
    }

    /**
     * Get an iterator over all children of this element. 
     * @param recursive
     * @param allowIntermediateFrames
     */
    public Iterator<LayoutElement> getChildElementsIter(boolean recursive, boolean allowIntermediateFrames) {
        // Master elements search only the master list and all other elements only the regular
        // list, so a child is never found across the two lists.
        return new ChildIterator(isMasterElement() ? document.getMasterElements() : document.getElements(), recursive, allowIntermediateFrames);
    }

    /** Just a shortcut method */
    public ArrayList<LayoutElementBox> getChildBoxes() {
        return getChildElements(LayoutElementBox.TYPE);
    }

    /** Just a shortcut method */
    public ArrayList<LayoutElementBox> getChildBoxesRecursive(boolean allowIntermediateFrames) {
        return getChildElementsRecursive(LayoutElementBox.TYPE, allowIntermediateFrames);
    }

    /** Just a shortcut method */
    public void getChildBoxes(Collection<? super LayoutElementBox> result) {
        getChildElements(result, LayoutElementBox.TYPE);
    }

    /** Just a shortcut method */
    public void getChildBoxesRecursive(Collection<? super LayoutElementBox> result, boolean allowIntermediateFrames) {
        getChildElementsRecursive(result, LayoutElementBox.TYPE, allowIntermediateFrames);
    }

    public <T extends LayoutElement> ArrayList<T> getChildElements(ElementType<T> type) {
        ArrayList<T> result = new ArrayList<T>();
        getChildElements(result, type);
        return result;
    }

    public <T extends LayoutElement> ArrayList<T> getChildElementsRecursive(ElementType<T> type, boolean allowIntermediateFrames) {
        ArrayList<T> result = new ArrayList<T>();
        getChildElementsRecursive(result, type, allowIntermediateFrames);
        return result;
    }

    public <T extends LayoutElement> void getChildElements(Collection<? super T> result, ElementType<T> type) {
        Iterator<LayoutElement> iter = getChildElementsIter();
        LayoutElement element;
        while (iter.hasNext()) {
            element = iter.next();
            if (element.getType() == type) {
                result.add((T) element);
            }
        }
    }

    public <T extends LayoutElement> void getChildElementsRecursive(Collection<? super T> result, ElementType<T> type, boolean allowIntermediateFrames) {
        Iterator<LayoutElement> iter = getChildElementsIter(true, allowIntermediateFrames);
        LayoutElement element;
        while (iter.hasNext()) {
            element = iter.next();
            if (element.getType() == type) {
                result.add((T) element);
            }
        }
    }

    /**
     * Get a collection of all subframes with a given asset id. Intermediate asset boxes are not crossed.
     * 
     * @param result Destination collection
     * @param assetID Asset ID of frames or -1 for all frames
     */
    public void getSubFrames(Collection<? super LayoutElementBox> result, long assetID) {
    	getSubFramesInternal(result, assetID, false);
    }

    /**
     * Get a collection of all subframes with a given asset id. This includes recursively embedded frames.
     * 
     * @param result Destination collection
     * @param assetID Asset ID of frames or -1 for all frames
     */
    public void getSubFramesRecursive(Collection<? super LayoutElementBox> result, long assetID) {
    	getSubFramesInternal(result, assetID, true);
    }
    
    public void getSubFrames(Collection<? super LayoutElementBox> result) {
    	getSubFramesInternal(result, -1, false);
    }

    /**
     * Get a collection of all subframes. This includes recursively embedded frames.
     * 
     * @param result Destination collection
     */
    public void getSubFramesRecursive(Collection<? super LayoutElementBox> result) {
    	getSubFramesInternal(result, -1, true);
    }

    private void getSubFramesInternal(Collection<? super LayoutElementBox> result, long assetID, boolean allowIntermediateAssetBoxes) {
        Iterator<LayoutElement> iter = getChildElementsIter(true, allowIntermediateAssetBoxes);
        LayoutElement childElement;
        while (iter.hasNext()) {
            childElement = iter.next();
            if (childElement.getType() == LayoutElementBox.TYPE && childElement.isFrame()) {
                // A negative assetID matches every frame, including frames with no asset.
                if (assetID < 0 || childElement.getAssetID() == assetID) {
                    result.add((LayoutElementBox) childElement);
                }
            }
        }
    }

    /**
     * Get a collection of all subelements with an asset. Note: to get direct children only,
     * use getChildElements().
     * 
     * @param result Destination collection
     * @param assetID Asset ID of frames or -1 for all frames
     */
    public void getSubAssetBoxes(Collection<? super LayoutElementBox> result, long assetID) {
    	getSubAssetBoxesInternal(result, assetID, false);
    }

    public void getSubAssetBoxes(Collection<? super LayoutElementBox> result) {
    	getSubAssetBoxesInternal(result, -1, false);
    }
    
    /**
     * Get a collection of all subelements with an asset. Note: to get direct children only,
     * use getChildElements().
     * 
     * @param result Destination collection
     * @param assetID Asset ID of frames or -1 for all frames
     */
    private void getSubAssetBoxesInternal(Collection<? super LayoutElementBox> result, long assetID, boolean allowIntermediateFrames) {
        Iterator<LayoutElement> iter = getChildElementsIter(true, allowIntermediateFrames);
        LayoutElement childElement;
        while (iter.hasNext()) {
            childElement = iter.next();

            if (!(childElement.getType() == LayoutElementBox.TYPE)) {
                continue;
            }
            final LayoutElementBox box = (LayoutElementBox) childElement;
            // Only -1 acts as the wildcard here; other negative ids match nothing, because boxes
            // with a placed asset never report -1.
            if (box.hasPlacedAsset() && (assetID == -1 || assetID == box.getAssetID())) {
                result.add(box);
            }
        }
    }
    
    /**
     * Check if this layout element is a descendant of the given layout element. 
     * 
     * @param element Element to check 
     * @param allowIntermediateAssetBoxes Whether ancestors with a placed asset may lie in between
     * @return <code>true</code> if this layout element is a descendant of <code>element</code>.
     */
    public boolean isDescendant(LayoutElement element, boolean allowIntermediateAssetBoxes) {
        if (element == this) {
            return false;
        }

        // The walk starts at the parent, so an element is never its own descendant.
        var elementToCheck = this;
        do {
            elementToCheck = elementToCheck.getParentElement();
        	if (elementToCheck == element) {
                return true;
            }
        } while (elementToCheck != null && (allowIntermediateAssetBoxes || !elementToCheck.hasPlacedAsset()));
        return false;
    }

    /**
     * Check whether the box is a frame. Only boxes can be frames.
     * Note: this may return false even if the box has an assigned asset.
     *  
     * @return <code>true</code> if this box is a frame
     */
    public boolean isFrame() {
        return getAttributeBoolean("is_frame", false);
    }

    /**
     * Get the height of the element or 0 (pixels) if not defined. 
     */
    public double getHeight() {
        return getAttributeDouble("height", 0.0);
    }

    public double getHeightMm() {
        // Rounds to six decimal places, e.g. 12.34567891 mm becomes 12.345679.
        return Math.floor(Units.pixel2mm(getHeight()) * 1e6 + 0.5) / 1e6;
    }
    
    /**
     * Get the width of the element or 0 (pixels) if not defined. 
     */
    public double getWidth() {
        return getAttributeDouble("width", 0.0);
    }

    public double getWidthMm() {
        return Math.floor(Units.pixel2mm(getWidth()) * 1e6 + 0.5) / 1e6;
    }
    
    public String getLayoutName() {
        String n = getAttribute("layoutname", null);
        if (n != null && n.isEmpty()) {
            return null;
        }
        return n;
    }
    
    public int getPaging() {
        return -1;
    }
    
    public boolean isChanged() {
        return isNewDeletedOrModified();
    }
    
    public AXml createCmdXml() {
        // A new element sends its full flat XML and any slugs it has; an existing element sends
        // only uid, type and the changed attributes and children below.
        if (isNew()) {
            AXml cmdXml = getClonedFlatXml();
            // append new slug xml for new elements
            if (!slug.isNull()) {
                cmdXml.appendChild(slug.getUpdateXml());
            }
            // append new groupslug xml for new elements
            if (!groupSlug.isNull()) {
                cmdXml.appendChild(groupSlug.getUpdateXml());
            }
            return cmdXml;
        }
        AXml cmdXml = AXml.createElement(getElementName());
        cmdXml.put("@uid", uid);
        cmdXml.put("@type", getType().toString());
        if (xml.getAttrObject("recursive") != null) {
            cmdXml.setAttr("recursive", xml.getAttrObject("recursive"));
        }

        // set all new-val/new-fct attributes
        String[] attrNames = xml.getAttrNames();
        for (int i = 0; i < attrNames.length; i++) {
            String attrName = attrNames[i];

            // Only pending-change attributes and the command attribute are copied; ordinary
            // attributes of an existing element are not sent again.
            if (attrName.startsWith("new-val") || attrName.startsWith("new-fct") || attrName.equals("corpus:pq-cmd")) {
                cmdXml.setAttr(attrName, getAttributeObject(attrName, null));
            }
        }
        // append slug?
        if (slug.isChanged()) {
            cmdXml.appendChild(slug.getUpdateXml());
        }
        // append groupslug?
        if (groupSlug.isChanged()) {
            cmdXml.appendChild(groupSlug.getUpdateXml());
        }
        // append xmlStructure xml
        if (xmlStructure != null && xmlStructure.isChanged()) {
        	cmdXml.appendChild(xmlStructure.getUpdateXml());
        }
        return cmdXml;
    }
    
    @Override
    public String toString() {
        if (isDisposed) {
            return getType() + "[uid=" + uid + ", disposed]";
        } else {
            return getType() + "[uid=" + uid + ", parentUID=" + parentUid + ", assetID=" + slug.getAssetID() + "]";
        }
    }

    public String toDialog() {
        if (isFrame()) {
            return uid + ", Asset " + getSlug().getAssetID();
        } else {
            return uid;
        }
    }

    public static String toUidStringList(LayoutElement[] elems) {
        return toUidStringList(Arrays.asList(elems));
    }
    
    public static String toUidStringList(Collection<? extends LayoutElement> elems) {
        StringBuffer buf = new StringBuffer();
        Iterator<? extends LayoutElement> iter = elems.iterator();
        while (iter.hasNext()) {
            LayoutElement element = iter.next();
            buf.append(element.getUid());
            if (iter.hasNext()) {
                buf.append(",");
            }
        }
        return buf.toString();
    }
    
    public AXml toXml() {
        AXml resultXml = getClonedFlatXml();

        if (!slug.isNull()) {
            resultXml.appendChild(slug.getXml().cloneMutableDeep());
        }
        if (!groupSlug.isNull()) {
            resultXml.appendChild(groupSlug.getXml().cloneMutableDeep());
        }
        if (xmlStructure != null) {
        	resultXml.appendChild(xmlStructure.getXml().cloneMutableDeep());
        }
        return resultXml;
    }
    
    public AXml toXmlTree() {
        AXml resultXml = toXml();
        
        Iterator<LayoutElement> iter = getChildElementsIter();
        while (iter.hasNext()) {
            LayoutElement child = iter.next();
            resultXml.appendChild(child.toXmlTree());
        }
        return resultXml;
    }

    /**
     * Clear all relations.
     */
    public void clearRelations() {
        parentElement = null;
        parentUid = null;
    }
    
    
    public final String getSpreadUid() {
    	// Throws for layout applications that have no spreads, so callers should not use spread
    	// lookups unless spreads are supported.
    	if (!document.getLayoutApplication().isSpreadSupported()) {
    		throw new IllegalStateException("spreads are not supported for " + document.getLayoutApplication().getID() + " documents");
    	}
        return getAttribute("spread", null);
    }
    
    public final LayoutElementSpread getSpreadElement() {
    	String spreadUid = getSpreadUid();
    	return spreadUid == null ? null : (LayoutElementSpread) document.getElementByUid(spreadUid);
    }
    
    public final LayoutElementSpread getSpreadElementEx() {
    	LayoutElementSpread result = getSpreadElement();
    	CheckL.notNull(result, "LayoutElement.20", "no spread element found for element {0}", this);
    	return result;
    }
    
    public String getPageUid() {
    	return getAttribute("page", null);
    }
    
    public LayoutElementPage getPageElement() {
    	String pageUid = getPageUid();
    	return pageUid == null ? null : (LayoutElementPage) document.getElementByUid(pageUid);
    }

    public LayoutElementPage getPageElementEx() {
    	LayoutElementPage result = getPageElement();
    	CheckL.notNull(result, "LayoutElement.20", "no page element found for element {0}", this);
    	return result;
    }
    
    
    /**
     * Get the target text frame for this child. Only search among children.
     * @param actualAssetElementRel
     */
    public LayoutElementBox getChildTargetFrame(ChildAssetElementRel actualAssetElementRel) {

    	for (Iterator<LayoutElement> iter = getChildElementsIter(); iter.hasNext(); ) {
    		 LayoutElement element = iter.next();
    		 if (element.isTargetFrame(actualAssetElementRel)) {
    			 return (LayoutElementBox)element;
    		 }
    	}
    	return null;
    }

    /**
     * Check whether this item is a target frame of the given actual asset element relation.
     * The element must be a frame.
     * Only implemented for frames (real impl in LayoutelementBox).
     * 
     * @param parentAssetID or -1 for la text 
     * @param parentIndex
     * @param childAssetID
     * @param childIndex
     * @param relIndex
     */
    public boolean isTargetFrame(long parentAssetID, int parentIndex, long childAssetID, int childIndex, int relIndex) {
    	return false;
    }

    /**
     * Check whether this item is a target frame of the given  actual asset element relation.
     * The element must be a frame.
     * 
     * @param actualAssetElementRel Child asset element relation of the target frame
     * @return True if this item is a frame and matches the given parameteres
     */
    @SuppressWarnings("deprecation")
	public boolean isTargetFrame(ChildAssetElementRel actualAssetElementRel) {
    	long childOrgID = actualAssetElementRel.getAssetRelEx().getChildAssetOrg();
    	// A frame placed for the original child asset is tried first; if it doesn't match, the
    	// current child asset is tried.
    	if (childOrgID > 0) {
    		if (isTargetFrame(actualAssetElementRel.getParentAsset(), actualAssetElementRel.getParentIdx(), childOrgID, actualAssetElementRel.getChildIdx(), actualAssetElementRel.getRelIdx())) {
    			return true;
    		}
    	}
    	return isTargetFrame(actualAssetElementRel.getParentAsset(), actualAssetElementRel.getParentIdx(),actualAssetElementRel.getChildAsset(), actualAssetElementRel.getChildIdx(), actualAssetElementRel.getRelIdx());
    }
    
    public boolean isSourceFrame(AssetElement actualAssetElement) {
    	return false;
    }
    
    /**
     * Get the child source frame for this <code>actualAssetElement</code>. 
     * 
     * @param actualAssetElement Actual asset element
     * @return Source frame or <code>null</code>
     */
    public LayoutElement getChildSourceFrame(AssetElement actualAssetElement) {
		Iterator<LayoutElement> iter = getChildElementsIter();
		while (iter.hasNext()) {
			LayoutElement element = iter.next();
			if (element.isSourceFrame(actualAssetElement)) {
				return element;
			}
		}
		return null;
	}

    /**
     * Set actual asset element index.
     * 
     * @param idxActualAssetElement New element index.
     */
	public void setActualAssetElementIndex(int idxActualAssetElement) {
		createSlug().setActualAssetElementIndex(idxActualAssetElement);
	}
	
	
	public LayoutRectangle getBounds() {
		return new LayoutRectangle(0, 0, getWidth(), getHeight());
	}
	
	/**
	 * Get bounding box for the boxes in a list of layout elements.
	 * If the elements are on different spreads, an exception is thrown.
	 * 
	 * @param layoutElements Elements to use for calculation
	 * @return Calculated bounding box or <code>null</code> if no boxes are found in list
	 */
	public static BoundingBox getBoundingBox(Collection<? extends LayoutElement> layoutElements) {

		String lastSpreadUid = null;
		
		Map<String, LayoutRectangle> pageBoundsMap = new HashMap<String, LayoutRectangle>();
		LayoutElementBox boxElement = null;
		String firstPageUid = null;

		// pass 1: find all boxes for each page and first page.
		for (LayoutElement element : layoutElements) {
			if (element.getType() == LayoutElementBox.TYPE) {
				boxElement = (LayoutElementBox)element;
				String spreadUid = element.getSpreadUid();
				String pageUid = element.getPageUid();

				if (lastSpreadUid == null) {
					lastSpreadUid = spreadUid;
				}

				// The first box sets the expected spread; any later box on another spread fails
				// the check.
				Check.isEqual(lastSpreadUid, spreadUid, "getBoundingBox: boxes are on different spreads ({0} != {1})", lastSpreadUid, spreadUid);

				LayoutRectangle bounds = pageBoundsMap.get(pageUid);
				if (bounds == null) {
					pageBoundsMap.put(pageUid, element.getBounds());
				} else {
					// The first rectangle stored for a page comes from getBounds() and is grown in
					// place by later boxes on that page.
					bounds.addBounds(element.getBounds()); 
				}
				// Pages are ordered by the number after the first character of their uid, e.g.
				// "p12" sorts after "p3"; a page uid that is null, too short or has a non-numeric
				// tail throws here.
				if (firstPageUid == null || Integer.parseInt(firstPageUid.substring(1)) > Integer.parseInt(pageUid.substring(1))) {
					firstPageUid = pageUid;
				}
			}
		}

		// no boxes found?
		if (pageBoundsMap.isEmpty()) {
			// Also covers an empty input collection and input with no boxes in it.
			return null;
		}

		// determine first page box	
		assert boxElement != null;
		// Every box is on the same spread, so the last box seen stands in for all of them when
		// resolving the document and the spread.
		LayoutElementPage referencePage = (LayoutElementPage)boxElement.getDocument().getElementByUidEx(firstPageUid);

		BoundingBox resultRect = null;
		LayoutElementSpread spreadElement = boxElement.getSpreadElement();
		ArrayList<LayoutElementPage> pages = spreadElement.getChildElements(LayoutElementPage.TYPE);
		Check.isFalse(pages.isEmpty(), "internal error: no pages on spread {0}", spreadElement.getUid());

		int firstPageIndex = -1;
		for (int i = 0; i < pages.size(); ++i) {
			if (pages.get(i).getUid().equals(firstPageUid)) {
				firstPageIndex = i;
				break;
			}
		}

		Check.isTrue(firstPageIndex != -1, "no page with uid {0} found on spread {1}", firstPageUid, spreadElement.getUid());
		// add page bounds starting with first page and adding all pages to the right
		double pageOffset = 0;
		// Pages left of the first page are skipped; each page to the right shifts its boxes by the
		// summed widths of the pages before it, e.g. with page widths 500 and 600, boxes on the
		// third page move right by 1100.
		for (int i = firstPageIndex; i < pages.size(); ++i) {
			LayoutElementPage page = pages.get(i);
			String pageUid = page.getUid();
			LayoutRectangle pageRect = pageBoundsMap.get(pageUid);
			if (pageRect != null) {
				// This changes the rectangle stored in pageBoundsMap; it is not reused after this
				// loop.
				pageRect.setX(pageRect.getX() + pageOffset);
				if (resultRect == null) {
					resultRect = new BoundingBox(pageRect, referencePage);
				} else {
					resultRect.addBounds(pageRect);	
				}
			}
			// The offset grows for every page in the range, including pages with no boxes, so gaps
			// between pages keep their real width.
			pageOffset += page.getWidth();
		}

		Check.notNull(resultRect, "internal error: pages not found on spread {0}", spreadElement.getUid());
		return resultRect;
	}

	/**                                                          
     * Compare elements on their UID.
     * @param obj
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } 
        if (!(obj instanceof LayoutElement)) {
            return false;
        }

        // Elements without a uid equal only themselves; hashCode() then falls back to identity as
        // well, which keeps the two consistent.
        return uid != null && uid.equals(((LayoutElement) obj).uid);
    }

    /**
     * Compute hash code based on UID.
     */
    @Override
    public int hashCode() {
        if (uid != null) {
            return uid.hashCode();
        }
        return super.hashCode();
    }

    public static String doubleToString(double dbl) {
        // Rounds to ten decimal places before formatting, e.g. 0.1+0.2 gives "0.3".
        return String.valueOf((Math.floor(dbl * 1e10+0.5)/1e10));
    }
    
    //------------------------------------------------------------------------
    // Utilities to handle collections of elements
    //------------------------------------------------------------------------

    /**
     * Iterate over all children of a LayoutElement document model element.
     * If <code>recursive</code> is <code>true</code>, descendants are returned 
     * as well. Each element will be returned only once.
     */
    protected final class ChildIterator implements Iterator<LayoutElement> {

        /**
         * Find recursive children or not
         */
        private boolean recursive;
        
        /**
         * Allow intermediate frames while searching for children
         */
        private boolean allowIntermediateFrames;
        
        /**
         * Next child element or null
         */
        private LayoutElement nextChild;

        /**
         * Elements to search for children
         */
        private LayoutElementSet<LayoutElement> allElements;

        /**
         * Index of the next element to check
         */
        private int index = 0;
        
        ChildIterator(LayoutElementSet<LayoutElement> allElements, boolean recursive, boolean allowIntermediateFrames) {
            this.recursive = recursive;
            this.allowIntermediateFrames = allowIntermediateFrames; 
            this.allElements = allElements;
            // The first match is found eagerly so hasNext() stays a plain null check; each later
            // match is found inside next().
            this.nextChild = getNext();
        }
        
        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }
        
        @Override
        public boolean hasNext() {
            return nextChild != null;
        }
        
        @Override
        public LayoutElement next() {
            LayoutElement next = nextChild;
            nextChild = getNext();
            return next;
        }

        private LayoutElement getNext() {
            LayoutElement element;
            // A linear scan over every element of the document for each child, so one full
            // iteration costs the element count times the depth of the ancestor check.
            while (index < allElements.size()) {
            	element = allElements.get(index++);
                if (!recursive) {
                    if (element.getParentElement() == LayoutElement.this) {
                        return element;
                    }
                } else {
                    // With allowIntermediateFrames false, elements under an intermediate ancestor
                    // that has a placed asset are not returned.
                    if (element.isDescendant(LayoutElement.this, allowIntermediateFrames)) {
                        return element;
                    }
                }
            }
            return null;
        }
    }

	public final boolean isDisposed() {
		return isDisposed;
	}
	
    /**
     * Iterate over all elements and return the subset of them that are of the given Java class type.
     * This includes subclasses of elements but does not check element type.
     * @param <T>
     * @param elements
     * @param c
     * @param dest
     */
    public static <T extends LayoutElement> void findElementsByClass(Iterable<? extends LayoutElement> elements, Class<T> c, Collection<? super T> dest) {
        for (LayoutElement element : elements) {
            if (c.isAssignableFrom(element.getClass())) {
                dest.add(c.cast(element));
            }
        }
    }

    /**
     * Iterate over all elements and return the subset of them that have the given element type.
     * @param <T>
     * @param elements
     * @param type
     * @param dest
     */
    public static <T extends LayoutElement> void findElementsByType(Iterable<? extends LayoutElement> elements, ElementType<T> type, 
    		Collection<? super T> dest) {
        for (LayoutElement element : elements) {
            if (element.getType() == type) {
                dest.add((T) element);
            }
        }
    }

    /**
     * Iterate over all elements and return the subset of them that are boxes.
     * 
     * @param elements Source elements
     * @param dest Destination collection
     */
    public static void findBoxes(Iterable<? extends LayoutElement> elements, Collection<LayoutElementBox> dest) {
        findElementsByType(elements, LayoutElementBox.TYPE, dest);
    }

    /**
     * Iterate over all elements and collect their subframes.
     * 
     * @param elements Source elements
     * @param assetID Asset id or -1 to find frames with or without assets
     * @param result Destination collection
     * @deprecated
     */
    @Deprecated
    public static void findSubFrames(Iterable<? extends LayoutElement> elements, long assetID, Collection<? super LayoutElementBox> result) {
        for (LayoutElement element: elements) {
        	element.getSubFrames(result, assetID);
        }
    }
    
    /**
     * Iterate over all elements and collect their subframes.
     * 
     * @param elements Source elements
     * @param result Destination collection
     * @deprecated
     */
    @Deprecated
    public static void findSubFrames(Iterable<? extends LayoutElement> elements, Collection<LayoutElementBox> result) {
        for (LayoutElement element: elements) {
        	element.getSubFrames(result);
        }
    }
    
    /**
     * Iterate over all elements and collect their sub boxes that have a placed asset.
     * 
     * @param elements Source elements
     * @param assetID Asset id or -1 to find boxes with any asset
     * @param result Destination collection
     */
    public static void findSubAssetBoxes(Iterable<? extends LayoutElement> elements, long assetID, Collection<? super LayoutElementBox> result) {
        for (LayoutElement element: elements) {
        	element.getSubAssetBoxes(result, assetID);
        }
    }

    /**
     * Iterate over all elements and collect their sub boxes that have a placed asset.
     * 
     * @param elements Source elements
     * @param result Destination collection
     */
    public static void findSubAssetBoxes(Iterable<? extends LayoutElement> elements, Collection<? super LayoutElementBox> result) {
        for (LayoutElement element: elements) {
        	element.getSubAssetBoxes(result);
        }
    }
    
    /**
     * Find the target frame with these parameters or null if non found.
     * 
     * @param elements
     * @param parentAssetID or -1 for la text 
     * @param parentIndex
     * @param childAssetID
     * @param childIndex
     * @param relIndex
     */
    private static LayoutElementBox findTargetFrame(Iterable<? extends LayoutElement> elements, long parentAssetID, int parentIndex, long childAssetID, int childIndex, int relIndex) {
        for (LayoutElement element : elements) {
    		if (element.isTargetFrame(parentAssetID, parentIndex, childAssetID, childIndex, relIndex)) {
    			return (LayoutElementBox)element;
    		}
        }
        return null;
    }
    
    /**
     * Find the target frame for this actualAssetElementRel or <code>null</code> if non is found.
     * 
     * @param actualAssetElementRel Asset element relation to search the frame for.
     * @return Target frame given the actual asset element relation relation or <code>null</code>
     */
    public static LayoutElementBox findTargetFrame(Iterable<? extends LayoutElement> elements, ChildAssetElementRel actualAssetElementRel) {
    	String boxUid = actualAssetElementRel.getIdExtern();
    	// The frame named by the relation's external id is used only if it really matches the
    	// relation; otherwise the search falls back to matching by asset ids and indexes.
    	if (boxUid != null) {
    		LayoutElement targetElement = findElementByUid(elements, boxUid);
    		if (targetElement instanceof LayoutElementBox && ((LayoutElementBox)targetElement).isTargetFrame(actualAssetElementRel)) {
    			return (LayoutElementBox)targetElement;
    		}
    	}
    	return findTargetFrameI(elements, actualAssetElementRel);
	}

    /**
     * Search the target frame by the asset ids and indexes of the relation.
     * 
     * @param elements
     * @param actualAssetElementRel
     * @return Target frame or <code>null</code>
     */
    public static LayoutElementBox findTargetFrameI(Iterable<? extends LayoutElement> elements, ChildAssetElementRel actualAssetElementRel) {
		LayoutElementBox box = null;
        Asset parentAsset = Asset.getAsset((DataObject) actualAssetElementRel);
        assert parentAsset != null : "elementRel not attached to a parent asset: " + actualAssetElementRel;
        AssetElement rootElement = parentAsset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        assert rootElement != null : "parent asset has no actual root element";
        // A relation on the root asset element has no target frame, so null here is expected and
        // not a failure.
        if (actualAssetElementRel.getParentIdx() == rootElement.getIdx()) {
        	// assetRel is attached directly to root asset element: don't search any frames
        	return null;
        }
        ChildAssetRel childRel = actualAssetElementRel.getAssetRel();
        if (childRel == null) {
    		// -2 is passed as the second argument when looking up the child relation by asset id.
    		childRel = parentAsset.struct().getChildAssetRel(actualAssetElementRel.getChildAsset(), -2, AssetTyping.AssetRelType.ACTUAL);
        }
        Check.notNull(childRel, "corresponding assetRel not found for elementRel {0}", actualAssetElementRel);
        long originalChildAssetID = childRel.getChildAssetOrg();
   		// Only a positive original id is tried first; the current child asset is the fallback in
   		// both cases.
   		if (originalChildAssetID > 0) {
   			box = findTargetFrame(elements, actualAssetElementRel.getParentAsset(), actualAssetElementRel.getParentIdx(), originalChildAssetID, actualAssetElementRel.getChildIdx(), actualAssetElementRel.getRelIdx());
    	}
    	if (box == null) {
            box = findTargetFrame(elements, actualAssetElementRel.getParentAsset(), actualAssetElementRel.getParentIdx(), actualAssetElementRel.getChildAsset(), actualAssetElementRel.getChildIdx(), actualAssetElementRel.getRelIdx());
    	}
        return box;
    }
    
    /**
     * Find the target frame for this actualAssetElementRel. Throws an exception if non is found.
     * 
     * @param actualAssetElementRel Asset element relation to search the frame for.
     * @return Target frame given the actual asset element relation relation. No null!
     */
    public static LayoutElementBox findTargetFrameEx(Iterable<? extends LayoutElement> elements, ChildAssetElementRel actualAssetElementRel) {
    	LayoutElementBox frame = findTargetFrame(elements, actualAssetElementRel);
    	CheckL.notNull(frame, "LayoutDocument.target-frame-not-found", "target frame not found", 
    			actualAssetElementRel.getChildAsset(), actualAssetElementRel.getParentIdx(), actualAssetElementRel.getChildIdx(), actualAssetElementRel.getRelIdx()); 
    	return frame;
    }
    
    /**
     * Find the source frame for <code>actualAssetElement</code>.
     *  
     * @param actualAssetElement Actual asset element to get the frame for.
     * @return Source frame or <code>null</code>
     */
    public static LayoutElementBox findSourceFrame(Iterable<? extends LayoutElement> elements, AssetElement actualAssetElement) {
        for (LayoutElement element : elements) {
        	if (element.isSourceFrame(actualAssetElement)) {
                return (LayoutElementBox)element;
            }
        }
        return null;
    }
    	
    /**
     * Find the source frame for <code>actualAssetElement</code>. Throws an execption if no source frame is found. 
     *  
     * @param actualAssetElement Actual asset element to get the frame for.
     * @return Source frame. Never <code>null</code>
     */
    public static LayoutElementBox findSourceFrameEx(Iterable<? extends LayoutElement> elements, AssetElement actualAssetElement) {
        LayoutElementBox frame = findSourceFrame(elements, actualAssetElement);
        CheckL.notNull(frame, "LayoutDocument.source-frame-not-found", "source frame not found", 
        		actualAssetElement); 
        return frame;
    }
    
    public static void findMatchingElements(Iterable<? extends LayoutElement> searchIn, Iterable<? extends LayoutElement> searchWhat, Collection<LayoutElement> result) {
        for (LayoutElement searchElement : searchWhat) {
        	LayoutElement element = findElementByUid(searchIn, searchElement.getUid());
        	if (element != null) {
        		result.add(element);
        	}
        }
    }
    
    public static void findMatchingBoxes(Iterable<? extends LayoutElement> searchIn, Iterable<? extends LayoutElement> searchWhat, Collection<LayoutElementBox> result) {
        for (LayoutElement searchElement : searchWhat) {
        	if (searchElement.getType() == LayoutElementBox.TYPE) {
	        	LayoutElement element = findElementByUid(searchIn, searchElement.getUid());
	        	if (element != null && element.getType() == LayoutElementBox.TYPE) {
	        		result.add((LayoutElementBox)element);
	        	}
        	}
        }
    }

    /**
     * Find element by UID using an iterative search.
     * 
     * @param elements
     * @param uid
     * @return Found element or <code>null</code>
     */
    public static LayoutElement findElementByUid(Iterable<? extends LayoutElement> elements, String uid) {
        for (LayoutElement element : elements) {
        	String elementUid = element.getUid();
        	// The first element whose uid matches wins; elements without a uid and a null search
        	// uid never match.
        	if (elementUid != null && elementUid.equals(uid)) {
        		return element;
        	}
        }
        return null;
    }
    
    
    //------------------------------------------------------------------------
    // Asset-box helper methods
    //------------------------------------------------------------------------
    
    public boolean isMultiStateObject() {
    	return false;
    }
    
    public LayoutElementBox getHostBox() {
    	String hostUid = getAttribute("host_uid", null);
    	// A host uid that doesn't resolve returns null here, while getHostBoxEx() throws for that
    	// case.
    	return hostUid != null ? (LayoutElementBox) document.getElementByUid(hostUid) : null;
    }

    public LayoutElementBox getHostBoxEx() {
    	String hostUid = getAttribute("host_uid", null);
    	if (hostUid == null) {
    		throw new IllegalStateException("Element with UID " + getUid() + " has no host box (no text on path)");
    	} 
    	LayoutElementBox hostBox = (LayoutElementBox)document.getElementByUid(hostUid);
    	if (hostBox == null) {
    		throw new IllegalStateException("Host box not found for element " + getUid() + " (host UID " + hostUid + ")");
    	}
    	return hostBox;
    }
    
    /**
     * Get the uid of the host box, if any.
     * @return null if we do not have a host box
     *  
     */
    public String getHostBoxUid() {
    	return getAttribute("host_uid", null);
    }
    
    public String getTextOnPathUid() {
    	return getAttribute("top_uid", null);
    }
    
    public boolean hasTextOnPath() {
    	return getTextOnPathUid() != null;
    }

    public LayoutElementBox getTextOnPathBox() {
    	String topUid = getTextOnPathUid();
    	return topUid != null ? (LayoutElementBox) document.getElementByUid(topUid) : null;
    }

    /**
     * Tests host_uid, not top_uid, so this is true for the element placed on a path;
     * hasTextOnPath() tests the other attribute.
     */
    public boolean isTextOnPath() {
    	return getAttribute("host_uid", null) != null;
    }
    
    public String getTextOnPathFilePath() {
    	return getAttribute("top_filepath", null);
    }

    public String getTextOnPathPreviousBoxUid() {
    	return getAttribute("top_prevtextbox", null);
    }

}
