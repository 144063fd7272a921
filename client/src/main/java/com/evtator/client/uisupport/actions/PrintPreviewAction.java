/*
 * Action that builds a Pageable for a window and opens a print preview dialog for it on the event
 * thread. A PrintDocumentCreator takes precedence over a HasPageable. The first constructor
 * supplies only a creator, while the second looks up both as window services. Problems reported by
 * the print document's check are shown in an error list dialog while this action's own display is
 * hidden, and the preview still opens afterwards.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.print.HasPageable;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.dialogs.PrintPreviewDialog;
import com.evtator.client.uisupport.util.DialogFactory;

import java.awt.print.Pageable;
import java.util.List;

import javax.swing.SwingUtilities;

public class PrintPreviewAction extends Action {

  private AppWindow window;

  public PrintPreviewAction(AppWindow window, PrintDocumentCreator printDocumentCreator) {
    super(window.getSession());
    this.window = window;
    this.printDocumentCreator = printDocumentCreator;
  }

  public PrintPreviewAction(AppWindow window) {
    super(window.getSession());
    this.window = window;

    this.hasPageable = window.getService(HasPageable.class);
    this.printDocumentCreator = window.getService(PrintDocumentCreator.class);

  }

  private HasPageable hasPageable;
  private volatile PrintDocumentCreator printDocumentCreator;
  private PrintDocument printDocument;
  private Pageable pageable;

  public void execute() throws Throwable {
    setIndeterminateProgress(true);
    progressStart();
    
    if (printDocumentCreator != null) {
      printDocument = printDocumentCreator.createPrintDocument(this, false);
      if (printDocument != null) {
        // An empty message list skips the dialog; any message shows the whole list, and the
        // pageable is still taken.
        List<String> messages = printDocument.check();
        if (messages.size() > 0) {
          // hide modal dialog while the error list is shown
          hide();
          String description = appSession.getLocalizedString("print-title-problems");
          DialogFactory.showErrorListDialog(window, null, description, messages, false);
          show();
        }
        pageable = printDocument.getPageable();
      }

    } else if (hasPageable != null) {
      pageable = hasPageable.getPageable(this);
    }

    // Progress is ended before the checks below, so it ends whether or not a preview follows.
    setIndeterminateProgress(false);
    progressEnd();
    if (isCanceled()) {
      return;
    }
    // Cancellation, or a null result from either source, ends the action without a preview.
    if (pageable == null) {
      return;
    }

    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        // The creator is passed to the dialog as well; it may be null when only a HasPageable was
        // used.
        PrintPreviewDialog previewWin = new PrintPreviewDialog(appSession, pageable, printDocumentCreator);
        previewWin.initWindow();
        previewWin.showWindow();
      }
    });

  }

  @Override
  public String getDescription() {
    return appSession.getLocalizedString("print-preview-description");
  }
}
