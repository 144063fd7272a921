package com.evtator.client.support.applet.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Helper for components to support delayed update functionality:
 * - prevents excessive re-rendering of a component loaded externally with many partial updates in short sequence
 * - provides generic structue for implementing a render-component or component using a render-component
 */
public abstract class AbstractDelayedUpdater implements Runnable
{
    private final int delay;
    private final boolean delayOnlySubsequentUpdates;
    private final Timer timer;
    private boolean updatePending;
    private long lastUpdateRequestTime;

    /**
     * Initializes delayed paint update.
     *
     * @param delay
     *            delay in milliseconds
     */
    public AbstractDelayedUpdater(int delay)
    {
        this(delay, false);
    }

    /**
     * Initializes delayed paint update.
     *
     * @param delay
     *            delay in milliseconds
     * @param delayOnlySubsequentUpdates
     *            only delay updates right after the previous one, otherwise update immediately
     */
    public AbstractDelayedUpdater(int delay, boolean delayOnlySubsequentUpdates)
    {
        this.delay = delay;
        this.delayOnlySubsequentUpdates = delayOnlySubsequentUpdates;
        // One-shot timer; stopping and restarting it on each request means only the last request
        // in a burst fires.
        this.timer = new Timer(delay, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	updateNow();
            }
        });
        timer.setRepeats(false);
    }

    @Override
    public abstract void run();

    /**
     * Schedule update to be performed after a delay.
     *
     * @param arg
     *            argument (to support usage as listener)
     */
    public void updateLater(Object arg)
    {
    	updateLater();
    }

    /**
     * Schedule update to be performed after a delay.
     */
    public void updateLater()
    {
    	// re-dispatch to the UI thread if called from elsewhere
    	if (!SwingUtilities.isEventDispatchThread()) {
    		SwingUtilities.invokeLater(new Runnable() {
    			@Override
    			public void run()
    			{
    				updateLater();
    			}
    		});
    		return;
    	}

    	updatePending = true;
        timer.stop();
        // With this mode, a request arriving after more than twice the delay of quiet (or the very
        // first one) runs immediately; with delay 100, a gap over 200 ms updates at once.
        if (delayOnlySubsequentUpdates && (lastUpdateRequestTime == 0 || System.currentTimeMillis() - lastUpdateRequestTime > 2 * delay)) {
            updateNow();
        } else {
            timer.start();
        }
    	// Recorded after the decision so the gap measures time between requests, not between
    	// updates.
    	lastUpdateRequestTime = System.currentTimeMillis();
    }


    /**
     * Update now.
     */
    public void updateNow()
    {
    	// re-dispatch to the UI thread if called from elsewhere
    	if (!SwingUtilities.isEventDispatchThread()) {
    		SwingUtilities.invokeLater(new Runnable() {
    			@Override
    			public void run()
    			{
    				updateNow();
    			}
    		});
    		return;
    	}
    	run();
    	// Cleared after run, so isUpdatePending stays true while run executes.
    	updatePending = false;
    }

    public boolean isUpdatePending()
    {
    	return updatePending;
    }
}
