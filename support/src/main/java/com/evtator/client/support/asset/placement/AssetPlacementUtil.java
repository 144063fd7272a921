package com.evtator.client.support.asset.placement;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.layout.commands.LayoutCommandPlace;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Factory methods for {@link AssetPlacement}
 */
public final class AssetPlacementUtil {

	private AssetPlacementUtil() { throw new IllegalStateException(); }

	/**
	 * Instantiates an AssetPlacement according to the given childAssetElementRel
	 * @param assetRef asset reference
	 * @param elementRel childAssetElementRel
	 */
	public static AssetPlacement createFromElementRel(AssetRef assetRef, AssetElementRel elementRel) {
		// The order matters: a transformation recognised on the rel wins over a storage key, and a
		// rel with neither becomes a metadata-only placement.
		AssetTransformation transformation = AssetTransformationUtil.getTransformationByElementRel(elementRel);
		if (transformation != null) {
			return new AssetPlacementTransformation(assetRef, transformation);
		}
		String storageKey = elementRel.getChildStorageKey();
		if (storageKey != null) {
			return new AssetPlacementStorageRef(assetRef,
					elementRel.getChildIdx(),
					storageKey,
					elementRel.getChildStorageMimetype());
		}

		return new AssetPlacementMetadata(assetRef);
	}

	/**
	 * Creates a placement for the given asset.
	 * @return asset placement
	 */
	public static AssetPlacement createAssetPlacement(AssetRef assetRef) {
		Check.notNull(assetRef, "createAssetPlacement: no assetRef given");
		return new AssetPlacementAsset(assetRef);
	}

	/**
	 * Creates a placement specification for just attributes - no content should be placed.
	 */
	public static AssetPlacement createForAttributesOnly(AssetRef assetRef) {
		Check.notNull(assetRef, "createAssetPlacement: no assetRef given");
		return new AssetPlacementMetadata(assetRef);
	}

	public static AssetPlacement createForTransformation(AssetRef assetRef, AssetTransformation converter) {
		Check.notNull(assetRef, "createAssetPlacement: no assetRef given");
		Check.notNull(converter, "createAssetPlacement: no converter given");
		return new AssetPlacementTransformation(assetRef, converter);
	}


	/**
	 * Creates a placement for the given storage of an asset element.
	 * @param assetRef asset reference
	 * @param assetElement asset element
	 * @param storage storage to place
	 * @return asset placement
	 */
	public static AssetPlacement createAssetPlacement(AssetRef assetRef, AssetElement assetElement, StorageItem storage) {
		Check.notNull(assetRef, "createAssetPlacement: no assetRef given");
		Check.notNull(assetElement, "createAssetPlacement: no assetElement given: {0}", assetRef);
		Check.notNull(storage, "createAssetPlacement: no storage given: {0}", assetRef);
		return new AssetPlacementStorage(assetRef, assetElement, storage);
	}

	public static AssetPlacement createAssetPlacement(
			AssetRef assetRef, int assetElementIndex, String storageKey, String mimetype) {
		Check.notNull(assetRef, "createAssetPlacement: no assetRef given");
		Check.isTrue(assetElementIndex >= 0, "createAssetPlacement: no assetElementIndex given: {0}", assetRef);
		Check.notNull(storageKey, "createAssetPlacement: no storageKey given: {0}", assetRef);
		Check.notNull(mimetype, "createAssetPlacement: no mimetype given: {0}", assetRef);

		return new AssetPlacementStorageRef(assetRef, assetElementIndex, storageKey, mimetype);
	}

	/** Creates a placement representing current master storage. */
	public static AssetPlacement createAssetPlacementForMasterStorage(AssetRef assetRef) {
		return new AssetPlacementStorage(assetRef);
	}

