package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.actions.LayoutDetachPlacementsAction;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;

/**
 * User has selected Layout element(s) in doc view that are placements and wants to convert them
 * to 'normal' content.<br>
 * Only works online.
 *
 */
public class LayoutDetachPlacementsUIAction extends LayoutUIAction
{
	/**
	 * True dissolves placements and keeps their content; false detaches them. Each mode has its
	 * own application option and permission rules.
	 */
	private boolean keepContent;

	/** create a new <code>LayoutDetachPlacementsUIAction</code> instance
	 * @param appSession ApplicationSession instance
	 * @param appWindow AppWindow instance
	 * @param configXml configuration XML
	 */
	public LayoutDetachPlacementsUIAction(ApplicationSession appSession, AppWindow appWindow, AXml configXml)
	{
		super(appSession, appWindow, configXml, true);

		keepContent = configXml.getAttrBoolean("keep-content");
	}	// LayoutDetachPlacementsUIAction

	/** Calculate the current state of the action and set "enabled" accordingly.
	 */
	@Override
	protected boolean calculateEnabledStateSub()
	{
		// Each mode is gated by its own application option, so only the option matching
		// keepContent matters.
		if (keepContent && !layoutApplication.isDissolveOptionEnabled())
			return false;
		if (!keepContent && !layoutApplication.isDetachOptionEnabled())
			return false;
		if (!layoutApplication.isOnline() || !getAssetSelection().isOnline())
			return false;

		DocumentSelection documentSelection = layoutApplication.getCurrentDocumentSelection();
		if (documentSelection == null || documentSelection.countElements() == 0)
		{
			return false;
		}
		if (documentSelection.getAssetID() == -1)
		{
			// no current document asset
			return false;
		}
		if (documentSelection.getDocument().isBook())
		{
			return false;
		}
		LayoutElementBox[] selectedBoxes = documentSelection.getSelectedBoxes();
		if (selectedBoxes.length == 0)
		{
			return false;
		}
		AssetRef docAssetRef = layoutApplication.getCurrentDocumentAssetRef();
		if (docAssetRef == null)
		{
			return false;
		}

		// Every placed box must pass the permission check; boxes without a placed asset are
		// skipped, but at least one placed box is needed.
		boolean anyAllowed = false;
		for (LayoutElementBox layoutBox : selectedBoxes)
		{
			// every box with a placed asset must be allowed
			if (layoutBox.hasPlacedAsset())
			{
				boolean allowed = checkDetachPermissionForBox(docAssetRef, layoutBox);
				if (!allowed)
				{
					return false;
				}
				anyAllowed = true;
			}
		}
		return anyAllowed;
	}	// calculateEnabledStateSub

	/**
	 * A box with its own asset id is checked against that id; a box without one is checked through
	 * its data links, which only detach mode accepts.
	 */
	private boolean checkDetachPermissionForBox(AssetRef docAssetRef, LayoutElementBox layoutBox)
	{
		long boxAssetId = layoutBox.getAssetID();
		if (boxAssetId != -1L)
		{
			// box has placed asset; picture boxes can't be dissolved
			if (keepContent && layoutBox.isPictureBox())
			{
				return false;
			}
		}
		else if (keepContent)
		{
			// box is 'filled' via data links, can't dissolve this
			return false;
		}
		else
		{
			// box is used as placement container but contains 'filled' boxes with asset id
			for (DataLink link : layoutBox.getDataLinks())
			{
				// A link whose child asset id is -1 is skipped; every resolved child must pass,
				// otherwise the whole selection is refused.
				long childAssetId = LayoutDetachPlacementsAction.getChildAssetId(link, docAssetRef);
				if (childAssetId != -1L)
				{
					// asset linked known
					boolean allowed = checkDetachPermissionForBox(docAssetRef, childAssetId, layoutBox);
					if (!allowed)
					{
						// either unknown linked or asset not allowed -> abort
						return false;
					}
				}
			}
			// all linked assets allowed
			return true;
		}
		return checkDetachPermissionForBox(docAssetRef, boxAssetId, layoutBox);
	}

	/**
	 * Checks one linked asset against the document's ACTUAL child relations and the detach and
	 * dissolve permissions.
	 */
	private boolean checkDetachPermissionForBox(AssetRef docAssetRef, long linkedAssetId, LayoutElementBox layoutBox)
	{
		if (linkedAssetId == docAssetRef.getId())
		{
			// the document itself can't be detached
			return false;
		}
		boolean hasCheckedOutChildren = false;
		ChildAssetRel foundLink = null;
		// Also notes whether any child is checked out, marked by a current version of -2.
		for (ChildAssetRel rel : docAssetRef.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL))
		{
			// -2: child is checked out
			if (rel.getChildCurrversion() == -2)
			{
				hasCheckedOutChildren = true;
			}
			if (rel.getChildAsset() == linkedAssetId)
			{
				if (rel.getChildCurrversion() == -2)
				{
					// linked child asset is checked out
					return false;
				}
				foundLink = rel;
			}
		}
		// An asset not among the document's children is refused, unless some child is checked out,
		// in which case it is allowed.
		if (foundLink == null)
		{
			if (hasCheckedOutChildren)
			{
				// allow unlinked asset if document has any checked out children
				return true;
			}
			// not a linked asset of the document
			return false;
		}
		// An asset missing from the registry is allowed rather than blocking the action.
		AssetRef linkedAssetRef = appSession.getAssetRegistry().getRegAsset(linkedAssetId, 0);
		if (linkedAssetRef == null)
		{
			// asset not available in registry, allow it
			return true;
		}
		if (!AssetPermissionManager.getPermissionDetach(docAssetRef, new AssetRef[]{linkedAssetRef}))
			return false;
		if (keepContent)
		{
			return layoutApplication.getPermissionManager().isAllowedToDissolveBox(layoutBox, docAssetRef, linkedAssetRef);
		}
		return true;
	}	// checkDetachPermissionForBox

	/** Action performer - executes the action.
	 * check again if current layout document is selected
	 *
	 * @param ae not used
	 * @throws Exception in case of errors
	 */
	@Override
	public void uiActionPerformed(ActionEvent ae) throws Exception
	{
		// These checks repeat those in calculateEnabledStateSub because the selection may have
		// changed since the enabled state was computed.
		DocumentSelection documentSelection = layoutApplication.getCurrentDocumentSelection();
		if (documentSelection == null || documentSelection.countElements() == 0)
		{
			return;
		}
		if (documentSelection.getAssetID() == -1)
		{
			// no current document asset
			return;
		}

		LayoutElementBox[] selectedBoxes = documentSelection.getSelectedBoxes();
		if (selectedBoxes.length == 0)
		{
			return;
		}

		LayoutDetachPlacementsAction action = new LayoutDetachPlacementsAction(layoutApplication, Arrays.asList(selectedBoxes));
		// Force and keepContent are passed on unchanged; the permission rules above are not rerun
		// here.
		action.setForce(isForce());
		action.setKeepContent(keepContent);
		Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
		ActionManager.execute(action, progressDialog, defaultActionStateListener);
	}	// uiActionPerformed

}	// LayoutDetachPlacementsUIAction
