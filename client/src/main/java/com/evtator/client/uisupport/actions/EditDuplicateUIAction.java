/*
 * Duplicate command mapped onto WindowEditActions: canDo reports canDuplicate and doIt calls
 * doDuplicate. Unlike copy, cut and delete, it registers no selection listener, so selection
 * changes do not trigger a recalculation from this class.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.support.xml.AXml;

/**
 * The default Duplicate action
 *
 */
public class EditDuplicateUIAction extends AbstractEditUIAction {

    public EditDuplicateUIAction(ApplicationSession appSession,
            AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    protected boolean canDo(WindowEditActions wea) {
        return wea.canDuplicate();
    }

    protected void doIt(WindowEditActions wea) throws Exception {
        wea.doDuplicate();
    }

}
