/*
 * Represents one asset record as a wrapper over an XML element, reading and writing its columns as
 * attributes or as XML child columns. Static helpers find the asset owning any data object by
 * walking up the XML parents, and element classes use them to reach the asset's lazily built
 * element structure. Besides the stored attributes, each instance keeps session state in transient
 * fields (reference, structure cache, database name, command flags). Serialization drops that
 * state, the two deep clones copy only part of it, and clearTransientFields resets most of it.
 * Nested enums turn type strings, subtypes and history functions into the text stored in the
 * record.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.AbstractPersistenceManager;
import com.evtator.support.model.DataObject;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;

import java.util.Locale;

/**
 * A record of the asset table.
 */
public class Asset extends AssetBase {

    private static final long serialVersionUID = 1L;

    /**
     * A new asset starts from an empty asset element; when a client-side implementation is
     * installed, it is then handed the new record through initAsset.
     */
    public Asset() {
        this(AXml.createElement("asset"));
        if (ClientDTOUtil.getImpl() != null) {
            ClientDTOUtil.getImpl().initAsset(this);
        }
    }

    public Asset(AXml xml) {
        super(xml);
    }

    /**
     * Main asset types; each constant's database value is compared with the text before the first
     * dot of a type attribute.
     */
    public enum AssetType {
        TEXT("text"), PICTURE("picture"), LAYOUT("layout"), PAGEAREA("pagearea"), ARTICLE("article"), AD("ad"),
        ISSUE("issue"), GROUP("group"), AUDIO("audio"), VIDEO("video"), SNIPPET("snippet"), SCHEDULE("schedule"),
        WEB_PAGE("web_page"), OTHER("other");

        private final String dbValue;

        AssetType(String dbValue) {
            this.dbValue = dbValue;
        }

        public String getDBValue() {
            return dbValue;
        }

        /** Whether the type (such as "picture.logo") is of this main type. */
        public boolean hasMainType(String type) {
            // Compares by identity, so PICTURE answers true for "picture.logo" and "picture", and
            // OTHER also answers true for null or unknown types, because those fall back to OTHER.
            return getMainType(type) == this;
        }

        /** The main type of a type such as "picture.logo": the part before the first dot; OTHER if unknown. */
        public static AssetType getMainType(String type) {
            // Null skips the search and gives OTHER. Example: in "picture.logo" the dot is at 7,
            // so the main part is "picture" and the result is PICTURE; "foo.bar" matches no value
            // and gives OTHER.
            if (type != null) {
                int dot = type.indexOf('.');
                String main = dot < 0 ? type : type.substring(0, dot);
                for (AssetType t : values()) {
                    if (t.dbValue.equals(main)) {
                        return t;
                    }
                }
            }
            return OTHER;
        }
    }

    public enum AssetSubtype {
        MODULE_TRANSFORMATION("module.transformation");

        private final String dbValue;

        AssetSubtype(String dbValue) {
            this.dbValue = dbValue;
        }

        public String getDBValue() {
            return dbValue;
        }
    }

    /** The functions the server logs in an asset's history. */
    public enum HistoryFunction implements HistoryLogFunction {
        ARCHIVE, CHECKIN, CHECKIN_INSIDE, CHECKIN_NEW, CHECKIN_NEW_INSIDE, CHECKOUT, CHECKOUT_ABORT, CHECKOUT_ABORT_INSIDE,
        CHECKOUT_INSIDE, CHECKOUT_READONLY, DELETION_MARK, DELETION_NONE, DELETION_PHYSICAL, DELETION_PROPOSE, DETACH_ACTUAL,
        DETACH_TARGET, DETACH_TARGET_ELEMENT, EDIT_ATTRIBUTES, NOTES_CHANGED, NOTES_CHANGED_CHECKIN, OPI_EXCHANGE, PLACE_ACTUAL,
        PLACE_TARGET, PLACE_TARGET_ELEMENT, REARCHIVE, REMOVE_STORAGE, REPLACE_STORAGE, SAVE_VERSION, SAVE_VERSION_INSIDE,
        UPDATE_CONTENT, UPDATE_GEOMETRY, VARIANT_UPDATE;

