/*
 * Reports an expression parse failure in a dialog. It wraps the expression text and the exception
 * message into a localized DetailedException and shows it in an ExceptionDialog over the owning
 * window.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.support.expr.ExprParseErrorHandler;

/**
 * Implementation of ExprParseErrorHandler which displays the error in a dialog.
 */
public class DialogExprParseErrorHandler implements ExprParseErrorHandler {

    private AppWindow window;

    public DialogExprParseErrorHandler(AppWindow window) {
        this.window = window;
    }


    public void handleExprParseError(String exprText, Exception e) {
        ApplicationSession appSession = window.getSession();
        String title = appSession.getLocalizedString("error");
        String message = appSession.getLocalizedString(
            "expr-message-parseerror");
        String informativeText = appSession.getLocalizedString(
            "expr-info-parseerror", new Object[]{exprText, "" + e.getMessage()});
        DetailedException detailedExc = new DetailedException(message, informativeText, e);
        ExceptionDialog.showDialog(window, detailedExc, title, null);
    }
}
