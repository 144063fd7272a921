package de.wim.outldd;

/**
 * Stand-in for the Outlook drag-and-drop support (de.wim.outldd.OutlookDD), a native Windows-only
 * library that cannot be had here: Outlook data is never available.
 */
public class OutlookDD {

    private OutlookDD() {
    }

    /** Whether the current drag carries Outlook items; always false without the native library. */
    public static boolean isDataAvail() {
        return false;
    }
}
