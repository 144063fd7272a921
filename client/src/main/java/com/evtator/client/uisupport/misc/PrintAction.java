/*
 * Prints a Pageable taken from either a PrintDocumentCreator or a HasPageable, depending on which
 * constructor was used. With a creator, the document is checked first, and any problems are listed
 * for the user to accept or abort. The system print dialog then runs and the job is sent. hide is
 * called before each dialog, and show after it when printing goes on.
 */
package com.evtator.client.uisupport.misc;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.print.HasPageable;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;

import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;
import java.util.logging.Level;

/**
 * Generic print action that prints a java.awt.print.Pageable instance.
 */
public class PrintAction extends Action {

    private AppWindow window;
    /**
     * Exactly one of this and hasPageable is set, depending on the constructor; the other stays
     * null.
     */
    private PrintDocumentCreator printDocumentCreator;
    private HasPageable hasPageable;
    private PrinterJob printerJob;

    public PrintAction(AppWindow window, HasPageable hasPageable, PrinterJob printerJob) {
        super(window.getSession());
        this.window = window;
        this.hasPageable = hasPageable;
        this.printerJob = printerJob;
    }

    public PrintAction(AppWindow window, PrintDocumentCreator printDocumentCreator, PrinterJob printerJob) {
        super(window.getSession());
        this.window = window;
        this.printDocumentCreator = printDocumentCreator;
        this.printerJob = printerJob;
    }

    @Override
    public void execute() throws Throwable {
        setIndeterminateProgress(true);
        progressStart();

        // get pageable
        Pageable pageable = null;
        if (printDocumentCreator != null) {
            PrintDocument document = printDocumentCreator.createPrintDocument(this, false);
            // Cancellation is checked after creating the document and after setting the pageable,
            // so a cancel stops the action before any dialog or printing.
            if (isCanceled()) {
                return;
            }

            // check print document
            List<String> messages = document.check();
            // An empty list means no problems. Otherwise a false result from the dialog aborts
            // printing, and true continues.
            if (messages.size() > 0) {
                hide();
                // show check dialog
                String description = appSession.getLocalizedString("print-title-problems");
                if (!DialogFactory.showErrorListDialog(window, null, description, messages, true)) {
                    return;
                }
                show();
            }

            pageable = document.getPageable(this);
        } else if (hasPageable != null) {
            pageable = hasPageable.getPageable(this);
        }
        // Reached when the chosen source returned null: a warning is logged and nothing is
        // printed.
        if (pageable == null) {
            logger.warning("PrintAction: No pageable");
            return;
        }
        final Pageable document = pageable;

        // pageable
        printerJob.setPageable(document);
        if (isCanceled()) {
            return;
        }

        // print dialog
        hide();
        // printDialog returns false when the user cancels, which ends the action without printing.
        boolean ok = printerJob.printDialog();
        if (!ok) {
            return;
        }
        show();

        // start printing
        setIndeterminateProgress(true);
        // Progress is set back to indeterminate, with a localized log entry, before the job is
        // sent.
        progressLog("print-send-to-printer");
        try {
            printerJob.print();
        } catch (PrinterException e) {
            hide();
            ExceptionDialog.showDialog(window, e, null, logger);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Exception while printing", t);
        }
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("print-action-description");
    }
}
