/*
 * Copy command that delegates to the window's WindowEditActions: canDo asks canCopy and doIt calls
 * doCopy. In initPhase2 the action registers itself as a SelectionListener service, and each
 * selection change it receives recomputes its enabled state.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.support.xml.AXml;

/**
 * The default Copy action
 *
 */
public class EditCopyUIAction extends AbstractEditUIAction implements SelectionListener {

    public EditCopyUIAction(ApplicationSession appSession,
            AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    public void initPhase2() {
        super.initPhase2();
        registerService(SelectionListener.class, this);
    }
    
    protected boolean canDo(WindowEditActions wea) {
        return wea.canCopy();
    }

    protected void doIt(WindowEditActions wea) throws Exception {
        wea.doCopy();
    }
    
    /**
     * The selection itself is not inspected; only the enabled state is refreshed.
     */
    public void selectionChanged(Selection selection) {
        updateEnabledState();
    }
}
