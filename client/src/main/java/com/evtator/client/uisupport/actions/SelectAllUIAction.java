/*
 * Select-all action built on AbstractEditUIAction. It also registers itself as a
 * SelectionListener, so every selection change recomputes its enabled state from
 * WindowEditActions.canSelectAll.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.support.xml.AXml;

/**
 * Select all
 */
public class SelectAllUIAction extends AbstractEditUIAction implements SelectionListener
{
    
    public SelectAllUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    @Override
    public void initPhase2()
    {
        super.initPhase2();
        // Registration happens in the second init phase, after the base initialisation in
        // super.initPhase2.
        registerService(SelectionListener.class, this);
    }

    @Override
    protected boolean canDo(WindowEditActions wea)
    {
        return wea.canSelectAll();
    }

    @Override
    protected void doIt(WindowEditActions wea) throws Exception
    {
        wea.selectAll();
    }

    @Override
    public void selectionChanged(Selection selection)
    {
        // A new selection can change whether select-all applies, so the enabled state is
        // recomputed.
        updateEnabledState();
    }
    
}
