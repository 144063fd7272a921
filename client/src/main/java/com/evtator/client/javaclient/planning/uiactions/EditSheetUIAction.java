/*
 * Enables the planning-sheets dialog only when the session is online and the planning model's
 * controller window is writable. The model must be in target planning and have a root asset whose
 * structure contains a root element of that type. When enabled, performing the action opens the
 * sheets dialog for the model's planning component. Each check reads the current planning model
 * service afresh, so the enabled state follows whatever model is current when it is recalculated.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.planning.PlanningSheetsDialog;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Action that opens the planning sheets dialog.
 */
public class EditSheetUIAction extends PlanningUIAction {

    public EditSheetUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean calculateEnabledState() {
        PlanningModel model = planningModelRef.getService();
        if (appSession.isOnline() && model != null) {
            // The controller is checked first because the next test reaches through it to its
            // window; a null controller would otherwise throw.
            if (model.getPlanningComponent().getController() == null) {
                return false;
            }

            if (model.getPlanningComponent().getController().getAppWindow().isReadOnly()) {
                return false;
            }
            // sheet editor doesn't work in source planning mode
            if (model.getElementType() != AssetTyping.AssetRelType.TARGET) {
                return false;
            }
            AssetRef rootAssetRef = model.getRootAssetRef();
            if (rootAssetRef == null) {
                return false;
            }
            // The root element is looked up with the model's element type, which by this point is
            // known to be TARGET.
            AssetElement rootElement = rootAssetRef.getAsset().struct().getRootAssetElement(model.getElementType());
            if (rootElement == null) {
                return false;
            }

            return true;
        }
        return false;
    }

    @Override
    public void planningUIActionPerformed(ActionEvent e, ActionStateListener uiAction) throws Exception {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        // With no planning model service available, the action does nothing rather than open an
        // empty dialog.
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel != null) {
            PlanningSheetsDialog.openDialog(planningModel.getPlanningComponent());
        }
    }

}
