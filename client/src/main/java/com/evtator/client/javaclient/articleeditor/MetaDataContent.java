/*
 * Metadata content part that is edited through a temporary copy of its checked-out asset rather
 * than the asset itself. toDialogData creates the editing copy, updateFromDialog turns it into
 * data objects, gives new objects ref ids and takes a snapshot, and saveData (also used by
 * check-in) merges that snapshot into the transaction's temporary asset. Around a commit the pre-
 * and post-commit hooks move changes between snapshot, committed asset and editing copy, then
 * strip ref ids from the editing copy. The checkout, read, open and transform hooks do nothing for
 * this content.
 */
package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectUtil;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

/**
 * Metadata-Content as SlotContent
 *
 */
public class MetaDataContent extends AbstractContent {

	/**
	 * Editing copy made by toDialogData; while it is null, isModified reports false and
	 * getDialogData returns null.
	 */
	private AssetRef dialogAssetRef;
	/**
	 * Snapshot of the editing copy taken by updateFromDialog; the commit hooks and saveData read
	 * it, so updateFromDialog must have run before them.
	 */
	private AssetRef tempDialogAssetRef;

	/**
	 * Constructor for an 'normal' Content Part
	 *
	 * @param slotName
	 * @param tempAssetRef
	 */
	public MetaDataContent(String slotName, AssetRef tempAssetRef) {
		super(slotName, tempAssetRef);
	}

	@Override
	public boolean isModified() {
		return dialogAssetRef != null && dialogAssetRef.getAsset().isNewDeletedOrModifiedRecursive();
	}

	@Override
	public AssetRef getEditorAsset() {
		return dialogAssetRef;
	}

	@Override
	public AXml getDialogData() {
		if (dialogAssetRef == null) {
			return null;
		}

		return dialogAssetRef.xml();
	}

	@Override
	public DomainAccess getDomainAccess() {
		// Before a dialog copy exists, domain access comes from the checked-out asset.
		AssetRef assetRef = (dialogAssetRef != null) ? dialogAssetRef : checkedOutAsset;
		return assetRef.getAsset().getDomainAccess();
	}




	@Override
	public void updateDialogDataPreCommit(AssetRef tempAssetRef, boolean mergeChanges) {
		if (mergeChanges) {
			Asset asset = tempDialogAssetRef.getAsset();
			asset.applyChangesRecursive();								// apply all changes so far
			asset.setTransactionalRecursive(true);						// now set transactional

			DataObjectUtil.createDataObjectsRec(asset, true);			// create objects in corpus
			DataObjectUtil.mergeChangesRec(tempAssetRef.getAsset(),	// merge ALL changes to the object that will be committed into asset
				asset);
		}
	}

	private static void clearRefIdsRecursive(AXml xml)
	{
		// Clears the ref id on this node, then on each child from findAll, depth first.
		DXml.setRefId(xml, null); 
		for (AXml child : xml.findAll()) {
			clearRefIdsRecursive(child);
		}
	}

	@Override
	public void updateDialogDataPostCommit(AssetRef tempAssetRef, boolean mergeChanges) {
		if (mergeChanges) {
			// merge changes back into the dialog asset and reset it to transactional mode
			DataObjectUtil.mergeChangesRec(tempAssetRef.getAsset(), tempDialogAssetRef.getAsset());
			dialogAssetRef.getAsset().applyChangesRecursive();
			dialogAssetRef.getAsset().setTransactionalRecursive(true);
			DataObjectUtil.mergeChangesRec(tempDialogAssetRef.getAsset(), dialogAssetRef.getAsset());
		} else {
			// re-create the dialog asset from the temp asset
			dialogAssetRef = tempAssetRef.createTempAssetRef();
			dialogAssetRef.getAsset().setTransactionalRecursive(true);
		}
		clearRefIdsRecursive(dialogAssetRef.xml());				// Remove stale ref ids
	}


	@Override
	public AXml toDialogData() {
		dialogAssetRef = checkedOutAsset.createTempAssetRef();
		return dialogAssetRef.xml();
	}

	@Override
	public void updateFromDialog(AXml assetXml, boolean nutUsed) {
		// The XML passed in must be the one toDialogData returned from the current editing copy.
		assert assetXml == dialogAssetRef.xml();
		DataObjectUtil.createDataObjectsRec(dialogAssetRef.getAsset(), true);
		setRefIds((DataObject) dialogAssetRef.getAsset());		// assign ref ids to new objects
		
		tempDialogAssetRef	= dialogAssetRef.createTempAssetRef();
	}


	@Override
	public void checkOutData(AssetTransaction ta, AssetRef tempAssetRef) throws Exception {
	}

	@Override
	public void openDataReadonly(AssetTransaction ta, AssetRef tempAssetRef)	throws Exception {
	}

	@Override
	public void checkInData(AssetTransaction ta, AssetRef tempAssetRef, boolean keepOpen) throws Exception {
		// Check-in only merges the snapshot into the temporary asset, through saveData.
		saveData(ta, tempAssetRef);
	}

	@Override
	public void readData(AssetTransaction ta, AssetRef tempAssetRef) throws Exception {
	}

	@Override
	public void readDataReadonly(AssetTransaction ta, AssetRef tempAssetRef) throws Exception {
	}

	@Override
	public void saveData(AssetTransaction ta, AssetRef tempAssetRef) throws Exception {
		assert tempDialogAssetRef != null : "tempAssetRef not set";
		DataObjectUtil.mergeChangesRec(tempDialogAssetRef.getAsset(), tempAssetRef.getAsset());
	}

	@Override
	public void transformData(AXml xslTransformation) {
	}

	/**
	 * Walks the data object tree and gives a fresh ref id only to new objects; existing objects
	 * keep theirs.
	 */
	private void setRefIds(DataObject<?> dataObject) {
		if (dataObject.isNew()) {
			dataObject.setRefId(DataObject.nextRefID());
		}
		for (DataObject<?> child : dataObject.getAll()) {
			setRefIds(child);
		}
	}

	@Override
	public String toString() {
		// Label built from the current version asset, for example "asset[Intro, ID 42]" for name
		// Intro and id 42.
		return "asset[" + currVersionAsset.getName() + ", ID " + currVersionAsset.getId() + "]";
	}
}
