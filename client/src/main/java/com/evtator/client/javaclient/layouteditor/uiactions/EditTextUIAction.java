/*
 * Starts text editing, through the controller, for a single selected text box. isEnabledForBox
 * judges the box's first text box and its placed asset. It checks checkout permission, whether a
 * suitable editor can handle the asset, and whether the asset is available or checked out locally
 * by the current user.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.contenteditor.ContentEditorAssetApplication;
import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.incopyeditor.IncopyEditorAssetAction;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class EditTextUIAction extends AbstractLayoutEditorUIAction
{
	public EditTextUIAction(ApplicationSession session, AppWindow window, AXml actionXml)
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

		return isEnabledForBox(box, this.service);
	}

	public static boolean isEnabledForBox(Box box, LayoutEditorService service)
	{
		if (!box.isTextBox())
		{
			return false;
		}
		// Linked text boxes are judged through their first box, the same box that
		// uiActionPerformed passes to editText.
		box = box.getFirstTextBox();
		if (!box.hasState(3) && box.hasPlacement())
		{
			// A box that can place attributes but not content disables editing.
			if (box.canPlaceAttributes() && !box.canPlaceContent())
			{
				return false;
			}
			AssetRef assetRef = box.getPlacedAsset();
			if (assetRef == null)
			{
				return false;
			}
			Asset asset = assetRef.getAsset();
			if (!AssetPermissionManager.getPermissionCheckout(assetRef))
			{
				return false;
			}
			// For "incopy" assets, only the preference value "incopyeditor" requires the incopy
			// editor to handle the asset; any other value passes this step. All other assets need
			// either the content editor or the incopy editor to handle them.
			if ("incopy".equals(asset.getApplication()))
			{
				String openWithAssetApplication = service.getPreferences().getOpenInCopyTextWith();
				if ("incopyeditor".equals(openWithAssetApplication) && !IncopyEditorAssetAction.canHandleAsset(asset))
				{
					return false;
				}
			}
			else if (!ContentEditorAssetApplication.canHandleAsset(asset) && !IncopyEditorAssetAction.canHandleAsset(asset))
			{
				return false;
			}
			AssetBase.AssetState state = asset.getState();
			if (state == AssetBase.AssetState.AVAILABLE)
			{
				return true;
			}
			else if (state == AssetBase.AssetState.CHECKED_OUT)
			{
				// A checked out asset is editable only if the current user checked it out and a
				// local info file exists for it.
				if (asset.getCheckedOutBy() != ApplicationSession.getSession().getUserID())
				{
					return false;
				}
				if (!AbstractApplication.getInstance().getAssetManager().existsLocalInfoFile(asset))
				{
					return false;
				}
				return true;
			}
			else
			{
				// Any other asset state disables editing.
				return false;
			}
		}
		// Also reached when the first text box is in state 3 or has no placement.
		return false;
	}

	@Override
	public void uiActionPerformed(ActionEvent ae) throws Exception
	{
		// Rechecked so that a stale enabled state cannot start editing.
		if (!calculateEnabledState())
		{
			return; // action not enabled
		}

		service.getController().editText(((Box) getBoxSelection().getComponents()[0]).getFirstTextBox());
	}

}
