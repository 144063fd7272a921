package com.evtator.model.corpus.impl;

import com.evtator.support.xml.AXml;

import java.io.Serializable;

/**
 * Identifies an asset in a cache: its id, version and current version (0: the current state, -2:
 * the checked out state). The change counter ccn is the least one a cached asset must have; it is
 * not part of the identity.
 */
public class AssetCacheKey implements Serializable {

    private static final long serialVersionUID = 1L;

    public final long id;
    public final int version;
    public final int currversion;
    /**
     * ccn can change after construction but equals and hashCode ignore it, so updating it on a key
     * already in a map leaves the entry findable.
     */
    public int ccn;

    public AssetCacheKey(long id) {
        this(id, 0, 0, -1);
    }

    public AssetCacheKey(long id, int version) {
        this(id, version, 0, -1);
    }

    public AssetCacheKey(long id, int version, int currversion) {
        this(id, version, currversion, -1);
    }

    public AssetCacheKey(long id, int version, int currversion, int ccn) {
        this.id = id;
        this.version = version;
        this.currversion = currversion;
        this.ccn = ccn;
    }

    public AssetCacheKey(Asset asset) {
        this(asset.getId(), asset.getVersion(), asset.getCurrversion(), asset.getCcn());
    }

    /** The key of an asset element (attributes id, version, currversion, ccn). */
    public static AssetCacheKey createFromXml(AXml assetXml) {
        // Missing version and currversion read as 0 (the current state) and missing ccn as -1, as
        // in the shorter constructors. The id attribute has no default.
        return new AssetCacheKey(assetXml.getAttrLong("id"), assetXml.getAttrInt("version", 0),
                assetXml.getAttrInt("currversion", 0), assetXml.getAttrInt("ccn", -1));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AssetCacheKey)) {
            return false;
        }
        AssetCacheKey other = (AssetCacheKey) obj;
        // ccn is left out, so keys that differ only in their change counter are equal and find the
        // same cache entry.
        return id == other.id && version == other.version && currversion == other.currversion;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. For id 5, version 1, currversion 0 this gives (5 *
        // 31 + 1) * 31 + 0 = 4836.
        return (Long.hashCode(id) * 31 + version) * 31 + currversion;
    }

    @Override
    public String toString() {
        return id + "/" + version + "/" + currversion + " (ccn " + ccn + ")";
    }
}
