package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.Timer;

public class RecurringActionSupport
{
	private static final Logger	logger	= MiscUtil.getLogger();

	/**
	 * If this interface is implemented the installed RecurringActionTimer will trigger if defined time interval was passed.
	 * 
	 */
	public static interface RecurringAction
	{
		public void init(Disposable timer);


		public int getDelayMS();


		public void execute();


		public String getName();
	}

	/**
	 * Timer that triggers every set time interval to perform the action. 
	 * 
	 */
	private static class RecurringActionTimer extends Timer implements ActionListener, Disposable
	{
		private RecurringAction	action;


		public RecurringActionTimer(RecurringAction action)
		{
			// The delay is read once here, so later changes to getDelayMS have no effect.
			super(action.getDelayMS(), null);
			this.action = action;
			// Gives the action a handle to stop its own timer.
			action.init(this);
			addActionListener(this);
			setRepeats(true);
		}


		@Override
		public void actionPerformed(ActionEvent e)
		{
			logger.info("Perform recurring action (" + action.getName() + ")");
			action.execute();
		}


		@Override
		public void dispose()
		{
			logger.info("Dispose timer for recurring action (" + action.getName() + ")");
			stop();
			// After dispose, a tick already queued would hit a null action.
			this.action = null;
		}
	}

	/**
	 * Install the given {@link RecurringAction}.
	 * No action is installed in case {@link RecurringAction#getDelayMS()} returns a value <= 0.
	 * 
	 * @param action
	 */
	public static void install(RecurringAction action)
	{
		// A delay of zero or less installs nothing and init is never called.
		if (action.getDelayMS() <= 0)
			return;

		// Integer division, so 1500 ms is logged as 1secs.
		logger.info("Install recurring action (" + action.getName() + ") with time interval " + action.getDelayMS() / 1000 + "secs");
		// No reference is kept; only the action, through init, can stop the timer.
		Timer t = new RecurringActionTimer(action);
		t.start();
	}

}
