/*
 * Reads and edits the records that hang under one asset: elements, storage items, features, asset
 * and element relations and schedule steps. All of them are reached through asset.getAll and
 * scanned linearly, and every new record goes through add. Elements of one type form a tree
 * through parent_idx, and each parent's children are ordered by a next_idx chain. getSiblings and
 * sequence rebuild that chain as a list; the editing methods change the list and relink writes
 * next_idx back for every sibling. ElementStruct offers the same operations as seen from a single
 * element.
 */
package com.evtator.model.corpus.api;

import com.evtator.model.corpus.generated.FeatureBase.FeatureValueType;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementFeature;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelSubType;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelTypeBase;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.ScheduleStep;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectIterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The structure of an asset: its elements (a tree by parent_idx, the children of an element
 * ordered by next_idx links), storage items, features and relations to other assets.
 */
public final class AssetElementStruct {

    /**
     * The asset whose records every method reads and extends; nothing is cached here, so each call
     * scans the asset again and sees all changes made so far.
     */
    private final Asset asset;

    public AssetElementStruct(Asset asset) {
        this.asset = asset;
    }

    private <T extends DataObject<T>> DataObjectIterable<T> all(Class<T> c) {
        return asset.getAll(c);
    }

    /**
     * Attaches the record to the asset first. With a persistence manager the record is then made
     * persistent; without one it takes the asset's transactional flag and is marked new. Every
     * create method returns through here.
     */
    private <T extends DataObject<T>> T add(T dto) {
        asset.addChild(dto);
        if (asset.getPersistenceManager() != null) {
            asset.getPersistenceManager().makePersistent(dto);
        } else {
            dto.setTransactional(asset.isTransactional());
            dto.setNew(true);
        }
        return dto;
    }

    // ------------------------------------------------------------------ elements

    public DataObjectIterable<AssetElement> getAssetElementIter(final AssetRelType type) {
        // Elements of every type share the asset's element records, so each lookup below filters
        // by type first; an ACTUAL and a TARGET element can have the same idx.
        return all(AssetElement.class).addFilter(e -> e.getType() == type);
    }

    /**
     * A null index gives null instead of failing on unboxing. Otherwise the first element of the
     * type with that idx wins.
     */
    public AssetElement getAssetElementByIndex(AssetRelType type, Integer idx) {
        if (idx == null) {
            return null;
        }
        for (AssetElement e : getAssetElementIter(type)) {
            if (e.getIdx() == idx) {
                return e;
            }
        }
        return null;
    }

    /**
     * The same lookup, but a missing element throws IllegalStateException naming the type and
     * index, for callers that require it.
     */
    public AssetElement getAssetElementByIndexEx(AssetRelType type, int idx) {
        return notNull(getAssetElementByIndex(type, idx), "no " + type + " element " + idx);
    }

    /**
     * idExtern must not be null, since equals is called on it.
     */
    public AssetElement getAssetElementByExternalId(AssetRelType type, String idExtern) {
        for (AssetElement e : getAssetElementIter(type)) {
            if (idExtern.equals(e.getIdExtern())) {
                return e;
            }
        }
        return null;
    }

    /** The first element of the type without parent, or null. */
    public AssetElement getRootAssetElement(AssetRelType type) {
        for (AssetElement e : getAssetElementIter(type)) {
            if (e.getParentIdxO() == null) {
                return e;
            }
        }
        return null;
    }

    /**
     * The first call on an asset without a root creates a parentless element, which later calls
     * then find as the root.
     */
    public AssetElement createOrGetRootAssetElement(AssetRelType type) {
        AssetElement root = getRootAssetElement(type);
        return root != null ? root : createAssetElement(type);
    }

    /** A new element of the type with the next free index, outside the tree. */
    public AssetElement createAssetElement(AssetRelType type) {
        AssetElement e = new AssetElement();
        e.xml().setAttr("type", type.getDBValue());
        e.xml().setAttr("idx", nextIdx(type));
        return add(e);
    }

    /**
     * Deleted elements are counted too (setFilterDeleted(false)), so a deleted element's index is
     * never handed out again. Example: live 0 and 2 with a deleted 5 give 6; an asset without
     * elements gives 0.
     */
    private int nextIdx(AssetRelType type) {
        int idx = 0;
        for (AssetElement e : getAssetElementIter(type).setFilterDeleted(false)) {
            idx = Math.max(idx, e.getIdx() + 1);
        }
        return idx;
    }

    /**
     * The child takes the parent's type, because parent and child links only resolve within one
     * type, and it ends up as the parent's last child.
     */
    public AssetElement createChildElement(AssetElement parent) {
        AssetElement child = createAssetElement(parent.getType());
        addChild(parent, child);
        return child;
    }

