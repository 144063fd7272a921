package com.evtator.client.support.application;

import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.TreeNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Class that represents a single node in an AssetSelection tree.
 * Note that this class is very light-weight, its just a wrapper around
 * a single asset ref, plus a link to its parent.
 * The "tree" is implied by the linked structure.
 */
public class AssetSelectionNode implements Serializable, TreeNode<AssetRef>
{
	/**
	 * The counter is static and not synchronized, so building nodes on several threads can give
	 * two nodes the same id. Ids are only unique within one JVM run.
	 */
	private static int nextId = 1;
	
	private AssetSelectionImpl selection;		// for children
	/**
	 * Ids link children to parents through parentId in serialization and copying, so every node in
	 * one selection needs a distinct id.
	 */
	private int id = nextId++;
	/**
	 * A parent id of -1 marks a root. Both readers rely on this value.
	 */
	private int parentId = -1;
	private AssetRef asset;
	private AssetSelectionNode parent;
	private boolean isSelected;
	private PropertySet properties;

	/**
	 * Creates an asset selection node.
	 * Only to be used for root-node.
	 */
	AssetSelectionNode(AssetSelectionImpl selection)
	{
		// Only the dummy root is built with its owner already set. Every other node gets its owner
		// later, and only once.
		this.selection = selection;
	}
	
	/**
	 * Creates an asset selection node.
	 * Additional attributes can be set by setters.
	 * @param asset The asset to set as user object of this node.
	 * Must not be null.
	 */
	public AssetSelectionNode(AssetRef asset)
	{
		this(asset, null, true);
	}
	
	/**
	 * Creates an asset selection node.
	 * @param asset The asset to set as user object of this node.
	 * Must not be null.
	 * @param parent The parent node, or null
	 * @param isSelected The selected state of this node
	 */
	public AssetSelectionNode(AssetRef asset, AssetSelectionNode parent, boolean isSelected)
	{
		if (asset == null)
		{
			throw new IllegalArgumentException("No asset reference given for AssetSelectionNode");
		}
		this.asset = asset;
		this.isSelected = isSelected;
		this.parent = parent;
		if (parent != null)
		{
			// Reading parent.id here locks in the parent's id, which the serialized form needs to
			// relink the node.
			this.parentId = parent.id;
		}
	}
	
	void setAssetSelection(AssetSelectionImpl selection)
	{
		// A node belongs to one selection for good. Adding it to a second selection throws, so
		// copy it with getCopy first.
		if (this.selection != null)
		{
			throw new IllegalStateException("selection is already set for node");
		}
		this.selection = selection;
	}
	
	public AssetSelection getAssetSelection()
	{
		return this.selection;
	}
	
	/**
	 * Returns the ID of this asset selection node.
	 * Intended only to re-structure Asset Selection
	 * after loading. Do not change anything.
	 */
	int getId()
	{
		return this.id;
	}
	
	/**
	 * Returns the parent ID of this asset selection node.
	 * Intended only to re-structure Asset Selection
	 * after loading. Do not change anything.
	 */
	int getParentId()
	{
		return this.parentId;
	}
	
	/**
	 * Returns the selected state of this node.
	 * Only nodes that were explicitly selected by the user have this
	 * attribute set to true.
	 * Implied nodes like (asset) parents have it set to false by default.
	 * @return True if the user selected this node, false if not.
	 */
	public boolean isSelected()
	{
		return this.isSelected;
	}
	
	/**
	 * Sets the selected state of this node.
	 * @param selected True if this node is marked as selected by the user, else false.
	 */
	public void setSelected(boolean selected)
	{
		this.isSelected = selected;
	}
	
	/**
	 * Returns the asset ref directly associated to this node.
	 * @return The asset ref of this node.
	 */
	public AssetRef getAsset()
	{
		return this.asset;
	}
	
	@Override
	public int nodeDepth()
	{
		// one level deeper than the parent
		if (this.parent == null)
		{
			return 0;
		}else
		{
			return 1 + this.parent.nodeDepth();
		}
	}
	
	@Override
	public void setInfo(AssetRef info)
	{
		this.asset = info;
	}
	
	@Override
	public AssetRef getInfo()
	{
		return this.asset;
	}
	
	/**
	 * Returns the ID of the asset directly associated with this node.
	 * @return Id of the directly associated asset.
	 */
	public long getAssetID()
	{
		return this.asset.getAsset().getId();
	}
	
	/**
	 * Returns the reference to the <i>parent</i> asset associated with
	 * this node.
	 * @return The reference to the directly associated parent asset, or null if no parent.
	 */
	public AssetRef getParentAsset()
	{
		return this.parent != null ? this.parent.getAsset() : null;
	}
	
	/**
	 * Returns the ID of the parent asset associated with this node.
	 * @return The Id of the directly associated parent asset, or -1 if no parent.
	 */
	public long getParentAssetID()
	{
		return this.parent != null ? this.parent.getAssetID() : -1;
	}
	
	/**
	 * Returns the parent node of this node, if given.
	 * @return The node of the directly associated parent asset.
	 */
	@Override
	public AssetSelectionNode getParent()
	{
		return this.parent;
	}
	
