package com.evtator.client.support.application;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.misc.Updater;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of asset selection interface.
 * Contains an array of asset selection nodes, each associated to a single selected asset,
 * plus up to one parent for each node.
 */
public class AssetSelectionImpl implements WritableAssetSelection, Serializable
{
	protected static final Logger logger = Logger.getLogger(AssetSelectionImpl.class.getName());
	
	private ThreadSafeListeners<SelectionListener> listeners = new ThreadSafeListeners<SelectionListener>("SelectionListener");
	/**
	 * Every change builds a fresh container and swaps it in with one volatile write, so readers
	 * see either the old state or the new state and never a mix.
	 */
	private volatile SelectionContainer container;
	private AssetSelectionNode dummyRootNode;
	private boolean eventsEnabled = true;
	
	/**
	 * An inner class that holds the state of the selection.
	 * The selection object serves as a little facade and delegates all read-access
	 * to this container. For change operations, a new container is created and
	 * replaces the old one at the end of the operation.
	 */
	private static final class SelectionContainer
	{
		AssetSelectionNode[] selectedNodes;
		AssetSelectionNode[] rootNodes;
		
		/**
		 * This is an auxiliary field that is present only if requested. The "allNodes" array
		 * of nodes is not necessarily immutable, since nodes link to their parents.
		 */
		AssetSelectionNode[] allNodes = null;
		AssetRef[] selectedAssets;
		boolean isOnline;
		/**
		 * This flag is volatile on its own because setEnabled flips it on the current container in
		 * place instead of replacing the container.
		 */
		volatile boolean enabled = true;
	}
	
	/**
	 * Empty constructor, creates an asset selection with no selected nodes and no roots.
	 */
	public AssetSelectionImpl()
	{
		this.dummyRootNode = new AssetSelectionNode(this);
		this.container = new SelectionContainer();
		this.container.selectedNodes = new AssetSelectionNode[0];
		this.container.rootNodes = new AssetSelectionNode[0];
		if (logger.isLoggable(Level.FINE))
		{
			logger.fine("asset selection created: "+this);
		}
	}
	
	/**
	 * Creates a new asset selection with the specified array of nodes.
	 * @param assetNodes The new (all) nodes of the selection.
	 * @param online If true, this selection is assumed to be "online",
	 * if false "offline".
	 */
	public AssetSelectionImpl(AssetSelectionNode[] assetNodes, boolean online)
	{
		this.dummyRootNode = new AssetSelectionNode(this);
		this.container = new SelectionContainer();
		// Unlike the public overload, this call fires no event, since no listener can be
		// registered yet.
		this.setSelection(assetNodes, online, true);
		if (logger.isLoggable(Level.FINE))
		{
			logger.fine("asset selection created: "+this);
		}
	}
	
	@Override
	public Class<? extends Selection> getSelectionClass()
	{
		return AssetSelection.class;
	}
	
	/**
	 * Disables all selection change events from this selection until
	 * enableEvents is called. Events requested while disabled are dropped.
	 * Primarily for performance, if multiple changes are to be made to
	 * a selection.
	 */
	public void disableEvents()
	{
		this.eventsEnabled = false;
	}
	
	/**
	 * Enable selection change events again after disabling them using disableEvents.
	 * Does not fire any event by itself.
	 */
	public void enableEvents()
	{
		this.eventsEnabled = true;
	}
	
	/**
	 * Sets the selection to the given new set of nodes.
	 * @param assetNodes The new (all) nodes of the selection.
	 * @param online If true, this selection is assumed to be "online",
	 * if false "offline".
	 */
	@Override
	public void setSelection(AssetSelectionNode[] assetNodes, boolean online)
	{
		// The current enabled flag is carried over, so replacing the nodes never re-enables or
		// disables the selection.
		this.setSelection(assetNodes, online, this.container.enabled);
		this.fireSelectionChanged();
	}
	
	/**
	 * Sets the selection to the given assets,
	 * parents are of no interest.
	 * @param assets The assets for the nodes of the selection.
	 */
	public void setSelection(Collection<AssetRef> assets)
	{
		// No event is fired here or in the AssetRef overloads, because they end in
		// setSelection(nodes, online), which fires one itself.
		this.setSelection(assets.toArray(new AssetRef[assets.size()]), null, true);
	}

	/**
	 * Sets the selection to the given assets,
	 * parents are of no interest and the state is set to "online".
	 * @param assets The assets for the nodes of the selection.
	 */
	public void setSelection(AssetRef[] assets)
	{
		this.setSelection(assets, null, true);
	}
	