    /** A new element put right behind the element in its parent's sequence. */
    public AssetElement createNextElementInSequence(AssetElement element) {
        // parent_idx is set before the insert because getSiblings reads it to find the sequence;
        // without a parent the new element joins the parentless elements of its type.
        AssetElement parent = getParent(element);
        AssetElement next = createAssetElement(element.getType());
        if (parent != null) {
            next.xml().setAttr("parent_idx", parent.getIdx());
        }
        insertIntoSequenceBehind(element, next);
        return next;
    }

    /** Makes the child the last child of the parent. */
    public void addChild(AssetElement parent, AssetElement child) {
        detachFromParent(child);
        child.xml().setAttr("parent_idx", parent.getIdx());
        addToSequence(child);
    }

    /**
     * The sequence is cut while parent_idx still names the old parent, so the old siblings are
     * relinked; clearing parent_idx first would relink the roots instead.
     */
    public void detachFromParent(AssetElement element) {
        detachFromSequence(element);
        element.xml().setAttr("parent_idx", null);
    }

    /**
     * Null for a root, and also when parent_idx names an index with no element of that type.
     */
    public AssetElement getParent(AssetElement element) {
        Integer parentIdx = element.getParentIdxO();
        return parentIdx == null ? null : getAssetElementByIndex(element.getType(), parentIdx);
    }

    /** The child elements, by index. */
    public DataObjectIterable<AssetElement> getChildElementsIter(final AssetElement parent) {
        // Objects.equals compares the boxed indexes, so elements without a parent_idx never match.
        return getAssetElementIter(parent.getType()).addFilter(e -> Objects.equals(e.getParentIdxO(), parent.getIdx()));
    }

    /** All elements below the element, depth first in sequence order. */
    public DataObjectIterable<AssetElement> getChildElementsRecursiveIter(AssetElement parent) {
        // Pre-order: each child is followed by all of its descendants before the next sibling. The
        // parent itself is not in the list.
        List<AssetElement> list = new ArrayList<AssetElement>();
        collect(parent, list);
        return new DataObjectIterable<AssetElement>(list);
    }

    private void collect(AssetElement parent, List<AssetElement> list) {
        for (AssetElement child : getChildSequence(parent)) {
            list.add(child);
            collect(child, list);
        }
    }

    public AssetElement getFirstChild(AssetElement parent) {
        List<AssetElement> children = getChildSequence(parent);
        return children.isEmpty() ? null : children.get(0);
    }

    public AssetElement getNextSibling(AssetElement element) {
        return getNextInSequence(element);
    }

    /** The element and the elements below it with their storage items, features and element relations. */
    public void deleteElementTree(AssetElement element) {
        // Descendants are collected while the links are still intact. Only the top element is
        // taken out of its sibling chain, since the elements below it all go. It is added last, so
        // it is deleted after its descendants.
        List<AssetElement> tree = new ArrayList<AssetElement>(getChildElementsRecursiveIter(element).toList());
        detachFromSequence(element);
        tree.add(element);
        for (AssetElement e : tree) {
            // Storage items, element features (by their element_idx attribute, -1 when missing)
            // and the element's outgoing child element relations are matched by index and deleted
            // with it.
            for (StorageItem s : getStorageItemIter(e).toList()) {
                s.delete();
            }
            for (AssetElementFeature f : all(AssetElementFeature.class).toList()) {
                if (f.xml().getAttrInt("element_idx", -1) == e.getIdx()) {
                    f.delete();
                }
            }
            for (ChildAssetElementRel rel : getChildAssetElementRelIter(e).toList()) {
                rel.delete();
            }
            e.delete();
        }
    }

    // ------------------------------------------------------------------ sequences

    /** The children of the parent in sequence order; children outside the chain follow by index. */
    private List<AssetElement> getChildSequence(AssetElement parent) {
        return sequence(getChildElementsIter(parent).toList());
    }

    /**
     * A parentless element's siblings are all parentless elements of its type. The result is a
     * fresh list, which the callers freely reorder.
     */
    private List<AssetElement> getSiblings(AssetElement element) {
        AssetElement parent = getParent(element);
        if (parent != null) {
            return getChildSequence(parent);
        }
        List<AssetElement> roots = new ArrayList<AssetElement>();
        for (AssetElement e : getAssetElementIter(element.getType())) {
            if (e.getParentIdxO() == null) {
                roots.add(e);
            }
        }
        return sequence(roots);
    }

