package com.evtator.client.uisupport.docking.framework;

import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

/**
 * A path to an element in a layout definition XML.<br>
 * Provides also the resp. split panel IDs.
 */
final class DLayoutPath
{
	/** panel-id and node info */
	public static final class DPathEntry
	{
		private AXml node;

		/** node has to be mutable */
		DPathEntry(AXml node)
		{
			this.node = node;
		}

		/**
		 * Returns the panel ID for the layout element.<br>
		 * For a dcomponent-ref: its panel id;<br>
		 * for a box: its id.
		 */
		public int getPanelId()
		{
			if (this.node.getNodeName().equals("dcomponent-ref"))
			{
				return this.node.getAttrInt("panel-id", -1);
			}
			else
			{
				// A box without an id reads as 0, which findPanel treats as the root.
				return this.node.getAttrInt("id", 0);
			}
		}

		/**
		 * @return true if layout node is a box
		 */
		public boolean isBox()
		{
			return DockingUtil.isBox(this.node);
		}

		/**
		 * @return the layout XML element for this path entry
		 */
		public AXml getXml()
		{
			return this.node;
		}


		@Override
		public String toString()
		{
			return this.node.cloneMutableFlat().toString();
		}
	}

	/**
	 * panel-ids and node info, from leaf to root
	 */
	private List<DPathEntry> entries = new ArrayList<>();


	/**
	 * rootNode must be an ancestor of componentRef; otherwise the walk reaches a null parent and
	 * fails.
	 */
	DLayoutPath(AXml componentRef, AXml rootNode)
	{
		if (!("dcomponent-ref".equals(componentRef.getNodeName())))
		{
			throw new IllegalArgumentException("not a component reference: " + componentRef.getNodeName());
		}

		AXml node = componentRef;

		while (true)
		{
			assert node != null;
			// Entries run from leaf to root, so index 0 is always the dcomponent-ref node.
			entries.add(new DPathEntry(node));

			if (node == rootNode)
			{
				break;
			}

			node = node.getParentNode();
		}
	}

	/**
	 * Returns the bottom-up sorted entries.
	 * The first entry will be the leaf, so, for a leaf panel
	 * this will be a component reference: "dcomponent-ref".<br>
	 * The last entry will be the top-level box node, usually a
	 * "dsplitbox" entry. The last node may be also a "dtabbedpane".
	 */
	public List<DPathEntry> getEntriesBottomUp()
	{
		return this.entries;
	}

	public DLayoutPath subPath(DPathEntry entry)
	{
		// The path from the same leaf ends at the given entry, which must lie on this path.
		return new DLayoutPath(this.entries.get(0).node, entry.node);
	}

	public DPathEntry getLeaf()
	{
		return this.entries.get(0);
	}

	/**
	 * @param index			index of entry counted from the leaf to the top-level panel
	 * @return				specified entry; {@code null} if {@code index} is out of range
	 */
	public DPathEntry getEntry(int index)
	{
		// A negative index throws, but an index past the end returns null.
		if (index < 0)
		{
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		if (index >= this.entries.size())
		{
			return null;
		}

		return this.entries.get(index);
	}

	public int getLength()
	{
		return this.entries.size();
	}

	/**
	 * Returns for each path entry, from the top-level panel down to the leaf:
	 * its node name and id; for the leaf also its panel id.
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();

		for (int i = this.entries.size()-1; i >= 0; i--)
		{
			if (buf.length() > 0)
			{
				buf.append("-->");
			}
			DPathEntry entry = this.entries.get(i);
			buf.append(entry.node.getNodeName());
			buf.append("[");
			if (i > 0)
			{
				buf.append("id ").append(entry.getPanelId());
			}
			else
			{
				// Only the leaf prints its id attribute as well as its panel id.
				buf.append("id ").append(entry.node.getAttr("id"));
				buf.append(", panel ").append(entry.getPanelId());
			}
			buf.append("]");
		}

		return buf.toString();
	}
}
