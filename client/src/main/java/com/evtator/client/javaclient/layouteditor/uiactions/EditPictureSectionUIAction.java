/*
 * Opens the picture section dialog for a single selected picture box. If the dialog returns a
 * transformation, it is applied through the controller. The static isEnabledForBox and doAction
 * run the same checks and the same dialog flow for any given box without needing this action
 * instance.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.javaclient.layouteditor.EditPictureSectionDialog;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.support.layouteditor.actions.TransformPicturePlacementAction;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class EditPictureSectionUIAction extends AbstractLayoutEditorUIAction
{
	public EditPictureSectionUIAction(ApplicationSession session, AppWindow window, AXml actionXml)
	{
		super(session, window, actionXml);
	}

	@Override
	public boolean calculateEnabledState()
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
		// Requires exactly one selected component, and that component must be a box.
		if (boxSelection == null || !boxSelection.isEnabled() || boxSelection.size() != 1 || !boxSelection.getComponents()[0].isBox())
		{
			return false;
		}
		Box box = (Box) boxSelection.getComponents()[0];

		return isEnabledForBox(box, service);
	}

	public static boolean isEnabledForBox(Box box, LayoutEditorService service)
	{
		// A box that is content-locked, in state 3, without a placement, or not a picture box
		// disables the action.
		if (box.isContentLocked() || box.hasState(3) || !box.hasPlacement() || !box.isPictureBox())
		{
			return false;
		}
		// In auto client variant documents, a master box qualifies only when its placement is
		// manual.
		if (box.getDocument().isAutoClientVariant() && !box.hasManualPlacement() && box.isMasterBox())
		{
			return false;
		}
		StorageItem picturePreview = AssetPermissionManager.getPreviewStorage(box.getPlacedAsset().getAsset());
		// The placed asset must also have a preview storage item; without one the dialog is not
		// offered.
		return picturePreview != null;
	}

	@Override
	public void uiActionPerformed(ActionEvent ae) throws Exception
	{
		// Checked again because the selection may have changed since the enabled state was last
		// computed.
		if (!calculateEnabledState())
		{
			return; // action not enabled
		}

		Box box = (Box) getBoxSelection().getComponents()[0];
		doAction(box, service, getAbstractWindow());
	}

	public static void doAction(Box box, LayoutEditorService service, AbstractWindow ownerWindow)
	{
		EditPictureSectionDialog dialog = new EditPictureSectionDialog(service, box, ownerWindow);
		dialog.initWindow();
		dialog.showWindow();

		TransformPicturePlacementAction.Transformation trans = dialog.getResult();
		// A null result leaves the box unchanged; only a non-null transformation reaches the
		// controller.
		if (trans != null)
		{
			service.getController().transformPicturePlacement(box, trans);
		}
	}

}