    /**
     * Repeatedly takes a chain head, that is, an element no other remaining element points to by
     * next_idx, and follows next_idx until the link leaves the list. Example: A(idx 0, next 2),
     * B(idx 1, no next), C(idx 2, next 1) give A, C, B. Unlinked elements each form a chain of one
     * and follow in list order.
     */
    private static List<AssetElement> sequence(List<AssetElement> elements) {
        List<AssetElement> rest = new ArrayList<AssetElement>(elements);
        List<AssetElement> result = new ArrayList<AssetElement>();
        while (!rest.isEmpty()) {
            AssetElement first = null;
            for (AssetElement e : rest) {
                if (!isNextOfAny(e, rest)) {
                    first = e;
                    break;
                }
            }
            // Every remaining element is someone's next only in a cycle; then the first remaining
            // element starts the chain.
            if (first == null) {
                first = rest.get(0);
            }
            // rest.remove in the condition both takes the element and stops the walk at one
            // already taken, so a cycle cannot loop forever.
            for (AssetElement e = first; e != null && rest.remove(e); e = byIdx(rest, e.getNextIdxO())) {
                result.add(e);
            }
        }
        return result;
    }

    private static boolean isNextOfAny(AssetElement element, List<AssetElement> elements) {
        for (AssetElement e : elements) {
            // A self-link (next_idx equal to its own idx) does not count, so such an element can
            // still head a chain.
            if (e != element && Objects.equals(e.getNextIdxO(), element.getIdx())) {
                return true;
            }
        }
        return false;
    }

    private static AssetElement byIdx(List<AssetElement> elements, Integer idx) {
        for (AssetElement e : elements) {
            if (idx != null && e.getIdx() == idx) {
                return e;
            }
        }
        return null;
    }

    /**
     * Each element points to the one after it and the last to none. Example: [5, 2, 7] gives 5→2,
     * 2→7, 7→none.
     */
    private void relink(List<AssetElement> seq) {
        for (int i = 0; i < seq.size(); i++) {
            setNextElement(seq.get(i), i + 1 < seq.size() ? seq.get(i + 1) : null);
        }
    }

    /**
     * Writes next_idx only when it differs, so elements whose link already matches are left
     * untouched.
     */
    public void setNextElement(AssetElement element, AssetElement next) {
        Integer idx = next == null ? null : next.getIdx();
        if (!Objects.equals(element.getNextIdxO(), idx)) {
            element.xml().setAttr("next_idx", idx);
        }
    }

    /** Appends the element to the end of its parent's child sequence. */
    public void addToSequence(AssetElement element) {
        // Removing before adding moves an element already in the sequence to the end instead of
        // listing it twice.
        List<AssetElement> seq = getSiblings(element);
        seq.remove(element);
        seq.add(element);
        relink(seq);
    }

    public void detachFromSequence(AssetElement element) {
        List<AssetElement> seq = getSiblings(element);
        // Only a found element triggers a relink of the rest, so its predecessor then points to
        // its successor. The element's own next_idx is cleared in every case.
        if (seq.remove(element)) {
            relink(seq);
        }
        setNextElement(element, null);
    }

    /** Puts the element right before the given one in their parent's sequence. */
    public void insertIntoSequenceBefore(AssetElement before, AssetElement element) {
        // The element is removed first so that indexOf(before) is read from the final list. before
        // must be among the siblings; otherwise indexOf gives -1 and add throws.
        List<AssetElement> seq = getSiblings(before);
        seq.remove(element);
        seq.add(seq.indexOf(before), element);
        relink(seq);
    }

    /** Puts the element right behind the given one in their parent's sequence. */
    public void insertIntoSequenceBehind(AssetElement behind, AssetElement element) {
        // Same as the insert before, one position later; behind must be among the siblings.
        List<AssetElement> seq = getSiblings(behind);
        seq.remove(element);
        seq.add(seq.indexOf(behind) + 1, element);
        relink(seq);
    }

    public AssetElement getNextInSequence(AssetElement element) {
        List<AssetElement> seq = getSiblings(element);
        int i = seq.indexOf(element);
        // Null for the last element, and for an element not found among its siblings.
        return i >= 0 && i + 1 < seq.size() ? seq.get(i + 1) : null;
    }

    public AssetElement getPreviousInSequence(AssetElement element) {
        List<AssetElement> seq = getSiblings(element);
        int i = seq.indexOf(element);
        return i > 0 ? seq.get(i - 1) : null;
    }

    public AssetElement getElementBySequenceIndex(AssetElement parent, int index) {
        List<AssetElement> seq = getChildSequence(parent);
        // An index outside the child sequence gives null rather than an exception.
        return index >= 0 && index < seq.size() ? seq.get(index) : null;
    }

    public DataObjectIterable<AssetElement> getActualChildSequenceIter() {
        return childSequenceIter(getRootAssetElement(AssetRelType.ACTUAL));
    }

    public DataObjectIterable<AssetElement> getTargetChildSequenceIter() {
        return childSequenceIter(getRootAssetElement(AssetRelType.TARGET));
    }

