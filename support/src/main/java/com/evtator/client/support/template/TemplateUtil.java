package com.evtator.client.support.template;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.FeatureValue;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class with function related to asset templates.
 */
public class TemplateUtil {

	private static final Logger logger = Logger.getLogger(TemplateUtil.class.getName());
	
	/**
	 * Payload carried by TEMPLATE_TREE_NODE_FLAVOR; receivers cast the transfer data to this type.
	 */
	public static final class TransferedTemplate {

		private final AssetRef assetRef;
		public TransferedTemplate(AssetRef assetRef) {
			this.assetRef = assetRef;
		}
		
		/**
		 * Returns the id of the template asset.
		 * @return the id of the template asset
		 */
		public long getAssetId() {
			return this.assetRef.getId();
		}
		
		/**
		 * Returns the asset reference
		 * @return the asset reference
		 */
		public AssetRef getAssetRef() {
			return this.assetRef;
		}
	}

	/**
	 * Flavor used to exchange template objects.
	 */
	public static final DataFlavor TEMPLATE_TREE_NODE_FLAVOR = new DataFlavor(TemplateUtil.TransferedTemplate.class, "TemplateTreeNode");

	/**
	 * Gets the template id from the given object.
	 * @param transferable the transferable object
	 * @return the template id or <code>-1</code> id the transferable is not a supported template
	 * @throws IOException when reading template fails
	 */
	public static long getTransferredAssetId(Transferable transferable) throws IOException {
		// -1 means "no template" for both a null transferable and an unsupported flavor.
		if (transferable == null) {
			return -1;
		}
		if (!transferable.isDataFlavorSupported(TEMPLATE_TREE_NODE_FLAVOR)) {
			return -1;
		}
		
		try {
			// IOException from reading the data propagates; UnsupportedFlavorException cannot
			// occur after the check above.
			TransferedTemplate template = (TransferedTemplate) transferable.getTransferData(TEMPLATE_TREE_NODE_FLAVOR);
			return template.getAssetId();
		} catch (UnsupportedFlavorException exc) {
			// already checked above
			throw new IllegalStateException(exc);
		} 
	}
	
	/**
	 * Gets the template asset from the given object.
	 * @param transferable the transferable object
	 * @return the template asset or <code>null</code> when the transferable is not a supported template
	 * @throws IOException when reading template fails
	 */
	public static AssetRef getTransferredAsset(Transferable transferable) throws IOException {
		if (transferable == null) {
			return null;
		}
		if (!transferable.isDataFlavorSupported(TEMPLATE_TREE_NODE_FLAVOR)) {
			return null;
		}
		try {
			TransferedTemplate template = (TransferedTemplate) transferable.getTransferData(TEMPLATE_TREE_NODE_FLAVOR);
			return template.getAssetRef();
		} catch (UnsupportedFlavorException exc) {
			// already checked above
			throw new IllegalStateException(exc);
		} 
	}
	