        @Override
        public String getName() {
            // Lower-casing with the root locale keeps the logged name independent of the default
            // locale; CHECKOUT_ABORT becomes "checkout_abort".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * All fields marked transient hold session-only state; Java serialization drops them, so they
     * come back as null or false after deserialization.
     */
    private transient Object ref;
    private transient AssetElementStruct struct;
    private transient String dbName;
    private transient boolean dirty;
    private transient boolean keepOpen;
    private transient boolean onlyAttributes;
    /**
     * Not transient, so it survives serialization; -1 means no temporary checkout-inside id, the
     * value clearTransientFields restores.
     */
    private long tempCheckoutInsideId = -1;

    /** The asset owning the data object (the data object itself if it is one), or null. */
    public static Asset getAsset(DataObject<?> dto) {
        // Starts at the data object's own element, so an Asset passed in returns itself; otherwise
        // it climbs parent nodes until one is backed by an Asset, and gives null for a null object
        // or an element with no Asset above it.
        AXml x = dto == null ? null : dto.xml();
        while (x != null && !(x.getDataInterface() instanceof Asset)) {
            x = x.getParentNode();
        }
        return x == null ? null : (Asset) x.getDataInterface();
    }

    /** Like {@link #getAsset(DataObject)}, but fails if there is none. */
    public static Asset getAssetEx(DataObject<?> dto) {
        Asset asset = getAsset(dto);
        if (asset == null) {
            throw new IllegalStateException("no asset for " + dto);
        }
        return asset;
    }

    public AssetElementStruct struct() {
        // Built on first use and then reused; nothing here refreshes it when elements change, so
        // invalidateElementStructCache or clearTransientFields must drop it before the next call
        // can reflect a changed element set.
        if (struct == null) {
            struct = new AssetElementStruct(this);
        }
        return struct;
    }

    public void invalidateElementStructCache() {
        struct = null;
    }

    /**
     * The current version (currversion 0) and a checked-out copy (-2) are named by their
     * currversion (version 0), as the client reads them again after a change; an older version by
     * its version.
     */
    public AssetCacheKey getCacheKey() {
        // Example: id 7, currversion -2, ccn 3 gives key 7/0/-2 with ccn 3, while currversion 1
        // with version 5 gives 7/5/1. AssetCacheKey equality ignores ccn, so a newer copy of the
        // same state maps to the same key.
        return getCurrversion() <= 0 ? new AssetCacheKey(getId(), 0, getCurrversion(), getCcn()) : new AssetCacheKey(this);
    }

    @Override
    public Asset cloneDeep() {
        // mapRecursive wraps the copied XML tree in data objects again; dbName lives outside the
        // XML, so it is copied by hand, together with the persistence manager, before the client
        // hook sees the clone.
        Asset clone = (Asset) QSchemaDef.mapRecursive(xml().cloneDeep());
        clone.dbName = dbName;
        clone.setPersistenceManager(getPersistenceManager());
        if (ClientDTOUtil.getImpl() != null) {
            ClientDTOUtil.getImpl().updateAfterAssetClone(clone);
        }
        return clone;
    }

    /** A copy without change tracking. */
    public Asset cloneMutableDeep() {
        // Unlike cloneDeep, no persistence manager is set on the copy; only dbName is taken over
        // from the transient state.
        Asset clone = (Asset) QSchemaDef.mapRecursive(xml().cloneMutableDeep());
        clone.dbName = dbName;
        if (ClientDTOUtil.getImpl() != null) {
            ClientDTOUtil.getImpl().updateAfterAssetClone(clone);
        }
        return clone;
    }

    /** Drops what only this session knows: the ref, the struct cache and the temporary command values. */
    public void clearTransientFields() {
        // dbName and onlyAttributes are left as they are.
        ref = null;
        struct = null;
        dirty = false;
        keepOpen = false;
        tempCheckoutInsideId = -1;
    }

    @SuppressWarnings("unchecked")
    public <R> R getRef() {
        // The cast is unchecked: the caller's target type decides R, and a wrong type fails with
        // ClassCastException only where the result is used.
        return (R) ref;
    }

    public void setRef(Object ref) {
        this.ref = ref;
    }

    public AbstractPersistenceManager getPersistenceManagerEx() {
        // For callers that cannot go on without one; the exception message includes this asset's
        // toString.
        AbstractPersistenceManager pm = getPersistenceManager();
        if (pm == null) {
            throw new IllegalStateException("no persistence manager: " + this);
        }
        return pm;
    }

    public String getDBName() {
        return dbName;
    }

    /**
     * Returns this so the call can be chained, for example right after construction.
     */
    public Asset setDBName(String dbName) {
        this.dbName = dbName;
        return this;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isKeepOpen() {
        return keepOpen;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    public boolean isOnlyAttributes() {
        return onlyAttributes;
    }

    public void setIsOnlyAttributes(boolean onlyAttributes) {
        this.onlyAttributes = onlyAttributes;
    }

    public long getTempCheckoutInsideId() {
        return tempCheckoutInsideId;
    }

    public void setTempCheckoutInsideId(long id) {
        this.tempCheckoutInsideId = id;
    }

    public String getAssetManagerCmd() {
        // The command travels as a corpus-prefixed attribute on the record's own element, next to
        // the column attributes.
        return xml().getAttr("corpus:asset-cmd");
    }

    public void setAssetManagerCmd(String cmd) {
        xml().setAttr("corpus:asset-cmd", cmd);
    }

    public void setFunction(HistoryLogFunction function) {
        // Writes the function's name, for example "checkin_new" for CHECKIN_NEW; a null function
        // passes null to setAttr.
        xml().setAttr("corpus:function", function == null ? null : function.getName());
    }

    public boolean isCheckedout() {
        // With -1 as the fallback of getCheckedOutBy, an asset without a checked_out_by attribute
        // counts as not checked out; any other value, including 0, counts as checked out.
        return getCheckedOutBy() != -1;
    }

    public int getCheckedOutBy() {
        return xml().getAttrInt("checked_out_by", -1);
    }

    /** The application the asset is edited with: the checked out one, else its own. */
    public String getActualApplication() {
        String app = getCheckedOutApplication();
        return app != null ? app : getApplication();
    }

    public DomainAccess getDomainAccess() {
        // Builds a new object on each call from the domain and domain2 attributes; setDomainAccess
        // writes both back.
        return new DomainAccess(getDomain(), getDomain2());
    }

    public void setDomainAccess(DomainAccess domainAccess) {
        // Writes both attributes through setAttr directly, not through the chaining set helper; a
        // null argument throws NullPointerException.
        xml().setAttr("domain", domainAccess.getDomainID());
        xml().setAttr("domain2", domainAccess.getDomain2ID());
    }

    public String getDisplayName() {
        String name = getName();
        // Falls back to the id as text, so an unnamed asset with id 42 shows as "42".
        return name != null ? name : String.valueOf(getId());
    }

    /** The info element on the server side checkout, created if asked for. */
    public AXml createOrGetCheckedoutInfo(boolean create) {
        // Looks for an existing checkedout_info first, so this method adds at most one; with
        // create false, a missing element gives null.
        AXml info = xml().find("checkedout_info");
        if (info == null && create) {
            info = addXmlColumn(AXml.createElement("checkedout_info"));
        }
        return info;
    }

    public AXml getCheckedoutInfo() {
        return createOrGetCheckedoutInfo(false);
    }

    /** The most actual parent relations the asset may have: 1 for placed types, unlimited (-1) otherwise. */
    public int getMaxActualParentRels() {
        return xml().getAttrInt("max_actual_parent_rels", -1);
    }

    /** Moves the elements under their parent elements, for display. */
    public void hl() {
        // The first pass maps each index to its element XML, deleted elements included, so a
        // parent is found whatever its deletion state.
        java.util.Map<Integer, AXml> elements = new java.util.HashMap<Integer, AXml>();
        for (AssetElement e : getAll(AssetElement.class).setFilterDeleted(false)) {
            elements.put(e.getIdx(), e.xml());
        }
        // Iterates a list snapshot because the loop detaches and re-inserts nodes. Each element
        // whose parent_idx names an existing element is replaced by a mutable deep copy appended
        // under that parent, and the map is updated so a later child lands under the moved copy.
        // Example: idx 2 with parent 1 and idx 3 with parent 2 end up nested as 1, 2, 3; an
        // element whose parent_idx names no element stays where it is.
        for (AssetElement e : getAll(AssetElement.class).setFilterDeleted(false).toList()) {
            AXml parent = e.getParentIdxO() != null ? elements.get(e.getParentIdx()) : null;
            if (parent != null) {
                AXml moved = parent.appendChild(e.xml().cloneMutableDeep());
                e.xml().remove();
                elements.put(e.getIdx(), moved);
            }
        }
    }


    public AXml getActualNotes() {
        // XML valued columns come back as elements through xmlColumn, not as attribute text.
        return xmlColumn("actual_notes");
    }

    public String getAnnotation() {
        return xml().getAttr("annotation");
    }

    public String getApplication() {
        return xml().getAttr("application");
    }

    public int getCcn() {
        // This form, without a fallback, is the one getCacheKey uses to fill the key's ccn.
        return xml().getAttrInt("ccn");
    }

    public int getCcn(int def) {
        return xml().getAttrInt("ccn", def);
    }

    public String getCheckedOutApplication() {
        return xml().getAttr("checked_out_application");
    }

    public XsDateTime getCheckedOutDate() {
        return xsDateTime("checked_out_date");
    }

    /** The id of the parent asset it is checked out inside of; -1 if not checked out inside one. */
    public long getCheckedOutInsideId() {
        return xml().getAttrLong("checked_out_inside_id", -1);
    }

    public int getColor() {
        return xml().getAttrInt("color");
    }

    public int getContentVersion() {
        return xml().getAttrInt("content_version");
    }

    public int getCurrversion() {
        // getCacheKey treats any value of 0 or less (the current state 0, a checked-out copy -2)
        // as version 0 and keys larger values by their own version.
        return xml().getAttrInt("currversion");
    }

    public int getCurrversion(int def) {
        return xml().getAttrInt("currversion", def);
    }

    public AssetBase.AssetDeletionState getDeletion() {
        // The integer deletion column is mapped to its enum by database value; the other enum
        // getters below follow the same pattern.
        return AssetBase.AssetDeletionState.dbValueOf(intO("deletion"));
    }

    public String getDomain() {
        return xml().getAttr("domain");
    }

    public String getDomain2() {
        return xml().getAttr("domain2");
    }

    public String getFormat() {
        return xml().getAttr("format");
    }

    public String getFormatOld() {
        return xml().getAttr("format_old");
    }

    public long getId() {
        return xml().getAttrLong("id");
    }

    public Long getIdO() {
        // Boxed through longO, for callers that must handle an id that is not set.
        return longO("id");
    }

    public long getIdOrg() {
        return xml().getAttrLong("id_org");
    }

    public String getLanguage() {
        return xml().getAttr("language");
    }

    public int getModifiedBy() {
        return xml().getAttrInt("modified_by");
    }

    public XsDateTime getModifiedDate() {
        return xsDateTime("modified_date");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public AssetBase.AssetNonOwnerAccess getNonOwnerAccess() {
        return AssetBase.AssetNonOwnerAccess.dbValueOf(intO("non_owner_access"));
    }

    public AXml getSearchXml() {
        return xmlColumn("search_xml");
    }

    public AssetBase.AssetSheetBinding getSheetBinding() {
        return AssetBase.AssetSheetBinding.dbValueOf(intO("sheet_binding"));
    }

    public AssetBase.AssetState getState() {
        return AssetBase.AssetState.dbValueOf(intO("state"));
    }

    public AssetBase.AssetStorageState getStorageState() {
        return AssetBase.AssetStorageState.dbValueOf(intO("storage_state"));
    }

    public int getTcn() {
        return xml().getAttrInt("tcn");
    }

    public int getTcn(int def) {
        return xml().getAttrInt("tcn", def);
    }

    public String getType() {
        // The full type string, such as "picture.logo"; AssetType.getMainType reduces it to its
        // main type.
        return xml().getAttr("type");
    }

    public int getUsn() {
        return xml().getAttrInt("usn");
    }

    public int getVersion() {
        return xml().getAttrInt("version");
    }

    public int getVersion(int def) {
        return xml().getAttrInt("version", def);
    }

    public int getWfId() {
        return xml().getAttrInt("wf_id");
    }

    public int getWfStep() {
        return xml().getAttrInt("wf_step");
    }

    public int getWfTarget() {
        return xml().getAttrInt("wf_target");
    }

    public int getWfWorstStateId() {
        return xml().getAttrInt("wf_worst_state_id");
    }

    public boolean isCancellation() {
        return xml().getAttrBoolean("cancellation");
    }

    public boolean isHasMasterFile() {
        return xml().getAttrBoolean("has_master_file");
    }

    public boolean isHasUpdateGeometry() {
        return xml().getAttrBoolean("has_update_geometry");
    }

    public Asset setActualNotes(AXml value) {
        setXmlColumn("actual_notes", value);
        return this;
    }

    public Asset setApplication(String value) {
        return set("application", value);
    }

    public Asset setCheckedOutApplication(String value) {
        return set("checked_out_application", value);
    }

    public Asset setContentVersion(int value) {
        return set("content_version", value);
    }

    public Asset setCurrversion(int value) {
        return set("currversion", value);
    }

    public Asset setDeletion(AssetBase.AssetDeletionState value) {
        // Enum setters store the constant's database value and pass null through for a null
        // constant.
        return set("deletion", value == null ? null : value.getDBValue());
    }

    public Asset setFormatOld(String value) {
        return set("format_old", value);
    }

    public Asset setId(long value) {
        return set("id", value);
    }

    /**
     * The boxed overload accepts null for id_org, unlike the primitive one below.
     */
    public Asset setIdOrg(Long value) {
        return set("id_org", value);
    }

    public Asset setIdOrg(long value) {
        return set("id_org", value);
    }

    public Asset setLanguage(String value) {
        return set("language", value);
    }

    public Asset setName(String value) {
        return set("name", value);
    }

    public Asset setNonOwnerAccess(AssetBase.AssetNonOwnerAccess value) {
        return set("non_owner_access", value == null ? null : value.getDBValue());
    }

    public Asset setSheetBinding(AssetBase.AssetSheetBinding value) {
        return set("sheet_binding", value == null ? null : value.getDBValue());
    }

    public Asset setState(AssetBase.AssetState value) {
        return set("state", value == null ? null : value.getDBValue());
    }

    public Asset setStorageState(AssetBase.AssetStorageState value) {
        return set("storage_state", value == null ? null : value.getDBValue());
    }

    public Asset setType(String value) {
        // Written as given; nothing here checks it against AssetType, so an unknown main type
        // reads back as OTHER through getMainType.
        return set("type", value);
    }

    public Asset setVersion(int value) {
        // Together with setCurrversion, this decides which key getCacheKey builds for the asset.
        return set("version", value);
    }

    public Asset setWfId(int value) {
        return set("wf_id", value);
    }

    public Asset setWfStep(int value) {
        return set("wf_step", value);
    }

    public Asset setWfTarget(int value) {
        return set("wf_target", value);
    }
}