    private DataObjectIterable<AssetElement> childSequenceIter(AssetElement parent) {
        // An asset without a root of the type yields an empty iterable, not null.
        return new DataObjectIterable<AssetElement>(parent == null ? Collections.<AssetElement>emptyList() : getChildSequence(parent));
    }

    public AssetElement getFirstInChildSequence(AssetRelType type) {
        AssetElement root = getRootAssetElement(type);
        return root == null ? null : getFirstChild(root);
    }

    /** The actual element of a target element (the one whose target_idx it is), or null. */
    public AssetElement getActualElement(AssetElement target) {
        for (AssetElement e : getAssetElementIter(AssetRelType.ACTUAL)) {
            // Both sides are compared as strings: the actual element's target_idx attribute
            // against the target's idx as text.
            if (Objects.equals(e.xml().getAttr("target_idx"), String.valueOf(target.getIdx()))) {
                return e;
            }
        }
        return null;
    }

    /** The target element of an actual element (by its target_idx), or null. */
    public AssetElement getTargetElement(AssetElement actual) {
        // Integer.valueOf throws NumberFormatException on a non-numeric target_idx.
        String idx = actual.xml().getAttr("target_idx");
        return idx == null ? null : getAssetElementByIndex(AssetRelType.TARGET, Integer.valueOf(idx));
    }

    // ------------------------------------------------------------------ pages

    public List<AssetElement> getPages(AssetRelType type) {
        // Pages are taken from the pre-order walk below the root, so they come in sequence order
        // and may sit at any depth. The root itself is not checked. Without a root the list is
        // empty.
        List<AssetElement> pages = new ArrayList<AssetElement>();
        AssetElement root = getRootAssetElement(type);
        if (root != null) {
            for (AssetElement e : getChildElementsRecursiveIter(root)) {
                if ("page".equals(e.getKind())) {
                    pages.add(e);
                }
            }
        }
        return pages;
    }

    public DataObjectIterable<AssetElement> getPagesIter(AssetRelType type) {
        return new DataObjectIterable<AssetElement>(getPages(type));
    }

    public int getPageCount(AssetRelType type) {
        return getPages(type).size();
    }

    public AssetElement getFirstPage(AssetRelType type) {
        List<AssetElement> pages = getPages(type);
        return pages.isEmpty() ? null : pages.get(0);
    }

    /** The page with the number (paging), or null. */
    public AssetElement getPage(int number, AssetRelType type) {
        for (AssetElement page : getPages(type)) {
            // Pages without a paging value are skipped; with duplicate numbers the earliest in
            // sequence order wins.
            if (page.getPagingO() != null && page.getPaging() == number) {
                return page;
            }
        }
        return null;
    }

    /** The element if it is a page, else the page it lies on, or null. */
    public AssetElement getPage(AssetElement element) {
        // Walks from the element up through its parents and returns the nearest one whose kind is
        // page.
        for (AssetElement e = element; e != null; e = getParent(e)) {
            if ("page".equals(e.getKind())) {
                return e;
            }
        }
        return null;
    }

    /** The page at the index (0 the first), with the pages up to it created under the root. */
    public AssetElement createOrGetPage(int index, AssetRelType type) {
        // Creates the root if needed and appends new pages as its direct children. Example: one
        // page and index 2 create two pages and return the second. A negative index throws from
        // pages.get.
        List<AssetElement> pages = getPages(type);
        AssetElement root = createOrGetRootAssetElement(type);
        while (pages.size() <= index) {
            AssetElement page = createChildElement(root);
            page.setKind("page");
            pages.add(page);
        }
        return pages.get(index);
    }

    // ------------------------------------------------------------------ storage items

    public DataObjectIterable<StorageItem> getStorageItemIter() {
        return all(StorageItem.class);
    }

    public DataObjectIterable<StorageItem> getStorageItemIter(final String key) {
        // key must not be null, since equals is called on it.
        return all(StorageItem.class).addFilter(s -> key.equals(s.getKey()));
    }

    public DataObjectIterable<StorageItem> getStorageItemIter(final AssetElement element) {
        // Matched by element index only; the item records carry no element type here.
        return all(StorageItem.class).addFilter(s -> s.getElementIdx() == element.getIdx());
    }

    /** The storage item with the key, preferring the one of the actual root element; or null. */
    public StorageItem getStorageItem(String key) {
        // Example: a preview item on root element 0 and another on element 3 gives the root's. If
        // only element 3 has one, the first match in asset order is returned. Without an ACTUAL
        // root only that fallback runs.
        AssetElement root = getRootAssetElement(AssetRelType.ACTUAL);
        StorageItem result = root != null ? getStorageItem(key, root.getIdx()) : null;
        return result != null ? result : getStorageItemIter(key).first();
    }

    public StorageItem getStorageItem(String key, int elementIdx) {
        return getStorageItem(key, elementIdx, null);
    }

