/*
 * Edit action that selects all content in the window through its WindowEditActions. It registers
 * itself as a selection listener during initPhase2, after the superclass's second init phase, and
 * recomputes its enabled state on every selection change. Whether it can run comes from
 * canSelectAll and running it calls selectAll.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.uisupport.actions.AbstractEditUIAction;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.support.xml.AXml;

public class SelectAllUIAction extends AbstractEditUIAction implements SelectionListener {

    //
    // Constructors
    //

    public SelectAllUIAction(ApplicationSession appSession, AppWindow window, AXml action) {
        super(appSession, window, action);
    }

    //
    // Public Methods
    //

    @Override
    public void initPhase2() {
        super.initPhase2();

        // Registration happens in the second init phase rather than the constructor, after
        // super.initPhase2 has run.
        registerService(SelectionListener.class, this);
    }

    @Override
    protected boolean canDo(WindowEditActions wea) {
        return wea.canSelectAll();
    }

    @Override
    protected void doIt(WindowEditActions wea) throws Exception {
        wea.selectAll();
    }

    //
    // Public Methods
    //

    @Override
    public void selectionChanged(Selection selection) {
        // Any selection change may alter whether select all is possible, so the enabled state is
        // recomputed each time.
        updateEnabledState();
    }
}