	/**
	 * Sets the selection to the given assets, with optional (asset) parents.
	 * @param assets The assets for the nodes of the selection.
	 * @param parentAssets The parent (assets) for the nodes of the selection.
	 * If null, nodes have no parents (e.g. the selection is a flat list).
	 * If not null, each node gets the respective parent from the array.
	 * Array sizes must then match, and for elements of the parent array that are
	 * null, the nodes also have no parent.
	 * @param online The initial state of the selection. If true, this selection
	 * is assumed to be "online", if false "offline".
	 */
	@Override
	public void setSelection(AssetRef[] assets, AssetRef[] parentAssets, boolean online)
	{
		if (assets == null || assets.length == 0)
		{
			this.clear(online);
		}
		else
		{
			int n = assets.length;
			AssetSelectionNode[] nodes = new AssetSelectionNode[n];
			// A null or empty parent array gives a flat selection. Any other length must match the
			// asset count exactly.
			if (parentAssets != null && parentAssets.length > 0)
			{
				if (n != parentAssets.length)
				{
					throw new IllegalArgumentException("assets and parent assets arrays not equal in length: "+n+" != "+parentAssets.length);
				}
				for (int i = 0; i < n; i++)
				{
					AssetSelectionNode parentNode = null;
					if (parentAssets[i] != null)
					{
						// Each parent becomes its own unselected node, even when two assets share
						// a parent. Equal parents are therefore not merged into one root.
						parentNode = new AssetSelectionNode(parentAssets[i], null, false);
					}
					nodes[i] = new AssetSelectionNode(assets[i], parentNode, true);
				}
			}
			else
			{
				for (int i = 0; i < n; i++)
				{
					nodes[i] = new AssetSelectionNode(assets[i]);
				}
			}
			this.setSelection(nodes, online);
		}
	}

	/**
	 * Sets the selection to the given array of asset nodes.
	 * Since all nodes themselves already contain their position within
	 * the tree-structure, the rootNodes of the selection (i.e. the nodes
	 * with no parent) are calculated from the given nodes.
	 * @param assetNodes The selected nodes.
	 * @param online True if the selection is "online"
	 * @param enabled The enabled state of the new selection.
	 */
	private void setSelection(AssetSelectionNode[] assetNodes, boolean online, boolean enabled)
	{
		// The new state is built completely before it is published at the end, so a failed check
		// leaves the old selection in place.
		SelectionContainer newContainer = new SelectionContainer();
		newContainer.selectedAssets = null;		// lazy init
		newContainer.allNodes = null;			// lazy init
		
		if (assetNodes == null || assetNodes.length == 0)
		{
			newContainer.selectedNodes = new AssetSelectionNode[0];
			newContainer.rootNodes = new AssetSelectionNode[0];
		}
		else
		{
			List<AssetSelectionNode> rootList = new ArrayList<AssetSelectionNode>(assetNodes.length);
			newContainer.selectedNodes = new AssetSelectionNode[assetNodes.length];
			for (int i = 0; i < assetNodes.length; i++)
			{
				AssetSelectionNode node = assetNodes[i];
				// Only selected nodes may be passed in, because ancestors are found through
				// getParent and are not listed themselves.
				if (!node.isSelected())
				{
					throw new IllegalArgumentException("asset node is not marked as selected: "+node);
				}
				newContainer.selectedNodes[i] = node;
				// Nodes that already belong to a selection are not claimed again, because
				// setAssetSelection throws once a selection is set.
				if (node.getAssetSelection() == null)
				{
					setSelectionInNodePath(node);
				}
				AssetSelectionNode rootNode = node.getRootNode();
				// Roots are compared by reference, so a root that several nodes share is listed
				// once. The list.contains lookup makes this quadratic in the node count.
				if (!rootList.contains(rootNode))
				{
					rootList.add(rootNode);
				}
			}
			newContainer.rootNodes = rootList.toArray(new AssetSelectionNode[rootList.size()]);
		}
		newContainer.enabled = enabled;
		newContainer.isOnline = online;
		this.container = newContainer;
		if (logger.isLoggable(Level.FINE))
		{
			logger.fine("asset selection changed: "+this);
		}
	}
	/**
	 * Sets the state of this selection to match another, even different AssetSelectionImpl.
	 * @param selection The asset selection whose state is to be copied.
	 */
	@Override
	public void setSelection(AssetSelection selection)
	{
		// Only AssetSelectionImpl is supported; any other AssetSelection fails here with
		// ClassCastException.
		AssetSelectionImpl assetSelection = (AssetSelectionImpl)selection;
		AssetSelectionNode[] allNodes = assetSelection.getAllNodes();
		AssetSelectionNode[] clonedNodes = new AssetSelectionNode[allNodes.length];
		AssetSelectionNode[] clonedSelectedNodes = new AssetSelectionNode[assetSelection.getSelectedNodes().length];
		Map<Integer, AssetSelectionNode> nodeMap = new HashMap<Integer, AssetSelectionNode>();
		int index = 0;
		
		for (int i = 0; i < allNodes.length; i++)
		{
			// Copies keep their ids and parent ids, so the parent links can be restored by id. The
			// copies also have no owning selection, so this selection can claim them.
			AssetSelectionNode node = allNodes[i].getCopy();
			clonedNodes[i] = node;
			if (node.isSelected())
			{
				// The source's selectedNodes length sizes this array. If the copies carry a
				// different number of selected flags, the array either runs out of room or keeps
				// null slots.
				clonedSelectedNodes[index++] = node;
			}
			nodeMap.put(Integer.valueOf(node.getId()), node);
		}
		for (int i = 0; i < clonedNodes.length; i++)
		{
			AssetSelectionNode node = clonedNodes[i];
			// A negative parent id means a root. Every other parent id must belong to a node in
			// the copied set.
			if (node.getParentId() >= 0)
			{
				AssetSelectionNode parentNode = nodeMap.get(Integer.valueOf(node.getParentId()));
				if (parentNode == null)
				{
					throw new IllegalStateException("parent node with id "+node.getParentId()+" not found");
				}
				node.setParent(parentNode);
			}
		}
		
		this.setSelection(clonedSelectedNodes, selection.isOnline());
	}
	