    /** The storage item of the element with the key and (unless null) the mimetype, or null. */
    public StorageItem getStorageItem(String key, int elementIdx, String mimetype) {
        for (StorageItem s : getStorageItemIter(key)) {
            // A null mimetype matches any mimetype; otherwise the first item of the element with
            // both key and mimetype is returned.
            if (s.getElementIdx() == elementIdx && (mimetype == null || mimetype.equals(s.getMimetype()))) {
                return s;
            }
        }
        return null;
    }

    public StorageItem getStorageItemEx(String key) {
        return notNull(getStorageItem(key), "no storage item " + key);
    }

    public StorageItem getStorageItemEx(String key, int elementIdx) {
        return notNull(getStorageItem(key, elementIdx), "no storage item " + key + " of element " + elementIdx);
    }

    /**
     * Always adds a new item, even when the element already has one with this key;
     * createOrGetStorageItem reuses an existing one.
     */
    public StorageItem createStorageItem(String key, int elementIdx, String mimetype) {
        StorageItem s = new StorageItem();
        s.xml().setAttr("key", key);
        s.xml().setAttr("element_idx", elementIdx);
        s.xml().setAttr("mimetype", mimetype);
        return add(s);
    }

    /** A new storage item with the attributes of the template. */
    public StorageItem createStorageItem(StorageItem template) {
        return createNewChildFromTemplate(template);
    }

    /**
     * An existing item is looked up regardless of mimetype and then set to the given mimetype when
     * that differs. A null mimetype leaves it as it is.
     */
    public StorageItem createOrGetStorageItem(AssetElement element, String key, String mimetype) {
        StorageItem s = getStorageItem(key, element.getIdx());
        if (s == null) {
            s = createStorageItem(key, element.getIdx(), mimetype);
        } else if (mimetype != null && !mimetype.equals(s.getMimetype())) {
            s.setMimetype(mimetype);
        }
        return s;
    }

    // ------------------------------------------------------------------ features

    public DataObjectIterable<AssetFeature> getAssetFeatureIter(final String feature) {
        // feature must not be null, since equals is called on it.
        return all(AssetFeature.class).addFilter(f -> feature.equals(f.getFeature()));
    }

    public AssetFeature getAssetFeature(String feature) {
        return getAssetFeatureIter(feature).first();
    }

    public AssetFeature createAssetFeature(String feature) {
        AssetFeature f = new AssetFeature();
        f.setFeature(feature);
        return add(f);
    }

    /** The values of the asset's feature, in the column of the value type. */
    public List<Object> getFeatureValues(String feature, FeatureValueType type) {
        List<Object> values = new ArrayList<Object>();
        // One entry per feature record with the name, in asset order. Each value is read from the
        // column the value type selects.
        for (AssetFeature f : getAssetFeatureIter(feature)) {
            values.add(f.getFeatureValue(type));
        }
        return values;
    }

    public Object getFeatureValue(String feature, FeatureValueType type) {
        AssetFeature f = getAssetFeature(feature);
        return f == null ? null : f.getFeatureValue(type);
    }

    // ------------------------------------------------------------------ asset relations

    public DataObjectIterable<ChildAssetRel> getChildAssetRelIter() {
        return all(ChildAssetRel.class);
    }

    public DataObjectIterable<ChildAssetRel> getChildAssetRelIter(final Asset child) {
        // Matches by child id only, so relations to every version of the child are included.
        return all(ChildAssetRel.class).addFilter(r -> r.getChildAsset() == child.getId());
    }

    public DataObjectIterable<ChildAssetRel> getChildAssetRelIter(final AssetRelTypeBase type) {
        return all(ChildAssetRel.class).addFilter(r -> r.isOfType(type));
    }

    public ChildAssetRel getChildAssetRel(Asset child, AssetRelTypeBase type) {
        return getChildAssetRel(child.getId(), child.getCurrversion(), type);
    }

    /** The relation to the child in the current version, or null. */
    public ChildAssetRel getChildAssetRel(long childId, int childCurrversion, AssetRelTypeBase type) {
        // Both id and current version must match, so a relation to an older version of the child
        // is not returned.
        for (ChildAssetRel r : getChildAssetRelIter(type)) {
            if (r.getChildAsset() == childId && r.getChildCurrversion() == childCurrversion) {
                return r;
            }
        }
        return null;
    }

    public ChildAssetRel getChildAssetRelEx(Asset child, AssetRelTypeBase type) {
        return notNull(getChildAssetRel(child, type), "no " + type + " relation to child " + child.getId());
    }

    public ChildAssetRel getChildAssetRelEx(long childId, int childCurrversion, AssetRelTypeBase type) {
        return notNull(getChildAssetRel(childId, childCurrversion, type), "no " + type + " relation to child " + childId);
    }