	/**
	 * Returns <code>true</code> if the given asset is flagged as template.
	 */
	public static boolean isTemplate(AssetRef assetRef) {
		// An asset may carry several asset-flag values; one "is-template" flag is enough.
		for (AssetFeature feature : assetRef.getAsset().struct().getAssetFeatureIter("evtator:asset-flag")) {
			if ("is-template".equals(feature.getValueKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the given asset is flagged as copy template.
	 */
	public static boolean isCopyTemplate(AssetRef assetRef) {
		for (AssetFeature feature : assetRef.getAsset().struct().getAssetFeatureIter("evtator:asset-flag")) {
			if ("copy-template".equals(feature.getValueKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes all template data from asset.
	 */
	public static void removeTemplateMarkers(AssetRef assetRef) {
		for (AssetFeature feature : assetRef.struct().getAssetFeatureIter("evtator:asset-flag")) {
			String valueKey = feature.getValueKey();
			// Only these four flag values are removed; other asset-flag values stay on the asset.
			if ("is-template".equals(valueKey) || "copy-template".equals(valueKey) || "copy-template-shared".equals(valueKey) || "is-output-template".equals(valueKey)) {
				feature.delete();
			}
		}
		assetRef.struct().getAssetFeatureIter("evtator:template-hierarchy").removeAll();
		assetRef.struct().getAssetFeatureIter("evtator:asset-type-allocation").removeAll();
		assetRef.struct().getAssetFeatureIter("evtator:asset.edit-permission-key").removeAll();
		// Gives non-owners full access and then drops the owner, so the stripped asset is no
		// longer restricted by ownership.
		assetRef.getAsset().setNonOwnerAccess(AssetBase.AssetNonOwnerAccess.FULL);
		for (AssetFeature feature : assetRef.getAsset().struct().getAssetFeatureIter("evtator:owner")) {
			feature.delete();
		}
	}
	
	/**
	 * Creates the tree representing the list of template assets. 
	 * 
	 * @param assetRefs					the list of template assets
	 * @param rootTitle					the title of the root element
	 * @param sortAscending				if <code>true</code> the list is sorted in ascending order, otherwise descending
	 * @param insertAssets				if <code>true</code> the assets are added to their hierarchy nodes
	 * @param assetNodes				if <code>true</code> asset nodes are inserted in the tree, if <code>false</code> the assets are stored as key asset references
	 * @return the new root node
	 */
	public static TemplateTreeNode createTemplateTree(Iterable<AssetRef> assetRefs, String rootTitle, boolean sortAscending, boolean insertAssets, boolean assetNodes) {
		return createTemplateTree(assetRefs, ApplicationSession.getSession().getLocale(), rootTitle, sortAscending, insertAssets, assetNodes);
	}
	
	/**
	 * Creates the tree representing the list of template assets.
	 * @param assetRefs					the list of template assets
	 * @param locale					client locale
	 * @param rootTitle					the title of the root element
	 * @param sortAscending				if <code>true</code> the list is sorted in ascending order, otherwise descending
	 * @param insertAssets				if <code>true</code> the assets are added to their hierarchy nodes
	 * @param assetNodes				if <code>true</code> asset nodes are inserted in the tree, if <code>false</code> the assets are stored as key asset references
	 * @return the new root node
	 */
	public static TemplateTreeNode createTemplateTree(Iterable<AssetRef> assetRefs, Locale locale, String rootTitle, boolean sortAscending, boolean insertAssets, boolean assetNodes) {
		final CachedTable<FeatureValue> featureTable = CachedTables.getInstanceEx(locale).getTable(FeatureValue.class);
		final Comparator<AssetRef> assetRefComparator = AssetUtil.getAssetNameComparator(locale, true);

		// The root key ends with a dot like hierarchy keys, so the parent search in getKeyNode,
		// which cuts keys at dots, can stop at it.
		TemplateNodeInfo nodeInfo = new TemplateNodeInfo(rootTitle, "root.");
		TemplateTreeNode rootNode = new TemplateTreeNode(nodeInfo);
		
		// For assets without hierarchy, we assign the asset to be a child of the root node.
		List<Object> rootList = new ArrayList<Object>();
		rootList.add("root.");

		// Map containing all tree nodes by key. 
		HashMap<String, TemplateTreeNode> keyNodeMap = new HashMap<String, TemplateTreeNode>();
		keyNodeMap.put("root.", rootNode);
		
		// Adding templates to the tree. 
		for (AssetRef assetRef : assetRefs) {
			// An asset with several hierarchy values is placed once under each of them.
			List<Object> featureValues = AssetUtil.getFeatureValues(assetRef.getAsset(), "evtator:template-hierarchy", locale);
			// Assets without a hierarchy value go under the root node.
			if (featureValues == null || featureValues.size() == 0) {
				featureValues = rootList;
			}
			for (Object featureValue : featureValues) {
				if (featureValue == null) {
					logger.warning("Undefined template hierarchy feature for asset: " + assetRef.getAsset());
					continue;
				}

				String strValue = featureValue.toString();
				// Null when the hierarchy value is not visible to the client; the asset is then
				// skipped for this value only.
				TemplateTreeNode parentNode = getKeyNode(keyNodeMap, featureTable, strValue, sortAscending);

				if (parentNode == null) {
					continue;
				}
				
				
				if (insertAssets) {
					if (assetNodes) {
						
						nodeInfo = new TemplateNodeInfo(assetRef);
						TemplateTreeNode assetNode = new TemplateTreeNode(nodeInfo);
						
						// search last element which is a feature node
						int index = -1;
						for (int i = 0; i < parentNode.getChildCount(); i++) {
							AssetRef childAssetRef = parentNode.getChild(i).getInfo().getAssetRef();
							if (childAssetRef != null) {
								break;
							}
							index = i;
						}
						// search insert position in asset list
						for (int i = index+1; i < parentNode.getChildCount(); i++) {
							AssetRef currentRef = parentNode.getChild(i).getInfo().getAssetRef();
							// In descending mode the loop stops at once, so the new asset goes
							// right after the last feature node, at the front of the asset block.
							if (assetRefComparator.compare(currentRef, assetRef) >= 0 || !sortAscending) {
								break;
							}
							index = i;
						}
						parentNode.insert(assetNode, index+1);
					}
					else {
						// Without asset nodes, the assets are collected on the hierarchy node
						// itself; the list is created on first use.
						List<AssetRef> keyAssetRefs = parentNode.getInfo().getKeyAssetRefs();
						if (keyAssetRefs == null) {
							keyAssetRefs = new ArrayList<AssetRef>();
							parentNode.getInfo().setKeyAssetRefs(keyAssetRefs);
						}
						keyAssetRefs.add(assetRef);
					}
				}
				
			}
		} 
		
		return rootNode;
	}
	
	/**
	 * Returns the node for featureKey and creates any missing ancestors. Example: for "a.b.c."
	 * with only "a." known, it builds "a.b.c." and "a.b.", puts the new chain under "a." and
	 * returns the "a.b.c." node.
	 */
	private static TemplateTreeNode getKeyNode(HashMap<String, TemplateTreeNode> keyNodeMap, CachedTable<FeatureValue> featureTable, String featureKey, boolean sortAscending) {
		TemplateTreeNode lastKeyNode = keyNodeMap.get(featureKey);
		if (lastKeyNode == null) {
			TemplateTreeNode lastNode = null;
			TemplateTreeNode currentNode;
			do {
				FeatureValue featureValue = featureTable.getEntry(FeatureValue.newPk(
						"evtator:template-hierarchy", 
						featureKey
				));
				// Gives up on the whole key. Nodes created earlier in this call stay in the map
				// but are not attached to the tree.
				if (featureValue == null) {
					if (logger.isLoggable(Level.WARNING)) {
						logger.warning("The feature value " + featureKey + 
								" is not visible for client: maybe feature value was disabled or domain is different.");
					}
					return null;	
				}
				TemplateNodeInfo nodeInfo = new TemplateNodeInfo(featureValue);
				currentNode = new TemplateTreeNode(nodeInfo);
				// Registered before its parent is known, so later lookups for the same key reuse
				// this node.
				keyNodeMap.put(featureKey, currentNode);
				if (lastKeyNode == null) {
					lastKeyNode = currentNode;
				}
				if (lastNode != null) {
					currentNode.addChild(lastNode);
				} 
				lastNode = currentNode;
				// Starting at length - 2 skips the trailing dot. "a.b.c." gives index 3, so the
				// parent key is "a.b.".
				int subKeyIndex = featureKey.lastIndexOf('.', featureKey.length() - 2);
				// Reached with a key that has no earlier dot, such as "a.". The chain built so far
				// is then returned unattached.
				if (subKeyIndex < 0) {
					logger.info("Incorrect feature definition " + featureKey.toString());
					break;
				}
				featureKey = featureKey.substring(0, subKeyIndex + 1);
				currentNode = keyNodeMap.get(featureKey);
			} while(currentNode == null);
			assert(lastNode != null);
			if (currentNode == null) {
				// Only after the break above; the returned node is not part of the tree.
				return lastKeyNode;
			}

			// searching insert index in parent node
			int index = -1;
			FeatureValue lastKeyNodeValue = lastNode.getInfo().getFeatureValue();
			for (int i = 0; i < currentNode.getChildCount(); i++) {
				FeatureValue childValue = currentNode.getChild(i).getInfo().getFeatureValue();
				// Feature children are ordered by COMPARATOR_BY_SORTING. The loop stops at the
				// first asset child, so feature nodes stay ahead of assets. In descending mode the
				// node is inserted at index 0.
				if (childValue == null || FeatureValue.COMPARATOR_BY_SORTING.compare(childValue, lastKeyNodeValue) >= 0 || !sortAscending) {
					break;
				}
				index = i;
			}
			currentNode.insert(lastNode, index+1);
			
			// this is the first key
			return lastKeyNode;
		}
		
		// this is already converted key
		return lastKeyNode;
		
	}

	public static boolean isTemplate(Transferable transferable) throws IOException {
		if (transferable == null) {
			return false;
		}
		// Also false when the transferable does not offer the template flavor.
		AssetRef asset = TemplateUtil.getTransferredAsset(transferable);
		if (asset == null) {
			return false;
		}
		return isTemplate(asset);
	}
	
}
