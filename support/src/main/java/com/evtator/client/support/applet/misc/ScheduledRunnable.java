package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.CSSwingUtilities;

import javax.swing.SwingUtilities;

/**
 * Convenience runnable class to ensure that an {@link Runnable} gets only scheduled once.
 * Every schedule call triggers the {@link Runnable#run()} method to be called in the AWTEventThread.
 */
public abstract class ScheduledRunnable implements Runnable
{
	/**
	 * Read and written only on the event dispatch thread by schedule and run.
	 */
	private boolean	isScheduled	= false;


	/**
	 * Check if this notification is scheduled
	 * @return true if this notification was scheduled otherwise false
	 */
	public boolean isScheduled()
	{
		return isScheduled;
	}


	/**
	 * Sets this action to be scheduled
	 */
	public void setScheduled()
	{
		isScheduled = true;
	}


	@Override
	public final void run()
	{
		// The flag is cleared only after execute returns, so schedule calls made during execute
		// are ignored. If execute throws, the flag stays set and later schedule calls are ignored.
		execute();
		isScheduled = false;
	}


	/**
	 * Schedules this {@link Runnable}.
	 * 
	 * @param delay the scheduling delay, {@link CSSwingUtilities#invokeOnEDT(Runnable)} in case delay <= 0 or {@link AppletTimer#schedule(int, Runnable)}
	 */
	public void schedule(final int delay)
	{
		// Redirects to the event thread so that the check and set of the flag never race.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					schedule(delay);
				}
			});
			return;
		}
		// Coalesces repeated calls while a run is pending; the delay of ignored calls is
		// discarded.
		if (this.isScheduled())
		{
			return;
		}
		this.setScheduled();
		if (delay > 0)
		{
			AppletTimer.sharedInstance().schedule(delay, this);
		}
		else
		{
			CSSwingUtilities.invokeOnEDT(this);
		}
	}


	/**
	 * The action to execute once. 
	 */
	public abstract void execute();
}
