package com.evtator.client.render;

/**
 * State of the render process serving a layout application over RMI, as far as it decides about
 * restarting the layout application: the running job, its cancellation, the errors counted and
 * a restart mark with its reason.
 */
public class RenderRMIProcess {
    /**
     * Volatile so that threads reading these fields without the lock see the latest written
     * values.
     */
    private volatile boolean active;
    private volatile long canceledSince;
    private volatile int errorCount;
    private volatile boolean restartMarked;
    private volatile String restartReason;

    /** True while a job runs. */
    public boolean isActive() {
        return active;
    }

    /** True if the running job has been canceled. */
    public boolean isCanceled() {
        // Relies on a cancel time above 0; 0 means not canceled.
        return canceledSince > 0;
    }

    /** Time (ms) the running job was canceled at, 0 if it is not canceled. */
    public long isCanceledSince() {
        return canceledSince;
    }

    /** Number of failed jobs since the layout application was started. */
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * True if the layout application may be restarted now, i.e. no job runs. Otherwise, if
     * markForLater is set, it is marked to be restarted after the job.
     */
    public synchronized boolean canRestartNow(boolean markForLater) {
        if (!active) {
            return true;
        }
        // Only a first mark is made here: an existing mark and its reason stay, even though
        // overwrite is passed as true.
        if (markForLater && !restartMarked) {
            markForRestart("Restart requested while a job was running.", true);
        }
        return false;
    }

    /**
     * Marks the layout application for restart. An existing mark keeps its reason unless
     * overwrite is set.
     */
    public synchronized void markForRestart(String reason, boolean overwrite) {
        // The mark is set even when the old reason is kept; a first mark always takes the given
        // reason.
        if (!restartMarked || overwrite) {
            restartReason = reason;
        }
        restartMarked = true;
    }

    /** Clears the restart mark once the layout application runs again; the error count starts anew. */
    public synchronized void resetMarkForRestart() {
        // Under the same lock as marking, so a mark made concurrently lands either before or after
        // the whole reset.
        restartMarked = false;
        restartReason = null;
        errorCount = 0;
    }

    public boolean shouldRestart() {
        return restartMarked;
    }

    public String getRestartReason() {
        return restartReason;
    }
}
