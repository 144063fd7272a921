/*
 * Places only the attributes of an asset, never its content. The placement reports text/xml as its
 * mimetype, has no storage item or key, refuses getContentAsFile and cannot use the virtual file
 * system. Identity, key and display values come from the held AssetRef and its ACTUAL root asset
 * element, which also supplies the dialog slot data. It fits only boxes that take attributes but
 * not content, and createCommands wraps it in one place command on the target box from the input
 * parameters.
 */
package com.evtator.client.support.asset.placement;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AbstractApplication;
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
 * AssetPlacementMetadata places only the metadata (attributes) of an asset.
 */
final class AssetPlacementMetadata implements AssetPlacement
{
	// Handler for attached asset
	private AssetRef assetRef;
	// Free use adornment data, e.g. for drawing
	private Object adornment;


	AssetPlacementMetadata(AssetRef assetRef)
	{
		this.assetRef = assetRef;
	}

	@Override
	public AssetPlacementMetadata clone()
	{
		try
		{
			// Shallow copy: the clone shares the AssetRef and adornment until one of the two
			// reassigns its own field.
			return (AssetPlacementMetadata) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e); // shouldn't happen, we support cloning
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
		// With an action context the ref becomes whatever addTransactionAsset returns. Without
		// one, only a registered ref is replaced by a temp ref, and an unregistered one is
		// returned unchanged.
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
		return ae != null ? ae.getIdx() : -1;
	}

	@Override
	public StorageItem getStorage()
	{
		return null;
	}

	@Override
	public String getStorageKey()
	{
		return null;
	}

	@Override
	public String getMimetype()
	{
		return "text/xml";
	}

	@Override
	public boolean hasPlacedMetadata()
	{
		// AssetRef has metadata!
		return true;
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
	public String toString()
	{
		return assetRef.toString() + " (metadata)";
	}

	@Override
	public String getDisplayName()
	{
		// Appends the localized attributes-only label in brackets after the asset name.
		return assetRef.getName() + " [" + AbstractApplication.getInstance().getSession().getLocalizedString("placement-attributes-only") + "]";
	}

	@Override
	public Map<String, AXml[]> getDialogSlots()
	{
		// Each call builds a new single-entry map under the key asset_element, holding the result
		// of cloneMutableDeep on the root element's xml. The map is null when there is no root
		// element, and the singleton map itself cannot gain entries.
		AssetElement ae = getAssetElement();
		if (ae != null)
			return Collections.singletonMap("asset_element", new AXml[] {ae.xml().cloneMutableDeep()} );
		else
			return null;
	}


	@Override
	public boolean isApplicable(BoxInterface targetBox, ValidationPolicy policy)
	{
		// A box that accepts both attributes and content is rejected, as is one that takes no
		// attributes; the policy argument is not used.
		return targetBox.canPlaceAttributes() && !targetBox.canPlaceContent();
	}

	@Override
	public FileBase getContentAsFile(TransformationInput inputParams, boolean useVFS, ChildAssetElementRel actualChildElemRel, VirtualFs.ResolveOption... vfsOptions) throws Exception
	{
		throw new UnsupportedOperationException("getContentAsFile");
	}

	@Override
	public boolean isEqualTo(AssetElementRel<?> element, boolean compareVersion)
	{
		// A rel matches only if it is attributes-only, has no child storage key, names the same
		// child asset and, when compareVersion is set, the same child version. For example, asset
		// version 2 against a rel of version 3 matches only with compareVersion false.
		if (((AssetElementRel<?>)element).isPlacedAttributesOnly() && (element.getChildStorageKey()==null)
			&& (element.getChildAsset() == assetRef.getId()) &&
				( ! compareVersion || (element.getChildVersion() == assetRef.getVersion())))
		{
			// Even then, a rel with a URL, or with xml data containing a server-action element,
			// counts as a different placement.
			if (element.getUrl() != null)
				return false;
			
			AXml xml = element.getXmldata();
			if (xml != null && xml.find("server-action") != null)
				return false;
			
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
		// Only another metadata placement can match, so an asset-only placement of the same asset
		// is not equal.
		if ( ! (element instanceof AssetPlacementMetadata) )
			return false;
		AssetPlacementMetadata myElement = (AssetPlacementMetadata) element;

		return (myElement.assetRef.getId() == this.assetRef.getId()) &&
			   ( ! compareVersion || (myElement.assetRef.getVersion() == this.assetRef.getVersion()));
	}

	@Override
	public AssetPlacementKey getKey(boolean compareVersion)
	{
		// Uses the PlacedMetadataKey class rather than a plain key, with -1 in place of the
		// version when versions are not compared.
		return new AssetPlacementKey.PlacedMetadataKey(assetRef.getId(), compareVersion ? assetRef.getVersion() : -1);
	}


	@Override
	public List<LayoutCommand> createCommands(Action action, TransformationInput inputParams) throws Exception
	{
		BoxInterface targetBox = inputParams.getTargetBox();
		if (targetBox == null)
			throw new IllegalStateException("createCommands: No target box given");

		LayoutCommand command = new LayoutCommandPlace(targetBox, this);
		return Collections.singletonList(command);
	}

	@Override
	public boolean canUseVFS()
	{
		return false;
	}


}
