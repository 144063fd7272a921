/*
 * Wraps one Asset so that code can hold a stable handle while the asset object behind it is
 * replaced. Registration state lives in the AssetRegistry chosen for the current asset: a ref is
 * registered unless that registry lists it as temporary, and register and unregister calls go
 * there together with the owner. The ref sets the asset's back-reference to itself when the asset
 * has none, updates a registered asset from XML on a deep copy, and carries a transient map of
 * per-transaction options that is not serialized.
 */
package com.evtator.client.support.asset.data;

import com.evtator.client.support.application.Lockable;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An asset and asset reference have a one-to-one mapping.
 *
 * A AssetRef is registered or temporary (unregistered).
 */
public final class AssetRef implements Serializable, Lockable {

    private static final Logger logger = Logger.getLogger(AssetRef.class.getName());

    /**
     * Volatile so that a replacement made by setAsset or updateFromXml is seen by other threads;
     * it is null after detachAsset.
     */
    private volatile Asset asset;

    private transient volatile Map<Integer, Object> transactionOptions = null;


    /**
     * Creates a new asset ref which contains the specified asset.
     */
    public AssetRef(Asset asset) {
        // The warnings log a new Exception so the stack shows where the suspect ref was created.
        // The ref is still built, and the asset's back-reference is set only when the asset had
        // none.
        this.asset = asset;
        if (asset.getRef() != null) {
            logger.log(Level.WARNING, "TempAssetRef created with asset that has already an AssetRef attached: " + this, new Exception());
        }
        if (AssetRegistry.isRegistered(asset)) {
            logger.log(Level.WARNING, "TempAssetRef created with already registered asset: " + this, new Exception());
        }
        if (asset.getRef() == null) {
            asset.setRef(this);
        }
        logger.finer("AssetRef created: " +  this);
    }

    public AssetElementStruct struct() {
        return asset.struct();
    }

    public boolean isRegistered() {
        return !AssetRegistry.getInstance(asset).isTempAssetRef(this);
    }

    // TODO use struct() instead.
    public String getDBName() {
        return asset.getDBName();
    }

    // TODO use struct() instead.
    public long getId() {
        return asset.getId();
    }

    // TODO use struct() instead.
    public int getVersion() {
        return asset.getVersion();
    }

    // TODO use struct() instead.
    public int getCurrversion() {
        return asset.getCurrversion();
    }

    // TODO use struct() instead.
    public int getCcn() {
        return asset.getCcn();
    }

    // TODO use struct() instead.
    public int getCcn(int defaultValue) {
        return asset.getCcn(defaultValue);
    }

    // TODO use struct() instead.
    public String getType() {
        return asset.getType();
    }

    // TODO use struct() instead.
    public String getName() {
        return asset.getName();
    }

    // TODO use struct() instead.
    public AXml xml() {
        return asset.xml();
    }

    public AssetRef register(AssetOwner owner, boolean update) {
        return AssetRegistry.getInstance(asset).register(owner, this, update, /* asserted */false);
    }

    /**
     * Same as register except that asserted is passed as true; what that changes is decided inside
     * AssetRegistry.
     */
    public AssetRef ensureRegistered(AssetOwner owner, boolean update) {
        return AssetRegistry.getInstance(asset).register(owner, this, update, /* asserted */true);
    }

    public void unregister(AssetOwner owner) {
        AssetRegistry.getInstance(asset).unregister(owner, this, /* asserted */false);
    }

    public void ensureUnregistered(AssetOwner owner) {
        AssetRegistry.getInstance(asset).unregister(owner, this, /* asserted */true);
    }

    public AssetRef getRegisteredAssetRef() {
        return AssetRegistry.getInstance(asset).getRegAsset(this);
    }

    @Override
    public String toString() {
        // An id of -1 prints the name in parentheses instead of the asset's own text.
        if (asset.getId() == -1L) return "(" + asset.getName() + ")";
        return asset.toString();
    }

    public String getDisplayName() {
        return asset.getDisplayName();
    }

    public String getDisplayNameWithVersion() {
        return asset.getDisplayName() + " (Version: " + asset.getVersion() + ")";
    }

    public AssetRef createTempAssetRef() {
        // Deep copy, so the temporary ref can be edited without touching this ref's asset.
        Asset newAsset = asset.cloneDeep();
        return new AssetRef(newAsset);
    }

    public void setAsset(Asset asset) {
        // The asset is replaced before the checks. The back-reference is set only when the new
        // asset has none, so an asset already owned by another ref keeps that owner and only a
        // warning is logged.
        this.asset = asset;
        if (asset.getRef() != null && asset.getRef() != this) {
            logger.log(Level.WARNING, "TempAssetRef.setAsset called with asset that has already an AssetRef attached: " + this, new Exception());
        }
        if (!isRegistered() && AssetRegistry.isRegistered(asset)) {
            logger.log(Level.WARNING, "TempAssetRef.setAsset called with already registered asset: " + this, new Exception());
        }
        if (asset.getRef() == null) {
            asset.setRef(this);
        }
    }

