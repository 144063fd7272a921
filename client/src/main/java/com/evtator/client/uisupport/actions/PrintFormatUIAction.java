/*
 * Lets the user edit the application's print page format. The stored format is passed to the
 * platform page setup dialog, and whatever the dialog returns is stored back.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

public class PrintFormatUIAction extends UIAction {

  public PrintFormatUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
  }

  @Override
  public void uiActionPerformed(ActionEvent e) {
    logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

    PrinterJob pj = PrinterJob.getPrinterJob();
    PageFormat pf = getApplication().getPrintPageFormat();
    // If the dialog is cancelled, pageDialog returns the format it was given, so the stored value
    // stays the same.
    pf = pj.pageDialog(pf);
    getApplication().setPrintPageFormat(pf);
  }

}
