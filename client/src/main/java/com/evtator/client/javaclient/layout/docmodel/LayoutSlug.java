/*
 * Wraps a mutable "slug" XML element recording which asset and version, asset element relation,
 * asset elements and pagearea a layout element refers to, plus a version number and a
 * comma-separated tag list. Getters read attribute paths such as "asset@id" and return -1 when the
 * attribute is absent. Setters write those paths and call markChanged, which sets the changed flag
 * and tells the owning layout element to issue an update command. A shared NULL instance has no
 * layout element and rejects every call that goes through markChanged. getUpdateXml turns the
 * current state into a renamed copy for update commands.
 */
package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.xml.AXml;

public final class LayoutSlug {

    /**
     * Callers test for this shared instance with isNull, which compares identity, so no other
     * instance counts as null even if its XML is empty.
     */
    public static final LayoutSlug NULL = new LayoutSlug();  // Null object

    static final String SLUG_ELEMENT_NAME = "slug";

    // The layoutElement member holds a reference to the object this
    // slug is associated with (for example a LayoutBox).
    // This way a slug know its UID which can be used
    // for diagnostic purposes (such as error messages).
    private LayoutElement layoutElement;

    /**
     * The root element named "slug"; clear swaps in a new element, so an AXml obtained earlier
     * from getXml no longer reflects later changes.
     */
    private AXml xml;

    /**
        Flag that indicates if the slug was updated during this
        run of the editor.
     */
    private boolean isChanged;

    /**
     * Both arguments are required, so every non-NULL slug has a layout element for markChanged to
     * notify.
     */
    LayoutSlug(LayoutElement layoutElement, AXml xml) {
        if (layoutElement == null) {
            throw new NullPointerException("layoutElement is null");
        }
        if (xml == null) {
            throw new NullPointerException("xml is null");
        }
        this.layoutElement = layoutElement;
        this.xml = xml;
    }

    LayoutSlug(LayoutElement layoutElement) {
        if (layoutElement == null) {
            throw new NullPointerException("layoutElement is null");
        }
        this.layoutElement = layoutElement;
        // Starts from an empty slug element with no asset, relation or version data.
        this.xml = AXml.createElement(SLUG_ELEMENT_NAME);
    }

    /**
        Used only for the NULL object, which has no layout element.
     */
    private LayoutSlug() {
        this.xml = AXml.createElement(SLUG_ELEMENT_NAME);
    }

    /**
     * The identity check runs before layoutElement is used, because NULL has no layout element and
     * would otherwise fail with a NullPointerException.
     */
    void markChanged() {
        if (this == NULL) {
            throw new IllegalStateException("Modify operation on NULL slug");
        }
        isChanged = true;
        layoutElement.setUpdateCmd();
    }

    public boolean isNull() {
        return (this == NULL);
    }

    public boolean isChanged() {
        return isChanged;
    }

    public boolean isPlacedAssetSlug() {
        // The slug's kind follows only from which child element exists, not from a stored type
        // field.
        return (xml.find("asset_element_rel_actual") != null);
    }

    public boolean isPageareaSlug() {
        return (xml.find("pagearea") != null);
    }

    public AXml getXml() {
        return xml;
    }

    public long getAssetID() {
        // -1 is the sentinel for a missing attribute; the Ex getters further down turn that
        // sentinel into an exception.
        return xml.getLong("asset@id", -1L);
    }

    public int getAssetVersion() {
        return xml.getInt("asset@version", -1);
    }

    void setAssetID(long value) {
        markChanged();
        xml.put("asset@id", value);
    }

    public void setAssetVersion(int value) {
        markChanged();
        xml.put("asset@version", value);
    }

    public void setActualAssetElementRelChildIndex(int value) {
        markChanged();
        xml.put("asset_element_rel_actual@child_idx", value);
    }

    public int getActualAssetElementRelParentIndex() {
        return xml.getInt("asset_element_rel_actual@parent_idx", -1);
    }

