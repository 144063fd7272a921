/*
 * Delete command mapped onto WindowEditActions: canDo returns canDelete and doIt calls doDelete.
 * Like copy and cut, it registers itself as a SelectionListener service in initPhase2, and each
 * selection change it is told about triggers a recomputation of its enabled state.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.support.xml.AXml;

/**
 * The default Delete action
 *
 */
public class EditDeleteUIAction extends AbstractEditUIAction implements SelectionListener {

    public EditDeleteUIAction(ApplicationSession appSession, AppWindow window,
            AXml actionXml) {
        super(appSession, window, actionXml);
    }

    public void initPhase2() {
        super.initPhase2();
        registerService(SelectionListener.class, this);
    }
    
    protected boolean canDo(WindowEditActions wea) {
        return wea.canDelete();
    }

    protected void doIt(WindowEditActions wea) throws Exception {
        wea.doDelete();
    }
    /**
     * Only the enabled state is refreshed here; the selection argument is not read.
     */
    public void selectionChanged(Selection selection) {
        updateEnabledState();
    }
}
