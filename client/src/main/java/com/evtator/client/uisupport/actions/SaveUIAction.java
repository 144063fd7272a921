/*
 * Save action that plugs save support into AbstractEditUIAction's hooks. The enabled check and the
 * operation are both delegated to the window's WindowEditActions.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.support.xml.AXml;

/**
 * Save current content
 */
public class SaveUIAction extends AbstractEditUIAction
{
    
    public SaveUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    @Override
    protected boolean canDo(WindowEditActions wea)
    {
        // Reports whether the current window's edit actions can save right now.
        return wea.canSave();
    }

    @Override
    protected void doIt(WindowEditActions wea) throws Exception
    {
        wea.doSave();
    }

}