    public int getActualAssetElementRelChildIndex() {
        return xml.getInt("asset_element_rel_actual@child_idx", -1);
    }

    public void setActualAssetElementRelParentIndex(int value) {
        markChanged();
        xml.put("asset_element_rel_actual@parent_idx", value);
    }

    public static enum UpdateContentMode {
        content, // update the slug content (e.g. actual asset)
        tags// update slug display tags
    }

    public UpdateContentMode getUpdateContentMode() {
        // A missing attribute means content mode. Any value that is not exactly "content" or
        // "tags" makes valueOf throw IllegalArgumentException.
        String xmlValue = xml.get("@update_content_mode");
        if (xmlValue == null) {
            return UpdateContentMode.content;
        } else {
            return UpdateContentMode.valueOf(xmlValue);
        }
    }

    public void setUpdateContentMode(UpdateContentMode updateContentMode) {
        markChanged();
        xml.put("@update_content_mode", updateContentMode);
    }

    /*
    <asset_element_rel_actual rel_idx="">
     1234
    </asset_element_rel_actual>
    */
    public int getActualAssetElementRelIndex() {
        return xml.getInt("asset_element_rel_actual@rel_idx", -1);
    }

    void setActualAssetElementRelIndex(int value) {
        markChanged();
        xml.put("asset_element_rel_actual@rel_idx", value);
    }

    public void setAssetRefAttributes(AssetRef assetRef) {
        // Each setter marks the slug changed, so the flag is set even if the values written equal
        // the old ones.
        setAssetID(assetRef.getAsset().getId());
        // The stored version is never below 1; for example, a content version of 0 is written as
        // 1.
        setAssetVersion(Math.max(assetRef.getAsset().getContentVersion(), 1));
    }

    public void setPageareaAttributes(AssetRef pageareaAssetRef) {
        markChanged();
        xml.put("pagearea@asset_id", pageareaAssetRef.getId());
    }

    public void removePageareaRefId() {
        markChanged();
        xml.put("pagearea@ref-id", null);
    }

    public int getPageareaRefId() {
        return xml.getInt("pagearea@ref-id", -1);
    }

    public void setActualAssetElementRelAttributes(ChildAssetElementRel actualAssetElementRel) {
        setActualAssetElementRelParentIndex(actualAssetElementRel.getParentIdx());
        setActualAssetElementRelChildIndex(actualAssetElementRel.getChildIdx());
        setActualAssetElementRelIndex(actualAssetElementRel.getRelIdx());
        // The url is kept only for a transformation relation with a url. In every other case null
        // is written, overwriting a url left by an earlier relation.
        if (actualAssetElementRel.getUrl() != null &&
                AssetTransformationUtil.isTransformation((AssetElementRel) actualAssetElementRel)) {
            xml.put("asset_element_rel_actual@url", actualAssetElementRel.getUrl());

        } else {
            xml.put("asset_element_rel_actual@url", null);
        }
    }

    /**
        Returns a deep copy of the slug XML with the node renamed to
        <code>new-val:slug</code>, for use in update commands.
     */
    public AXml getUpdateXml() {
        // A deep copy is renamed so that the live slug keeps its "slug" node name while the
        // command carries "new-val:slug".
        AXml resultXml = xml.cloneMutableDeep();
        resultXml.setNodeName("new-val:" + SLUG_ELEMENT_NAME);
        return resultXml;
    }

    public int getActualAssetElementRelChildIndexEx() {
        int value = getActualAssetElementRelChildIndex();
        // Converts the -1 sentinel into a failure for callers that require the relation to be
        // present.
        if (value == -1) {
            throw new RuntimeException("Error in slug: child_idx of asset_element_rel_actual not exists");
        }
        return value;
    }

    public int getActualAssetElementRelIndexEx() {
        int value = getActualAssetElementRelIndex();
        if (value == -1) {
            throw new RuntimeException("Error in slug: rel_idx of asset_element_rel_actual not exists");
        }
        return value;
    }