    /**
     * Always creates a new relation. setRelType fills type and subtype, and the parent side is
     * this asset's id.
     */
    public ChildAssetRel createChildAssetRel(Asset child, AssetRelTypeBase type) {
        ChildAssetRel r = new ChildAssetRel();
        setRelType(r, type);
        r.xml().setAttr("parent_asset", asset.getId());
        r.setNewChildAsset(child);
        return add(r);
    }

    public ChildAssetRel createOrGetChildAssetRel(Asset child, AssetRelTypeBase type) {
        // Reuse is limited to a relation with the child's current version; a relation to another
        // version leads to a new one.
        ChildAssetRel r = getChildAssetRel(child, type);
        return r != null ? r : createChildAssetRel(child, type);
    }

    public DataObjectIterable<ParentAssetRel> getParentAssetRelIter() {
        return all(ParentAssetRel.class);
    }

    public DataObjectIterable<ParentAssetRel> getParentAssetRelIter(final Asset parent) {
        return all(ParentAssetRel.class).addFilter(r -> r.getParentAsset() == parent.getId());
    }

    public DataObjectIterable<ParentAssetRel> getParentAssetRelIter(final AssetRelTypeBase type) {
        return all(ParentAssetRel.class).addFilter(r -> r.isOfType(type));
    }

    public ParentAssetRel getParentAssetRel(Asset parent, AssetRelTypeBase type) {
        return getParentAssetRel(parent.getId(), parent.getCurrversion(), type);
    }

    public ParentAssetRel getParentAssetRel(long parentId, int parentCurrversion, AssetRelTypeBase type) {
        for (ParentAssetRel r : getParentAssetRelIter(type)) {
            if (r.getParentAsset() == parentId && r.getParentCurrversion() == parentCurrversion) {
                return r;
            }
        }
        return null;
    }

    public ParentAssetRel getParentAssetRelEx(Asset parent, AssetRelTypeBase type) {
        return notNull(getParentAssetRel(parent, type), "no " + type + " relation to parent " + parent.getId());
    }

    public ParentAssetRel createOrGetParentAssetRel(Asset parent, AssetRelTypeBase type) {
        // Mirrors createOrGetChildAssetRel from the child side: this asset becomes child_asset,
        // and reuse needs the parent's current version.
        ParentAssetRel r = getParentAssetRel(parent, type);
        if (r == null) {
            r = new ParentAssetRel();
            setRelType(r, type);
            r.xml().setAttr("child_asset", asset.getId());
            r.setNewParentAsset(parent);
            add(r);
        }
        return r;
    }

    private static void setRelType(AssetRel<?> r, AssetRelTypeBase type) {
        // A subtype stores its main type in type and its own value in subtype. A main type leaves
        // subtype unset.
        AssetRelType main = type instanceof AssetRelType ? (AssetRelType) type : ((AssetRelSubType) type).getMainType();
        r.xml().setAttr("type", main.getDBValue());
        if (!(type instanceof AssetRelType)) {
            r.xml().setAttr("subtype", type.getDBValue());
        }
    }

    // ------------------------------------------------------------------ element relations

    public DataObjectIterable<ChildAssetElementRel> getChildAssetElementRelIter() {
        return all(ChildAssetElementRel.class);
    }

    public DataObjectIterable<ChildAssetElementRel> getChildAssetElementRelIter(final AssetRelType type) {
        return all(ChildAssetElementRel.class).addFilter(r -> r.getType() == type);
    }

    /** The relations from the element to child assets. */
    public DataObjectIterable<ChildAssetElementRel> getChildAssetElementRelIter(final AssetElement parent) {
        // The relation must carry both the element's type and its idx as parent_idx.
        return getChildAssetElementRelIter(parent.getType()).addFilter(r -> r.getParentIdx() == parent.getIdx());
    }

    public DataObjectIterable<ChildAssetElementRel> getChildAssetElementRelIter(final long childId, final int childCurrversion, AssetRelType type) {
        return getChildAssetElementRelIter(type).addFilter(r -> r.getChildAsset() == childId && r.getChildCurrversion() == childCurrversion);
    }

    /**
     * rel_idx and key are not set here; getChildElementRelNextIndex supplies the next free
     * rel_idx.
     */
    public ChildAssetElementRel createChildAssetElementRel(int parentIdx, Asset child, int childIdx, AssetRelType type) {
        ChildAssetElementRel r = new ChildAssetElementRel();
        r.xml().setAttr("type", type.getDBValue());
        r.xml().setAttr("parent_asset", asset.getId());
        r.xml().setAttr("parent_idx", parentIdx);
        r.xml().setAttr("child_idx", childIdx);
        r.setNewChildAsset(child);
        return add(r);
    }

