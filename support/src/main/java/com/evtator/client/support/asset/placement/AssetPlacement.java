package com.evtator.client.support.asset.placement;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.xml.AXml;

import java.util.List;
import java.util.Map;

/**
 * An AssetPlacement is a representation of an asset with all information needed for any operations based on it. It also provides
 * API for operations which have to deal with an asset based on its placement data (e.g. place and import acceptance/preview).
 */
public interface AssetPlacement extends Cloneable
{
	/**
	 * Selects how strictly isApplicable judges whether a placement fits a target box.
	 */
	public enum ValidationPolicy
	{
		/** Validate depending on context */
		DEFAULT,
		/** Do very strict validation */
		STRICT,
		/** Validation as lax as possible (=can be false if there is really no valid way) */
		LAX
	}

	/** Just one convention: We use what is returned by this method whenever we need a shallow clone copy of this object. */
	AssetPlacement clone();

	/** Handler for attached asset. May return null! */
	AssetRef getAssetRef();

	/**
	 * This method ensures to replace the ref by a temp asset ref. Only needed, if the ref is used in multiple handlers.
	 *
	 * @return Created (or returned existing) temp ref.
	 */
	AssetRef makeTempAssetRef();

	/**
	 * Replaces an old asset ref, accepting another one, which should refer to same asset.
	 * It uses given assetRef directly! (No cloning!)
	 * @param newAssetRef New ref to be used. It should point to same asset, but may into other context, if data based
	 * representations need to be updated.
	 */
	void replaceAssetRef(AssetRef newAssetRef);

	/**
	 * @return the assetelement of our storage. May be null
	 */
	AssetElement getAssetElement();

	/**
	 * @return -1 if no asset element. Else, the asset element index.
	 */
	int getElementIndex();

	/**
	 * @return the storage key. May be null.
	 */
	String getStorageKey();

	/**
	 * Geometry handler for storage (for a StorageItem based). May return null!
	 */
	StorageItem getStorage();

	/**
	 * @return <code>true</code> if we not only have attached attributes but also located metadata.
	 */
	boolean hasPlacedMetadata();

	/** Sets an adornment (types depend on the display mode) */
	void setAdornment(Object adornment);

	/** Provides the adornment as set before with adornment. */
	Object getAdornment();

	/**
	 * @return The mimetype or null (if it makes no sense)
	 */
	String getMimetype();

	/**
	 * @return A name representing this placement, usually modified asset name
	 */
	String getDisplayName();


	// Content attributes
	/**
	 * Changeable dialog slot data map, which can be edited independently of the original asset's data.
	 */
	Map<String,AXml[]> getDialogSlots();


	/**
	 * Checks, if the placement is valid on for the given target box. This check has to be done on root box,
	 * if place is done in absolute mode to the page.
	 * @param targetBox If the targetBox doesn't support a representation, we cannot place.
	 */
	boolean isApplicable(BoxInterface targetBox, ValidationPolicy policy);


	/**
	 * Converts the content of this placement (exported) to a file to be used e.g. as media or input for a drop,
	 * import or anything else.
	 * @return File with the content
	 */
	FileBase getContentAsFile(TransformationInput inputParams, boolean useVFS, ChildAssetElementRel actualChildElemRel, VirtualFs.ResolveOption... resolveOptions)
		throws Exception;


	/**
	 * API to check for equality with an AssetElementRel.
	 * Used to find existing at a link box, where an asset element needs to be found.
	 */
	boolean isEqualTo(AssetElementRel<?> element, boolean compareVersion);

	/**
	 * API to compare other placements.
	 */
	boolean isEqualTo(AssetPlacement element, boolean compareVersion);

	/**
	 * The key to be used for destination boxes for indexing. E.g. to find existing/reusable children or to index enlarged boxes.
	 */
	AssetPlacementKey getKey(boolean compareVersion);

	/**
	 * Creates placing commands to be used to place assets onto pages/in boxes.
	 * @param inputParams can be used to get the preferred target box (if not directly returns by getTargetBox()).
	 * @return command list, must not be null!
	 */
	List<LayoutCommand> createCommands(Action action, TransformationInput inputParams) throws Exception;


	/** @return whether the content of this placement can be used via the virtual file system */
	boolean canUseVFS();
}
