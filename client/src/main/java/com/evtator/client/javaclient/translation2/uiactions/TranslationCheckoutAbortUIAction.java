/*
 * Adapts the shared checkout-abort action to the translation component. initPhase2 registers it
 * with the window's Translation2Component and dispose unregisters it, and both steps are skipped
 * when no such component exists. Abort behavior and enabled state are inherited unchanged. The
 * registration repeats Translation2UIAction's, since this class extends CheckoutAbortUIAction
 * instead.
 */
package com.evtator.client.javaclient.translation2.uiactions;

import com.evtator.client.javaclient.translation2.Translation2Component;
import com.evtator.client.javaclient.uiactions.CheckoutAbortUIAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * Custom check-out-abort uiaction used by {@link Translation2Component}.
 */
public class TranslationCheckoutAbortUIAction extends CheckoutAbortUIAction {

    private Translation2Component component;

    public TranslationCheckoutAbortUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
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
    public void dispose() {
        super.dispose();
        if(component!=null) {
            component.removeUIAction(this);
        }
    }

}