    /** The next free rel_idx of relations from the parent element to the child element with the key. */
    public int getChildElementRelNextIndex(int parentIdx, long childId, int childIdx, String key) {
        int next = 0;
        // Deleted relations count too, and the key is compared with Objects.equals, so a null key
        // matches only null keys. Example: rel_idx 0 and 3 give 4; none gives 0.
        for (ChildAssetElementRel r : all(ChildAssetElementRel.class).setFilterDeleted(false)) {
            if (r.getParentIdx() == parentIdx && r.getChildAsset() == childId && r.getChildIdx() == childIdx && Objects.equals(key, r.getKey())) {
                next = Math.max(next, r.getRelIdx() + 1);
            }
        }
        return next;
    }

    public DataObjectIterable<ParentAssetElementRel> getParentAssetElementRelIter() {
        return all(ParentAssetElementRel.class);
    }

    public DataObjectIterable<ParentAssetElementRel> getParentAssetElementRelIter(final AssetRelType type) {
        return all(ParentAssetElementRel.class).addFilter(r -> r.getType() == type);
    }

    public DataObjectIterable<ParentAssetElementRel> getParentAssetElementRelIter(final long parentId, final int parentCurrversion, AssetRelType type) {
        return getParentAssetElementRelIter(type).addFilter(r -> r.getParentAsset() == parentId && r.getParentCurrversion() == parentCurrversion);
    }

    // ------------------------------------------------------------------ other

    public ScheduleStep createScheduleStep() {
        // Step numbers continue after the highest one, deleted steps included: the first step is
        // 0, and steps 0 and 4 give 5.
        int step = 0;
        for (ScheduleStep s : all(ScheduleStep.class).setFilterDeleted(false)) {
            step = Math.max(step, s.getStep() + 1);
        }
        ScheduleStep s = new ScheduleStep();
        s.setStep(step);
        return add(s);
    }

    /**
     * A new child of the asset copied from the template (of this or another asset): an element
     * keeps the template's index (so that the parent, sequence and relation indexes of a copied tree
     * still point into it) unless a live element of the asset has it, then it gets the next free
     * index; other records new keys.
     */
    @SuppressWarnings("unchecked")
    public <T extends DataObject<T>> T createNewChildFromTemplate(T template) {
        // Elements keep their primary keys, because idx is what links them. Example: in an asset
        // with elements 0 and 1, a template with idx 1 becomes 2 and one with idx 5 stays 5. Every
        // other record type loses its primary keys.
        T copy = template.cloneAndMakeTransient(true);
        if (copy instanceof AssetElement) {
            AssetElement element = (AssetElement) copy;
            if (getAssetElementByIndex(element.getType(), element.getIdx()) != null) {
                copy.xml().setAttr("idx", nextIdx(element.getType()));
            }
        } else {
            copy.clearPrimaryKeys();
        }
        return add(copy);
    }

    public void invalidateElementStructCache() {
        // Only forwards to the asset, which holds the cache; this class keeps no state besides the
        // asset.
        asset.invalidateElementStructCache();
    }

    /** The structure seen from the element. */
    public ElementStruct of(AssetElement element) {
        // A new lightweight wrapper on each call; it holds only the element and reads everything
        // through this struct.
        return new ElementStruct(element);
    }

    /** The structure of the asset seen from one of its elements. */
    public final class ElementStruct {

        /**
         * The element the nested methods work from; it is fixed for the wrapper's life.
         */
        private final AssetElement element;

        ElementStruct(AssetElement element) {
            this.element = element;
        }

        public AssetElement getParent() {
            return AssetElementStruct.this.getParent(element);
        }

        public AssetElement getRoot() {
            // Climbs parent links until none is left; an element without a parent is its own root.
            AssetElement e = element;
            for (AssetElement p = getParent(); p != null; p = AssetElementStruct.this.getParent(p)) {
                e = p;
            }
            return e;
        }

        /** The number of ancestors: 0 for a root. */
        public int getHierarchyLevel() {
            // Counts parent steps. Example: a page directly under the root gives 1, an element on
            // that page gives 2.
            int level = 0;
            for (AssetElement p = getParent(); p != null; p = AssetElementStruct.this.getParent(p)) {
                level++;
            }
            return level;
        }

        public AssetElement getActualElement() {
            return AssetElementStruct.this.getActualElement(element);
        }

        public AssetElement getTargetElement() {
            return AssetElementStruct.this.getTargetElement(element);
        }

        public DataObjectIterable<AssetElement> getChildElementsIter() {
            return AssetElementStruct.this.getChildElementsIter(element);
        }

        public DataObjectIterable<AssetElement> getChildElementsRecursiveIter() {
            return AssetElementStruct.this.getChildElementsRecursiveIter(element);
        }

