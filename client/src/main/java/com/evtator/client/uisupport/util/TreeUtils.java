package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.client.support.misc.HasKey;
import com.evtator.client.support.misc.ListSet;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Simple utilities to handle tree issues.
 */
public final class TreeUtils {

	/**
	 * Not meant to be instantiated; with assertions enabled, any reflective construction fails at
	 * once.
	 */
	private TreeUtils() {
		assert false;
	} // constructor

	/**
	 * State-Info for a JTree.
	 * Represents the state of a JTree, i.e. expanded and selected nodes.
	 */
	public static class TreeState {

		/**
		 * Each entry is a key path such as "[a][b][c]", one bracketed node key per level from the
		 * root down.
		 */
		private ListSet<String> expandedKeyPathes = new ListSet<>();
		private ListSet<String> selectedKeyPathes = new ListSet<>();

		public TreeState() {}

		public void addExpandedPath(TreeNode[] nodePath) {
			String keyPath = toKeyPath(nodePath);
			if (keyPath != null) {
				expandedKeyPathes.add(keyPath);
			}
		}

		public void addSelectedPath(TreeNode[] nodePath) {
			String keyPath = toKeyPath(nodePath);
			if (keyPath != null) {
				selectedKeyPathes.add(keyPath);
			}
		}

		public void clearExpandedState() {
			expandedKeyPathes.clear();
		}

		public void clearSelectedState() {
			selectedKeyPathes.clear();
		}

