/*
 * Edit action for Open: canDo reports the canOpen answer of WindowEditActions and doIt calls
 * doOpen, both as hooks of the AbstractEditUIAction base.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.support.xml.AXml;

public class OpenUIAction extends AbstractEditUIAction {

   public OpenUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
      super(appSession, window, actionXml);
   }

   @Override
   protected boolean canDo(WindowEditActions wea) {
      return wea.canOpen();
   }

   @Override
   protected void doIt(WindowEditActions wea) throws Exception {
      wea.doOpen();
   }

}
