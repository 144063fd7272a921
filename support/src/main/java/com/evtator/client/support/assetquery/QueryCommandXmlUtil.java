/*
 * Static helpers that append query-command elements to an AXml document: an expand-assets element
 * naming the assets to expand, a sortorders element built from sort keys, and an expand-filter
 * wrapper around a copy of a filter. Sort sources are found by matching sort keys against the
 * model's item definitions. They are stored back into SortingState, so a later call reuses the
 * stored source when no definition matches.
 */
package com.evtator.client.support.assetquery;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.support.util.dialogdef.ItemDef;
import com.evtator.support.util.dialogdef.SortOrder;
import com.evtator.support.xml.AXml;

public class QueryCommandXmlUtil {

	public static void setupExpandAssetXml(AXml xml, AssetRef assetRef, int queryType, boolean expandTree, QueryOptions queryOptions) {
		AXml expandAssetsXml = xml.create("expand-assets");
		AXml assetXml = expandAssetsXml.create("asset<*>");
		assetXml.setAttr("id", assetRef.getId());
		// queryType 2 adds currversion only when it is non-zero, and queryType 3 adds version only
		// when it is positive; any other type writes just the id.
		if (queryType == 2) {
			int currVersion = assetRef.getCurrversion();
			if (currVersion != 0) {
					assetXml.setAttr("currversion", currVersion);
			}
		} else if (queryType == 3) {
			int version = assetRef.getVersion();
			if (version > 0) {
				assetXml.setAttr("version", version);
			}
		}
		if (expandTree) {
			assetXml.put("@expand-tree", true);
		}
		// Without QueryOptions neither parent-rels nor sort-rels is written; with them both are
		// written as the strings true or false.
		if (queryOptions != null) {
			expandAssetsXml.put("@parent-rels", String.valueOf(queryOptions.queryParents));
			expandAssetsXml.put("@sort-rels", String.valueOf(queryOptions.sortRels));
		}
	}

	/**
	 * All refs share one expand-assets element with one asset child each, and no expand-tree
	 * attribute is written; an empty array yields the element with no children.
	 */
	public static void setupExpandAssetsXml(AXml xml, AssetRef[] assetRefs, int queryType, QueryOptions queryOptions) {
		AXml expandAssetsXml = xml.create("expand-assets");
		for (AssetRef assetRef : assetRefs) {
			AXml assetXml = expandAssetsXml.create("asset<*>");
			assetXml.setAttr("id", assetRef.getId());
			if (queryType == 2) {
				int currVersion = assetRef.getCurrversion();
				if (currVersion != 0) {
						assetXml.setAttr("currversion", currVersion);
				}
			} else if (queryType == 3) {
				int version = assetRef.getVersion();
				if (version > 0) {
					assetXml.setAttr("version", version);
				}
			}
		}
		if (queryOptions != null) {
			expandAssetsXml.put("@parent-rels", String.valueOf(queryOptions.queryParents));
			expandAssetsXml.put("@sort-rels", String.valueOf(queryOptions.sortRels));
		}
	}

	/**
	 * Inserts sortorders into xml document.
	 * @param xml XML document, where sortorders elements will be inserted.
	 * @param model model providing the item definitions used to resolve the sorting sources.
	 * @param sortingState primary and secondary sort orders; the resolved sources are stored back into it.
	 */
	public static void setupSortingXml(AXml xml, AssetQueryModelInterface model, final SortingState sortingState) {
		if (sortingState == null) {
			return;
		}

		// The primary order needs no null check because the SortingState constructor rejects null;
		// with no matching item definition the previously stored source is reused.
		ItemDef itemDef = getItemDef(model, sortingState.getPrimarySortOrder().key);
		String source = (itemDef != null) ? getSortingSource(itemDef) : sortingState.getPrimarySource();
		sortingState.setPrimarySource(source);

		AXml sortorders = AXml.createElement("sortorders");
		xml.appendChild(sortorders);
		// setup primary sort order
		AXml order1 = AXml.createElement("order");
		order1.put("@by", source);
		order1.put("@ascending", sortingState.getPrimarySortOrder().isAscending);
		sortorders.appendChild(order1);

		// setup secondary sort order
		final SortOrder secondarySortOrder = sortingState.getSecondarySortOrder();
        // The secondary order is optional, and an absent or empty key writes nothing and leaves
        // the stored secondary source unchanged.
        if (secondarySortOrder != null && secondarySortOrder.key != null && secondarySortOrder.key.length() > 0) {
			ItemDef itemDef2 = getItemDef(model, secondarySortOrder.key);
			String source2 = (itemDef2 != null) ? getSortingSource(itemDef2) : sortingState.getSecondarySource();
			sortingState.setSecondarySource(source2);
			// A key that resolves to no source produces no second order element, though the null
			// is still stored in sortingState.
			if (source2 != null) {
				AXml order2 = AXml.createElement("order");
				order2.setAttr("by", source2);
				order2.put("@ascending", secondarySortOrder.isAscending);
				sortorders.appendChild(order2);
			}
        }
	}

	/**
	 * Linear scan over the model's item definitions; the first whose key matches wins, and null is
	 * returned if none does.
	 */
	private static ItemDef getItemDef(AssetQueryModelInterface model, String key) {
		for (int i = 0; i < model.getItemDefCount(); i++) {
			ItemDef itemDef = model.getItemDef(i);
			if (MiscUtil.isEqual(key, itemDef.key.getValue())) {
				return itemDef;
			}
		}
		return null;
	}

	private static String getSortingSource(ItemDef itemDef) {
		String source = itemDef.source.getValue();
		if (source == null) {
			// fall back to the formula if no source is set
			source = itemDef.formula.getValue();
		}
		// The source, or the formula when no source is set, is passed to sortingSource.getValue,
		// whose return value is the result.
		return itemDef.sortingSource.getValue(source);
	}

	public static void setupSortingXml(AXml queryXml, String source, boolean ascending) {
		if (source == null) {
			return;
		}
		// Only the first sortorders element found is removed before a fresh one holding a single
		// order is appended; a null source leaves the document untouched.
		AXml searchSortOrdersXml = queryXml.find("sortorders");
		if (searchSortOrdersXml != null) {
			searchSortOrdersXml.remove();
		}

		AXml sortorders = AXml.createElement("sortorders");
		queryXml.appendChild(sortorders);
		AXml order = AXml.createElement("order");
		order.put("@by", source);
		order.put("@ascending", ascending);
		sortorders.appendChild(order);
	}

	public static void setupFilterAssetsXml(AXml xml, AXml filterXml) {
		// A null filter adds nothing; otherwise the clone, not the caller's node, is wrapped in
		// expand-filter and appended.
		if (filterXml != null) {
			AXml filterXmlClone = filterXml.cloneMutableDeep();
			AXml filterXmlParent = AXml.createElement("expand-filter");
			filterXmlParent.appendChild(filterXmlClone);
			xml.appendChild(filterXmlParent);
		}
	}
}
