/*
 * Adds output channels chosen in a modal dialog to every asset in the output-channel component's
 * current selection. It replaces the selected refs with temporary asset refs and shows a dialog
 * filtered by the assets' domain accesses. It then collects the picked value keys from the dialog
 * XML and runs an asset update action that creates only the channels each asset lacks. After the
 * update, the component is refreshed so the tree shows the new union and common sets.
 */
package com.evtator.client.javaclient.outputchannel.uiactions;

import com.evtator.client.javaclient.outputchannel.OutputChannelComponent;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.AbstractAssetsUpdateAction;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Add output channels UI action
 *
 */
public class AddOutputChannelsUIAction extends UIAction {

	private static final String DIALOG_OUTPUT_FEATURES = "dialog-output-features";
	private OutputChannelComponent outputChannelComponent;

	/**
	 * Instantiates a new output channels ui action.
	 */
	public AddOutputChannelsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public void initPhase2() {
		super.initPhase2();
		// Looked up here, but calculateEnabledState looks it up again on each call and overwrites
		// this field.
		outputChannelComponent = getAbstractWindow().getDockableComponentsController().getComponentByClass(OutputChannelComponent.class);
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		if (outputChannelComponent != null) {

			// The array is cloned so that replacing its entries with temporary refs below leaves
			// the selection's own array untouched.
			final AssetRef[] assets = outputChannelComponent.getAssetSelection().getAssets().clone();

			for (int i = 0; i < assets.length; i++) {
				assets[i] = assets[i].createTempAssetRef();
			}

			List<AXml> assetXmls = new ArrayList<AXml>();

			for (AssetRef assetRef : assets) {
				assetXmls.add(assetRef.getAsset().xml());
			}

			// A set, so each domain access appears once when the dialog's filtered cached tables
			// are built.
			final Set<DomainAccess> domainAccesses = new HashSet<DomainAccess>();

			for (int i = 0; i < assets.length; i++) {
				domainAccesses.add(assets[i].getAsset().getDomainAccess());
			}

			// Carries the dialog result out of the Runnable; it stays false unless the dialog
			// reports confirmation.
			final Ref<Boolean> confirmed = new Ref<Boolean>(Boolean.FALSE);
			final AXml contentXml = AXml.createElement("xml");
			contentXml.appendAttribute("multiple-values", "true");

			// invokeAndWait runs the modal dialog on the event dispatch thread and blocks until it
			// closes, so confirmed is set before it is read below.
			UIUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					XMLDialogDescription desc = new XMLDialogDescription();
					desc.type = DIALOG_OUTPUT_FEATURES;
					desc.content = new AXml[] { contentXml };
					desc.isModal = true;
					desc.owner = getAbstractWindow().getWindowComponent();
					desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(
							domainAccesses.toArray(new DomainAccess[domainAccesses.size()]), true, false);
					confirmed.set(XmlEditorAppDialog2.showDialog(desc));
				}
			});

			if (confirmed.get()) {

				final Set<String> newValues = new HashSet<String>();

				// Every element with a non-empty value_key other than root. counts as a picked
				// channel, and the set drops repeats.
				for (AXml add : contentXml.findAllX("descendant-or-self::*")) {
					String valueKey = add.getAttr("value_key", "");
					if (!valueKey.isEmpty() && !"root.".equals(valueKey)) {
						newValues.add(valueKey);
					}
				}

				AbstractAssetsUpdateAction action = new AbstractAssetsUpdateAction(window, text, assets, true) {

					@Override
					public void updateAsset(AssetRef assetRef) {
						// Example: an asset holding x, with picks {x,y}, gets a single new feature
						// y, so existing channels are not added twice.
						Set<String> existingValues = new HashSet<String>();

						for (AssetFeature af : assetRef.getAsset().struct().getAssetFeatureIter("evtator:output-channel")) {
							existingValues.add(af.getValueKey());
						}
						for (String newValue : newValues) {
							if (!existingValues.contains(newValue)) {
								assetRef.getAsset().struct().createAssetFeature("evtator:output-channel").setValueKey(newValue);
							}
						}
					}

					@Override
					public void handleException(Exception e) {
						ExceptionDialog.showDialogOnWindow(this.getOwnerWindowComponent(), e, null, enabledStateLogger);
					}

					@Override
					protected void doInEventDispatchThread(Action.ActionState state) {
						// Refreshes the component after the update so the tree reflects the new
						// channels.
						outputChannelComponent.refresh();
					}
				};
				ActionManager.execute(action);
			}
		}
	}

	@Override
	public boolean calculateEnabledState() {
		outputChannelComponent = getAbstractWindow().getDockableComponentsController()
				.getComponentByClass(OutputChannelComponent.class);
		// Enabled only when the component exists, has received an asset selection and that
		// selection is non-empty.
		if (outputChannelComponent != null && outputChannelComponent.getAssetSelection() != null) {
			return super.calculateEnabledState() && outputChannelComponent.getAssetSelection().size() > 0;
		}
		return false;
	}
}
