package com.evtator.client.javaclient.layout.communication;

import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.LayoutProcessId.Application;
import com.evtator.client.javaclient.layout.LayoutUtil.LayoutProcessDesc;
import com.evtator.client.javaclient.layout.communication.LayoutAppAutostartManager.AutostartState;
import com.evtator.client.render.JavaRenderApplication;
import com.evtator.client.render.RenderRMIProcess;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.support.util.ExecHelper;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for handling the layout application. It starts the application and interprets its result.
 * Implementation notes:<br>
 * This class is partly not thread-save. It is part of the internals of the thread-safe autostart manager and accessed
 * only by the manger and the inner thread.
 */
class LayoutAppAutostartProc extends Thread
{
	protected static final Logger logger = Logger.getLogger(LayoutAppAutostartProc.class.getName());

	/**
	 * The lock to protect running application process
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * The trigger to notify "isRunning" state
	 */
	private final Condition isRunning = lock.newCondition();

	/**
	 * The trigger to notify "shutdown" state
	 */
	private final Condition willShutdown = lock.newCondition();

	/**
	 * The thread which runs the layout application
	 */
	private Thread layoutAppProc = null;

	/**
	 * Object to execute the layout application
	 */
	private final ExecHelper execute = new ExecHelper();

	/**
	 * The render application, used for its logging service
	 */
	private final JavaRenderApplication app = JavaRenderApplication.getInstance();

	/**
	 * Delegates application specified tasks to the corresponding OS-dependent instance. To get the application
	 * executable, the PID, ...
	 */
	private final LayoutAppNativeUtil appUtil = LayoutAppNativeUtil.create();

	/**
	 * Process identification of the layout application to start
	 */
	private volatile LayoutProcessId processId;

	/**
	 * Application settings to start this layout application
	 */
	private volatile LayoutProcessDesc desc;

	/**
	 * Last successful start date of this layout application
	 */
	private volatile Date startAt;

	/**
	 * Number of the finished layout application jobs. This is valid as long as the run executable is running.
	 */
	private volatile long executedJobs = 0;

	/**
	 * Log stream for the standard output of the layout application
	 */
	private final LayoutAppAutostartLogStream outStream;

	/**
	 * Log stream for the error output of the layout application
	 */
	private final LayoutAppAutostartLogStream errStream;

	/**
	 * Trace level
	 */
	private volatile boolean verboseMode;

	/**
	 * Local action instance to get cross thread cancel information
	 */
	private volatile Action action;

	/**
	 * The java rmi process, if this layout application has a callback jvm
	 */
	private volatile RenderRMIProcess process;

	/**
	 * The startup state of the layout application at the client side
	 */
	private volatile AutostartState appState = AutostartState.ExecutableRegistered;


	/**
	 * Please use autostart manager
	 */
	LayoutAppAutostartProc(LayoutProcessId processId, LayoutProcessDesc desc)
	{
		this.processId = processId;
		this.desc = desc;
		// Both streams carry the short process id, so output of several layout applications can be
		// told apart; stdout logs at INFO, stderr at WARNING.
		outStream = new LayoutAppAutostartLogStream(processId.toShortString(), Level.INFO);
		errStream = new LayoutAppAutostartLogStream(processId.toShortString(), Level.WARNING);
		execute.setOutputStreams(outStream, errStream);
		setName("AutostartLayoutApp " + processId.toShortString());
	}


	/**
	 * Method to update the application settings.
	 * @param processId the new application identification
	 * @param desc the new application settings
	 */
	void updateCfg(LayoutProcessId processId, LayoutProcessDesc desc)
	{
		// Both fields are volatile and set without the lock, so a running thread may see the new
		// id and the old settings for a moment; only later calls to getAppParams() or
		// hasRunningProcess() use the new values.
		this.processId = processId;
		this.desc = desc;
	}


	/**
	 * This method is only used to save the action to it has an access to the cancel information
	 * @param action the action to check repeatedly
	 */
	void setAction(Action action)
	{
		this.action = action;
	}


	/**
	 * Method to switch the trace level
	 * @param verboseMode <code>true</code> to log the start and the termination of the layout application at "INFO"
	 * level, otherwise <code>false</code>
	 */
	void setVerbose(boolean verboseMode)
	{
		this.verboseMode = verboseMode;
	}


	/**
	 * Method to set the java rmi process. This method must only be called if the layout application performs RMI
	 * callbacks.
	 * @param process the java rmi process of the layout application
	 */
	void setRMIProc(RenderRMIProcess process)
	{
		this.process = process;
	}


