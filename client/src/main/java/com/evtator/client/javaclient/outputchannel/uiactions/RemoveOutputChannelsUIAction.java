/*
 * Removes the output channels selected in the component's tree from every asset in its current
 * asset selection. After a localized confirmation dialog, an asset update action runs over
 * temporary asset refs created from the selection. It deletes each output-channel feature whose
 * value key matches a selected row and then refreshes the component.
 */
package com.evtator.client.javaclient.outputchannel.uiactions;

import com.evtator.client.javaclient.outputchannel.OutputChannelComponent;
import com.evtator.client.javaclient.outputchannel.OutputChannelNodeInfo;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.AbstractAssetsUpdateAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Remove output channels UI action
 *
 */
public class RemoveOutputChannelsUIAction extends UIAction {

	private OutputChannelComponent outputChannelComponent;

	/**
	 * Instantiates a new output channels ui action.
	 */
	public RemoveOutputChannelsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public void initPhase2() {
		super.initPhase2();
		outputChannelComponent = getAbstractWindow().getDockableComponentsController().getComponentByClass(OutputChannelComponent.class);
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		if (outputChannelComponent != null) {
			AssetRef[] assetSelection = outputChannelComponent.getAssetSelection().getAssets();
			// The selected rows are captured before the confirmation dialog, so the deletion uses
			// the rows that were selected when the action was triggered.
			final List<TreeNode<OutputChannelNodeInfo>> selectedElements = outputChannelComponent.getTree().getSelectedElements();

			List<AssetRef> tmpAssetRefs = new ArrayList<AssetRef>();

			for (AssetRef assetRef : assetSelection) {
				tmpAssetRefs.add(assetRef.createTempAssetRef());
			}

			// If the dialog is not confirmed, no asset is changed.
			boolean confirmed = DialogFactory.showConfirmDialog(
					appSession.getLocalizedString("confirm", new Object[0]),
					appSession.getLocalizedString("output-confirm-remove", new Object[0]),
					getAbstractWindow().getWindowComponent());

			if (confirmed) {
				AbstractAssetsUpdateAction abstractAssetsUpdateAction = new AbstractAssetsUpdateAction(window, "",
						tmpAssetRefs.toArray(new AssetRef[tmpAssetRefs.size()]), true) {

					@Override
					public void updateAsset(AssetRef assetRef) {
						// Each feature is compared with every selected row; example: an asset with
						// x, y and z and selected rows y and z is left with only x.
						for (AssetFeature assetFeature : assetRef.getAsset().struct()
								.getAssetFeatureIter("evtator:output-channel")) {
							for (TreeNode<OutputChannelNodeInfo> treeNode : selectedElements) {
								String featureValueKey = treeNode.getInfo()
										.getFeatureValue().getValueKey();
								if (assetFeature.getValueKey().equals(featureValueKey)) {
									assetFeature.delete();
								}
							}
						}
					}

					@Override
					public void handleException(Exception e) {
						ExceptionDialog.showDialogOnWindow(
								this.getOwnerWindowComponent(),
								e, null,
								enabledStateLogger);
					}

					@Override
					protected void doInEventDispatchThread(Action.ActionState state) {
						// Refreshes the component so the removed channels drop out of its sets and
						// its tree.
						outputChannelComponent.refresh();
					}
				};
				ActionManager.execute(abstractAssetsUpdateAction);
			}
		}
	}

	@Override
	public boolean calculateEnabledState() {
		outputChannelComponent = getAbstractWindow().getDockableComponentsController().getComponentByClass(OutputChannelComponent.class);
		// Enabled only when the component exists and both the asset selection and the tree
		// selection are non-empty.
		if (outputChannelComponent != null && outputChannelComponent.getAssetSelection() != null && outputChannelComponent.getTree().getSelectedElements()!= null) {
			return super.calculateEnabledState() && (outputChannelComponent.getAssetSelection().size() > 0) && (outputChannelComponent.getTree().getSelectedElements().size() > 0);
		}
		return false;
	}
}
