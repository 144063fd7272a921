package com.evtator.client.support.misc;

import com.evtator.client.support.applet.AppEnvironment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Calls a runnable after a delay.
 */
public class Updater {
    private final int delay;
    private final Runnable updateRunnable;
    private final Timer timer;
    private long lastUpdateRequestTime;

    public Updater(int delay, Runnable updateRunnable) {
        this.delay = delay;
        this.updateRunnable = updateRunnable;
        // No timer exists in the web environment; updateLater then always runs at once.
        if (!AppEnvironment.isWeb()) {
            this.timer = new Timer(delay, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    updateNow();
                }
            });
            this.timer.setRepeats(false);
        } else {
            this.timer = null;
        }
    }

    /**
     * Requests an update. It runs at once unless requests follow each other quickly, then it is delayed.
     */
    public void updateLater() {
        if (AppEnvironment.isWeb()) {
            // no timer in the web environment
            updateNow();
            return;
        }
        timer.stop();
        // Runs at once when no request came in the last 2 * delay ms; example: delay 200 and the
        // last request 500 ms ago runs now.
        if (lastUpdateRequestTime == 0 || System.currentTimeMillis() - lastUpdateRequestTime > 2 * delay) {
            updateNow();
        } else {
            // Restarting after stop debounces a burst into one run, delay ms after its last
            // request.
            timer.start();
        }
        // Set on every request, so steady quick requests keep postponing the update.
        lastUpdateRequestTime = System.currentTimeMillis();
    }

    /**
     * Runs the update immediately.
     */
    private void updateNow() {
        updateRunnable.run();
    }
}
