/*
 * Lets the user change the coupon text of one selected planning tile. The action is enabled only
 * when the session is online and the planning is a writable target planning with description
 * permission. No update may be running, and exactly one tile must be selected whose child element
 * carries a coupon. When performed, the current coupon is shown in an OK/Cancel dialog built by
 * the static editCoupon helper. On OK, the new value is written into the matching element of the
 * asset held in the planning model's asset ref map, and that ref is passed to updateAsset.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This UI action opens a dialog to edit the coupon field of the coupon tile
 */
public class EditCouponUIAction extends PlanningUIAction {

	public EditCouponUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	/**
	 * Since the selection size must be 1, the loop checks exactly one tile. A tile without a child
	 * element, or one whose coupon is null, disables the action here rather than failing later in
	 * planningUIActionPerformed.
	 */
	@Override
	public boolean calculateEnabledState() {
		PlanningModel planningModel = planningModelRef.getService();
		if (appSession.isOnline() && planningModel != null && !planningModel.isReadOnlyPlanning()
			&& planningModel.hasPermissionPlanningDescription() && planningModel.isTargetPlanning() && !planningModel.isUpdateInProgess()
			&& tileSelection.size() == 1) {
			Tile[] selectedTiles = tileSelection.getTiles();
			for (int i = 0; i < selectedTiles.length; i++) {
				AssetElement childElement = selectedTiles[i].getChildElement();
				if (childElement == null || childElement.getCoupon() == null) {
					return false;
				}
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Only the first selected tile is used, which calculateEnabledState requires to have a child
	 * element with a coupon.
	 */
	@Override
	public void planningUIActionPerformed(ActionEvent event, ActionStateListener stateListener) throws Exception {
		final PlanningModel planningModel = planningModelRef.getService();
		if (planningModel == null) {
			return;
		}

		Tile[] selection = tileSelection.getTiles();
		Long assetId = selection[0].getAsset().getIdO();
		// The asset ref is looked up by the tile asset's id, and the coupon is written into that
		// ref's asset rather than into the tile's own asset object.
		AssetRef assetRef = planningModel.getAssetRefTreeMap().get(assetId);
		String title = window.getSession().getLocalizedString("planning-edit-coupon-title", new Object[0]);
		String existingValue = selection[0].getChildElement().getCoupon();
		// A null result means the dialog was not confirmed with OK, and nothing is changed. A
		// cleared field gives an empty string, which is stored as the new coupon.
		String newValue = editCoupon(window, title, existingValue);
		if (newValue != null) {
			AssetElement childElement = selection[0].getChildElement();
			// Finds the element with the same type and index inside the asset ref's asset, so the
			// coupon is set there before updateAsset is called with that ref.
			AssetElement tmpChildElement = assetRef.getAsset().struct()
				.getAssetElementByIndex(childElement.getType(), childElement.getIdx());
			tmpChildElement.setCoupon(newValue);
			updateAsset(assetRef, stateListener);
		}
	}

	/**
	 * Returns the text field's content when the chosen option equals the OK text, and null
	 * otherwise. This means Cancel and closing the dialog both give null.
	 */
	public static String editCoupon(AppWindow window, String title, String existingValue) {
		final JTextField textArea = new JTextField(20);
		if (existingValue != null) {
			// A null existing value leaves the field blank.
			textArea.setText("" + existingValue);
		}
		String label = window.getSession().getLocalizedString("planning-edit-coupon-label", new Object[0]);

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(new JLabel(label), BorderLayout.NORTH);
		contentPanel.add(textArea);
		textArea.requestFocusInWindow();

		String okButtonText = window.getSession().getLocalizedString("ok", new Object[0]);
		String cancelButtonText = window.getSession().getLocalizedString("cancel", new Object[0]);

		final DialogFactory.OptionDialog dialog = DialogFactory.createOptionDialog(window.getWindowComponent(), title, contentPanel,
			new String[] { okButtonText, cancelButtonText }, okButtonText);
		dialog.pack();
		dialog.setLocationRelativeTo(window.getWindowComponent());
		dialog.setVisible(true);

		boolean ok = okButtonText.equals(dialog.getResult());
		if (!ok) {
			return null;
		}
		return textArea.getText();
	}
}