    /**
     * Detaches the asset from the ref.<p>
     *
     * <b>Do not use this method, unless you really know what you are doing!</b>
     */
    public Asset detachAsset() {
        // After this the ref holds no asset, so its methods that read the asset cannot be used
        // until setAsset supplies a new one.
        Asset result = asset;
        asset = null;
        result.setRef(null);
        return result;
    }

    public void updateFromXml(AXml xml) {
        logger.finer("AssetRef updateFromXml: " +  this);
        logger.log(Level.FINEST, "AssetRef updateFromXml: " + this, xml);
        Asset tempAsset = asset;
        // For a registered ref the update goes into a deep copy that is swapped in at the end, so
        // anyone still holding the previous Asset object never sees it changed. The asset of a
        // temporary ref is changed in place.
        if (isRegistered()) {
            tempAsset = asset.cloneDeep();
        }
        AssetUpdate.fromXml(tempAsset, xml);
        asset = tempAsset;
    }

    public Asset getAsset() {
        return asset;
    }

    @Override
    public boolean equals(Object obj) {
        // Both equals and hashCode delegate to the current asset, so replacing it through setAsset
        // or updateFromXml can change them while the ref sits in a hash-based collection.
        if (obj == this) return true;
        if (!(obj instanceof AssetRef)) return false;
        return asset.equals(((AssetRef) obj).getAsset());
    }

    @Override
    public int hashCode() {
        return asset.hashCode();
    }

    //
    // -- Lockable implementation
    //

    @Override
    public Object getLockKey() throws NotLockableException {
        // Ids of zero or below, such as the -1 of an asset not yet stored, cannot be locked.
        if (getId() <= 0L) throw new NotLockableException();
        return asset.getIdO();
    }

    public boolean isEqual(AssetRef assetRef) {
        if (assetRef == this) return true;
        Asset otherAsset = assetRef.getAsset();
        if (otherAsset == asset) return true;
        long id1 = asset.getId();
        long id2 = otherAsset.getId();
        // Distinct assets compare equal only if both have positive ids and their id, version and
        // currversion all match. Two unsaved assets with id -1 are equal only when they are the
        // same object.
        if ((id1 > 0L) && (id2 > 0L)) {
            return (asset.getId() == otherAsset.getId())
                    && (asset.getVersion() == otherAsset.getVersion())
                    && (asset.getCurrversion() == otherAsset.getCurrversion());
        }
        return false;
    }

    public boolean isEqualID(AssetRef assetRef) {
        if (assetRef == null) return false;
        return (asset.getId() == assetRef.getAsset().getId());
    }

    public boolean isEqualCurrVersion(AssetRef assetRef) {
        Asset otherAsset = assetRef.getAsset();
        return (asset.getId() == otherAsset.getId())
                && (asset.getCurrversion() == otherAsset.getCurrversion());
    }

    public boolean isEqualVersion(AssetRef assetRef) {
        Asset otherAsset = assetRef.getAsset();
        return (asset.getId() == otherAsset.getId())
                && (asset.getVersion() == otherAsset.getVersion());
    }

    public void setAssetManagerCmd(String command) {
        // Only temporary refs take these settings; on a registered ref the call is logged with a
        // stack trace and ignored.
        if (isRegistered()) logger.log(Level.WARNING, "attempt to set AssetManager command on a registered assetRef " + this + " (must be temp!): cmd=" + command, new Exception());
        else asset.setAssetManagerCmd(command);
    }

    public void setFunction(HistoryLogFunction function) {
        if (isRegistered()) logger.log(Level.WARNING, "attempt to log on a registered assetRef " + this + " (must be temp!): function=" + function, new Exception());
        else asset.setFunction(function);
    }

    public void setTransactionOption(int name, Object value) {
        // Reads the volatile field once. The map is created on first use and is lost on
        // serialization or clearTransientFields, after which the getters return null.
        Map<Integer, Object> options = transactionOptions;
        if (options == null) {
            options = new HashMap<>();
            transactionOptions = options;
        }
        options.put(name, value);
    }

    public Object getTransactionOption(int name) {
        Map<Integer, Object> options = transactionOptions;
        if (options == null) return null;
        return options.get(name);
    }

    /**
     * Returns the live map, or null if no option has been set since creation or the last clear.
     */
    public Map<Integer, Object> getTransactionOptions() {
        return transactionOptions;
    }

    public void clearTransientFields() {
        transactionOptions = null;
        asset.clearTransientFields();
    }
}