	/**
	 * Called for each node that is added/set in this selection.
	 * This method sets the assetSelection of this node and its
	 * parents, stopping at the first parent that already has a selection
	 * or after the root node.
	 * @param node The node to be added to this selection.
	 */
	private void setSelectionInNodePath(AssetSelectionNode node)
	{
		do
		{
			node.setAssetSelection(this);
			node = node.getParent();
		}
		while (node != null && node.getAssetSelection() == null);
	}
	
	/**
	 * Returns all root nodes of this selection, that is, 
	 * all nodes on the first level of the tree.
	 * @return All root nodes.
	 */
	@Override
	public AssetSelectionNode[] getRootNodes()
	{
		return this.container.rootNodes;
	}
	/**
	 * Returns the selected nodes (which is actually sufficient, including 
	 * leafs and non-leafs).
	 * @see AssetSelection#getAllNodes()
	 */
	@Override
	public AssetSelectionNode[] getSelectedNodes()
	{
		return this.container.selectedNodes;
	}
	/**
	 * Returns if this selection is empty.
	 * @return True if the selection is empty, false if not.
	 */
	@Override
	public boolean isEmpty()
	{
		// This query, like isEnabled and isOnline, writes one INFO record to the application's
		// enabled-state logger on every call.
		Logger uiActionEnabledStateLogger = AbstractApplication.getInstance().getEnabledStateLogger();
		uiActionEnabledStateLogger.info("AssetSelection.isEmpty: " + (this.container.selectedNodes.length == 0));
		return this.container.selectedNodes.length == 0;
	}
	
	/**
	 * Returns the size (number of assets/nodes) of this selection.
	 * @return The size.
	 */
	@Override
	public int size()
	{
		return this.container.selectedNodes.length;
	}
	
	/**
	 * Returns the enabled state of the selection.
	 * If a selection is disabled, it is not necessarily empty,
	 * it may or may not contain a non-zero number of assets.
	 * @return The current state of the selection.
	 * True for "enabled".
	 */
	@Override
	public boolean isEnabled()
	{
		Logger uiActionEnabledStateLogger = AbstractApplication.getInstance().getEnabledStateLogger();
		uiActionEnabledStateLogger.info("AssetSelection.isEnabled: " + this.container.enabled);
		return this.container.enabled;
	}
	
	/**
	 * Set the enabled state of this selection.
	 * @param enabled The new state.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		if (this.container.enabled == enabled)
		{
			return;
		}
		this.container.enabled = enabled;
		this.fireSelectionChanged();
	}
	
	@Override
	public String toString()
	{
		return Arrays.toString(this.container.selectedNodes);
	}
	
	/**
	 * Clears the selection and sets the online state.
	 * @param isOnline The new state.
	 */
	@Override
	public void clear(boolean isOnline)
	{
		this.setSelection(null, isOnline);
	}

