/*
 * Prints the current window through the print source it offers. The sources are a
 * PrintDocumentCreator service, a HasPageable service, or the window or its actual implementation
 * as a Printable. The constructor subscribes to both services, so any change of the active service
 * triggers refresh. The static print method picks the source in priority order. Creator and
 * pageable run as a PrintAction through ActionManager with a progress dialog, while a Printable
 * goes through the print dialog and then prints on its own thread.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.misc.HasEnabledState;
import com.evtator.client.support.print.HasPageable;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.DefaultProgressDialog;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.misc.PrintAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.logging.Logger;

public class PrintUIAction extends UIAction {

  public PrintUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
    // One listener serves both service types.
    AppServiceListener<AppService> listener = new AppServiceListener<AppService>() {

      @Override
      public void activeServiceChanged(AppService previousService, AppService newService) {
        refresh();
      }
    };

    addServiceListener(PrintDocumentCreator.class, listener);
    addServiceListener(HasPageable.class, listener);
  }

  private static Logger logger = Logger.getLogger(PrintUIAction.class.getName());

  @Override
  public boolean calculateEnabledState() {
    PrintDocumentCreator printDocumentCreator = window.getService(PrintDocumentCreator.class);
    // A creator that implements HasEnabledState and reports itself disabled vetoes the action,
    // even if other sources exist.
    if (printDocumentCreator instanceof HasEnabledState &&
      !((HasEnabledState)printDocumentCreator).isEnabled()) {
      return false;
    } else {
      // Example: with no creator and no HasPageable, a window that implements Printable still
      // gives true if the base state is also true.
      boolean enabled = printDocumentCreator != null ||
        window.getService(HasPageable.class) != null ||
        getPrintable(window) != null;
      return enabled && super.calculateEnabledState();
    }
  }

  private Printable getPrintable(AppWindow window) {
    // The window itself is checked before its actual implementation.
    if (window instanceof Printable) {
      return (Printable)window;
    } else if (window.getActualImplementation() instanceof Printable) {
      return (Printable)window.getActualImplementation();
    }
    return null;
  }

  @Override
  public void uiActionPerformed(ActionEvent e) throws Exception {
    logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

    PrintDocumentCreator printDocumentCreator = null;
    HasPageable hasPageable = null;
    Printable printable = null;
    // Services are looked up at click time, so the currently active ones are used.
    hasPageable = window.getService(HasPageable.class);
    printDocumentCreator = window.getService(PrintDocumentCreator.class);
    printable = getPrintable(window);

    print(window, printDocumentCreator, hasPageable, printable);
  }

  /**
   * Prints a window, using the first of the given print sources that is not <code>null</code>.
   *
   * @param window window to print. The print sources are used in the following order
   *     (from highest to lowest priority).
   *     <ol>
   *       <li>A {@link com.evtator.client.support.print.PrintDocumentCreator}
   *       <li>A {@link com.evtator.client.support.print.HasPageable}
   *       <li>A {@link Printable}, shown with the print dialog first
   *     </ol>
   */
  public static void print(final AppWindow window, PrintDocumentCreator printDocumentCreator, HasPageable hasPageable, Printable printable) {
    PrinterJob pj = PrinterJob.getPrinterJob();

    if (printDocumentCreator != null) {
      PrintAction action = new PrintAction(window, printDocumentCreator, pj);
      DefaultProgressDialog progressListener = new DefaultProgressDialog(window.getSession(), window.getWindowComponent(), action.getDescription(), null, action);
      // The progress dialog is shown without a cancel option.
      progressListener.setShowCancelProgress(false);
      ActionManager.execute(action, progressListener, window.getDefaultActionStateListener());

    } else if (hasPageable != null) {
      PrintAction action = new PrintAction(window, hasPageable, pj);
      DefaultProgressDialog progressListener = new DefaultProgressDialog(window.getSession(), window.getWindowComponent(), action.getDescription(), null, action);
      progressListener.setShowCancelProgress(false);
      ActionManager.execute(action, progressListener, window.getDefaultActionStateListener());

    } else if (printable != null) {
      final Printable printWin = printable;
      pj.setPrintable(printWin, AbstractUIApplication.getInstance().getPrintPageFormat());
      // A cancelled print dialog returns without printing.
      if (!pj.printDialog()) {
        return;
      }
      // Printing runs on a new thread named PrintThread. A PrinterException is reported in an
      // exception dialog owned by the window.
      new Thread(new Runnable() {

        @Override
        public void run() {
          try {
            pj.print();
          } catch (PrinterException e) {
            ExceptionDialog.showDialog(window, e, null, logger);
          }
        }
      }, "PrintThread").start();
    }
  }

}