	/**
	 * Creates a placeholder placement without asset or content.
	 */
	public static AssetPlacement createDummyPlacement(){
		// Every query returns null, -1 or false and setters do nothing, so callers must expect
		// null asset refs and keys from this placement.
		return new AssetPlacement() {

			@Override
			public AssetPlacement clone() {
				try {
					return (AssetPlacement)super.clone();
				} catch (CloneNotSupportedException ex) {
					throw new IllegalStateException(ex);
				}
			}

			@Override
			public String getDisplayName(){
				return "DummyPlacement";
			}

			@Override
			public String toString(){
				return getDisplayName();
			}

			@Override
			public void setAdornment(Object adornment) {
			}

			@Override
			public boolean isEqualTo(AssetElementRel<?> elementRel, boolean versioned) {
				return false;
			}

			@Override
			public boolean isEqualTo(AssetPlacement other, boolean versioned) {
				return false;
			}

			@Override
			public AssetPlacementKey getKey(boolean versioned) {
				return null;
			}

			@Override
			public String getMimetype() { return null; }

			@Override
			public StorageItem getStorage() {
				return null;
			}

			@Override
			public int getElementIndex() {
				return -1;
			}

			@Override
			public String getStorageKey() {
				return null;
			}

			@Override
			public AssetRef getAssetRef() {
				return null;
			}

			@Override
			public AssetRef makeTempAssetRef() {
				return null;
			}

			@Override
			public void replaceAssetRef(AssetRef newAssetRef) {
			}

			@Override
			public AssetElement getAssetElement() {
				return null;
			}
			@Override
			public boolean hasPlacedMetadata() { return false; }

			@Override
			public Object getAdornment() {
				return null;
			}

			@Override
			public Map<String, AXml[]> getDialogSlots() {
				return null;
			}

			@Override
			public boolean isApplicable(BoxInterface targetBox, ValidationPolicy policy) {
				return true;
			}

			@Override
			public FileBase getContentAsFile(TransformationInput inputParams, boolean useVFS,
					ChildAssetElementRel actualChildElemRel, VirtualFs.ResolveOption... vfsOptions) throws Exception {
				return null;
			}

			@Override
			public List<LayoutCommand> createCommands(Action action, TransformationInput input) throws Exception {
				// Use standard single place
				BoxInterface targetBox = input.getTargetBox();
				if (targetBox == null) {
					throw new IllegalStateException("createCommands: No target box given");
				}
				// Places the dummy itself into the target box; a null target box is an error
				// rather than an empty command list.
				LayoutCommand command = new LayoutCommandPlace(targetBox, this);
				return Collections.singletonList(command);
			}

			@Override
			public boolean canUseVFS() {
				return false;
			}
		};
	}

	/**
	 * Creates a comparator sorting placements by assets real name and then id and then sequence index of placed element;
	 * placements without element or storage are sorted last.
	 */
	public static Comparator<AssetPlacement> createComparatorByAssetName() {
		return new Comparator<AssetPlacement>() {

			/** Collator for correct locale specific sorting of string */
			private final Collator collator = Collator.getInstance(ApplicationSession.getSession().getLocale());

			@Override
			public int compare(AssetPlacement p1, AssetPlacement p2) {
				int res = collator.compare(p1.getAssetRef().getName(), p2.getAssetRef().getName());
				if (res != 0) {
					return res;
				}
				if (p1.getAssetRef().getId() < p2.getAssetRef().getId()) {
					return -1;
				} else if (p1.getAssetRef().getId() > p2.getAssetRef().getId()) {
					return 1;
				}
				// A placement needs both an asset element and a storage to get its own sequence
				// index; otherwise it takes Integer.MAX_VALUE and sorts last.
				int seqIdx1 = Integer.MAX_VALUE;
				if (p1.getAssetElement() != null && p1.getStorage() != null) {
					seqIdx1 = p1.getAssetElement().struct().getSequenceIndex();
				}
				int seqIdx2 = Integer.MAX_VALUE;
				if (p2.getAssetElement() != null && p2.getStorage() != null) {
					seqIdx2 = p2.getAssetElement().struct().getSequenceIndex();
				}
				// The subtraction can overflow if a sequence index is negative while the other is
				// Integer.MAX_VALUE, which flips the order.
				return seqIdx1-seqIdx2;
			}
		};
	}

	/**
	 * Creates debug output of asset placements - in one single line.
	 */
	public static String toDebugString(AssetPlacement[] placements) {
		return toDebugString(Arrays.asList(placements));
	}

	/**
	 * Creates debug output of asset placements - in one single line.
	 */
	public static String toDebugString(Collection<? extends AssetPlacement> placements) {
		StringBuilder buf = new StringBuilder("[");
		for (AssetPlacement placement : placements) {
			// The buffer holds only "[" until the first entry, so a separator is added before
			// every entry but the first.
			if (buf.length() > 1) {
				buf.append(", ");
			}
			buf.append(placement.toString());
		}
		buf.append("]");
		return buf.toString();
	}

