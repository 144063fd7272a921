/*
 * Switches placed assets in a layout between OPI and raw form, with the direction fixed per
 * instance by the opi-to-raw attribute of the action XML. uiActionPerformed only picks a localized
 * description and calls scheduleAsync. doAsync, with the layout application locked, turns the
 * asset selection into a parent and a list of temporary child references. exchangeOpi then checks
 * check-out state, asks for confirmation unless forced, loads every involved asset and runs one
 * OPI-exchange asset action in a transaction.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of <code>UIAction</code> for exchanging placed assets between OPI and raw
 * within a layout document.
 */
@SuppressWarnings("serial")
public class LayoutOpiReplaceUIAction extends LayoutUIAction
{
	/**
	 * raw to opi or opi to raw
	 */
	private boolean isOpiToRaw;


	/**
	 * Creates a new instance of <code>LayoutOpiReplaceUIAction</code>.
	 */
	public LayoutOpiReplaceUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
	{
		super(appSession, window, actionXml, false);
		// A missing attribute means opi-to-raw; the flag chooses the description, the confirmation
		// text and the inverted boolean option 8 of the asset action.
		isOpiToRaw = actionXml.getAttrBoolean("opi-to-raw", true);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean calculateEnabledStateSub()
	{
		// Requires both the layout application and the asset selection to be online, and a current
		// document asset to exist.
		return layoutApplication.isOnline() && getAssetSelection().isOnline()
				&& layoutApplication.getCurrentDocumentAssetRef() != null;
	}


	/**
	 * uiActionPerformed
	 *
	 * @param event
	 */
	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception
	{
		String description;
		if (isOpiToRaw)
		{
			description = appSession.getLocalizedString("action-layout-opi-to-raw", new Object[0]);
		}
		else
		{
			description = appSession.getLocalizedString("action-layout-raw-to-opi", new Object[0]);
		}
		scheduleAsync("LayoutOpiReplace", description, null);
	}


	/**
	 * Collects the selected child assets and exchanges them.
	 *
	 * @param action
	 */
	@Override
	public void doAsync(Action action) throws Throwable
	{
		action.setIndeterminate(true);
		action.progressLog("layout-action-progress-message", new Object[] { layoutApplication.getName() });

		// The finally block unlocks even when a LayoutException or a load failure escapes, so the
		// application is not left locked.
		layoutApplication.lockApplication(action);
		try
		{
			AssetRef documentAssetRef = null;
			AssetRef parentAssetRef = null;
			List<AssetRef> childAssetRefs = new LinkedList<AssetRef>();
			AssetSelectionNode[] selectedNodes = getAssetSelection().getSelectedNodes();

			// a single top level node selected: use all of its actual children
			if (selectedNodes.length == 1 && selectedNodes[0].getParent() == null)
			{
				parentAssetRef = selectedNodes[0].getAsset();
				for (ChildAssetRel childRel : parentAssetRef.getAsset().struct()
						.getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL))
				{
					// Child references here are built from the parent's DB name and the related
					// child asset, while the per-node branch below uses each child's own DB name
					// and ID.
					AssetRef tempAssetRef = AssetFactory.createTempAsset(parentAssetRef.getAsset().getDBName(),
							childRel.getChildAsset(), -1, 0);
					childAssetRefs.add(tempAssetRef);
				}
			
			}
			else
			{
				for (AssetSelectionNode selectedNode : selectedNodes)
				{
					// Level 1 nodes need no document; level 2 nodes take the document from their
					// parent node's parent asset, and any other level aborts the whole exchange.
					switch (selectedNode.getLevel())
					{
						case 1:
							break;
						case 2:
							documentAssetRef = selectedNode.getParent().getParentAsset();
							break;
						default:
							throw new LayoutException("LayoutOpiReplaceUIAction.10",
									"Level of selected asset row out of range: asset={0}, level={1}", selectedNode
											.getAsset(), Integer.valueOf(selectedNode.getLevel()));
					}

					// parentAssetRef is reassigned for each node, so it ends up as the parent of
					// the last selected node; nodes without an ACTUAL relation to their parent add
					// no child.
					parentAssetRef = selectedNode.getParentAsset();
					AssetRef assetRef = selectedNode.getAsset();
					ChildAssetRel assetRel = parentAssetRef.getAsset().struct().getChildAssetRel(assetRef.getAsset(),
							AssetTyping.AssetRelType.ACTUAL);
					if (assetRel != null)
					{
						AssetRef tempAssetRef = AssetFactory.createTempAsset(assetRef.getAsset().getDBName(),
								assetRef.getAsset().getId(), -1, 0);
						childAssetRefs.add(tempAssetRef);
					}
				}
			}

			logger.info("exchangeOPI: documentAsset=" + documentAssetRef + ", parentAsset=" + parentAssetRef
					+ ", childAssets=" + childAssetRefs + ", isOpiToRaw=" + isOpiToRaw);

			// Nothing is exchanged when no child qualified, for example when every selected node
			// lacks an ACTUAL relation.
			if (childAssetRefs.size() > 0)
			{
				assert (parentAssetRef != null); // a non-empty selection has a parent
				if (documentAssetRef != null)
				{
					// Fresh temporary references are created for the document and the parent, so
					// the selection's own references are not passed to the exchange.
					documentAssetRef = documentAssetRef.createTempAssetRef();
				}
				parentAssetRef = parentAssetRef.createTempAssetRef();

				exchangeOpi(action, documentAssetRef, parentAssetRef, childAssetRefs, isOpiToRaw);
			}
		}
		finally
		{
			layoutApplication.unlockApplication(action);
		}
	}


