/*
 * Holds one XML storage element of an asset, picked by a storage key and element index, while a
 * dialog edits it. readData or readDataReadonly download the element over the session's RMI
 * connection and record its text as the committed baseline. toDialogData gives the dialog a deep
 * copy with DXml attached, and updateFromDialog copies the dialog's XML back after applying
 * data-object changes and stripping flags. isModified normalizes the dialog's XML the same way and
 * compares its text with the baseline. checkInData recreates the storage item and saveData uploads
 * the content as UTF-8 through the transaction's RMI command.
 */
package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.rmi.RMIResource;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileLocator;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathNodes;
import com.evtator.support.xml.xpath.XslExprImpl;
import com.evtator.support.xml.xpath.XslParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Logger;

public class XMLContent extends AbstractContent {

    /**
     * Together with elementIndex, this selects the StorageItem through getStorageItemEx on every
     * read, save and check-in.
     */
    private final String storageKey;

    private final int elementIndex;

    /**
     * This is null until a read method has run, so toDialogData fails with a NullPointerException
     * if it is called first.
     */
    private AXml contentXml;

    /**
     * This is the serialized text with no DXml flags, the only baseline isModified compares
     * against.
     */
    private String comittedContent;

    public interface DialogInterface {

        public AXml getDialogContentXml(AbstractContent content);

    }


    public XMLContent(String slotName, AssetRef tempAssetRef, String key, int idx) {
        super(slotName, tempAssetRef);
        this.storageKey = key;
        this.elementIndex = idx;
    }

    public AssetRef getEditorAsset() {
        return null;
    }

    public AXml getDialogData() {
        DialogInterface dialog = getDialog();
        // Returns null when no dialog is attached, which isModified treats as unmodified.
        return dialog != null ? dialog.getDialogContentXml(this) : null;
    }

    @Override
    public boolean isModified() {
        AXml dialogXml = getDialogData();
        if (dialogXml == null) {
            return false;
        }
        // clone xml for DXml
        AXml tempContentXml = dialogXml.cloneMutableDeep();
        // if this an xml with data objects and the data objects has changed elements
        // this is the real criteria if the content is modified
        if (DXml.isNewDeletedOrModifiedRecursive(tempContentXml)) {
            // Pending new, deleted or modified data objects count as a change even when the
            // serialized text would match.
            return true;
        }
        // otherwise check if the modification of the xml
        // we need to apply the data objects changes and remove all flags
        DXml.applyChangesRecursive(tempContentXml);
        DXml.removeFlagsRecursive(tempContentXml);
        return !tempContentXml.toString().equals(comittedContent);
    }

    public void updateDialogDataPreCommit(AssetRef tempAssetRef, boolean dialogIsModified) {
    }

    public void updateDialogDataPostCommit(AssetRef tempAssetRef, boolean dialogIsModified) {
    }

    public AXml toDialogData() {
        // Edits in the dialog stay off contentXml until updateFromDialog copies them back.
        AXml dialogXml = contentXml.cloneMutableDeep();
        DXml.attachDXml(dialogXml);
        return dialogXml;
    }

    public void updateFromDialog(AXml dialogXml, boolean commit) {
        // When commit is false the content changes but the baseline stays, so isModified keeps
        // reporting the dialog's edits.
        contentXml = dialogXml.cloneMutableDeep();
        // apply the data objects changes and remove all flags
        DXml.applyChangesRecursive(contentXml);
        DXml.removeFlagsRecursive(contentXml);
        if (commit) {
            // The committed text is taken after changes are applied and flags removed, the form
            // isModified compares with.
            this.comittedContent = this.contentXml.toString();
        }
    }

    public void checkOutData(AssetTransaction ta, AssetRef tempAssetRef) throws Exception {
        readData(ta, tempAssetRef);
    }

    public void openDataReadonly(AssetTransaction ta, AssetRef tempAssetRef) throws Exception {
        readDataReadonly(ta, tempAssetRef);
    }