        public DataObjectIterable<AssetElement> getChildSequenceIter() {
            return childSequenceIter(element);
        }

        public AssetElement getFirstInChildSequence() {
            return getFirstChild(element);
        }

        public AssetElement getLastInChildSequence() {
            // The end of the chain as sequence builds it, or null for an element without children.
            List<AssetElement> seq = getChildSequence(element);
            return seq.isEmpty() ? null : seq.get(seq.size() - 1);
        }

        public AssetElement getNextInSequence() {
            return AssetElementStruct.this.getNextInSequence(element);
        }

        public AssetElement getPreviousInSequence() {
            return AssetElementStruct.this.getPreviousInSequence(element);
        }

        /** The position in the parent's child sequence. */
        public int getSequenceIndex() {
            // -1 when the element is not found among its siblings.
            return getSiblings(element).indexOf(element);
        }

        public void addToSequence() {
            AssetElementStruct.this.addToSequence(element);
        }

        /**
         * Identical to addToSequence: moving an element already in the sequence puts it at the
         * end.
         */
        public void moveToEndOfSequence() {
            AssetElementStruct.this.addToSequence(element);
        }

        public void moveInSequenceBefore(AssetElement before) {
            insertIntoSequenceBefore(before, element);
        }

        public void moveToSequenceIndex(int index) {
            List<AssetElement> seq = getSiblings(element);
            seq.remove(element);
            // The index is clamped to 0..size after removal. Example: with A, B, C, moving A to 5
            // gives B, C, A, and moving C to -2 gives C, A, B.
            seq.add(Math.min(Math.max(index, 0), seq.size()), element);
            relink(seq);
        }

        public AssetElement createChildElement() {
            return AssetElementStruct.this.createChildElement(element);
        }

        public void deleteElementTree() {
            AssetElementStruct.this.deleteElementTree(element);
        }

        public DataObjectIterable<StorageItem> getStorageItemIter() {
            return AssetElementStruct.this.getStorageItemIter(element);
        }

        public DataObjectIterable<StorageItem> getStorageItemIter(String key) {
            // Filters the asset's items with the key down to this element's index.
            return AssetElementStruct.this.getStorageItemIter(key).addFilter(s -> s.getElementIdx() == element.getIdx());
        }

        public StorageItem getStorageItem(String key, String mimetype) {
            return AssetElementStruct.this.getStorageItem(key, element.getIdx(), mimetype);
        }

        public StorageItem getStorageItemEx(String key, String mimetype) {
            return notNull(getStorageItem(key, mimetype), "no storage item " + key + " of element " + element.getIdx());
        }

        public StorageItem createOrGetStorageItem(String key, String mimetype) {
            return AssetElementStruct.this.createOrGetStorageItem(element, key, mimetype);
        }

        public DataObjectIterable<ChildAssetElementRel> getChildAssetElementRelIter() {
            return AssetElementStruct.this.getChildAssetElementRelIter(element);
        }

        /** The relations from the element to the child assets placed on the other element. */
        public DataObjectIterable<ChildAssetElementRel> getChildAssetElementRelIter(final AssetElement other) {
            // This element's own relations whose child_idx equals the other element's idx.
            return getChildAssetElementRelIter().addFilter(r -> r.getChildIdx() == other.getIdx());
        }

        /** The relations from parent assets to the element. */
        public DataObjectIterable<ParentAssetElementRel> getParentAssetElementRelIter() {
            // Relations of the element's type whose child_idx is this element's idx, whatever
            // parent asset they come from.
            return AssetElementStruct.this.getParentAssetElementRelIter(element.getType()).addFilter(r -> r.getChildIdx() == element.getIdx());
        }

        /** The relations to the element from the parent asset element with the other's index. */
        public DataObjectIterable<ParentAssetElementRel> getParentAssetElementRelIter(final AssetElement other) {
            return getParentAssetElementRelIter().addFilter(r -> r.getParentIdx() == other.getIdx());
        }

        public DataObjectIterable<AssetElementFeature> getFeatures(final String feature) {
            // Features with the name that belong to this element by element_idx; feature must not
            // be null.
            return all(AssetElementFeature.class).addFilter(f -> feature.equals(f.getFeature()) && f.getElementIdx() == element.getIdx());
        }

        public List<Object> getFeatureValues(String feature, FeatureValueType type) {
            List<Object> values = new ArrayList<Object>();
            for (AssetElementFeature f : getFeatures(feature)) {
                values.add(f.getFeatureValue(type));
            }
            return values;
        }
    }

    /**
     * Turns a missing lookup result into an IllegalStateException with the given message; every Ex
     * method relies on it.
     */
    private static <T> T notNull(T value, String message) {
        if (value == null) {
            throw new IllegalStateException(message);
        }
        return value;
    }
}