	/**
	 * exchangeOpi
	 *
	 * @param action
	 * @param documentAssetRef may be null
	 * @param parentAssetRef
	 * @param childAssetRefs
	 * @param isOpiToRaw
	 */
	private void exchangeOpi(Action action, AssetRef documentAssetRef, AssetRef parentAssetRef,
			List<AssetRef> childAssetRefs, boolean isOpiToRaw) throws UserCancelledException, Throwable
	{
		// Document and parent must be checked out.
		{
			// The document is checked only when a level-2 node supplied it; both failures use the
			// same message key.
			if (documentAssetRef != null)
			{
				if (!documentAssetRef.getAsset().isCheckedout())
				{
					throw new LayoutException("LayoutOpiReplaceUIAction.20", "asset {0} must be checkedout", documentAssetRef);
				}
			}
			if (!parentAssetRef.getAsset().isCheckedout())
			{
				throw new LayoutException("LayoutOpiReplaceUIAction.20", "asset {0} must be checkedout", parentAssetRef);
			}
		}
		
		// With isForce() set, the exchange runs without asking; a declined dialog returns before
		// anything is loaded.
		boolean showDialog = !isForce();
		if (showDialog && !showConfirmDialog(action, isOpiToRaw))
		{
			return;
		}

		// Load the assets
		List<AssetRef> readAssetRefs = new LinkedList<AssetRef>();
		if (documentAssetRef != null)
		{
			readAssetRefs.add(documentAssetRef);
		}
		readAssetRefs.add(parentAssetRef);
		for (AssetRef ref : childAssetRefs)
		{
			readAssetRefs.add(ref);
		}
		// Document, parent and children are loaded in one call, in that order.
		LoadAssetsAction.loadAssetsByAssetRefs(action, readAssetRefs);

		AssetApplicationManager applicationManager = AssetApplicationManager.getInstance();

		// get transaction
		AssetTransaction transaction = new AssetTransaction(appSession);

		// get application
		AssetApplication application = applicationManager.getAssetApplication(parentAssetRef);
		// One asset action, created by the parent's asset application, carries the document as
		// option 3, the children as option 1 and !isOpiToRaw as option 8.
		AssetAction assetAction = application.createAssetAction(appSession, parentAssetRef, 14,
				Asset.HistoryFunction.OPI_EXCHANGE);

		if (documentAssetRef != null)
		{
			assetAction.setOptionAssetRef(3, documentAssetRef);
		}
		AssetRef[] refs = childAssetRefs.toArray(new AssetRef[childAssetRefs.size()]);
		assetAction.setOptionAssetRefs(1, refs);
		assetAction.setOptionBoolean(8, !isOpiToRaw);
		// add assetAction to transaction
		transaction.add(assetAction);
		// The transaction holds only this asset action and is run through the surrounding async
		// action.
		action.executeNextEx(transaction);
	}


	/**
	 * confirmDialog prompts to confirm OPI <-> RAW
	 *
	 * @return true if OPI <-> RAW shall be executed
	 */
	private boolean showConfirmDialog(Action action, boolean isOpiToRaw)
	{
		// The progress display is hidden while the confirmation is open and shown again
		// afterwards, whichever answer is given.
		action.hide();
		String messageKey;
		if (isOpiToRaw)
		{
			messageKey = "layout-application-confirm-opi-to-raw";
		}
		else
		{
			messageKey = "layout-application-confirm-raw-to-opi";
		}
		Window owner = action.getOwnerWindowComponent();
		// The title is empty; the message comes from the direction-specific localized key.
		boolean result = DialogFactory.showConfirmDialog("", appSession.getLocalizedString(messageKey, new Object[0]), owner);
		action.show();
		return result;
	}

}