    public int getActualAssetElementRelParentIndexEx() {
        int value = getActualAssetElementRelParentIndex();
        if (value == -1) {
            throw new RuntimeException("Error in slug: parent_idx of asset_element_rel_actual not exists");
        }
        return value;
    }

    void setActualAssetElementIndex(int value) {
        markChanged();
        xml.put("asset_element_actual@idx", value);
    }

    void setTargetAssetElementIndex(int value) {
        markChanged();
        xml.put("asset_element_target@idx", value);
    }

    public int getActualAssetElementIndex() {
        return xml.getInt("asset_element_actual@idx", -1);
    }

    public int getTargetAssetElementIndex() {
        return xml.getInt("asset_element_target@idx", -1);
    }

    void setActualAssetElementAttributes(AssetElement actualAssetElement) {
        setActualAssetElementIndex(actualAssetElement.getIdx());
    }

    void setTargetAssetElementAttributes(AssetElement targetAssetElement) {
        setTargetAssetElementIndex(targetAssetElement.getIdx());
    }

    void clear() {
        // markChanged runs first, so the NULL slug fails before its XML could be replaced.
        markChanged();
        xml = AXml.createElement(SLUG_ELEMENT_NAME);
    }

    /**
        Returns XML node with information about version.
     */
    public AXml getVersionInfo() {
        return xml.find("version-info");
    }

    public void setVersionNumber(String versionNumberString) {
        // The value is written and marked only when it differs from the stored one; a missing
        // stored version always counts as different. A null argument throws a
        // NullPointerException.
        if (!versionNumberString.equals(xml.get("version-info@version"))) {
            xml.put("version-info@version",  versionNumberString);
            markChanged();
        }
    }

    public String getVersionTags() {
        return xml.get("version-info@tags", null);
    }

    public void addTag(String tag) {
        // Tags are kept as one comma-joined string. For example, adding "b" to "a" gives "a,b",
        // while adding "a" again changes nothing and leaves the slug unmarked.
        if (!isTaggedWith(tag)) {
            String tags = getVersionTags();
            if (tags == null) {
                tags = tag;
            } else {
                tags = tags + "," + tag;
            }
            xml.put("version-info@tags",  tags);
            markChanged();
        }
    }

    public void removeTag(String tag) {
        if (isTaggedWith(tag)) {
            String tags = xml.get("version-info@tags");
            String newTags = null;
            // Rebuilds the list without every copy of the tag; for example, removing "a" from
            // "a,b,a" leaves "b". Removing the only tag leaves newTags null, and that null is what
            // gets written.
            for (String t : tags.split(",")) {
                if (!t.equals(tag)) {
                    if (newTags == null) {
                        newTags = t;
                    } else {
                        newTags = newTags + "," + t;
                    }
                }
            }
            xml.put("version-info@tags",  newTags);
            markChanged();
        }
    }

    public VersionNumber getVersionNumber() {
        return VersionNumber.fromStringNoEx(xml.get("version-info@version", null));
    }

    public boolean isTaggedWith(String tag) {
        String tags = xml.get("version-info@tags", null);
        if (tags == null) {
            return false;
        } else if (tag.equals(tags)) {
            return true;
        } else {
            for (String t : tags.split(",")) {
                if (tag.equals(t)) {
                    return true;
                }
            }
            return false;
        }
    }

    public String toDialog() {
        // Gives a short diagnostic text: fixed text for NULL, otherwise the layout element's uid
        // and the asset id, which shows -1 when no asset is set.
        if (isNull()) {
            return "Null-Slug";
        } else {
            if (layoutElement == null) {
                return "Slug";
            } else {
                return "uid=" + layoutElement.getUid() + ", assetID=" + getAssetID();
            }
        }
    }

    @Override
    public String toString() {
        // Delegates to toDialog so that log and error messages identify the slug by its layout
        // element uid.
        return toDialog();
    }


}
