/*
 * Cut command that delegates to WindowEditActions, with canCut deciding enablement and doCut doing
 * the work. After the base initPhase2, it registers itself as a SelectionListener service so that
 * selection changes recompute whether the action is enabled.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.support.xml.AXml;

/**
 * The default Cut action
 *
 */
public class EditCutUIAction extends AbstractEditUIAction implements SelectionListener {

    public EditCutUIAction(ApplicationSession appSession, AppWindow window,
            AXml actionXml) {
        super(appSession, window, actionXml);
    }

    public void initPhase2() {
        super.initPhase2();
        registerService(SelectionListener.class, this);
    }
    
    protected boolean canDo(WindowEditActions wea) {
        return wea.canCut();
    }

    protected void doIt(WindowEditActions wea) throws Exception {
        wea.doCut();
    }

    /**
     * The passed selection is ignored; the enabled state is simply recalculated.
     */
    public void selectionChanged(Selection selection) {
        updateEnabledState();
    }
}
