package com.evtator.client.javaclient.importwindow;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementFile;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

/**
 * Bean for an import file. It mostly holds the temporary asset refs for a file. One
 * ImportFile can be attached to many FileNodes. ImportFile is also responsible for
 * creating AssetPlacement, asset ref reference counting and tracking of the current
 * state of being imported.
 */
public class ImportFile {

    /**
     * Only used to tell instances apart in toDebugXml; the increment is not atomic, so ids created
     * from several threads at once may repeat.
     */
    private static volatile int nextId = 1;
    private final int id;

    /**
     * Number of FileNodes attached to this file; changed only through FileNode. Zero or below
     * means no node uses it.
     */
    private int refCounter;
    private FileBase file;
    private AssetRef assetRef;

    /**
     * Unsaved asset created for every file; used as the asset ref until a placement or a commit
     * sets assetRef.
     */
    private AssetRef tempAssetRef;
    private int identifiedBy;
    private boolean isAddedAutomatically;
    private AssetPlacementFile placement;
    private boolean isChecked;
    private final boolean nameWithoutExtension;

    public ImportFile(ApplicationSession appSession, FileBase file, AssetRef parentAssetRef, boolean nameWithoutExtension) {
        id = nextId++;
        // -1 means not identified; 0 means the temporary asset was imported; a positive value
        // comes from a placement.
        identifiedBy = -1;
        refCounter = 0;
        isAddedAutomatically = false;
        this.file = file;
        tempAssetRef = AssetFactory.createTempAsset(appSession, file, parentAssetRef, nameWithoutExtension);
        this.nameWithoutExtension = nameWithoutExtension;
    }


    /**
     * Dump for debugging.
     */
    public AXml toDebugXml() {
        AXml xml = AXml.createElement("import-file");
        xml.setAttr("id", id);
        xml.setAttr("refCounter", refCounter);
        xml.setAttr("file", file.getPath());

        if (getAssetRef() != null) {
            xml.setAttr("asset", getAssetRef());
        }

        xml.setAttr("isAddedAutomatically", isAddedAutomatically);
        xml.setAttr("identifiedBy", identifiedBy);

        return xml;
    }


    /**
     * Called by FileNode.
     */
    void incrRefCounter() {
        refCounter++;
    }

    /**
     * Called by FileNode.
     */
    int decrRefCounter() {
        return --refCounter;
    }

    int getRefCounter() {
        return refCounter;
    }


    void setChecked(boolean checked) {
        isChecked = checked;
    }

    boolean isChecked() {
        return isChecked;
    }


    /**
     * Called by FileTree.
     */
    void setAddedAutomatically(boolean v) {
        isAddedAutomatically = v;
    }

    public boolean isAddedAutomatically() {
        return isAddedAutomatically;
    }


    public FileBase getFile() {
        return file;
    }

    /**
     * Returns current asset ref, either the temporary one created during instantiation or
     * the asset ref found in the placements.
     */
    public AssetRef getAssetRef() {
        return assetRef != null ? assetRef : tempAssetRef;
    }

    /**
     * Returns how the asset ref was identified: 0 if the temporary asset ref got imported,
     * the placement's value if set from a placement, or -1 if not identified.
     */
    public int getIdentifiedBy() {
        return identifiedBy;
    }


    /**
     * Sets the placement information, used in initial checking phase. Must be followed by
     * import to update this information.
     */
    void setAssetPlacement(AssetPlacementFile placement) {
        this.placement = placement;

        // A null placement resets the file to unidentified, so getAssetRef falls back to the
        // temporary asset again.
        if (placement == null) {
            this.assetRef = null;
            this.identifiedBy = -1;
        }
        else {
            this.assetRef = placement.getAssetRef();
            this.identifiedBy = placement.getIdentifiedBy();
        }
    }

    AssetPlacementFile getAssetPlacement() {
        return placement;
    }

    AssetPlacement getOrCreateAssetPlacement() {
        // Returns the stored placement if there is one; otherwise builds a new one from the master
        // storage item each time, without storing it.
        if (placement != null) return placement;

        StorageItem master = getAssetRef().getAsset().struct().getStorageItem("master");
        // An asset without a master storage item has no placement.
        if (master == null) return null;

        return AssetPlacementUtil.createAssetPlacement(getAssetRef(), master.getElementEx(), master);
    }

    /**
     * Sets assetRef with tempAssetRef if tempAssetRef got imported.
     */
    void commitTempAssetRef() {
        // A positive id means the temporary asset was saved; a placement found earlier takes
        // precedence and is never overwritten.
        if (assetRef == null && tempAssetRef.getAsset().getId() > 0) {
            assetRef = tempAssetRef;
            identifiedBy = 0;
        }
    }

    /**
     * Recreate tempAssetRef.
     */
    void rollbackTempAssetRef(ApplicationSession appSession, AssetRef parentAssetRef) {
        // Only files not identified by a placement get a fresh temporary asset; a committed or
        // placed asset is kept.
        if (assetRef == null) {
            tempAssetRef = AssetFactory.createTempAsset(appSession, file, parentAssetRef, nameWithoutExtension);
        }
    }

    /**
     * @return Returns asset application that can handle current asset ref of this ImportFile.
     */
    public AssetApplication getAssetApplication() {
        AssetRef assetRef = getAssetRef();
        if (assetRef == null) return null;
        return AssetApplicationManager.getInstance().getAssetApplication(assetRef.getAsset().getActualApplication());
    }


    /**
     * @return True if AssetRef already has an asset in CURRENT database.
     */
    public boolean existsInDatabase() {
        return assetRef != null && assetRef.getAsset().getId() > 0;
    }

    /**
     * @return True if AssetRef already has an asset in CURRENT database and it is ok to relink.
     */
    public boolean isImported() {
        // Only assets imported from this file's own temporary asset (identifiedBy 0) count, not
        // matches found by placement.
        return existsInDatabase() && identifiedBy == 0;
    }

    @Override
    public String toString() {
        if (!existsInDatabase()) return file.getName();
        return "[" + assetRef.getAsset().getId() + "] " + file.getName();
    }

}
