package com.evtator.client.support.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base class for specific exceptions.
 */
public class DetailedException extends Exception {
    private String informativeText = null;
    private String errorCode = null;
    private String data = null;
    private volatile boolean sensitiveInformation;

    public DetailedException(String msg) {
        super(msg);
    }

    public DetailedException(String msg, String informativeText) {
        super(msg);
        this.informativeText = informativeText;
    }

    public DetailedException(String message, String informativeText, Throwable cause) {
        super(message, cause);
        this.informativeText = informativeText;
        this.errorCode = null;
        // The cause must not be null, since its stack trace is rendered eagerly into data.
        this.data = getStackTrace(cause);
    }

    public DetailedException(String msg, String informativeText, String errorCode, String data) {
        super(msg);
        this.informativeText = informativeText;
        this.errorCode = errorCode;
        this.data = data;
    }

    /**
     * Uses the cause's class name as the message when the cause has a null or empty message, so
     * getMessage never ends up blank.
     */
    public DetailedException(Throwable cause) {
        super(((cause.getMessage() == null) || (cause.getMessage().length() == 0)) ? cause.getClass().getName() : cause
                .getMessage(), cause);
        this.informativeText = null;
        this.errorCode = null;
        this.data = getStackTrace(cause);
    }

    public DetailedException(String msg, Throwable cause) {
        super(msg, cause);
        this.informativeText = null;
        this.errorCode = null;
        this.data = getStackTrace(cause);
    }

    /**
     * Informative exception don't print out sensitive data
     *
     * @return true if informative message of this exception is sensitive data
     */
    public boolean isSensitiveInformation() {
        return sensitiveInformation;
    }

    /**
     * Set sensitive data.
     *
     * @param sensitive informative message of exception is sensitive
     */
    public void setSensitiveInformation(boolean sensitive) {
        this.sensitiveInformation = sensitive;
    }

    public String getInformativeText() {
        return informativeText;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setInformativeText(String infoText) {
        informativeText = infoText;
    }

    /**
     * The error code is printed even when null, giving "[null]". Data is left out while the
     * sensitive flag is set, but the informative text is always printed.
     */
    @Override
    public String toString() {
        // Uses StringBuffer; the builder is local, so its synchronization buys nothing here.
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName()).append('[').append(errorCode).append("]: ");
        sb.append(getMessage());
        if (informativeText != null) {
            sb.append('\n').append(informativeText);
        }
        if (data != null && !isSensitiveInformation()) {
            sb.append('\n').append(data);
        }
        return sb.toString();
    }

    /**
     * Get original originCause of a given throwable. If any the cause of returned throwable is <code>null</code>.
     *
     * @param t the throwable to get the original cause for
     * @return the original cause or <code>t</code> if cause is <code>null</code>
     */
    static public Throwable getInitCause(Throwable t) {
        // Follows getCause to the end of the chain. A chain that loops back on itself would never
        // end here.
        Throwable originCause = t;
        while (originCause.getCause() != null) {
            originCause = originCause.getCause();
        }
        return originCause;
    }

    /**
     * Returns the printer stack trace as a string.
     *
     * @param t the throwable
     * @return the stacktrace as string
     */
    public static String stackTrace2String(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }

    /**
     * Returns the printer stack trace as a string.
     *
     * @param t the throwable
     * @return the stacktrace as string
     */
    public static String getStackTrace(Throwable t) {
        // Prints the innermost cause first so the root failure leads the text. The full trace of t
        // follows only when t itself has a cause.
        Throwable originException = getInitCause(t);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        originException.printStackTrace(pw);

        if (originException != t) {
            pw.println();
            pw.println("--------------------------------------------------------------------------------");
            pw.println("Full stacktrace:");
            t.printStackTrace(pw);
        }

        pw.close();
        return sw.toString();
    }
}
