/*
 * Exposes the shared window-cycling action from the UI support library in this package, passing
 * session, window and action XML straight to the superclass.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

public class CycleThroughWindowsUIAction extends com.evtator.client.uisupport.actions.CycleThroughWindowsUIAction
{

   public CycleThroughWindowsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
   {
      super(appSession, window, actionXml);
   }

}
