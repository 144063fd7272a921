package com.evtator.client.support.applet.util;

import com.evtator.client.support.applet.misc.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An {@link Handler} implementation that just collects the handled objects and keeps track of the individual error messages.
 */
public class ErrorHandler implements Handler<String> {

    /**
     * Keeps insertion order; duplicates and null messages are stored as given.
     */
    private final List<String> errorList = new ArrayList<String>();

    /**
     * Adds the given error string to the list.
     * 
     * @see com.evtator.client.support.applet.misc.Handler#handle(java.lang.Object)
     */
    public void handle(final String object) {
        errorList.add(object);
    }

    /**
     * Whether there are any errors at all.
     * 
     * @return <code>true</code> if there are any errors stored in this handler, <code>false</code> otherwise.
     */
    public boolean hasErrors() {
        return errorList.size() > 0;
    }

    /**
     * Returns all error message as immutable list.
     * 
     * @return the list of all error messages handled so far.
     */
    public List<String> getErrors() {
        // A read-only view backed by the live list, so later errors show up in it.
        return Collections.unmodifiableList(errorList);
    }

    /**
     * Returns this error handler's error list as a compound error message.
     * 
     * @param prologOpt an optional prologue string, this is something like "During the upload, the following errors occurred:"
     * @return the compound error message containing all collected error messages separated by newlines.
     * @see #createCompoundErrorMessage(List, String)
     */
    public String createCompoundErrorMessage(final String prologOpt) {
        return createCompoundErrorMessage(errorList, prologOpt);
    }

    /**
     * Creates a compound error message by concatenating all messages in the given list separated by a newline.
     * 
     * @param errorList the list of error messages
     * @param prologOpt an optional prologue string, this is something like "During the upload, the following errors occurred:"
     * @return the compound error message containing all given error messages separated by newlines.
     */
    public static String createCompoundErrorMessage(final List<String> errorList, final String prologOpt) {
        // An empty list gives an empty string even if a prologue is given, so callers can test for
        // "" to skip reporting.
        if (errorList.size() == 0) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        if (prologOpt != null) {
            sb.append(prologOpt);
            sb.append('\n');
        }
        for (final String error : errorList) {
            sb.append("\u2022 ");
            sb.append(error);
            sb.append('\n');
        }
        return sb.toString();
    }
}
