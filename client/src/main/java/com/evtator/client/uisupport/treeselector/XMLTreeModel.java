package com.evtator.client.uisupport.treeselector;

import com.evtator.client.uisupport.util.MultiStateCheckBox.TriState;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** A simple xml tree model for xml data.
 *
 */
public class XMLTreeModel extends DefaultTreeModel {

	private String itemName;
	private String valueSource;
	private XMLTreeNode xmlRootNode;
	private final String[] orgSelectedValues;
	private final String[] orgPartlySelectedValues;
	private final boolean addJokers;

	public XMLTreeModel(AXml xml, String itemName, String valueSource, String[] selectedValues, String[] partlySelectedValues, boolean addJokers) {
		// The model starts without a root; setRoot follows once the root node and its first level
		// of children exist.
		super(null);
		this.itemName = itemName;
		this.valueSource = valueSource;
		this.orgSelectedValues = selectedValues;
		this.orgPartlySelectedValues = partlySelectedValues;
		this.addJokers = addJokers;

		// Create root node and its direct children
		xmlRootNode = new XMLTreeNode(null, xml);
		// Children are built lazily; the root's level is built eagerly so that getRootNodes and
		// findNode work at once.
		xmlRootNode.ensureChildrenCreated();
		setRoot(xmlRootNode);
	}

	@Override
	public XMLTreeNode getRoot() {
		return xmlRootNode;
	}

	public List<XMLTreeNode> getRootNodes() {
		return xmlRootNode.getChildren();
	}

	/** Finds the tree node at given path.
	 * @param path including the root node id as first element
	 */
	public XMLTreeNode findNode(String[] path) {
		if (xmlRootNode == null) {
			return null;
		}
		// Root node itself is never found by the recursive search, so this needs special care
		if (!path[0].equals(xmlRootNode.getID())) {
			return null;
		}
		return xmlRootNode.findNode(path, 1);
	}

	private XMLTreeNode createJokerNode(XMLTreeNode parentNode) {
		return new XMLTreeNode(parentNode, null, true);
	}

	public class XMLTreeNode implements TreeNode {

		private final AXml xml;
		private final XMLTreeNode parent;
		private List<XMLTreeNode> children;
		/** The full path ID up until including this node */
		private final String pathID;
		/** The last element of the pathID, i.e. the ID of this node (or "*" for joker node) */
		private final String id;
		private final boolean isJoker;
		private TriState selected = TriState.NOT_SELECTED;

		public XMLTreeNode(XMLTreeNode parent, AXml xml) {
			this(parent, xml, false);
		}

		private XMLTreeNode(XMLTreeNode parent, AXml xml, boolean isJoker) {
			this.parent = parent;
			this.xml = xml;
			if (!isJoker) {
				// The joker test here is always false inside this branch, so the path ID is always
				// read from the XML through valueSource. The node ID is its last path element,
				// e.g. "100/10000/10018" gives "10018". A null path ID leaves the ID null.
				String myPathId = isJoker ? parent.pathID + "*" : xml.get(valueSource);
				this.pathID = myPathId;
				String myId = null;
				if (myPathId != null) {
					String[] pathElems = TreeSelector.getPathElems(myPathId);
					myId = pathElems[pathElems.length - 1];
				}
				id = myId;
			} else {
				this.pathID = parent.pathID + "*";
				this.id = "*";
			}
			this.isJoker = isJoker;
		}

		public AXml getXml() {
			return xml;
		}

		/** The full path ID up until including this node */
		public String getPathID() {
			return pathID;
		}

		/** The last element of the pathID, i.e. the ID of this node (or "*" for joker node) */
		public String getID() {
			return id;
		}

		public boolean isJoker() {
			return isJoker;
		}

		@Override
		public Enumeration<? extends TreeNode> children() {
			ensureChildrenCreated();
			return Collections.enumeration(children);
		}

		public List<XMLTreeNode> getChildren() {
			ensureChildrenCreated();
			return children;
		}

		@Override
		public boolean getAllowsChildren() {
			return true;
		}

		@Override
		public TreeNode getChildAt(int childIndex) {
			ensureChildrenCreated();
			return children.get(childIndex);
		}

		@Override
		public int getChildCount() {
			ensureChildrenCreated();
			return children.size();
		}

		@Override
		public int getIndex(TreeNode node) {
			ensureChildrenCreated();
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i) == node) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public XMLTreeNode getParent() {
			return parent;
		}

		@Override
		public boolean isLeaf() {
			// With jokers enabled, every real node counts as a non-leaf, since each one gets at
			// least a joker child except the root.
			return addJokers ? isJoker : xml.find(itemName) == null;
		}

		public TriState getSelected() {
			return selected;
		}

		public void setSelected(TriState selected) {
			if (this.selected != selected) {
				this.selected = selected;
				// Fires an event only when the state actually changes; toggleSelected always
				// fires.
				fireTreeNodesChanged(this, getPathToRoot(this), null, null);
			}
		}

		/** Toggles the selection. If state is partly selected, this will also toggle to fully selected state, ignoring previous state. */
		public void toggleSelected() {
			// PARTLY_SELECTED and NOT_SELECTED both become SELECTED.
			if (selected == TriState.SELECTED) {
				selected = TriState.NOT_SELECTED;
			} else {
				selected = TriState.SELECTED;
			}
			fireTreeNodesChanged(this, getPathToRoot(this), null, null);
		}

		public void ensureChildrenCreated() {
			if (children != null) {
				return;
			}
			// The list is assigned before it is filled, so repeated or re-entrant calls return at
			// once and never build the children twice.
			children = new ArrayList<>();
			if (isJoker) {
				return; // joker nodes have no children
			}
			// The root is excluded, so no joker ever appears at the top level.
			if (addJokers && parent != null) {	// we do not add jokers to root element
				XMLTreeNode jokerNode = createJokerNode(this);
				addChildNode(jokerNode);
			}
			// Get the direct children of this node; the joker stays on top.
			for (AXml childXml : xml.findAll(itemName)) {
				final XMLTreeNode childNode = new XMLTreeNode(this, childXml);
				addChildNode(childNode);
			}
			if (!children.isEmpty()) {
				fireTreeNodesInserted(this, getPathToRoot(this), null, null);
			}
		}

		private void addChildNode(XMLTreeNode childNode) {
			String pathId = childNode.getPathID();
			// An exact path ID match against the initial arrays; a value in both arrays counts as
			// fully selected. The arrays must not be null.
			if (contains(orgSelectedValues, pathId)) {
				childNode.setSelected(TriState.SELECTED);
			} else if (contains(orgPartlySelectedValues, pathId)) {
				childNode.setSelected(TriState.PARTLY_SELECTED);
			}
			children.add(childNode);
		}

		private boolean contains(String[] values, String value) {
			if (value != null) {
				for(String v : values) {
					if (value.equals(v)) {
						return true;
					}
				}
			}
			return false;
		}

		/** Finds the tree node at given path, relative to this node. If the path ID
		 * does not exist, returns null.
		 */
		public XMLTreeNode findNode(String[] path) {
			return findNode(path, 0);
		}

		/** Recursive helper, matching path elements from startIndex on. */
		public XMLTreeNode findNode(String[] path, int startIndex) {
			if (startIndex >= path.length) {
				return this;
			}
			ensureChildrenCreated();
			for (XMLTreeNode childNode : children) {
				// This comparison throws if a child has a null ID, which happens when its XML
				// lacks the value.
				if (childNode.getID().equals(path[startIndex])) {
					return childNode.findNode(path, startIndex + 1);
				}
			}
			return null;
		}
	}
}
