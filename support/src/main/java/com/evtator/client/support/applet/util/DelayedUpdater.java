package com.evtator.client.support.applet.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Ensures that a Runnable will be executed on the EDT.
 * <p>
 * The Runnable can be executed immediately via {@link #updateNow()} or with a delay via {@link #updateLater()}.<br>
 * If it is called with a delay (via {@link #updateLater()}) and that method is called again, a new delay is scheduled, i.e. the Runnable is only executed once after a pause of some time.
 */
public class DelayedUpdater {
	private final int delay;
	private final boolean delayOnlySubsequentUpdates;
	private final Runnable updateRunnable;
	private final Timer timer;
	
	private boolean updatePending;
	private long lastUpdateRequestTime;
	
	public DelayedUpdater(final int delay, final Runnable updateRunnable) {
		this(delay, false, updateRunnable);
	}
	
	public DelayedUpdater(final int delay, final boolean delayOnlySubsequentUpdates, final Runnable updateRunnable) {
		this.delay = delay;
		this.delayOnlySubsequentUpdates = delayOnlySubsequentUpdates;
		this.updateRunnable = updateRunnable;
		
		// Swing Timer fires on the EDT, so the delayed update runs there too.
		timer = new Timer(delay, new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				updateNow();
			}	
		});
		// Fires once per start, so a burst of requests leads to a single run.
		timer.setRepeats(false);
	}

	/**
	 * Schedules {@link #updateRunnable} to be executed soon (after a waiting time).
	 * <p>
	 * Note that the exact waiting time depends on the behavior of {@link Timer}.
	 * <p>
	 * If {@link #delayOnlySubsequentUpdates} is <code>true</code> and the time since
	 * the last update request is sufficiently large, the update will be executed
	 * immediately.
	 */
	public void updateLater() {
		// Re-posts itself to the EDT so the timer and the fields are only touched from there.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override public void run() {
					updateLater();
				}
			});
			return;
		}
		
		updatePending = true;
		timer.stop(); // restart the delay
		// With delayOnlySubsequentUpdates, the first request, or one arriving more than twice the
		// delay after the previous request, runs at once. For example, with a delay of 200 ms a
		// request 500 ms after the last one is not delayed.
		if (delayOnlySubsequentUpdates
				&& (lastUpdateRequestTime == 0 || System.currentTimeMillis() - lastUpdateRequestTime > 2 * delay)) {
			updateNow();
		} else {
			timer.start();
		}
		// Recorded for every request, including immediate ones, so a quick follow-up request is
		// delayed.
		lastUpdateRequestTime = System.currentTimeMillis();
	}
	
	/**
	 * Runs synchronously when already on the EDT, otherwise asynchronously later. It does not stop
	 * a pending timer, so a scheduled update still fires afterwards.
	 */
	public void updateNow() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override public void run() {
					updateNow();
				}
			});
			return;
		}
		
		updateRunnable.run();
		// Cleared only after the runnable returns; if it throws, the update stays pending.
		updatePending = false;
	}
	
	public boolean isUpdatePending() {
		return updatePending;
	}
}