	/**
	 * Clears the selection and sets the "online" state of this selection
	 * to false.
	 */
	@Override
	public void clear()
	{
		this.setSelection(null, false);
	}
	/**
	 * Returns if this selection is "online".
	 */
	@Override
	public boolean isOnline()
	{
		Logger uiActionEnabledStateLogger = AbstractApplication.getInstance().getEnabledStateLogger();
		uiActionEnabledStateLogger.info("AssetSelection.isOnline: " + this.container.isOnline);
		return this.container.isOnline;
	}
	/**
	 * Returns the assets associated to the nodes of this selection.
	 */
	@Override
	public AssetRef[] getAssets()
	{
		// The cache lives on the container, so a replaced selection starts with an empty cache.
		// Two threads may both compute it, but they get the same result.
		AssetRef[] selectedAssets = this.container.selectedAssets;
		if(selectedAssets == null)
		{
			AssetSelectionNode[] selectedNodes = this.container.selectedNodes;
			selectedAssets = new AssetRef[selectedNodes.length];
			for (int i = 0; i < selectedAssets.length; i++)
			{
				selectedAssets[i] = selectedNodes[i].getInfo();
			}
			// Duplicate asset refs are removed, so the result can be shorter than size() and does
			// not line up index by index with getSelectedNodes.
			selectedAssets = AssetUtil.getUniqueAssetRefs(selectedAssets);
			this.container.selectedAssets = selectedAssets;
		}
		return selectedAssets;
	}
	@Override
	public Iterable<AssetRef> getSelectedItems()
	{
		return Arrays.asList(getAssets());
	}
	/**
	 * Returns the (asset) parents of the selected nodes.
	 * @return Parent assets for each node in the same order as the
	 * result of getSelectedNodes. Null elements are possible.
	 */
	@Override
	public AssetRef[] getParentAssets()
	{
		// This is computed on every call, without a cache, and keeps one slot per selected node,
		// null where a node has no parent.
		AssetSelectionNode[] selectedNodes = this.container.selectedNodes;
		AssetRef[] parentAssets = new AssetRef[selectedNodes.length];
		for (int i = 0; i < selectedNodes.length; i++)
		{
			AssetSelectionNode parent = selectedNodes[i].getParent();
			if (parent != null)
			{
				parentAssets[i] = parent.getInfo();
			}
		}
		return parentAssets;
	}
	/**
	 * Returns ALL asset node of this tree selection,
	 * including those which are not explicitly marked as
	 * selected (but on the path to them) and including root nodes.
	 * 
	 * @return All nodes, except the dummy root node: first the selected
	 * nodes, then their ancestors.
	 */
	@Override
	public AssetSelectionNode[] getAllNodes()
	{
		// The container is read once, so the cached array is stored on the same state it was built
		// from, even if a change runs at the same time.
		SelectionContainer container = getContainer();
		if (container.allNodes != null)
		{
			return container.allNodes;
		}
		AssetSelectionNode[] selectedNodes = container.selectedNodes;
		List<AssetSelectionNode> result = new ArrayList<AssetSelectionNode>(selectedNodes.length + 20);
		for (int i = 0; i < selectedNodes.length; i++)
		{
			result.add(selectedNodes[i]);
		}
		for (int i = 0; i < selectedNodes.length; i++)
		{
			AssetSelectionNode parent = selectedNodes[i].getParent();
			// A parent that is already present stops the walk, because everything above it was
			// added when it was added.
			if (parent != null && !result.contains(parent))
			{
				addAllNodes(parent, result);
			}
		}
		container.allNodes = result.toArray(new AssetSelectionNode[result.size()]);
		return container.allNodes;
	}
	
	/**
	 * Auxiliary method that recursively adds the given node and all nodes above it to the list.
	 * @param node The start node.
	 * @param result The list the nodes are added to.
	 */
	private void addAllNodes(AssetSelectionNode node, List<AssetSelectionNode> result)
	{
		result.add(node);
		// The recursion ends at the first ancestor already in the list. The contains check makes
		// each step linear in the list size.
		AssetSelectionNode parent = node.getParent();
		if (parent != null && !result.contains(parent))
		{
			addAllNodes(parent, result);
		}
	}
	
