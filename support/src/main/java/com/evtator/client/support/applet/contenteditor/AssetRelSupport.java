/*
 * Reads and writes references from a structured document to child assets. The tree walks visit the
 * root first, then each child recursively in index order, and ask each node's custom content
 * handler, looked up by element name, for its ChildAssetInfos; getPlacements also pairs each info
 * with the node that produced it. createAssetRelsInfo and getChildAssetInfos(ElementTreeNode)
 * convert such infos to and from a child-assets XML element. setRefAssetId writes a reference onto
 * a node according to the configured mode, and getAttrName decides which attribute holds that
 * reference.
 */
package com.evtator.client.support.applet.contenteditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler.ChildAssetInfo;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler.Placement;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.MiscUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AssetRelSupport {

	// xml structure
	/**
	 * Element for storing child assets
	 */
	public static final String ELEM_CHILD_ASSETS = "child-assets";
	/**
	 * Element for storing a child asset
	 */
	public static final String ELEM_CHILD_ASSET = "child-asset";
	/**
	 * Attr of {@link #ELEM_CHILD_ASSET} element for storing the child asset id
	 */
	public static final String ATTR_CHILD_ASSET_ID = "child-asset-id";
	/**
	 * Attr of {@link #ELEM_CHILD_ASSET} f.e. to choose version
	 */
	public static final String ATTR_CHILD_ASSET_VERSION = "child-asset-version";
	/**
	 * Attr of {@link #ELEM_CHILD_ASSET}
	 */
	public static final String ATTR_CHILD_ASSET_TRANSFORM_KEY = "child-asset-transform-key";
	/**
	 * Attr of {@link #ELEM_CHILD_ASSET}
	 */
	public static final String ATTR_CHILD_ASSET_FORMAT_KEY = "child-asset-format-key";

	// default name of the asset reference attribute
	private static final String DFLT_ASSET_REF_ATTR_NAME = "asset-id";

	// xml namespaces and attributes
	private static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";
	/**
	 * Attribute names carry the xlink prefix literally; setRefAssetId binds that prefix by also
	 * writing xmlns:xlink with XLINK_NAMESPACE.
	 */
	private static final String ATTR_XLINK_HREF = "xlink:href";
	private static final String ATTR_XLINK_ROLE = "xlink:role";

	/**
	 * Results are in pre-order: a node's infos come before those of its descendants.
	 */
	public static List<ChildAssetInfo> getChildAssetInfos(StructureModel structureModel) {
		List<ChildAssetInfo> result = MiscUtil.newArrayList();
		collectChildAssetInfos(structureModel, structureModel.getStructuredDocument().getRootNode(), result);
		return result;
	}

	/**
	 * A node whose element has no custom content handler yields an immutable empty list, so
	 * callers must not add to it.
	 */
	public static List<ChildAssetInfo> getChildAssetInfos(StructureModel structureModel, StructureNode node) {
		CustomContentHandler customContentHandler = structureModel.getEditDef().getCustomContentHandler(node.getElementName());
		if (customContentHandler != null) {
			return customContentHandler.getChildAssetInfos(structureModel.getStructuredDocument(), node);
		}
		return Collections.emptyList();
	}

	private static void collectChildAssetInfos(StructureModel structureModel, StructureNode node, List<ChildAssetInfo> result) {
		result.addAll(getChildAssetInfos(structureModel, node));
		// Recursion depth equals the depth of the document tree.
		for (int i = 0; i < node.getChildCount(); i++) {
			collectChildAssetInfos(structureModel, node.getChild(i), result);
		}
	}

	/**
	 * Collects all found {@link ChildAssetInfo} and its paths on a node
	 * @param structureModel
	 * @return the collected {@link Placement} for each found {@link ChildAssetInfo}
	 */
	public static List<Placement> getPlacements(StructureModel structureModel) {
		List<Placement> result = MiscUtil.newArrayList();
		collectPlacements(structureModel, structureModel.getStructuredDocument().getRootNode(), result);
		return result;
	}

	private static void collectPlacements(StructureModel structureModel, StructureNode node, List<Placement> result) {
		for (ChildAssetInfo cai : getChildAssetInfos(structureModel, node)) {
			// One Placement per info, so a node contributing two child assets appears twice.
			result.add(new Placement(node, cai));
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			collectPlacements(structureModel, node.getChild(i), result);
		}
	}

	/**
	 * Creates a xml element containing all child asset infos.
	 * @param childAssetInfos
	 * @return the xml element
	 */
	public static ElementTreeNode createAssetRelsInfo(List<ChildAssetInfo> childAssetInfos) {
		ElementTreeNode childAssetInfosNode = ElementTreeNode.createBranchNode(ELEM_CHILD_ASSETS);
		for (ChildAssetInfo cai : childAssetInfos) {
			ElementTreeNode childNode = ElementTreeNode.createBranchNode(ELEM_CHILD_ASSET);
			// Only id and version are written; for example, id 42 with version -1 becomes
			// child-asset-id="42" and child-asset-version="-1".
			childNode.setAttr(ATTR_CHILD_ASSET_ID, String.valueOf(cai.childAssetId));
			childNode.setAttr(ATTR_CHILD_ASSET_VERSION, String.valueOf(cai.childAssetVersion));
			childAssetInfosNode.addChild(childNode);
		}
		return childAssetInfosNode;
	}

	/**
	 * Creates a {@link ChildAssetInfo} list for a {@link ElementTreeNode}
	 * @param node
	 * @return the {@link ChildAssetInfo}s
	 */
	public static List<ChildAssetInfo> getChildAssetInfos(ElementTreeNode node) {
		List<ChildAssetInfo> result = new ArrayList<ChildAssetInfo>();
		for (ElementTreeNode child : node.children) {
			// Only child-asset element children are read; other children are skipped. A missing id
			// or version reads as -1.
			if (child.isElementNode() && "child-asset".equals(child.elementName)) {
				long assetID = child.getAttrLong(ATTR_CHILD_ASSET_ID, -1L);
				int childAssetVersion = child.getAttrInt(ATTR_CHILD_ASSET_VERSION, -1);
				String transformKey = child.getAttr(ATTR_CHILD_ASSET_TRANSFORM_KEY);
				String formatKey = child.getAttr(ATTR_CHILD_ASSET_FORMAT_KEY);
				result.add(new ChildAssetInfo(assetID, childAssetVersion, transformKey, formatKey));
			}
		}
		return result;
	}

	public static ChildAssetInfo getChildAssetInfo(StructuredDocument document, StructureNode node) {
		// The reference is whatever value the attribute chosen by getAttrName holds, parsed by
		// ServiceURLUtil.
		String urlStr = getRestURL(document, node);
		return ServiceURLUtil.getChildAssetInfoFromURL(urlStr);
	}

	public static String getRestURL(StructuredDocument document, StructureNode node) {
		String attrName = getAttrName(document, node);
		return node.getAttribute(attrName);
	}

	public static void setRefAssetId(StructuredDocument document, StructureNode node, ChildAssetInfo cai) {
		ElementTreeNode configItem = document.getModel().getEditDef().getCustomContentHandlerConfigItem(node.getElementName());
		// Mode defaults to xinclude when the config item has no config child or that child has no
		// mode attribute.
		String mode = "xinclude";
		ElementTreeNode configNode = configItem.findChild("config");
		if (configNode != null) {
			mode = configNode.getAttr("mode", "xinclude");
		}
		// In id mode the attribute receives the decimal id, for example "42" for id 42, or an
		// empty string when cai is null.
		if ("id".equals(mode)) {
			String attrName = getAttrName(document, node);
			String assetID;
			if (cai == null) {
				assetID = "";
			} else {
				assetID = "" + cai.childAssetId;
			}
			document.getController().setAttribute(node, attrName, assetID);
		} else if ("xinclude".equals(mode)) {
			String attrName = getAttrName(document, node);
			URL url = ServiceURLUtil.createURL(cai);
			document.getController().setAttribute(node, attrName, url != null ? url.toString() : null);
		} else if ("xlink+rest".equals(mode) || "xlink+rest+versioned".equals(mode)) {
			if (cai == null) {
				document.getController().setAttribute(node, "xmlns:xlink", null);
				document.getController().setAttribute(node, ATTR_XLINK_ROLE, null);
				document.getController().setAttribute(node, ATTR_XLINK_HREF, null);
			} else {
				boolean isVersioned = "xlink+rest+versioned".equals(mode);
				document.getController().setAttribute(node, "xmlns:xlink", XLINK_NAMESPACE);
				String url = ServiceURLUtil.createURLString(cai.childAssetId, isVersioned ? cai.childAssetVersion : -1);
				document.getController().setAttribute(node, ATTR_XLINK_HREF, url);
				// The role is written only when link-role is configured, so an existing role
				// attribute is otherwise left unchanged.
				if (configNode != null) {
					String role = configNode.getAttr("link-role");
					if (role != null) {
						document.getController().setAttribute(node, ATTR_XLINK_ROLE, role);
					}
				}
			}
		}
	}

	/**
	 * For xlink modes the answer is always xlink:href; otherwise asset-ref-attribute is read from
	 * configItem or, if absent there, from its nested config child, falling back to asset-id.
	 */
	private static String getAttrName(StructuredDocument document, StructureNode node, boolean isXLINK, ElementTreeNode configItem) {
		String attrName = DFLT_ASSET_REF_ATTR_NAME;
		if (!isXLINK) {
			String attrAssetRefAttribute = "asset-ref-attribute";
			if (configItem.getAttr(attrAssetRefAttribute) == null) {
				configItem = configItem.findChild("config");
			}
			if (configItem != null) {
				attrName = configItem.getAttr(attrAssetRefAttribute, DFLT_ASSET_REF_ATTR_NAME);
			}
		} else {
			attrName = ATTR_XLINK_HREF;
		}
		return attrName;
	}

	/**
	 * Resolution order: asset-ref-attribute on the config item wins; otherwise the config child's
	 * mode decides; with no config item or no config child the result is asset-id.
	 */
	private static String getAttrName(StructuredDocument document, StructureNode node) {
		String attrName = DFLT_ASSET_REF_ATTR_NAME;
		ElementTreeNode configItem = document.getModel().getEditDef().getCustomContentHandlerConfigItem(node.getElementName());
		if (configItem != null) {
			String attrAssetRefAttribute = "asset-ref-attribute";
			if (configItem.getAttr(attrAssetRefAttribute) != null) {
				return configItem.getAttr(attrAssetRefAttribute, DFLT_ASSET_REF_ATTR_NAME);
			}
			ElementTreeNode configNode = configItem.findChild("config");
			if (configNode != null) {
				// Unlike setRefAssetId, a missing mode here counts as id, so the attribute name
				// comes from asset-ref-attribute rather than xlink:href.
				String mode = configNode.getAttr("mode", "id");
				// For example, mode xlink+rest yields xlink:href, while mode id with no
				// asset-ref-attribute yields asset-id.
				boolean isXlink = "xlink+rest".equals(mode) || "xlink+rest+versioned".equals(mode);
				return getAttrName(document, node, isXlink, configNode);
			}
		}
		return attrName;
	}
}
