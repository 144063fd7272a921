/*
 * Base for translation actions that registers each action with the window's Translation2Component
 * once initPhase2 runs and unregisters it on dispose. Without that component both steps are
 * skipped. Subclasses that need the component look it up themselves, because this reference is
 * private.
 */
package com.evtator.client.javaclient.translation2.uiactions;

import com.evtator.client.javaclient.translation2.Translation2Component;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

public abstract class Translation2UIAction extends UIAction {

    private Translation2Component component;

    public Translation2UIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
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
