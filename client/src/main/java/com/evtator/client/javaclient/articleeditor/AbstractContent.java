/*
 * Base for one piece of article content held in a named slot, tracking the current-version asset
 * (currversion 0) given at construction and a checked-out asset (currversion -2, or any version in
 * read-only mode). Accessors prefer the checked-out asset once one is set. registerAssetsForOwner
 * replaces both references with registered ones, so checkedOutAsset must already be set through
 * updateAsset or updateAssetReadonly. Subclasses implement check-out, check-in, reading, saving
 * and conversion to and from dialog XML, with the dialog supplied through injectDialog.
 */
package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.xml.AXml;

import java.util.concurrent.atomic.AtomicReference;

/**
 * @see com.evtator.client.javaclient.articleeditor.XMLContent
 */

public abstract class AbstractContent {

    /**
     * Holds the injected dialog and is null until injectDialog is called; the AtomicReference
     * gives threads that call getDialog a consistent view.
     */
    private final AtomicReference<XMLContent.DialogInterface> dialogInterface = new AtomicReference<XMLContent.DialogInterface>();

    /** The slot name this article has for the content. */
    protected final String slotName;
    /**
     * Stays null until updateAsset or updateAssetReadonly sets it.
     */
    protected AssetRef checkedOutAsset;
    protected AssetRef currVersionAsset;

    protected AbstractContent(String slotName, AssetRef tempAssetRef) {
        // These checks run only with assertions enabled; the caller must pass an unregistered
        // asset that is the current version.
        assert !tempAssetRef.isRegistered() : "Given asset is registered: " + tempAssetRef;
        assert tempAssetRef.getCurrversion() == 0 : "Given asset is not the current version: " + tempAssetRef;

        this.slotName = slotName;
        this.currVersionAsset = tempAssetRef;
    }

    void registerAssetsForOwner(AssetOwner owner, boolean isReadonly) {
        // Both references are replaced with the returned registered refs; a null checkedOutAsset
        // fails here.
        checkedOutAsset = checkedOutAsset.ensureRegistered(owner, true);
        currVersionAsset = currVersionAsset.ensureRegistered(owner, true);

        // -2 marks the checked out version, 0 the current version
        assert isReadonly || checkedOutAsset.getCurrversion() == -2 : "Asset is not the checked out version: " + checkedOutAsset;
        assert currVersionAsset.getCurrversion() == 0 : "Asset is not the current version: " + currVersionAsset;
    }

    protected final XMLContent.DialogInterface getDialog() {
        return dialogInterface.get();
    }

    public final void injectDialog(XMLContent.DialogInterface dialog) {
        dialogInterface.set(dialog);
    }

    public final String getSlotName() {
        return slotName;
    }

    public final long getAssetId() {
        return currVersionAsset.getId();
    }

    public final AssetRef getAssetRef() {
        // Falls back to the current version before any check-out.
        return (checkedOutAsset != null) ? checkedOutAsset : currVersionAsset;
    }

    public final AssetRef getCurrVersionAsset() {
        return currVersionAsset;
    }

    public final AssetRef getCheckedOutAsset() {
        return checkedOutAsset;
    }

    /**
     * @return the asset of the editor component, the current or the checked-out version
     */
    public abstract AssetRef getEditorAsset();

    public abstract boolean isModified();

    public DomainAccess getDomainAccess() {
        AssetRef assetRef = (checkedOutAsset != null) ? checkedOutAsset : currVersionAsset;
        // Uses the same choice as getAssetRef, so the domain access follows the checked-out asset
        // once it exists.
        return assetRef.getAsset().getDomainAccess();
    }

    public void updateAsset(AssetRef checkedOutAsset) {
        // The writable path requires the checked-out marker -2; the read-only variant below
        // accepts any version.
        assert checkedOutAsset.getCurrversion() == -2;
        this.checkedOutAsset = checkedOutAsset;
    }

    public void updateAssetReadonly(AssetRef checkedOutAsset) {
        this.checkedOutAsset = checkedOutAsset;
    }

    /**
     * Returns the dialog data with all dialog values as xml.
     *
     * @return the dialog data
     */
    public abstract AXml toDialogData();
    /**
     * Returns the dialog data with all dialog values as xml.
     *
     * @return the dialog data
     */
    public abstract AXml getDialogData();

    public abstract void checkOutData(AssetTransaction transaction, AssetRef assetRef) throws Exception;
    public abstract void openDataReadonly(AssetTransaction transaction, AssetRef assetRef) throws Exception;
    public abstract void checkInData(AssetTransaction transaction, AssetRef assetRef, boolean needsSave) throws Exception;
    public abstract void readData(AssetTransaction transaction, AssetRef assetRef) throws Exception;
    public abstract void readDataReadonly(AssetTransaction transaction, AssetRef assetRef) throws Exception;
    public abstract void saveData(AssetTransaction transaction, AssetRef assetRef) throws Exception;

    public abstract void updateDialogDataPreCommit(AssetRef tempAssetRef, boolean isExport);
    public abstract void updateDialogDataPostCommit(AssetRef tempAssetRef, boolean isExport);

    public abstract void updateFromDialog(AXml dialogxml, boolean metadataOnly);

    public abstract void transformData(AXml data);
}
