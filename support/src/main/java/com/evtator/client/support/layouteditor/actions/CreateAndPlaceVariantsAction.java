package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a variant for each master asset on the server and replaces the placed masters in the document by these variants.
 */
public class CreateAndPlaceVariantsAction extends LayoutEditorAction
{
	private Document document;

	private final List<AssetRef> masterAssets;

	private final List<AssetRef> variantAssets;

	private final List<ResourceAsset> transformationAssets;

	/**
	 * Create and place a variant for each master.
	 *
	 * @param masterAssets
	 *            list of master assets.
	 * @param transformationAssets
	 *            list of transformation assets.
	 */
	public CreateAndPlaceVariantsAction(ApplicationSession appSession, LayoutEditorModel model, List<AssetRef> masterAssets, List<ResourceAsset> transformationAssets)
	{
		super(appSession, model);
		// The masters are copied here, so later changes to the caller's list do not shift the
		// index pairing with transformations.
		this.masterAssets = new ArrayList<>(masterAssets);
		this.variantAssets = new ArrayList<>(masterAssets.size());
		// The transformation list is kept by reference, not copied; entry i belongs to master i
		// and may be null.
		this.transformationAssets = transformationAssets;

		// The check runs after the fields are set, so a size mismatch still fails construction
		// before execute can pair by index.
		if (transformationAssets.size() != masterAssets.size())
		{
			throw new IllegalArgumentException("sizes of masterAssets and transformationAssets differ");
		}
	}

	/**
	 * Get the list of newly created variants.
	 *
	 * @return the list of newly created variants.
	 */
	public List<AssetRef> getVariantAssets()
	{
		return this.variantAssets;
	}

	@Override
	public String getDescription()
	{
		return this.appSession.getLocalizedString("placeholder-planning-action-place");
	}

	/** {@inheritDoc} */
	@Override
	protected void execute() throws UserCancelledException, Throwable
	{
		if (this.model.isReadonly())
		{
			throw new IllegalStateException(getClass().getName() + " called on readonly model");
		}

		AXml dataXml = AXml.createElement("data");
		AXml assetsXml = dataXml.create("assets");
		for (int i = 0; i < this.masterAssets.size(); i++)
		{
			AssetRef asset = this.masterAssets.get(i);
			ResourceAsset ra = this.transformationAssets.get(i);
			// A null transformation entry leaves the transformation key unset for that master;
			// currversion 0 asks for the current version.
			assetsXml.appendNewChild("asset").setAttr("id", asset.getId()).setAttr("currversion", 0).setAttr("transformation-key", (ra != null) ? ra.getKey() : null);
		}

		RMIRequest request = new RMIRequest();
		request.setSlot("data", dataXml);
		request.setSlot("layout-asset", this.model.getDocumentAssetRef().xml());
		request.expectResultSlots(new String[]
			{ "data"
			});

		// execute the command synchronously and unpack the returned RMIRequest
		request = this.appSession.executeSyncRmiCommand("asset.asset-create-variant", request, new CancelerImpl(this)).getRequest();
		dataXml = request.getXmlSlot("data");
		// Variants are appended in the order the server returns them, and executeInternal pairs
		// them with masters by index.
		for (AXml assetXml : dataXml.findAll("assets.asset"))
		{
			// Each asset node is detached from the response before it is passed to AssetFactory.
			assetXml.remove();
			Asset newAsset = AssetFactory.createAsset(this.appSession.getDatabaseName(), assetXml);
			this.variantAssets.add(new AssetRef(newAsset));
		}

		// lock model and execute operations which modify the model
		this.model.lockModel(this, 60000);
		try
		{
			executeInternal();
		}
		finally
		{
			this.model.unlockModel(this, true);
		}
	}

	/**
	 * Execute operations which modify the model.
	 *
	 * @throws Exception
	 */
	private void executeInternal() throws Exception
	{
		// The edits go to a clone, so a failure partway through leaves the model's current
		// document unchanged.
		this.document = this.model.cloneDocument(this.model.getDocument());

		for (int i = 0; i < this.variantAssets.size(); i++)
		{
			AssetRef masterAsset = this.masterAssets.get(i);
			AssetRef variantAsset = this.variantAssets.get(i);

			for (Box box : this.document.getBoxesByAsset(masterAsset.getId()))
			{
				// Only boxes without a previous text box are replaced, so a threaded text chain is
				// handled once through its first box.
				if (!box.hasPreviousTextBox())
				{
					this.manager.replacePlacedAsset(box, variantAsset);
				}
			}
		}

		this.model.setDocument(this.document);

		this.model.setDirty(true);
		this.model.setModified(true);
		this.model.setHasUncommittedChanges(true);
	}
}