		/**
		 * Matches by prefix, so a node counts as expanded when any stored path starts with its own
		 * key path, which also covers ancestors of a stored path. Keys holding ']' or '[' can make
		 * unrelated paths look like prefixes.
		 */
		public boolean isExpanded(TreeNode[] nodePath) {
			if (expandedKeyPathes.isEmpty()) {
				return false;
			}
			String keyPath = toKeyPath(nodePath);
			if (keyPath == null) {
				return false;
			}
			for (String path : expandedKeyPathes) {
				if (path.startsWith(keyPath)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Uses the same prefix rule as isExpanded, so every ancestor of a selected node also
		 * reports true here.
		 */
		public boolean isSelected(TreeNode[] nodePath) {
			if (selectedKeyPathes.isEmpty()) {
				return false;
			}
			String keyPath = toKeyPath(nodePath);
			if (keyPath == null) {
				return false;
			}
			for (String path : selectedKeyPathes) {
				if (path.startsWith(keyPath)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Clears this TreeState.
		 */
		public void clear() {
			expandedKeyPathes.clear();
			selectedKeyPathes.clear();
		}

		/**
		 * Returns null for a null or empty path, or as soon as any node on it has no key; such
		 * paths are never recorded or matched. Example: keys "r", "x" give "[r][x]".
		 */
		private static String toKeyPath(TreeNode[] nodePath) {
			if (nodePath == null || nodePath.length == 0) {
				return null;
			}
			StringBuilder buf = new StringBuilder();
			for (TreeNode node : nodePath) {
				String key = TreeUtils.getNodeKey(node);
				if (key == null) {
					return null;
				}
				buf.append('[').append(key).append(']');
			}
			return buf.toString();
		}

		/**
		 * Checks whether the root-node is expanded, i.e. at least a child node is expanded.
		 */
		public boolean isRootNodeExpanded() {
			// Collection walks an expanded node's children only when it is itself expanded, so any
			// stored path means the root was expanded as well.
			return !expandedKeyPathes.isEmpty();
		}

		public int countExpandedNodes() {
			return expandedKeyPathes.size();
		}

		public int countSelectedNodes() {
			return selectedKeyPathes.size();
		}

		public List<String> getExpandedKeyPathes() {
			return expandedKeyPathes;
		}

		public List<String> getSelectedKeyPathes() {
			return selectedKeyPathes;
		}

		/**
		 * Stores this TreeState to the given XML-Node.
		 * @param prefNode the preference-node to store the state to
		 */
		public void store(AXml prefNode) {
			CSSwingUtilities.checkOnEDT();
			if (expandedKeyPathes.isEmpty()) {
				prefNode.remove("expanded-nodes");
			} else {
				// Only the deepest expanded paths are written; on restore, the prefix matching in
				// isExpanded brings their ancestors back.
				List<String> expanded = removePrefixes(expandedKeyPathes);
				AXml expandedNd = prefNode.create("expanded-nodes");
				expandedNd.removeAllChildNodes();
				for (String key : expanded) {
					AXml nd = AXml.createElement("node-ref");
					nd.setAttr("key", key);
					expandedNd.appendChild(nd);
				}
			}
			if (selectedKeyPathes.isEmpty()) {
				prefNode.remove("selected-nodes");
			} else {
				AXml selectedNd = prefNode.create("selected-nodes");
				selectedNd.removeAllChildNodes();
				for (String key : selectedKeyPathes) {
					AXml nd = AXml.createElement("node-ref");
					nd.setAttr("key", key);
					selectedNd.appendChild(nd);
				}
			}
		}

		/**
		 * Keeps only keys that are not a prefix of another key. Example: ["[r]", "[r][a]",
		 * "[r][b]"] gives ["[r][a]", "[r][b]"]. Two identical keys drop each other, so an entry
		 * stored twice is lost. The cost is quadratic in the number of keys.
		 */
		private List<String> removePrefixes(List<String> keys) {
			List<String> result = new ArrayList<>(keys.size());
			for (int i = 0, n = keys.size(); i < n; i++) {
				String key1 = keys.get(i);
				existEndsWith: {
					for (int j = 0; j < n; j++) {
						if (i != j && keys.get(j).startsWith(key1)) {
							break existEndsWith;
						}
					}
					result.add(key1);
				}
			}
			return result;
		}

		/**
		 * Creates a new TreeState from the given preference-node
		 * and returns it.
		 * @param prefNode the node to reload the TreeState from
		 * @return the reloaded TreeState
		 */
		public static TreeState restore(AXml prefNode) {
			// Entries without a "key" attribute are skipped; a null prefNode gives an empty state.
			CSSwingUtilities.checkOnEDT();
			TreeState result = new TreeState();
			if (prefNode != null) {
				for (AXml expandedNd : prefNode.findAll("expanded-nodes.node-ref")) {
					String key = expandedNd.getAttr("key");
					if (key != null) {
						result.expandedKeyPathes.add(key);
					}
				}
				for (AXml selectedNd : prefNode.findAll("selected-nodes.node-ref")) {
					String key = selectedNd.getAttr("key");
					if (key != null) {
						result.selectedKeyPathes.add(key);
					}
				}
			}
			return result;
		}

		@Override
		public String toString() {
			return "expanded: " + expandedKeyPathes + " selected: " + selectedKeyPathes;
		}
	} // class TreeState

	/**
	 * Returns the key of the given tree-node if possible.
	 * Supported node-types:
	 *   <li>{@link HasKey}</li>
	 *   <li>{@link DefaultMutableTreeNode} with {@link HasKey}-userObject</li>
	 *   <li>{@link DefaultTreeNode} with {@link HasKey}-info</li>
	 * @param node a tree-node
	 * @return the node-key or null
	 */
	public static String getNodeKey(TreeNode node) {
		// The first matching type wins. A node that implements HasKey is never asked for its user
		// object or info.
		String nodeKey = null;
		if (node instanceof HasKey) {
			nodeKey = ((HasKey)node).getKey();
		} else if (node instanceof DefaultMutableTreeNode dmn) {
			if (dmn.getUserObject() instanceof HasKey) {
				nodeKey = ((HasKey)dmn.getUserObject()).getKey();
			}
		} else if (node instanceof DefaultTreeNode && (((DefaultTreeNode)node).getInfo() instanceof HasKey)) {
			nodeKey = ((HasKey)((DefaultTreeNode)node).getInfo()).getKey();
		}
		return nodeKey;
	}

	/**
	 * Returns the {@link TreeState} for the given tree.
	 * @param tree the tree to create the TreeState for
	 * @return the TreeState
	 */
	public static TreeState getTreeState(JTree tree) {
		CSSwingUtilities.checkOnEDT();
		TreeState state = new TreeState();
		Object root = tree.getModel().getRoot();
		if (root instanceof TreeNode) {
			getTreeState(tree, (TreeNode)root, state);
		}
		return state;
	}

	/**
	 * Returns the {@link TreeState} for the given tree from the given root-node.
	 * @param tree the tree to create the TreeState for
	 * @param rootNode the root-node to start at
	 * @return the TreeState
	 */
	public static TreeState getTreeState(JTree tree, TreeNode rootNode) {
		CSSwingUtilities.checkOnEDT();
		TreeState state = new TreeState();
		getTreeState(tree, rootNode, state);
		return state;
	}

	/**
	 * Expanded state is collected before selected state. The two walks are independent, so the
	 * order has no effect on the result.
	 */
	private static void getTreeState(JTree tree, TreeNode node, TreeState state) {
		getExpandedState(tree, node, state);
		getSelectedState(tree, node, state);
	}

	/**
	 * Returns the {@link TreeState} for the given tree including expanded nodes.
	 * @param tree the tree to create the TreeState for
	 * @return the TreeState
	 */
	public static TreeState getExpandedState(JTree tree) {
		CSSwingUtilities.checkOnEDT();
		TreeState state = new TreeState();
		Object root = tree.getModel().getRoot();
		if (root instanceof TreeNode) {
			getExpandedState(tree, (TreeNode)root, state);
		}
		return state;
	}

	/**
	 * Returns the {@link TreeState} for the given tree including expanded nodes from the given root-node.
	 * @param tree the tree to create the TreeState for
	 * @param rootNode the root-node to start at
	 * @return the TreeState
	 */
	public static TreeState getExpandedState(JTree tree, TreeNode rootNode) {
		CSSwingUtilities.checkOnEDT();
		TreeState state = new TreeState();
		getExpandedState(tree, rootNode, state);
		return state;
	}

	/**
	 * Recurses only below expanded nodes, and only below nodes that have a key. A keyless node
	 * hides its whole subtree.
	 */
	private static void getExpandedState(JTree tree, TreeNode node, TreeState state) {
		final String nodeKey = TreeUtils.getNodeKey(node);
		if (nodeKey != null) {
			TreeNode[] nodePath = getPath(node);
			TreePath path = new TreePath(nodePath);
			if (tree.isExpanded(path)) {
				state.addExpandedPath(nodePath);
				for (int i = 0, n = node.getChildCount(); i < n; i++) {
					getExpandedState(tree, node.getChildAt(i), state);
				}
			}
		}
	}

	/**
	 * Returns the {@link TreeState} for the given tree including selected nodes.
	 * @param tree the tree to create the TreeState for
	 * @return the TreeState
	 */
	public static TreeState getSelectedState(JTree tree) {
		CSSwingUtilities.checkOnEDT();
		TreeState state = new TreeState();
		Object root = tree.getModel().getRoot();
		if (root instanceof TreeNode) {
			getSelectedState(tree, (TreeNode)root, state);
		}
		return state;
	}

	/**
	 * Returns the {@link TreeState} for the given tree including selected nodes from the given root-node.
	 * @param tree the tree to create the TreeState for
	 * @param rootNode the root-node to start at
	 * @return the TreeState
	 */
	public static TreeState getSelectedState(JTree tree, TreeNode rootNode) {
		CSSwingUtilities.checkOnEDT();
		TreeState state = new TreeState();
		getSelectedState(tree, rootNode, state);
		return state;
	}

	/**
	 * Unlike the expanded walk, this visits all children whatever their expansion state. It still
	 * stops at keyless nodes.
	 */
	private static void getSelectedState(JTree tree, TreeNode node, TreeState state) {
		final String nodeKey = TreeUtils.getNodeKey(node);
		if (nodeKey != null) {
			TreeNode[] nodePath = getPath(node);
			TreePath path = new TreePath(nodePath);
			if (tree.isPathSelected(path)) {
				state.addSelectedPath(nodePath);
			}
			for (int i = 0, n = node.getChildCount(); i < n; i++) {
				getSelectedState(tree, node.getChildAt(i), state);
			}
		}
	}

	/**
	 * Selects the nodes in the tree that are contained in the given TreeState.
	 * @param tree the tree to select the nodes in
	 * @param rootNode the root-node to start at
	 * @param state the TreeState to lookup
	 */
	public static void restoreState(JTree tree, TreeNode rootNode, TreeState state) {
		CSSwingUtilities.checkOnEDT();
		if (state == null) {
			return;
		}
		restoreStateInternal(tree, rootNode, state);
	}

	/**
	 * Walks the whole subtree, including under keyless nodes. setSelectionPath replaces the
	 * selection, so if several nodes match, only the last one visited stays selected. Because
	 * ancestors of a selected path also match, the deepest match in visiting order tends to win.
	 */
	private static void restoreStateInternal(JTree tree, TreeNode rootNode, TreeState state) {
		final String nodeKey = TreeUtils.getNodeKey(rootNode);
		if (nodeKey != null) {
			TreeNode[] nodePath = getPath(rootNode);
			if (state.isExpanded(nodePath)) {
				tree.expandPath(new TreePath(nodePath));
			}
			if (state.isSelected(nodePath)) {
				tree.setSelectionPath(new TreePath(nodePath));
			}
		}
		// Nodes are expanded parent before child, so expandPath is called on the parent before the
		// child's path is handled.
		for (int i = 0, n = rootNode.getChildCount(); i < n; i++) {
			restoreStateInternal(tree, rootNode.getChildAt(i), state);
		}
	}

	/**
	 * Builds an array of nodes from the root of the tree to the given node.
	 * This is just a duplicate of {@link DefaultMutableTreeNode#getPath()},
	 * since that method would not work if the given node is not mutable.
	 * @param node the node to return the path for
	 * @return the path of this node with the root of the tree first
	 */
	public static TreeNode[] getPath(TreeNode node) {
		// Uses the node's own parent links, not the tree model, so the path always ends at the
		// topmost ancestor even if the JTree has a different root.
		return getPathToRoot(node, 0);
	}

	/**
	 * Returns an array of the nodes on the path from  aNode to the root of
	 * the tree.
	 */
	public static TreeNode[] getPathToRoot(TreeNode aNode, int depth) {
		// Returns null only for a null node at depth 0. Example: a node with one parent and one
		// grandparent recurses to depth 3, allocates an array of 3, then fills index 0 with the
		// grandparent, 1 with the parent and 2 with the node.
		TreeNode[] retNodes;
		// This method recurses, traversing towards the root in order
		// size the array. On the way back, it fills in the nodes,
		// starting from the root and working back to the original node.

		/* Check for null, in case someone passed in a null node, or
				they passed in an element that isn't rooted at root. */
		if (aNode == null) {
			if (depth == 0) {
				return null;
			} else {
				retNodes = new TreeNode[depth];
			}
		} else {
			depth++;
			retNodes = getPathToRoot(aNode.getParent(), depth);
			retNodes[retNodes.length - depth] = aNode;
		}
		return retNodes;
	} // getPathToRoot

} // class TreeUtils
