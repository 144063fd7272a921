/*
 * Adapts the shared checkout action to the translation component. It pins the
 * Translation2AssetApplication, registers with the window's Translation2Component between
 * initPhase2 and dispose, and narrows when checkout is allowed.
 */
package com.evtator.client.javaclient.translation2.uiactions;

import com.evtator.client.javaclient.translation2.Translation2AssetApplication;
import com.evtator.client.javaclient.translation2.Translation2Component;
import com.evtator.client.javaclient.uiactions.CheckoutUIAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.translation2.Translation2Model;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * Custom check-out uiaction used by {@link Translation2Component}.
 */
public class TranslationCheckoutUIAction extends CheckoutUIAction {

    private Translation2Component component;

    public TranslationCheckoutUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // Assigns the inherited forced-application field to the Translation2AssetApplication
        // singleton before any phase-two setup runs.
        this.forcedAssetApplication = Translation2AssetApplication.getInstance();
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
        component=window.getDockableComponentsController().getComponentByClass(Translation2Component.class);
        if(component!=null) {
            component.addUIAction(this);
        }
    }

    @Override
    public boolean calculateEnabledState() {
        if(component!=null && component.getModel() != null) {
            if (component.isTrainingMode()) {
                return false;
            }
            Translation2Model model = component.getModel();
            // Outside training mode, all of these must hold: the inherited rule passes, no text
            // asset is already checked out, and the original asset language is known and equals
            // the master asset's language. The selected text asset must also not be checked out.
            // For example, an original language that differs from the master's disables checkout.
            return super.calculateEnabledState() && model.getCheckedOutTextAssetRef() == null && model.getOrigAssetLanguage() != null &&
                    model.getMaster() != null && model.getOrigAssetLanguage().equals(model.getMaster().getAsset().getLanguage()) &&
                    !model.getSelectedTextAssetRef().getAsset().isCheckedout();
        }
        // A missing component or model disables the action outright.
        return false;
    }

    @Override
    public void dispose() {
        super.dispose();
        if(component!=null) {
            component.removeUIAction(this);
        }
    }

}