	/**
	 * @return Date when the startup was successful.
	 */
	Date getStartedAt()
	{
		return startAt;
	}


	/**
	 * @return The process identification
	 */
	LayoutProcessId getProcessId()
	{
		return processId;
	}


	/**
	 * @return The number of executed jobs since the last start of the layout application.
	 */
	long getExecutedJobs()
	{
		return executedJobs;
	}


	/**
	 * Method to notice the wrapping autostart manager, that a new layout job was sent to the render information object.
	 */
	void addExecutedJobs()
	{
		// Not atomic: concurrent callers can lose increments, so the count is a close value, not
		// an exact one.
		++executedJobs;
	}


	/**
	 * Method to mark the execution state to "pending", if there is time needed to execute the application.
	 */
	void setPending()
	{
		try
		{
			lock.lock();
			// Only a fresh registration becomes pending; a running or terminated state is never
			// moved back.
			if (appState == AutostartState.ExecutableRegistered)
				appState = AutostartState.ExecutableIsPending;
		}
		finally
		{
			lock.unlock();
		}
	}


	/**
	 * Method to start the layout application.
	 * Note: In contrast to all other functions, this function is synchronized, to avoid concurrent starting of multiple
	 * threads of the same process.
	 * @param maxWaitMs the timeout in milliseconds to wait until the ping was successful
	 * @return The new startup state. Note: If the application was started, the state "ExecutableIsUp" means, the ping
	 * ws successful, but the application wasn't started completely. Only the state "ExecutableIsUpAndRunning" says,
	 * there was no error and the application has processed at least one request and is up and running.
	 */
	synchronized AutostartState startApp(int maxWaitMs)
	{
		// start new thread, but avoid concurrent starts
		if (!isAlive() && super.getState() == State.NEW)
		{
			try
			{
				lock.lock();
				// A terminated instance is never restarted; a Thread object can be started only
				// once, so the manager must create a new instance.
				if (appState == AutostartState.ExecutableIsTerminated)
					return appState;
				// Set before start() so a concurrent getAppState() never reports
				// ExecutableRegistered while the thread is being launched.
				appState = AutostartState.ExecutableIsPending;
				super.start();

				// wait until thread has locked myself
				isRunning.awaitUninterruptibly();
			}
			finally
			{
				lock.unlock();
			}
		}

		// if we have a process, wait until it has been started
		Date waitUntil = new Date(new Date().getTime() + maxWaitMs);

		// wait until the thread was started
		long waitMillis = 1000;
		// Polls once per second. Only ExecutableIsUp keeps looping; any other state, the timeout,
		// application shutdown or a cancelled action ends the wait. Example: maxWaitMs 5000 allows
		// about five pings.
		while (isAlive())
		{
			// wait an insisting period between each ping
			try
			{
				Thread.sleep(waitMillis);
			}
			catch (Exception e) {} // that was it

			// getAppState() also promotes the state to ExecutableIsUpAndRunning once the native
			// process is found.
			AutostartState currState = getAppState();
			if (currState != AutostartState.ExecutableIsUp || new Date().after(waitUntil) || AppEnvironment.isShutdown())
			{
				return currState;
			}

			// check, if we are cancelled
			if (action != null && action.isCanceled())
			{
				return currState;
			}
		}
		return getAppState();
	}


	/**
	 * @return The current state of the autostart manager for this layout application.
	 */
	AutostartState getAppState()
	{
		try
		{
			lock.lock();
			// Promotion happens lazily, only when someone asks for the state, so startAt is the
			// time of the first successful check, not the exact launch time.
			if (appState == AutostartState.ExecutableIsUp && hasRunningProcess())
			{
				appState = AutostartState.ExecutableIsUpAndRunning;
				startAt = new Date();

				// disable marking for restart
				if (process != null)
				{
					// Once the application is confirmed running, the RMI process no longer needs a
					// restart mark; the field is cleared so this runs only once.
					process.resetMarkForRestart();
					process = null;
				}

				// disable all output, because the application is up and running
				enableOutputStreams(false, true);
			}
			return appState;
		}
		finally
		{
			lock.unlock();
		}
	}


	/**
	 * @return <code>true</code> if the layout application for this proccess is running. Please note, that it may be
	 * possible, that this process isn't alive at the moment, although it has been started by the autostart manager
	 * @see #getAppState()
	 */
	boolean hasRunningProcess()
	{
		return appUtil.checkForRunningProcess(processId, false);
	}


