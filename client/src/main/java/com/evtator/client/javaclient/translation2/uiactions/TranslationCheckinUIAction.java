/*
 * Adapts the shared check-in action to the translation component. initPhase2 registers it with the
 * window's Translation2Component and dispose unregisters it, and both steps are skipped when no
 * such component exists. Check-in behavior and enabled state are inherited unchanged from
 * CheckinUIAction. The registration repeats Translation2UIAction's, since this class already
 * extends the check-in action.
 */
package com.evtator.client.javaclient.translation2.uiactions;

import com.evtator.client.javaclient.translation2.Translation2Component;
import com.evtator.client.javaclient.uiactions.CheckinUIAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * Custom check-in uiaction used by {@link Translation2Component}.
 */
public class TranslationCheckinUIAction extends CheckinUIAction {

    private Translation2Component component;

    public TranslationCheckinUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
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