	/**
	 * Static auxiliary method that gets all the children of the given
	 * node in the given node array.
	 * @param node A node, which may or may not be in the array.
	 * @param allNodes Any array of nodes, including nodes that are or
	 * are not (or both) children of the given node.
	 * @return List with all nodes in the array that have the given node
	 * as their parent.
	 */
	private static List<AssetSelectionNode> getChildNodes(AssetSelectionNode node, AssetSelectionNode[] allNodes)
	{
		// Matching is by parent reference, not by parent id.
		List<AssetSelectionNode> children = new ArrayList<AssetSelectionNode>();
		for (int i = 0; i < allNodes.length; i++)
		{
			AssetSelectionNode childNode = allNodes[i];
			if (childNode.getParent() == node)
			{
				children.add(childNode);
			}
		}
		return children;
				
	}
	
	/**
	 * Returns an XML dump of this asset selection. 
	 * @return The "asset-selection" element with the node tree.
	 */
	@Override
	public AXml toXmlTree()
	{
		int rootCount = 0;
		AssetSelectionNode dummyRoot = this.getRootNode();
		AXml rootXml = AXml.createElement("asset-selection");
		rootXml.put("@n-selected-assets", this.container.selectedNodes.length);
		// The dummy root's children are the container's root nodes, so rootCount equals the number
		// of roots.
		for(AssetSelectionNode child : dummyRoot.getChildren())
		{
			rootXml.appendChild(this.toXmlTree(child));
			rootCount++;
		}
		rootXml.put("@n-root-assets", rootCount);
		return rootXml;
	}
	
	/**
	 * Returns the current selection container of this selection.
	 * All methods that rely on the "live" content of this selection
	 * for more than a single immediate lines of code or are not
	 * implemented entirely with already locally retrieved state
	 * must use this method to get access to a consistent state of the selection.
	 * Then, they may use the containers values even while the live selection changed 
	 * in the meantime.
	 */
	private SelectionContainer getContainer()
	{
		return this.container;
	}
	
	private AXml toXmlTree(AssetSelectionNode node)
	{
		AXml nodeXml = AXml.createElement("node");
		nodeXml.put("@asset", node.getInfo().toString());
		nodeXml.put("@selected", node.isSelected());
		nodeXml.put("@id", node.getId());
		// A root node writes -1 as its parent id.
		nodeXml.put("@parent-id", node.getParentId());
		for(AssetSelectionNode child : node.getChildren())
		{
			nodeXml.appendChild(this.toXmlTree(child));
		}
		return nodeXml;
	}
	
	/**
	 * Implements custom serialization for this class.
	 * It writes the number of root nodes, then all nodes and their info,
	 * but no structure information, plus an end-marker.
	 */
	private synchronized void writeObject(ObjectOutputStream s)
		throws IOException
	{
		SelectionContainer container = this.getContainer();
		// Every node, including unselected ancestors, is written flat. The reader rebuilds the
		// tree from the id and parentId that each node serializes.
		AssetSelectionNode[] allNodes = this.getAllNodes();
		int n = allNodes.length;
		
		s.writeInt(container.rootNodes.length);
		for (int i = 0; i < n; i++)
		{
			s.writeObject(allNodes[i]);
		}
		// The null entry marks the end of the node list for readObject.
		s.writeObject(null);
		// write "online" and "enabled" state
		s.writeBoolean(container.isOnline);
		s.writeBoolean(container.enabled);
	}
	