	/**
	 * @return The application settings to start this layout application
	 */
	LayoutProcessDesc getDesc()
	{
		return desc;
	}


	/**
	 * The run method runs the application and blocks until the autostart process has been terminated
	 */
	@Override
	public void run()
	{
		// separate arguments (respect quotes)
		Vector<String> tokens = new Vector<String>();
		int startPos = 0;
		char delim = '\0';
		String application = appUtil.getApplication(processId);
		tokens.add(application); // the application has no leading quotes or trailing quotes

		// Splits on single blanks outside quotes; ' and " both open a quoted token that must be
		// closed by the same character. Example: -a "x y" b gives [-a, x y, b]. Two blanks in a
		// row give an empty token.
		String params = getAppParams().trim();
		for (int i = 0; i < params.length(); ++i)
		{
			char currChar = params.charAt(i);
			switch (currChar)
			{
			case '\'':
			case '\"':
				// start quote
				if (delim == '\0')
				{
					startPos = i + 1;
					delim = currChar;
				}
				else if (delim == currChar)
				{
					delim = '\0';
					tokens.add(params.substring(startPos, i));
					// Assumes a blank follows every closing quote; the character right after it is
					// skipped without being checked.
					startPos = i + 2; // note: next char is a seperator, therefore jump over it
					++i; // note: we have to check the next character, obviously an additional character is a seperator
						// too
				}
				break;
			case ' ':
				if (delim == '\0')
				{
					tokens.add(params.substring(startPos, i));
					startPos = i + 1;
				}
				break;
			}
		}

		// rest of the string
		if (startPos < params.length())
			tokens.add(params.substring(startPos));

		boolean hasUnlocked = false;
		try
		{
			lock.lock();
			// Stored so quitExecute() can interrupt this thread if the process does not end after
			// a kill.
			layoutAppProc = currentThread();

			if (verboseMode)
			{
				String logMsg = "Executing \"" + application + " " + getAppParams() + "\"";
				app.getLoggingService().logLocalized(Level.INFO, logMsg);
				logger.log(Level.INFO, logMsg);
			}

			String[] cmdArray = new String[tokens.size()];
			cmdArray = tokens.toArray(cmdArray);
			// Set while still holding the lock, so the waiting startApp() sees ExecutableIsUp as
			// soon as it wakes.
			appState = AutostartState.ExecutableIsUp;
			isRunning.signal();
			// Released before the blocking execute so getAppState() and quitExecute() can take the
			// lock while the application runs.
			lock.unlock();
			hasUnlocked = true;

			// execute call is blocking
			int returnCode = execute.execute(cmdArray);

			if (verboseMode)
			{
				SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss,SSS");
				String logMsg = "Execution of \"" + application + " " + getAppParams()
						+ "\" terminated with return value " + returnCode + " (start@" + df.format(startAt) + ")";
				app.getLoggingService().logLocalized(Level.INFO, logMsg);
				logger.log(Level.INFO, logMsg);
			}
		}
		catch (Exception e)
		{
			if (verboseMode)
			{
				String logMsg = "Execution of \"" + application + " " + getAppParams() + "\" failed. "
						+ e.getMessage();
				app.getLoggingService().logLocalized(Level.INFO, logMsg);
				logger.log(Level.INFO, logMsg);
			}
		}
		finally
		{
			layoutAppProc = null;
			// If anything failed before the normal unlock, the waiter in startApp() must still be
			// woken, or it would block for ever.
			if (!hasUnlocked)
			{
				isRunning.signal();
				lock.unlock();
			}
		}

		try
		{
			lock.lock();
			// Signals a quitExecute() that may be waiting for the process to end.
			appState = AutostartState.ExecutableIsTerminated;
			willShutdown.signal();
		}
		finally
		{
			lock.unlock();
		}
	}


	/**
	 * Method to enable or disable the output streams
	 * @param enableStdOut <code>true</code> to enable logging to "INFO" level, otherwise <code>false</code>
	 * @param enableErrOut <code>true</code> to enable logging to "WARNING" level, otherwise <code>false</code>
	 */
	void enableOutputStreams(boolean enableStdOut, boolean enableErrOut)
	{
		outStream.setEnabled(enableStdOut);
		errStream.setEnabled(enableErrOut);
	}