	public void setParent(AssetSelectionNode parent)
	{
		this.parent = parent;
		// A null parent throws NullPointerException here, so a node cannot be detached back into a
		// root through this method.
		this.parentId = parent.id;
	}
	
	/**
	 * Returns the level of this tree node.
	 * @return The level of this node; e.g., root nodes (= visible top-level) have level 0,
	 * their children level 1, etc.
	 */
	public int getLevel()
	{
		int level = 0;
		for (AssetSelectionNode node = this.parent; node != null; node = node.parent)
		{
			level++;
		}
		return level;
	}
	
	/**
	 * Returns true if this node has no parent.
	 */
	public boolean isRoot()
	{
		return this.parent == null;
	}
	
	/**
	 * Gets a debug string of the internal state of this node.
	 * @return Debug string.
	 */
	public String toDebugString()
	{
		String s = "asset="+this.asset+", id="+this.id+", parentID="+this.parentId+", selected="+this.isSelected+", parent=";
		if (this.parent != null)
		{
			s += this.parent.getInfo();
		}
		else
		{
			s += "null";
		}
		if (this.selection != null)
		{
			s += ", selection=#"+this.selection.hashCode();
		}
		else
		{
			s += ", selection=null";
		}
		return s;
	}
	
	@Override
	public String toString()
	{
		return this.asset.toString();
	}

	/**
	 * Implements custom serialization of this node.
	 * Does not include a join to parents, only outputs
	 * the IDs and the related asset.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException
	{
		s.writeInt(this.id);
		s.writeInt(this.parentId);
		s.writeObject(this.asset);
		s.writeBoolean(this.isSelected);
	}
	
	/**
	 * Implements custom serialization of this node.
	 * Does only read back in the data output.
	 * Selection and parents must be resolved externally.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		this.id = s.readInt();
		this.parentId = s.readInt();
		this.asset = (AssetRef) s.readObject();
		this.isSelected = s.readBoolean();
		// Only ids come back from the stream. The owner stays null until setSelectionInNodePath
		// runs, and the parent stays null until the owning reader calls setParent.
		this.parent = null;		// need to link this together afterwards!
	}

	/*
	 * Returns a copy of this node, a.k.a. clone.
	 * Does copy all data (id etc.), without setting parent!
	 * The original node is not affected.
	 */
	AssetSelectionNode getCopy()
	{
		// The copy is built without an owner, so a different selection can claim it. The property
		// set is not copied.
		AssetSelectionNode copy = new AssetSelectionNode(this.asset, null, this.isSelected);
		// The copy reuses the original's id, so the original and the copy share one id. Do not put
		// both into the same id map.
		copy.id = this.id;
		copy.parentId = this.parentId;
		return copy;
	}
	
	public AssetSelectionNode getRootNode()
	{
		AssetSelectionNode node = this;
		while (node.getParent() != null)
		{
			node = node.getParent();
		}
		return node;
	}
	
	@Override
	public PropertySet getPropertySet()
	{
		if (this.properties == null)
		{
			this.properties = new PropertySet();
		}
		return this.properties;
	}

	@Override
	public TreeNode<AssetRef> getChild(int index)
	{
		// A node with no owner reports no children, and any child index throws.
		if (this.selection == null)
		{
			throw new IndexOutOfBoundsException();
		}
		return this.selection.getChildNodes(this)[index];
	}

	@Override
	public int getChildCount()
	{
		if (this.selection == null)
		{
			return 0;
		}
		return this.selection.getChildNodes(this).length;
	}

	@Override
	public boolean isLeaf()
	{
		if (this.selection == null)
		{
			return true;
		}
		return getChildCount() == 0;
	}

	@Override
	public int getIndex(TreeNode<AssetRef> child)
	{
		// Unlike the other child methods, this one does not check for a missing owner, so a node
		// without one throws NullPointerException.
		TreeNode<AssetRef>[] childNodes = this.selection.getChildNodes(this);
		for (int i = 0; i < childNodes.length; i++)
		{
			if (childNodes[i] == child)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public List<AssetSelectionNode> getChildren()
	{
		if (this.selection == null)
		{
			return Collections.emptyList();
		}
		return Arrays.asList(this.selection.getChildNodes(this));
	}
	
	@Override
	public AssetSelectionNode[] getPath()
	{
		// The depth counts the real parents only, so the dummy root never appears in the path. For
		// a node two levels below a root, the path is [root, child, node].
		AssetSelectionNode[] result = new AssetSelectionNode[nodeDepth() + 1];
		int i = result.length - 1;
		for (AssetSelectionNode currentNode = this; currentNode != null; currentNode = currentNode.getParent())
		{
			result[i] = currentNode;
			i--;
		}
		return result;
	}

	@Override
	public Iterable<AssetSelectionNode> getPathIt()
	{
		int depth = nodeDepth() + 1;
		
		AssetSelectionNode[] resultArr = new AssetSelectionNode[depth];
		int i = depth - 1;
		for (AssetSelectionNode currentNode = this; currentNode != null; currentNode = currentNode.getParent())
		{
			resultArr[i] = currentNode;
			i--;
		}
		return Arrays.asList(resultArr);
	}
}