	/**
	 * Implements custom serialization for this class.
	 * It reads in the nodes list as written by writeObject(),
	 * and rebuilds the actual tree structure on each node.
	 */
	private synchronized void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException
	{
		// Listeners and the dummy root are not read from the stream. Each deserialized selection
		// starts with no listeners and gets its own dummy root.
		this.listeners = new ThreadSafeListeners<SelectionListener>("SelectionListener");
		this.dummyRootNode = new AssetSelectionNode(this);
		this.eventsEnabled = true;
		this.delayedUpdater = createDelayedUpdater();
		Integer intId;
		Map<Integer, AssetSelectionNode> nodeMap = new HashMap<Integer, AssetSelectionNode>();
		AssetSelectionNode node;
		int nSelected = 0;
		// The root count written by writeObject sizes the root array. If more nodes than that have
		// parent id -1, the index goes out of bounds.
		int nRootNodes = s.readInt();
		while (true)
		{
			// read until end-marker
			node = (AssetSelectionNode) s.readObject();
			if (node == null)
			{
				break;
			}
			// create a map from ID->node
			intId = Integer.valueOf(node.getId());
			nodeMap.put(intId, node);
			if (node.isSelected())
			{
				nSelected++;	// we need this count for the selected nodes array
			}
		}
		SelectionContainer newContainer = new SelectionContainer();
		newContainer.rootNodes = new AssetSelectionNode[nRootNodes];
		int selectedNodesIndex = 0;
		int rootNodesIndex = 0;
		// re-build the actual tree structure
		newContainer.selectedNodes = new AssetSelectionNode[nSelected];
		AssetSelectionNode parentNode;
		// The nodes come back in HashMap order, so the order of the selected nodes and the roots
		// can differ from the order that was written.
		Iterator<AssetSelectionNode> iter = nodeMap.values().iterator();
		while (iter.hasNext())
		{
			node = iter.next();
			if (node.isSelected())
			{
				newContainer.selectedNodes[selectedNodesIndex++] = node;
			}
			if (node.getParentId() == -1)
			{
				newContainer.rootNodes[rootNodesIndex++] = node;
			}
			else
			{
				// get references from IDs
				parentNode = nodeMap.get(Integer.valueOf(node.getParentId()));
				if (parentNode == null)
				{
					throw new IllegalStateException("parent node with id "+node.getParentId()+" not found");
				}
				node.setParent(parentNode);
			}
		}
		newContainer.isOnline = s.readBoolean();
	
		newContainer.enabled = s.readBoolean();
		
		// This check, and the root check below, throw NullPointerException, not an
		// IllegalStateException.
		if (selectedNodesIndex != nSelected)
		{
			throw new NullPointerException("not enough selected nodes: "+selectedNodesIndex+" != "+nSelected);
		}
		if (rootNodesIndex != nRootNodes)
		{
			throw new NullPointerException("not enough root nodes: "+rootNodesIndex+" != "+nRootNodes);
		}
		this.container = newContainer;
	}
	
	/**
	 * Returns the "dummy" root node that is new for each AssetSelectionImpl
	 * object and that only serves as parent for all real root nodes to
	 * make them available as children to TreeModel.
	 */
	@Override
	public AssetSelectionNode getRootNode()
	{
		return this.dummyRootNode;
	}
	
	/**
	 * Auxiliary method that calculates the child nodes array for each node.
	 * @param parent The node whose children are requested; for the dummy root
	 * node, the root nodes are returned.
	 */
	AssetSelectionNode[] getChildNodes(AssetSelectionNode parent)
	{
		// The dummy root is compared by identity. It is never in allNodes, so its children are the
		// stored roots.
		if (parent == this.dummyRootNode)
		{
			return this.getRootNodes();
		}
		// Each call scans every node, so asking for the children of k nodes costs k times the node
		// count.
		List<AssetSelectionNode> children = getChildNodes(parent, this.getAllNodes());
		return children.toArray(new AssetSelectionNode[children.size()]);
	}

	/**
	 * Requests a delayed selection changed event to all registered listeners,
	 * unless events are disabled.
	 */
	@Override
	public void fireSelectionChanged()
	{
		if (this.eventsEnabled)
		{
			// The Updater is given 250 and a runnable, so a change here does not reach listeners
			// at once but through the updater.
			this.delayedUpdater.updateLater();
		}
	}
	
	/**
	 * The delay is 250. Several changes made before the updater runs are expected to end in one
	 * call to the listeners.
	 */
	private Updater delayedUpdater = createDelayedUpdater();

	private Updater createDelayedUpdater()
	{
		return new Updater(250, new Runnable() {
			@Override
			public void run()
			{
				fireSelectionChangedImpl();
			} });
	}

	/**
	 * Fires a selection changed event to all registered listeners without delay.
	 * This routine is the target of the delayedUpdater Updater,
	 * whereas the fireSelectionChanged() wrapper does the "later" part.
	 */
	public void fireSelectionChangedImpl()
	{
		Iterator<SelectionListener> iter = this.listeners.iterator();
		while (iter.hasNext())
		{
			iter.next().selectionChanged(this);
		}
	}

	/**
	 * Adds a new listener for this selection.
	 */
	@Override
	public void addSelectionListener(SelectionListener listener)
	{
		logger.finer("addSelectionListener: "+listener.getClass().getName()+" ("+listener.hashCode()+")");
		this.listeners.addListener(listener);
	}
	/**
	 * Removes a listener from this selection.
	 */
	@Override
	public void removeSelectionListener(SelectionListener listener)
	{
		logger.finer("removeSelectionListener: "+listener.getClass().getName()+" ("+listener.hashCode()+")");
		this.listeners.removeListener(listener);
	}
}
