package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.docking.DLayout;
import com.evtator.support.xml.AXml;

import java.util.Set;

/**
 * Default implementation of {@link DLayout}.
 */
final class DLayoutImpl implements DLayout
{
	/** Internal format equals external DLayout XML format. */
	private final AXml layoutXml;


	/**
	 * Ensures that each component (dcomponent) and even each
	 * box (dsplitbox, dbox) of the layout has a non-empty and
	 * in fact unique id.
	 * Works on a deep copy of the given layout.
	 */
	public DLayoutImpl(AXml layoutXml)
	{
		// The caller's XML is never changed; all id assignment works on this deep copy.
		this.layoutXml = layoutXml = layoutXml.cloneMutableDeep();

		// make sure of unique IDs

		Ref<Integer> lastPanelId = new Ref<>(0);
		Set<Integer> usedPanelIds = new ListSet();
		// All existing ids are collected before any are assigned, so new ids never collide with
		// ids that appear later in the tree.
		getUsedPanelIds(layoutXml, usedPanelIds);

		createPanelIds(layoutXml, lastPanelId, usedPanelIds);
	}

	/**
	 * Fills {@code result} with the used panel ids of the specified node and all its
	 * child nodes.
	 */
	private void getUsedPanelIds(AXml node, Set<Integer> result)
	{
		// dcomponent-ref nodes use panel-id instead of id and are treated as leaves.
		if ("dcomponent-ref".equals(node.getNodeName()))
		{
			// panel-id
			int panelId = node.getAttrInt("panel-id", -1);
			// Zero and negative values count as missing and are not reserved.
			if (panelId > 0)
			{
				result.add(panelId);
			}
		}
		else
		{
			// id
			int panelId = node.getAttrInt("id", -1);
			if (panelId > 0)
			{
				result.add(panelId);
			}
			for(AXml child : node.findAll())
			{
				getUsedPanelIds(child, result);
			}
		}
	}

	private void createPanelIds(AXml node, Ref<Integer> lastPanelId, Set<Integer> usedPanelIds)
	{
		if ("dcomponent-ref".equals(node.getNodeName()))
		{
			// panel-id

			int panelId = node.getAttrInt("panel-id", -1);

			if (panelId <= 0)
			{
				// no panel-id yet, so assign new id

				String parentName = node.getParentNode().getNodeName();

				// A dtabbedpane's own id is set before its children are visited, so the assertion
				// holds when the tree is walked parent first.
				if ("dtabbedpane".equals(parentName))
				{
					// let all components in one dtabbedpane have the same id
					panelId = node.getParentNode().getAttrInt("id", -1);
					assert panelId > 0;
				}
				else
				{
					createNextPanelId(lastPanelId, usedPanelIds);
					panelId = lastPanelId.get();
				}
				node.setAttr("panel-id", panelId);
			}
		}
		else
		{
			// id

			if (node.getParentNode() != null)
			{
				// this is not the root box
				int panelId = node.getAttrInt("id", -1);

				if (panelId <= 0)
				{
					// no id yet, so assign new one
					createNextPanelId(lastPanelId, usedPanelIds);
					node.setAttr("id", lastPanelId.get());
				}
			}
			for (AXml child : node.findAll())
			{
				createPanelIds(child, lastPanelId, usedPanelIds);
			}
		}
	}

	/**
	 * Skips reserved ids. Example: with last 2 and used {3,4}, the next id is 5.
	 */
	private void createNextPanelId(Ref<Integer> lastPanelId, Set<Integer> usedPanelIds)
	{
		int next = lastPanelId.get();
		do
		{
			next++;
		}
		while(usedPanelIds.contains(next));

		lastPanelId.set(next);
	}


	@Override
	public AXml toXml()
	{
		return this.layoutXml;
	}

	/**
	 * Returns the version number at layout XML top-level.
	 */
	@Override
	public int getVersionNumber()
	{
		// A layout with no version-number attribute counts as version 1.
		return this.layoutXml.getAttrInt("version-number", 1);
	}

	/**
	 * Searches for the component with given reference name (e.g. "biw-assets-list").
	 *
	 * @return null if not found
	 */
	public DLayoutPath getPathToComponentByRef(String refName)
	{
		AXml componentNd = findComponentByRef(refName, layoutXml);
		if (componentNd == null)
		{
			return null;
		}

		return new DLayoutPath(componentNd, this.layoutXml);
	}

	private static AXml findComponentByRef(String refName, AXml node)
	{
		if ("dcomponent-ref".equals(node.getNodeName()))
		{
			// The first match in document order wins; refName must not be null.
			if (refName.equals(node.getAttr("ref")))
			{
				return node;
			}
		}
		else
		{
			for (AXml child : node.findAll())
			{
				AXml result = findComponentByRef(refName, child);
				if (result != null)
				{
					return result;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the xml node of the layout panel with given id.
	 * In fact, the id may be of a splitbox or of a componentRef node.
	 *
	 * @return The {@code panelId} will also be checked for <i>componentRef</i> nodes (panel ids).
	 *         If zero then the root element will be returned.
	 */
	public AXml findPanel(int panelId)
	{
		// panelId 0: the docking layout does not use an id=0, but
		// the "flow" does use id=0, so as a convenience we return
		// the root element if panelId=0

		if (panelId == 0)
		{
			return this.layoutXml;
		}

		return findPanel(panelId, this.layoutXml);
	}

	/**
	 * @return The {@code panelId} will also be checked for <i>componentRef</i> nodes (panel ids).
	 */
	private static AXml findPanel(int panelId, AXml node)
	{
		int testpanelId;
		if ("dcomponent-ref".equals(node.getNodeName()))
		{
			testpanelId = node.getAttrInt("panel-id", -1);
		}
		else
		{
			testpanelId = node.getAttrInt("id", -1);
		}
		// A node with no id attribute reads as -1, so a search for -1 can match it.
		if (testpanelId == panelId)
		{
			return node;
		}

		for (AXml child : node.findAll())
		{
			AXml result = findPanel(panelId, child);
			if (result != null)
			{
				return result;
			}
		}

		return null;
	}

	/**
	 * @return A new {@code DLayout} without the hidden components.
	 *         This usually changes the layout of the remaining components.
	 */
	public DLayoutImpl removeHiddenComponents()
	{
		AXml newLayoutXml = layoutXml.cloneMutableDeep();

		// The root itself is never removed or replaced, even when it ends up empty or with one
		// child.
		for (AXml child : newLayoutXml.findAll())
		{
			removeHiddenComponents(child);
		}

		return new DLayoutImpl(newLayoutXml);
	}

	private void removeHiddenComponents(AXml node)
	{
		if ("dcomponent-ref".equals(node.getNodeName()))
		{
			if (node.getAttrBoolean("hidden", false))
			{
				node.remove();
			}
		}
		else
		{
			// process children recursively

			for (AXml child : node.findAll())
			{
				removeHiddenComponents(child);
			}

			AXml firstChild = node.getFirstChildElement();

			if (firstChild == null)
			{
				// panel down to empty, remove it
				node.remove();
			}
			else if (firstChild.getNextSiblingElement() == null)
			{
				// there is only one single child, so replace this node by its child

				firstChild.remove();
				// A box with one child is collapsed by putting the child in its place.
				node.replace(firstChild);
			}
		}
	}
}