    public void checkInData(AssetTransaction ta, AssetRef tempAssetRef, boolean keepOpen) throws Exception {
        // A currversion of -2 is required; a dialog on a temporary asset carries this value.
        assert tempAssetRef.getCurrversion() == -2;
        // remove existing storage items with preview text of this asset
        tempAssetRef.struct().getStorageItemIter("text-preview").removeAll();
        // retrieve desired storage item for currVersion
        StorageItem storage = tempAssetRef.struct().getStorageItemEx(this.storageKey, this.elementIndex);
        // delete (remove) current storage item from asset
        storage.delete();
        // create a new storage item
        storage = tempAssetRef.struct().createStorageItem(this.storageKey, this.elementIndex, storage.getMimetype());
        // The new item keeps the deleted item's mimetype, and saveData finds it again by the same
        // key and index.
        saveData(ta, tempAssetRef);
    }

    public void readData(AssetTransaction ta, AssetRef tempAssetRef) throws Exception {
        // Unlike readDataReadonly, this requires a checked-out temporary asset.
        assert tempAssetRef.getCurrversion() == -2;
        StorageItem storage = tempAssetRef.struct().getStorageItemEx(this.storageKey, this.elementIndex);
        RMIClientConnection rmiConnection = ApplicationSession.getSession().getRMIConnection();
        FileLocator fileLocator = rmiConnection.createFileLocatorForDownload(storage);
        RMIResource in = rmiConnection.getResource(fileLocator);
        contentXml = in.getXml();
        // Reading resets the baseline, so freshly loaded content is unmodified.
        this.comittedContent = this.contentXml.toString();
    }

    public void readDataReadonly(AssetTransaction ta, AssetRef tempAssetRef) throws Exception {
        StorageItem storage = tempAssetRef.struct().getStorageItemEx(this.storageKey, this.elementIndex);
        RMIClientConnection rmiConnection = ApplicationSession.getSession().getRMIConnection();
        FileLocator fileLocator = rmiConnection.createFileLocatorForDownload(storage);
        RMIResource in = rmiConnection.getResource(fileLocator);
        contentXml = in.getXml();
        this.comittedContent = this.contentXml.toString();
    }

    public void saveData(AssetTransaction ta, AssetRef tempAssetRef) throws Exception {
        assert tempAssetRef.getCurrversion() == -2 : "Asset not checked out: " + tempAssetRef;
        StorageItem storage = tempAssetRef.getAsset().struct().getStorageItemEx(this.storageKey, this.elementIndex);
        RMIClientCommand rmiCommand = ta.getOrCreateRMICommand();
        FileLocator targetFileLocator = rmiCommand.createFileLocatorForUpload(tempAssetRef.getAsset().getDomainAccess(), storage.getMimetype());
        // The storage item now points at the upload target's file system and relative path.
        storage.setTempFileSysAndPath(targetFileLocator.getFsName(), targetFileLocator.getRelURL());
        // The declared encoding matches the byte encoding used on the next line.
        String content = contentXml.toString("UTF-8");
        InputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        rmiCommand.getConnection().putInputStream(in, targetFileLocator, 0, -1L, null);
    }

    public String toString() {
        return "storage[" + this.currVersionAsset.getName() + ", ID " + this.currVersionAsset.getId() + ", key " +
            this.storageKey + ", idx " + this.elementIndex + "]";
    }

    public void transformData(AXml xslTransformation) {
        XslExprImpl.XslStylesheet expr = new XslParser().parse(xslTransformation);
        XPathContext context = new XPathContext(this.contentXml);
        Logger logger = Logger.getLogger(getClass().getName());
        context.setLoggingMessageWriter(logger);
        // The stylesheet can read the asset's XML as $asset and the system info as $system.
        context.setVariable("asset", this.getAssetRef().xml());
        ArrayList<AXml> list = new ArrayList<AXml>();
        list.add(AbstractApplication.getInstance().getSystemInfoXML("system"));
        context.setVariable("system", new XPathNodes(list));
        Object result = expr.eval(context);
        // A result that is not AXml leaves contentXml unchanged.
        if (result instanceof AXml) {
            this.contentXml = (AXml) result;
        }
    }

}
