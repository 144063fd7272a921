/*
 * Detaches either the pageareas of the selected components or the placements of the selected
 * boxes, optionally together with their assets. Two flags read once from the action XML choose the
 * mode, and both the enabled check and the action use them. The enabled check uses the same rules
 * for the menu path and the keyboard path. The keyboard path also requires each selected component
 * to be its own pagearea. In pagearea mode, every selected pagearea must also pass a depth-first
 * walk over container states 1 and 3.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.Pagearea;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * UIAction to detach boxes from assets or a pagearea from its asset.
 *
 */
public class DetachPlacementUIAction extends AbstractLayoutEditorUIAction
{
	/**
	 * When true, both the enabled check and the action work on pageareas instead of box
	 * placements; it is false when the attribute is absent.
	 */
	private boolean detachPagearea;
	/**
	 * Passed to detachPlacements as its second argument. In auto client variant documents it also
	 * makes the enabled check inspect every box that shares an asset with the selection.
	 */
	private boolean detachAsset;
	
	public DetachPlacementUIAction(ApplicationSession session, AppWindow window, AXml actionXml)
	{
		super(session, window, actionXml);
		detachPagearea = actionXml.getAttrBoolean("detach-pagearea", false);
		detachAsset = actionXml.getAttrBoolean("detach-asset", false);
	}

	@Override
	public boolean calculateEnabledState()
	{
		// The menu and toolbar path never applies the keyboard restriction;
		// isKeyboardDetachEnabled passes true instead.
		return calculateEnabledState(false);
	}
	
	private boolean calculateEnabledState(boolean isKeyboardDetach)
	{
		if (!super.calculateEnabledState())
		{
			return false; // superclass
		}
		if (window.isReadOnly())
		{
			return false;
		}
		BoxSelection boxSelection = getBoxSelection();
		// A missing or empty selection disables the action before the document is read.
		if (boxSelection == null || !boxSelection.isEnabled() || boxSelection.size() == 0)
		{
			return false;
		}
		Document document = service.getDocument();
		// In auto client variant documents, any selected master box disables the action in either
		// mode.
		if (document.isAutoClientVariant())
		{
			for (Box box : boxSelection.getBoxes())
			{
				if (box.isMasterBox())
				{
					return false;
				}
			}
			if (detachAsset)
			{
				// Collecting ids into a set means an asset placed by several selected boxes is
				// scanned only once.
				Set<Long> assetIds = new HashSet<Long>();
				for (Box box : boxSelection.getBoxes())
				{
					if (box.hasPlacement())
					{
						assetIds.add(box.getPlacement().getAssetRef().getId());
					}
				}
				for (Long assetId : assetIds)
				{
					for (Box box : document.getBoxesByAsset(assetId))
					{
						// One non-manual master box on a shared asset blocks the action even if
						// that box is not selected. Example: the selected box A places asset 7 and
						// the unselected master box B places 7 without manual placement, so the
						// result is false.
						if (!box.hasManualPlacement() && box.isMasterBox())
						{
							return false;
						}
					}
				}
			}
		}
		
		if (detachPagearea)
		{
			for (DocumentComponent docComponent : boxSelection.getComponents())
			{
				Pagearea pagearea = docComponent.getPagearea();
				if (pagearea == null)
				{
					return false;
				}
				// For keyboard detach, a component whose pagearea is a different object, such as a
				// box inside it, disables the action.
				if (isKeyboardDetach && pagearea != docComponent)
				{
					return false;
				}
				if (pagearea.hasState(3))
				{
					return false;
				}
				// A pagearea not in state 1 also needs the geometry change permission.
				if (!pagearea.hasState(1) && !pagearea.hasLayoutEditorPermission("app_layout_editor_pageareas_geometry_change"))
				{
					return false;
				}
				if (!checkDetachPageareaTree(pagearea))
				{
					return false;
				}
			}
		}
		else
		{
			// Each component up to the first box with a placement must be a box that is not
			// content-locked and not in state 3. That first placed box enables the action at once.
			// Example: for the selection [unplaced box, placed box, group], the result is true at
			// the second item and the group is never inspected.
			for (DocumentComponent docComponent : boxSelection.getComponents())
			{
				if (!docComponent.isBox())
				{
					return false;
				}
				Box box = (Box) docComponent;
				if (box.isContentLocked())
				{
					return false;
				}
				if (box.isTextBox())
				{
					// Text boxes are judged by their first text box, so state and placement are
					// read from that box.
					box = box.getFirstTextBox();
				}
				if (box.hasState(3))
				{
					return false;
				}
				if (box.hasPlacement())
				{
					return true;
				}
			}
			// Reached when no checked box has a placement, including a selection with no
			// components.
			return false;

		}
		return true;
	}

	public boolean isKeyboardDetachEnabled()
	{
		return calculateEnabledState(true);
	}

	/**
	 * check if the tree is consistent if pagearea gets un-linked, so no linked pages appear below an un-linked page.
	 *
	 * @param pagearea Pagearea to be unlinked.
	 * @return true if this unlink is possible, else false.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private boolean checkDetachPageareaTree(Pagearea pagearea)
	{
		// Walks upward and stops at the first ancestor in state 1.
		boolean haveNewParent = false;
		for (Container parent = pagearea.getParent(); parent != null; parent = parent.getParent())
		{
			if (parent.hasState(1))
			{
				haveNewParent = true;
				break;
			}
		}
		// Example: an ancestor is in state 1, so haveNewParent is true, and the pagearea itself
		// must be in state 1 or state 3 or the result is false.
		return checkDetachSubtree(pagearea, haveNewParent);
	}

	/**
	 * Check subtree if it is not connected, therefore new parent.
	 *
	 * @param container Current parent.
	 * @param haveNewParent Does a new parent exist from above?
	 * @return true if no violation could encountered, else false.
	 */
	private boolean checkDetachSubtree(Container container, boolean haveNewParent)
	{
		// A container in state 3 ends the check for its whole subtree with success.
		if (container.hasState(3))
		{
			return true; // ignore locked and it's subtree
		}
		if (haveNewParent && !container.hasState(1))
		{
			return false; // insert before unlinked page
		}
		// Once a container in state 1 is met, every container below it must also be in state 1
		// unless it is in state 3.
		haveNewParent = haveNewParent || container.hasState(1);
		for (DocumentComponent child : container.getChildComponents())
		{
			// Only containers are descended into; other child components are skipped.
			if (child.isContainer())
			{
				if (!checkDetachSubtree((Container) child, haveNewParent))
				{
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void uiActionPerformed(ActionEvent ae) throws Exception
	{
		if (detachPagearea)
		{
			List<Pagearea> pageareas = new ListSet<Pagearea>();
			for (DocumentComponent docComponent : getBoxSelection().getComponents())
			{
				Pagearea pagearea = docComponent.getPagearea();
				// A component without a pagearea ends the action with nothing detached, including
				// the pageareas already collected.
				if (pagearea == null)
				{
					return; // assertion failed
				}
				else
				{
					pageareas.add(pagearea);
				}
			}
			if (!pageareas.isEmpty())
			{
				service.getController().detachPageareas(pageareas);
			}
		}
		else
		{
			// Every selected box is passed, not only those the enabled check looked at, together
			// with the detachAsset flag.
			service.getController().detachPlacements(Arrays.asList(getBoxSelection().getBoxes()), detachAsset);
		}
	}
}
