package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layouteditor.GroupIdent;
import com.evtator.client.support.layouteditor.LayoutEditorManager;
import com.evtator.client.support.layouteditor.LayoutEditorSupport;
import com.evtator.client.support.layouteditor.PlacementMode;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Create a preview of a collection of assets placed in a specified placeholder group of a template document. The preview can be used to
 * check the final appearance of the template filled with the specified assets.
 */
public class CreatePreviewAction extends Action
{

	/**
	 * Template asset which will be modified and rendered as preview.
	 */
	private AssetRef templateAssetRef;

	/**
	 * Collection to be placed into the specified placeholder group(s) of the template.
	 */
	private AssetRef collectionAssetRef;

	/**
	 * The group target for the collection.
	 */
	private GroupIdent targetGroup;

	/**
	 * All checked out resource and text assets which are relevant for this operation.
	 */
	private Collection<AssetRef> checkedoutTextAssetRefs;

	/**
	 * The document model.
	 */
	private LayoutEditorModel model;

	/**
	 * The document to be rendered.
	 */
	private Document document;

	/**
	 * Preview data
	 */
	private List<LayoutEditorManager.PagePreview> result;

	/**
	 * Create a preview of a modified template document.
	 *
	 * @param templateAssetRef
	 *            the template document to be modified
	 * @param collectionAssetRef
	 *            the collection asset to be placed into the template
	 * @param targetGroup
	 *            the target group of the placeholder
	 */
	public CreatePreviewAction(ApplicationSession appSession, AssetRef templateAssetRef, AssetRef collectionAssetRef, GroupIdent targetGroup)
	{
		this(appSession, templateAssetRef, collectionAssetRef, targetGroup, null);
	}

	public CreatePreviewAction(ApplicationSession appSession, AssetRef templateAssetRef, AssetRef collectionAssetRef, GroupIdent targetGroup, Collection<AssetRef> checkedoutTextAssetRefs)
	{
		super(appSession);
		// Only the collection check is made here; a null collectionAssetRef fails with a
		// NullPointerException.
		if (!"collection".equals(collectionAssetRef.getAsset().getActualApplication()))
		{
			throw new IllegalArgumentException("Asset is not a collection: " + collectionAssetRef.getDisplayName());
		}
		if (!LayoutEditorSupport.existsGroup(targetGroup.getId(), templateAssetRef))
		{
			throw new IllegalArgumentException("Group " + targetGroup + " does not exist in the template asset " + templateAssetRef.getDisplayName());
		}

		this.templateAssetRef = templateAssetRef;
		this.collectionAssetRef = collectionAssetRef;
		this.targetGroup = targetGroup;
		this.checkedoutTextAssetRefs = checkedoutTextAssetRefs;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription()
	{
		return this.appSession.getLocalizedString("layout-editor-action-create-preview");
	}

	public List<LayoutEditorManager.PagePreview> getResult()
	{
		return this.result;
	}

	/** {@inheritDoc} */
	@Override
	protected void execute() throws UserCancelledException, Exception
	{
		progressLog("layout-editor-progress-create-preview", this.templateAssetRef.getDisplayName());

		// work on a temporary copy of the template asset
		this.templateAssetRef = this.templateAssetRef.createTempAssetRef();

		// The model is built here, not supplied, so this action extends Action directly rather
		// than LayoutEditorAction.
		this.model = new LayoutEditorModel(this.templateAssetRef, -1L, false, true, this.targetGroup.getId());
		LayoutEditorManager manager = new LayoutEditorManager(this, this.model);

		// init document
		this.document = this.model.getDocument();
		// The document reference is taken before init, and that same object is rendered below.
		this.model.init(this);

		// look for a suitable placement
		List<Box> targetBoxes = this.document.getBoxesByGroupId(this.targetGroup.getId());
		// With no box in the group, nothing is placed but the unmodified template is still
		// rendered.
		if (!targetBoxes.isEmpty())
		{

			Box targetBox = targetBoxes.get(0);
			if (targetBox.isTextBox())
			{
				// search the first box of the text chain
				targetBox = targetBox.getFirstTextBox();
				assert targetBox != null : "first text box not found";

				// do not place into subsequent boxes which no longer contain the target group
				if (this.targetGroup.getId() != targetBox.getGroupId())
				{
					targetBox = null;
				}
			}

			if (targetBox != null)
			{
				AssetPlacement assetPlacement = null;
				List<AssetPlacement> placements = new ArrayList<>();
				LayoutSupport.getAssetPlacements(this.collectionAssetRef, this.templateAssetRef, targetBox, this.model, AssetPlacement.ValidationPolicy.STRICT, placements);
				// The first placement that is a layout group transformation is used; any later
				// ones are ignored.
				for (AssetPlacement pl : placements)
				{
					if (AssetPlacementUtil.isLayoutGroupTransformation(pl))
					{
						assetPlacement = pl;
						break;
					}
				}

				if (assetPlacement != null)
				{
					logger.info("Using layout group transformation: " + assetPlacement);
					LayoutEditorManager.PlacementProperties props = new LayoutEditorManager.PlacementProperties().setMode(PlacementMode.AUTOMATIC);
					props.checkedOutAssets = this.checkedoutTextAssetRefs;
					manager.placeChildPlacement(targetBox, assetPlacement, props);
				}
				else
				{
					logger.warning("No layout group transformation found for placed asset " + this.collectionAssetRef);
				}
			}
			else
			{
				logger.warning("Layout group " + this.targetGroup + " does not exist in the document");
			}
		}

		// Cancellation is checked before and after rendering, so a cancelled run leaves result
		// unset.
		checkCanceled();

		// preview
		this.result = manager.callRendererForPreviews(this.document, this.templateAssetRef);

		checkCanceled();
	}
}