	/**
	 * Method to shutdown the layout application. This is necessary to unlock the thread, if the ping was failed, etc.
	 * This function may block until the send "quit" message was processed, it this is necessary. This function will kill
	 * the process, if the quit fails.
	 * @param maxWaitMS time in milliseconds to wait; values less or equal 0 skip the quit message and kill the process
	 * directly
	 * @param waitForQuit <code>true</code> to wait until the application is shutdown, otherwise return directly after
	 * sendQuit() has been called.
	 */
	void quitExecute(int maxWaitMS, boolean waitForQuit)
	{
		boolean hasLock = false;
		try
		{
			// If the lock is not obtained within maxWaitMS, the method goes on without it and
			// never unlocks; with maxWaitMS at 0 or below the attempt does not wait.
			hasLock = lock.tryLock(maxWaitMS, TimeUnit.MILLISECONDS);
			switch (appState)
			{
			case ExecutableRegistered:
				appState = AutostartState.ExecutableIsTerminated;
				break;
			case ExecutableIsPending:
			case ExecutableIsUp:
			case ExecutableIsUpAndRunning:
				// Set first so a later startApp() never launches this instance again.
				appState = AutostartState.ExecutableIsTerminated;
				boolean isShutdown = false;

				// re-enable output streams
				enableOutputStreams(true, true);

				String logMsgPrefix = "";
				// maxWaitMS of 0 or below skips the quit message and goes straight to the kill.
				if (maxWaitMS > 0)
				{
					logMsgPrefix = "Quit failed. ";
					logger.info("Sending Quit message to \"" + processId.toShortString() + "\"");
					if (appUtil.sendQuit(processId, true))
					{
						if (waitForQuit)
						{
							try
							{
								isShutdown = willShutdown.await(maxWaitMS, TimeUnit.MILLISECONDS);
							}
							catch (InterruptedException e) {}
						}
						else
						{
							// no more action required
							break;
						}
					}
				}

				if (isShutdown)
				{
					logger.info("Quitting  \"" + processId.toShortString() + "\" succeeded.");
					return;
				}

				logger.info(logMsgPrefix + "Sending KILL to \"" + processId.toShortString() + "\"");
				execute.destroy();
				try
				{
					// Gives the runner thread up to 5 seconds to report termination after the kill
					// before it is interrupted.
					willShutdown.await(5000, TimeUnit.MILLISECONDS);
				}
				catch (Exception e) {} // ignore
				finally
				{
					if (layoutAppProc != null)
					{
						layoutAppProc.interrupt();
						layoutAppProc = null;
					}
				}
				break;
			}
		}
		catch (Exception e)
		{
			// job finished
		}
		finally
		{
			if (hasLock)
				lock.unlock();
		}
	}


	/**
	 * Method to inform the autostart manager, that the application was closed. The manager may free some resources now.
	 */
	void appQuit()
	{
		// Only applications configured to quit on close are stopped; this waits up to 15 s for the
		// lock and does not wait for the quit itself.
		if (desc.quitOnClose)
			quitExecute(15000, false);
	}


	/**
	 * This method is useful to modify application parameters, if necessary.
	 * @return the application parameters for this instance
	 */
	private String getAppParams()
	{
		String appParams = desc.appParams == null ? "" : desc.appParams;

		// handle soap port in order to use autostart and soap messaging together
		if (processId.getApplicationType() == Application.INDESIGN_SERVER && processId.isSoap())
		{
			int port = -1;
			try
			{
				// getPort() returns -1 when the URL names no port, and a malformed URL also leaves
				// -1; both cases keep the parameters unchanged.
				port = new URL(processId.getSoapURL()).getPort();
			}
			catch (Exception e) {} // ignored

			if (port == -1)
				return appParams;

			// check, if there is a parameter "-port" in the string
			int startPortStr = appParams.toLowerCase().indexOf("-port");
			int endPortStr = startPortStr + "-port".length() + 1; // one for blank
			if (startPortStr == -1)
			{
				// add new parameter
				return "-port " + port + " " + appParams;
			}
			if (endPortStr > appParams.length())
				return appParams + " " + port;

			// search next white space, this should be the end of the parameter
			int endPortValue = appParams.indexOf(' ', endPortStr);
			if (endPortValue == -1)
				endPortValue = appParams.length();

			// Replaces the old value with the port from the SOAP URL. Example: "-port 1234 -x"
			// with port 8080 gives "-port 8080 -x".
			return appParams.substring(0, endPortStr) + port + appParams.substring(endPortValue);
		}

		return appParams;
	}
}
