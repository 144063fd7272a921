/*
 * Places an asset by running a transformation over the asset's actual root element, holding a
 * replaceable asset reference, the converter and an opaque adornment. Applicability,
 * configuration, conversion to a file and layout command creation all go through the converter,
 * and a conversion that yields no file falls back to copying the asset's master storage. Equality
 * and placement keys combine the asset id, an optional version and the converter's own identity.
 * Calls to makeTempAssetRef or replaceAssetRef change the reference that every later method reads.
 */
package com.evtator.client.support.asset.placement;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.layout.commands.LayoutCommandPlace;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.FileConverter;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.transformation.TransformationOutput;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.xml.AXml;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Placement is done via transformation of an asset element (XML data)
 */
public final class AssetPlacementTransformation implements AssetPlacement {

	/**
	 * Not final, because makeTempAssetRef and replaceAssetRef swap it after construction.
	 */
	private AssetRef assetRef;
	private final AssetTransformation converter;
	/**
	 * Holds whatever the caller stores; AssetPlacementUtil.setUsed puts a PlacementAdornment here
	 * and rejects any other type.
	 */
	private Object adornment;

	AssetPlacementTransformation(AssetRef assetRef, AssetTransformation converter)
	{
		this.assetRef = assetRef;
		this.converter = converter;
	}

