package com.evtator.client.uisupport.docking;

import com.evtator.client.uisupport.util.UIUtilities;

import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Restores the divider positions of the given splitables, retrying on the event queue
 * until the positions are valid or the retry limit is reached.
 */
public class DividerRestorer implements Runnable {

    private static final Logger logger = Logger.getLogger(DividerRestorer.class.getName());


    /**
     * Starts at 1 and counts each check pass. Together with the limit below it gives at most five
     * passes after the first restore.
     */
    private int tryCounter = 1;
    private final Iterable<Splitable> splitables;
    private final Callback callback;


    public DividerRestorer(Iterable<Splitable> splitables, Callback callback) {
        this.splitables = splitables;
        this.callback = callback;
    }




    /**
     * Restores the splitter divider positions. A call back is called when the positions are set or not set
     * anymore.
     * @param callback the callback called
     */
    public static void restore(Iterable<Splitable> splitables, Callback callback) {
        restoreLater(splitables, callback, 0);
    }

    /**
     * Restores the splitter positions and checks them again after the given delay.
     * @param callback the call back, called when done
     * @param timeoutMillis delay in milliseconds until the check runs
     */
    public static void restoreLater(Iterable<Splitable> splitables, Callback callback, int timeoutMillis) {
        for (Splitable splitable : splitables) {

            splitable.restoreDividerPositions();

        }

        // The check runs on the event queue after the delay, so the first validation happens after
        // layout has had a chance to apply the positions.
        UIUtilities.invokeNoWait(new DividerRestorer(splitables, callback), timeoutMillis);
    }


    @Override
    public void run() {
        boolean valid = true;
        for (Splitable splitable : splitables) {
            // Stops at the first invalid splitable; when any one is invalid, all of them are
            // restored again below.
            valid = splitable.checkDividerPositions();
            if (!valid) {
                break;
            }
        }

        if (!valid) {
            logger.info("must restore all splitter positions again (tryCounter=" + tryCounter + ")");
            for (Splitable splitable : splitables) {
                splitable.restoreDividerPositions();
            }
        }


        // The second pass always runs even when valid. Invalid positions are retried while
        // tryCounter < 6, then the callback fires regardless of validity.
        if (tryCounter == 1 || (!valid && tryCounter < 6)) {
            // always check at least twice, then retry while invalid up to the limit
            tryCounter++;
            SwingUtilities.invokeLater(this);
        }
        else {
            // callback may be null; then the restore just ends silently.
            if (callback != null) {
                callback.dividersRestored();
            }
        }
    }

    /**
     * Simple callback called after the positions are restored.
     *
     */
    public interface Callback {

        void dividersRestored();

    }
}
