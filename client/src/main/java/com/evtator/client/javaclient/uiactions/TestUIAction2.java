/*
 * Debug action that only writes log lines: when it is created, when it is performed, and when
 * initPhase2 runs.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class TestUIAction2 extends UIAction
{
    public TestUIAction2(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);

        Debug.log("TestUIAction2 created #"+hashCode());
    }

    public void uiActionPerformed(ActionEvent e) throws Exception
    {
        Debug.log("actionPerformed");
    }

    public void initPhase2()
    {
        // The hashCode ties this line to the matching creation log line of the same instance.
        Debug.log("TestUIAction2 initPhase2 #"+hashCode());
        super.initPhase2();
    }
}
