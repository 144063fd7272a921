/*
 * Edit command mapped onto WindowEditActions, with canEdit deciding whether it can run and doEdit
 * performing it. It adds no listeners of its own, so its enabled state changes only through the
 * base class.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.support.xml.AXml;

public class EditEditUIAction extends AbstractEditUIAction {

    public EditEditUIAction(ApplicationSession appSession,
            AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    protected boolean canDo(WindowEditActions wea) {
        return wea.canEdit();
    }

    protected void doIt(WindowEditActions wea) throws Exception {
        wea.doEdit();
    }

}
