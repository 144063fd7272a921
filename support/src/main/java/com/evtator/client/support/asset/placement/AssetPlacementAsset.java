/*
 * Wraps a single asset reference as a placement with no storage item, mimetype or dialog slots, so
 * the storage getters return null and getContentAsFile throws. Besides a free adornment object,
 * the held AssetRef is the only state, and the identity checks, the placement key and the root
 * asset element all come from it. Placing goes through createCommands, which hands the whole
 * placement to one place command on the target box taken from the input parameters.
 */
package com.evtator.client.support.asset.placement;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.layout.commands.LayoutCommandPlace;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.xml.AXml;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * In this class we maintain one asset specified by an asset ref. Nothing more. It can be used in all cases where data from an asset struct is displayed or to extract
 * the asset to create attached metadata. It does not have any other geometry.
 */
final class AssetPlacementAsset implements AssetPlacement
{
	// Handler for attached asset
	private AssetRef assetRef;
	// Free use adornment data, e.g. for drawing
	private Object adornment;

	/**
	 * The ref is stored as given; most methods dereference it without a null check, so a null ref
	 * fails on first use.
	 */
	AssetPlacementAsset(AssetRef assetRef)
	{
		this.assetRef = assetRef;
	}

	@Override
	public AssetPlacementAsset clone()
	{
		try
		{
			// Object.clone copies fields shallowly, so the copy shares the same AssetRef and
			// adornment until makeTempAssetRef or replaceAssetRef reassigns the copy's own field.
			return (AssetPlacementAsset) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e); // shouldn't happen
		}
	}

	@Override
	public AssetRef getAssetRef()
	{
		return assetRef;
	}

	@Override
	public AssetRef makeTempAssetRef()
	{
		// Inside an action context the ref is swapped for whatever addTransactionAsset returns.
		// Outside one, only a registered ref is swapped for a temp ref, and an unregistered ref is
		// returned as is. The field is overwritten either way, so getAssetRef returns the new ref
		// afterwards.
		Action.ActionContext actionContext = Action.ActionContext.currentContext();

		if (actionContext != null)
		{
			assetRef =	actionContext.addTransactionAsset(assetRef);
		}
		else if (assetRef.isRegistered())
		{
			assetRef = assetRef.createTempAssetRef();
		}

		return assetRef;
	}

	@Override
	public void replaceAssetRef(AssetRef newAssetRef)
	{
		if (assetRef == newAssetRef)
			return;
		assetRef = newAssetRef;
	}

	@Override
	public AssetElement getAssetElement()
	{
		return assetRef.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
	}

	@Override
	public int getElementIndex()
	{
		AssetElement ae = getAssetElement();
		// -1 stands for a struct without an ACTUAL root element.
		return ae != null ? ae.getIdx() : -1;
	}

	@Override
	public String getStorageKey()
	{
		return null;
	}

	@Override
	public StorageItem getStorage()
	{
		return null;
	}

	@Override
	public boolean hasPlacedMetadata()
	{
		// Only the asset itself, no metadata is placed
		return false;
	}

	@Override
	public void setAdornment(Object adornment)
	{
		this.adornment = adornment;
	}

	@Override
	public Object getAdornment()
	{
		return this.adornment;
	}

	@Override
	public String getMimetype()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return assetRef.toString();
	}

	@Override
	public String getDisplayName()
	{
		return assetRef.getName();
	}

	@Override
	public Map<String, AXml[]> getDialogSlots()
	{
		// No dialog slot support on asset placements
		return null;
	}

	@Override
	public boolean isApplicable(BoxInterface targetBox, ValidationPolicy policy)
	{
		return true;
	}

	@Override
	public FileBase getContentAsFile(TransformationInput inputParams, boolean useVFS, ChildAssetElementRel actualChildElemRel, VirtualFs.ResolveOption... vfsOptions) throws Exception
	{
		throw new UnsupportedOperationException("getContentAsFile");
	}


	@Override
	public boolean isEqualTo(AssetElementRel<?> element, boolean compareVersion)
	{
		// Matches by child asset id, plus the child version when compareVersion is set; the rel's
		// storage key and attributes-only flag are not looked at.
		if ((element.getChildAsset() == assetRef.getId()) &&
			( ! compareVersion || (element.getChildVersion() == assetRef.getVersion())))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean isEqualTo(AssetPlacement element, boolean compareVersion)
	{
		if (this == element)
			return true;
		// Any other placement class gives false, even for the same asset. Same id with versions 3
		// and 4 counts as equal only when compareVersion is false.
		if ( ! (element instanceof AssetPlacementAsset) )
			return false;
		AssetPlacementAsset myElement = (AssetPlacementAsset) element;

		return (myElement.assetRef.getId() == this.assetRef.getId()) &&
			   ( ! compareVersion || (myElement.assetRef.getVersion() == this.assetRef.getVersion()));
	}

	@Override
	public AssetPlacementKey getKey(boolean compareVersion)
	{
		return new Key(assetRef, compareVersion);
	}

	private static final class Key extends AssetPlacementKey
	{
		private Key(AssetRef assetRef, boolean compareVersion)
		{
			// Without version comparison the key gets -1 in place of the version.
			super(assetRef.getId(), compareVersion ? assetRef.getVersion() : -1);
		}
	}


	@Override
	public List<LayoutCommand> createCommands(Action action, TransformationInput inputParams) throws Exception
	{
		BoxInterface targetBox = inputParams.getTargetBox();
		if (targetBox == null)
			throw new IllegalStateException("createCommands: No target box given");

		// The list always holds exactly one place command, and it refers to this placement itself,
		// not a clone.
		LayoutCommand command = new LayoutCommandPlace(targetBox, this);
		return Collections.singletonList(command);
	}

	@Override
	public boolean canUseVFS()
	{
		return true;
	}


}