	@Override
	public AssetPlacementTransformation clone() {
		try {
			// Object.clone is shallow, so a clone shares the converter and adornment objects, but
			// reassigning assetRef in one copy leaves the other untouched.
			return (AssetPlacementTransformation) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public AssetTransformation getTransformation() {
		return converter;
	}

	@Override
	public AssetRef getAssetRef() {
		return assetRef;
	}

	@Override
	public AssetRef makeTempAssetRef() {
		Action.ActionContext ctx = Action.ActionContext.currentContext();
		if (ctx != null) { // Within an action context the asset is registered as transaction asset
			this.assetRef = ctx.addTransactionAsset(assetRef);
		}
		else {
			// Outside an action context an unregistered reference is kept and returned as is; only
			// a registered one is swapped for a temporary reference.
			if (assetRef.isRegistered()) {
				this.assetRef = assetRef.createTempAssetRef();
			}
		}
		return assetRef;
	}

	@Override
	public void replaceAssetRef(AssetRef newAssetRef) {
		if (this.assetRef == newAssetRef) {
			return;
		}
		this.assetRef = newAssetRef;
	}

	@Override
	public AssetElement getAssetElement() {
		// May be null when the asset has no actual root element; getElementIndex and
		// getDialogSlots both check for that.
		return assetRef.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
	}

	@Override
	public int getElementIndex() {
		AssetElement element = getAssetElement();
		// -1 marks "no element", matching the dummy placement in AssetPlacementUtil.
		return element != null ? element.getIdx() : -1;
	}

	@Override
	public StorageItem getStorage() {
		// Because this is null, AssetPlacementUtil's name comparator gives this placement sequence
		// index Integer.MAX_VALUE and sorts it after same-asset placements that have storage.
		return null;
	}

	/**
	 * A transformation placement has no storage key, so this always returns null.
	 */
	@Override
	public String getStorageKey() {
		return null;
	}

	/**
	 * Returns mimetype of this placement
	 */
	@Override
	public String getMimetype() {
		return converter.getMimetype();
	}

	/**
	 * Set by transformation {@link com.evtator.client.support.transformation.AssetTransformation AssetTransformation}.displayName
	 * @return transformation name
	 */
	public String getConverterDisplayName() {
		return converter.getDisplayName();
	}

	@Override
	public boolean hasPlacedMetadata() {
		return converter.isMetaDataUsed();
	}

	@Override
	public void setAdornment(Object adornment) {
		this.adornment = adornment;
	}

	@Override
	public Object getAdornment() {
		return adornment;
	}

	@Override
	public String toString()
	{
		return this.assetRef + " [transformation " + converter + "]";
	}

	@Override
	public String getDisplayName()
	{
		return assetRef.getName()
						+ " [" + AbstractApplication.getInstance().getSession().getLocalizedString("placement-transformation")
						+ " \"" + converter.getDisplayName() + "\"]";
	}

	@Override
	public Map<String, AXml[]> getDialogSlots() {
		Map<String, AXml[]> result = new HashMap<>();

		AssetElement assetElement = getAssetElement();
		if (assetElement != null) {
			// A deep mutable copy is put in the slot rather than the element's own XML node.
			result.put("asset_element", new AXml[] { assetElement.xml().cloneMutableDeep() });
		}

		AXml transformationNd = AXml.createElement("transformation");
		transformationNd.setAttr("name", converter.getDisplayName());
		// A converter without a key contributes only its name attribute; key, format, mimetype and
		// the matching resource asset XML are added only when a key exists.
		if (converter.getKey() != null)
		{
			transformationNd.setAttr("key", converter.getKey());
			transformationNd.setAttr("format-key", converter.getFormat());
			transformationNd.setAttr("mimetype", converter.getMimetype());
			ResourceAsset ra = getResourceAsset(converter.getKey());
			if (ra != null) {

				transformationNd.appendChild(ra.xml().cloneMutableDeep());
			}
		}
		result.put(transformationNd.getNodeName(), new AXml[] { transformationNd });

		return result;
	}

	private ResourceAsset getResourceAsset(String key) {
		CachedTable<ResourceAsset> table = ApplicationSession.getSession().getCachedTables().getTable(ResourceAsset.class);
		// Linear scan of the cached ResourceAsset table: the first record whose type starts with
		// the transformation type and whose key equals the given key wins, and null is returned if
		// none matches.
		for (ResourceAsset ra : table.getRecords()) {
			if (ra.getType().startsWith(ResourceAsset.ResourceType.TRANSFORMATION)
					&& key.equals(ra.getKey())) {
				return ra;
			}
		}
		return null;
	}

	@Override
	public boolean isApplicable(BoxInterface targetBox, ValidationPolicy policy)
	{
		// Layout-group transformations are accepted for any box, whatever the mimetype or policy.
		if(converter.isForLayoutGroup()){
			return true;
		}

		String mimetype = getMimetype();
		// Example: a converter producing "text/xml" is applicable on a box that can take content
		// or attributes, but under STRICT policy it is rejected on any other box.
		boolean isXml = "text/xml".equals(mimetype);

		if (targetBox.canPlaceContent() || targetBox.canPlaceAttributes()) {
			// It's a transformation placed as attributes on text or metadata box, it must make XML
			return isXml;
		}
		else {
			// It's a transformation placed directly as content, it must match the box type
			if (policy == ValidationPolicy.STRICT) {
				// Under STRICT, XML is never placed directly; a text box needs a mimetype
				// LayoutSupport treats as text, and every other box needs one it does not.
				if (isXml) {
					return false;
				} else {
					if (targetBox.isTextBox()) {
						return LayoutSupport.isTextMimetype(mimetype);
					} else {
						return !LayoutSupport.isTextMimetype(mimetype);
					}
				}
			} else {
				// Non-strict policies do not require matching of the types
				return true;
			}
		}
	}

	/**
	 * Configures the transformation for the given target asset
	 * @param targetAsset target asset
	 * @param mode automatic / interactive settings
	 * @return true if settings were set up, false if configuration failed
	 */
	public boolean configure(AssetRef targetAsset, AssetTransformation.Mode mode) throws Exception
	{
		Action action = Action.getCurrentThreadAction();
		try {
			TransformationInput input = new TransformationInput(assetRef, targetAsset);
			input.setMode(mode);

			// The current thread's action is handed to the converter together with an input built
			// from this placement's asset and the target asset.
			converter.configure(action, input);
			return true;
		} catch(AssetTransformation.ConfigurationFailedException ex) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot configure converter: " + converter, ex);
			return false;
		}
	}

	/**
	 * Convert asset element via configured converter.
	 * <p>If the converter yields a file, its settings are stored into the actual asset element rel;
	 * otherwise the master storage is used and the settings are removed from the element rel.
	 */
	@Override
	public final FileBase getContentAsFile(TransformationInput inputParams, boolean useVFS,
			ChildAssetElementRel actualChildElemRel, VirtualFs.ResolveOption... vfsOptions) throws Exception {
		Action action = Action.getCurrentThreadAction();

		AssetTransformation.Mode mode = inputParams.getMode();
		if(mode == null){
			// With no mode given, headless and server environments must not show dialogs, while
			// interactive clients may.
			if(AppEnvironment.isHeadless() || AppEnvironment.isServer()){
				// Convert automatically as no user interaction is possible
				mode = AssetTransformation.Mode.AUTOMATIC_NO_DIALOGS;
			} else {
				mode = AssetTransformation.Mode.AUTOMATIC_ALLOW_DIALOGS;
			}
		}

		// The chosen mode is set on this new input, which is what the converter receives.
		TransformationInput input = new TransformationInput(assetRef, inputParams);
		input.setMode(mode);

		TransformationOutput output = this.converter.convert(action, input);

		FileBase resultFile = output.toFile();
		if (resultFile != null) {
			converter.storeSettingsIntoElementRel(actualChildElemRel);
		} else {
			StorageItem storage = assetRef.struct().getStorageItem("master");
			// Without a converted file and without master storage there is nothing to return, so
			// this is treated as an error.
			if (storage == null) {
				throw new Exception("Asset " + assetRef + " has no master storage");
			}
			resultFile = AbstractAssetApplication.copyFromServerIntoTempFile(action, storage);

			AssetTransformationUtil.deleteSettingsInElementRel(actualChildElemRel);
		}
		return resultFile;
	}

	@Override
	public boolean isEqualTo(AssetElementRel<?> elementRel, boolean versioned) {
		// Asset id must always match; the version is compared only when versioned is true, and
		// then the converter decides from the settings stored in the relation.
		if (elementRel.getChildAsset() != assetRef.getId()
				|| (versioned && elementRel.getChildVersion() != assetRef.getVersion())) {
			return false;
		}
		return converter.isEqualTo(elementRel);
	}

	@Override
	public boolean isEqualTo(AssetPlacement other, boolean versioned) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof AssetPlacementTransformation)) {
			return false;
		}
		AssetPlacementTransformation o = (AssetPlacementTransformation) other;
		// Example: same asset id 7 with versions 2 and 3 and equal converters gives true when
		// versioned is false and false when it is true.
		return (o.assetRef.getId() == assetRef.getId()
				&& (!versioned || o.assetRef.getVersion() == assetRef.getVersion())
				&& o.converter.isEqualTo(converter));
	}

	@Override
	public AssetPlacementKey getKey(boolean versioned) {
		String transformationKey;
		String formatKey;
		// File converters are keyed by command name and placement mimetype, all others by
		// converter key and format; the version becomes -1 when unversioned.
		if (converter instanceof FileConverter) {
			transformationKey = ((FileConverter)converter).getCommandName();
			formatKey = getMimetype();
		} else {
			transformationKey = converter.getKey();
			formatKey = converter.getFormat();
		}
		return new AssetPlacementKey.TransformationKey(
				assetRef.getId(), (versioned ? assetRef.getVersion() : -1),
				transformationKey, formatKey);
	}

	 AXml toTransformationXml()
	{
		return converter.toXml();
	}

	@Override
	public List<LayoutCommand> createCommands(Action action, TransformationInput input) throws Exception
	{
		List<LayoutCommand> commands = converter.createCommands(action, input);
		// Only null means "use the default"; an empty list from the converter is returned as is,
		// producing no commands.
		if (commands != null) {
			return commands;
		}

		// No custom layout commands returned by the converter -> use default single place
		BoxInterface targetBox = input.getTargetBox();
		// A target box is required only on this default path.
		if (targetBox == null) {
			throw new IllegalStateException("createCommands: No target box given");
		}
		// The place command receives this placement itself, so it later reads the current assetRef
		// and converter.
		LayoutCommand command = new LayoutCommandPlace(targetBox, this);
		return Collections.singletonList(command);
	}

	@Override
	public boolean canUseVFS() {
		return converter.canUseVFS();
	}

}