	/** True if "used" is stored in placements adornment */
	public static boolean isUsed(AssetPlacement assetPlacement) {
		Object adornment = assetPlacement.getAdornment();
		// A null or foreign adornment counts as not used.
		if (!(adornment instanceof PlacementAdornment)) {
			return false;
		}
		return ((PlacementAdornment)adornment).isUsed();
	}

	public static void setUsed(AssetPlacement assetPlacement, boolean used) {
		Object adornment = assetPlacement.getAdornment();
		// A missing adornment is created on demand; any other adornment type is rejected rather
		// than overwritten.
		if (adornment == null) {
			adornment = new PlacementAdornment();
		}
		else if (!(adornment instanceof PlacementAdornment)) {
			throw new IllegalStateException("Unknown adornment: " + adornment
				+ " (must be of type " + PlacementAdornment.class.getSimpleName() + ")");
		}

		((PlacementAdornment) adornment).setUsed(used);
		// Set again so a newly created adornment is attached; for an existing one it is the same
		// object.
		assetPlacement.setAdornment(adornment);
	}

	/** Returns true if the given assetPlacement places attribute data only (e.g. for metadata boxes),
	 * returns false for content placements and box placements<br>
	 * @return true if the given assetPlacement is an AssetPlacementMetadata
	 */
	public static boolean isOnlyAttributes(AssetPlacement assetPlacement) {
		return assetPlacement instanceof AssetPlacementMetadata;
	}

	/** Returns true if the given {@link AssetPlacement} is a transformation
	 */
	public static boolean isTransformation(AssetPlacement assetPlacement) {
		return assetPlacement instanceof AssetPlacementTransformation;
	}

	/**
	 * False for every placement that is not a transformation, even if its asset is a layout group.
	 */
	public static boolean isLayoutGroupTransformation(AssetPlacement assetPlacement) {
		return assetPlacement instanceof AssetPlacementTransformation
			&& ((AssetPlacementTransformation)assetPlacement).getTransformation().isForLayoutGroup();
	}

	/** Returns the transformation XML in case the given placement is a transformation<br>
	 * @return transformation XML or null
	 */
	public static AXml toRendererXml(AssetPlacement placement) {
		if (!(placement instanceof AssetPlacementTransformation)) {
			return null;
		}
		return((AssetPlacementTransformation) placement).toTransformationXml();
	}

	/**
	 * Get a comparator for sorting {@link AssetPlacement} by name in ascending order.<br>
	 * Asset names are compared with the default collator; if two placements are of the same asset,
	 * transformations are sorted by their display name.
	 */
	public static Comparator<AssetPlacement> getComparatorByName() {
		return new Comparator<AssetPlacement>() {
			// This collator uses the JVM default locale, not the session locale used by
			// createComparatorByAssetName.
			private Collator collator = Collator.getInstance();

			@Override
			public int compare(AssetPlacement p1, AssetPlacement p2) {
				int res = 0;
				// An id of -1 marks an asset without id, so two such placements are always
				// compared by name instead of being taken as the same asset.
				if (p1.getAssetRef().getId() != p2.getAssetRef().getId() // Names are compared for different assets ...
						// ... and for assets without id
						|| p1.getAssetRef().getId() == -1) {
					res = collator.compare(p1.getAssetRef().getName(), p2.getAssetRef().getName());
				}
				if (res != 0) {
					return res;
				}
				if (AssetPlacementUtil.isTransformation(p1) && AssetPlacementUtil.isTransformation(p2)) {
					String name1 = ((AssetPlacementTransformation) p1).getTransformation().getDisplayName();
					String name2 = ((AssetPlacementTransformation) p2).getTransformation().getDisplayName();
					// Null display names are compared as empty strings, so a transformation
					// without a name sorts before named ones of the same asset.
					res = collator.compare(name1 == null ? "" : name1, name2 == null ? "" : name2);
				}
				return res;
			}
		};
	}

	public static void sortByName(List<AssetPlacement> placements) {
		Collections.sort(placements, getComparatorByName());
	}

}
