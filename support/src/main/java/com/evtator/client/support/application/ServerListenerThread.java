package com.evtator.client.support.application;

import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.rmi.RMINotOnlineException;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.support.util.TimeLog;
import com.evtator.server.rmi.RMICommand;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server event listener thread that works only when the application is online.
 */
public class ServerListenerThread extends Thread implements ServerEventListener {
	
	private final static Logger logger
		= Logger.getLogger(ServerListenerThread.class.getName());

	public static final String DEFAULT_COMMAND = "client.common.refresh-events";
	/**
	 * Delay between event bundles in waitDelayTime(); a wait happens only after DELAY_COUNTDOWN
	 * quick bundles in a row, each arriving less than this many milliseconds after the previous
	 * one.
	 */
	private static final int DELAY_MILLISECONDS = 5000;
	/**
	 * Number of quick bundles allowed before a wait. With 5, the first four bundles that arrive
	 * within 5000 ms of each other pass straight through and the fifth waits up to 5000 ms.
	 */
	private static final int DELAY_COUNTDOWN = 5;
	
	private String commandTemplate;
	/**
	 * Cleared only by stopListener(); read by the listener thread and by callers, hence volatile.
	 */
	private volatile boolean run = true;
	private final AtomicBoolean isAlive = new AtomicBoolean(true);
	private boolean fetchEventsNow = false;
	/**
	 * Nesting depth of stopEventProcessing() calls; notification resumes only when
	 * continueEventProcessing() brings it back to 0.
	 */
	private int eventProcessingStoppedCounter = 0;
	private boolean eventNotificationActive;
	private RMIClientCommand eventCmd = null;
	private RMIRequest resultRequest;
	// -1: no event command state yet
	private int state = -1;
	/** Timestamp for last received good command state. Intended to detect long 
	 * running active states */
	private long lastGoodStateTime;
	protected ApplicationSession appSession;
	private boolean serverShutdown = false;
	private volatile boolean goToOfflineMode = false;
	
	private long lastEventsReceived = 0;
	/**
	 * Counts down on each quick bundle and is reset to DELAY_COUNTDOWN after a wait, a slow bundle
	 * or a user-triggered fetch.
	 */
	private int mustWaitCountdown = DELAY_COUNTDOWN;

	private final RMIRequest inputRequest = new RMIRequest();
	private Map<String, ThreadSafeListeners<ServerEventListener>> listenerMap
		= new HashMap<String, ThreadSafeListeners<ServerEventListener>>();
	private Map<String, List<ServerEvent>> eventMap
		= new HashMap<String, List<ServerEvent>>();

	/**
	 * Creates server listener thread with default name.
	 * @param session			the application session
	 * @param commandTemplate	the server template name of an eventual infinite
	 * 							event listening command
	 */
	public ServerListenerThread(ApplicationSession session,
			String commandTemplate) {
		this(session, commandTemplate, null);
	}
	
	/**
	 * Creates server listener thread with specified name.
	 * @param session			the application session
	 * @param commandTemplate	the server template name of an eventual infinite
	 * 							event listening command
	 * @param threadName		the thread name or null for the default name
	 */
	public ServerListenerThread(ApplicationSession session,
			String commandTemplate, String threadName) {
		super(threadName != null ? threadName : "Server Event Listener Thread");
		
		Check.notNull(session, "session not set");
		Check.notNull(commandTemplate, "command template not set");
		appSession = session;
		this.commandTemplate = commandTemplate;
		// The server command returns its result in the single unnamed slot, which
		// buildServerEventList() reads with getXmlSlot("").
		inputRequest.expectResultSlots(new String[]{""});
		inputRequest.setCancelOnTimeout(false);
		// The thread listens to its own "server" target so that it can see shutdown events in
		// handleServerEvents().
		addEventListener("server", this);
		logger.info("ServerListenerThread created");
	}
	
	/**
	 * Adds the specified event listener.
	 * @param eventTarget	the target name or if <it>target</i> is part of
	 * 						entity name equals to <i>entity</i> then add
	 * 						specified listener for that entity.
	 * @param l				the listener to be added
	 * @see ServerEvent.getTarget()
	 */
	public synchronized void addEventListener(String eventTarget, ServerEventListener l) {
		ThreadSafeListeners<ServerEventListener> listeners = listenerMap.get(eventTarget);
		if (listeners == null) {
			listeners = new ThreadSafeListeners<ServerEventListener>(
					"ServerEventListener(" + eventTarget + ")");
			listenerMap.put(eventTarget, listeners);
		}
		listeners.addListener(l);
		
		logger.finer("addEventListener for target '" + eventTarget + "':"
				+ l.getClass().getName() + " (" + l.hashCode() + ")");
	}
	
	/**
	 * Removes the specified event listener.
	 * @param eventTarget	the target name or if <it>target</i> is part of
	 * 						entity name equals to <i>entity</i> then remove
	 * 						specified listener for that entity.
	 * @param l				the listener to be removed
	 * @see ServerEvent.getTarget()
	 */
	public synchronized void removeEventListener(String eventTarget, ServerEventListener l) {
		ThreadSafeListeners<ServerEventListener> listeners = listenerMap.get(eventTarget);
		if (listeners != null) {
			listeners.removeListener(l);
			if (listeners.size() == 0) {
				listenerMap.remove(eventTarget);
			}
			logger.finer("removeEventListener for target '" + eventTarget + "':"
					+ l.getClass().getName() + " (" + l.hashCode() + ")");
		}
	}

	private synchronized ThreadSafeListeners<ServerEventListener> getListener(String eventTarget) {
		return listenerMap.get(eventTarget);
	}

	// =========== event processing control ==================
	
	/**
	 * Stops server event listening called by main event thread. Must allow
	 * nested calls by same thread
	 */
	public synchronized void stopEventProcessing() {
		stopEventProcessing(false);
	}
	
    /**
	 * Stops server event listening called by main event thread. Must allow
	 * nested calls by same thread
     * @param waitUntilNotificationComplete is set to true the call blocks until
     * current server events have been notified
     */
	public synchronized void stopEventProcessing(boolean waitUntilNotificationComplete) {
		try {
			logger.info("stopEventProcessing");

			// Incremented before the optional wait, so the listener thread cannot start a new
			// notification round while this caller waits for the current one to finish.
			eventProcessingStoppedCounter++;
			if (waitUntilNotificationComplete) {
				// wait() releases this monitor, so the listener thread can enter
				// eventNotificationDone() and clear the flag. The 1000 ms timeout makes the loop
				// check the flag again even if no notify arrives.
				while (eventNotificationActive) {
					wait(1000);
				}
			}
		} catch (InterruptedException e) {
			// don't reset interrupted flag					
			// drop through...
		}
	}

	/**
	 * Continues server event listening. Must be called by main event thread.
	 */
	public synchronized void continueEventProcessing() {
		logger.info("continueEventProcessing");
		// Unbalanced calls are ignored, so the counter never goes negative.
		if (eventProcessingStoppedCounter == 0) {
			return;
		}
		if (--eventProcessingStoppedCounter == 0) {
			notify();
		}
	}

	private synchronized void waitIfEventProcessingStopped() {
		try {
			while (eventProcessingStoppedCounter > 0) {
				wait(1000);
			}
			// this is a contract between between stopEventProcessing() and
			// eventNotificationDone(): set only in waitIfEventProcessingStopped()
			// and reset only in eventNotificationDone()
			eventNotificationActive = true;
		} catch (InterruptedException e) {
			// don't reset interrupted flag					
			// drop through...
		}
	}

	private synchronized void eventNotificationDone() {
		eventNotificationActive = false;
		notify();
	}

	// =========== delay time between two event bundles ==================

	private synchronized void waitDelayTime() {
		// Records this bundle's arrival time before the checks, so the next call measures the gap
		// from this bundle.
		long lastReceiveTimestamp = lastEventsReceived;
		lastEventsReceived = System.currentTimeMillis();
		if (fetchEventsNow) {
			// user triggered event fetching
			mustWaitCountdown = DELAY_COUNTDOWN;
			fetchEventsNow = false;
		} else if (lastEventsReceived - lastReceiveTimestamp >= DELAY_MILLISECONDS) {
			// time delay between two event bundles is sufficient
			mustWaitCountdown = DELAY_COUNTDOWN;
		} else if (interrupted()) {
			// the interrupted flag is reset in that case
		} else if (--mustWaitCountdown > 0) {
			// don't execute wait every time
		} else {
			try {
				mustWaitCountdown = DELAY_COUNTDOWN;
				logger.finest("waiting delay time...");
				wait(DELAY_MILLISECONDS);
			} catch (InterruptedException e) {
				// don't reset interrupted flag					
				// drop through...
			}				
			logger.finest("wakeup - fetching next events from server...");
		}
	}

	/**
	 * The application may call this method to notify the server event
	 * listening thread that he must read events from server immediately
	 * independent of normal delay time between two server event fetches.
	 */
	public synchronized void fetchEventsNow() {
		fetchEventsNow = true;
		notify();
	}

	// ==============

	private void notifyEventListeners(String eventTarget, List<ServerEvent> events) {
		ThreadSafeListeners<ServerEventListener> listeners = getListener(eventTarget);
		if (listeners == null) {
			return;
		}
		
		// The snapshot array is shared by every listener of this target.
		ServerEvent[] eventArr = events.toArray(new ServerEvent[events.size()]);
		for (Iterator<ServerEventListener> iter = listeners.iterator(); iter.hasNext();) {
			try {
				ServerEventListener el = iter.next();
				el.handleServerEvents(eventArr);
			} catch (RuntimeException e) {
				logger.log(Level.SEVERE, "Error in ServerEventListener", e);
			}
		}
	}
	
	/**
	 * Notifies all the event listeners
	 * @return whether some events were handled
	 */
	private boolean notifyEventListeners(RMIRequest request)
	throws RMIClientCommandException {
		
		// build list of notifications out of the <event> elements
		List<?> serverEventList = buildServerEventList(request);
		ServerEvent serverEvent;
		for (int i = 0; i < serverEventList.size(); i++) {
			serverEvent = (ServerEvent)serverEventList.get(i);

			String eventTarget = serverEvent.getTarget();
			// eventMap groups events by target; every list holds at least one event, which the
			// loop below relies on when it reads get(0).
			List<ServerEvent> events = eventMap.get(eventTarget);
			if (events == null) {
				events = new ArrayList<ServerEvent>();
				eventMap.put(eventTarget, events);
			}
			events.add(serverEvent);
		}
		if (!eventMap.isEmpty()) {
			// Blocks while processing is stopped, then marks notification as active. The finally
			// block must always clear that mark, or stopEventProcessing(true) would wait forever.
			waitIfEventProcessingStopped();
			try {
				TimeLog.begin(this, "server event notification (" + eventMap.size() + " events)");
				for (List<ServerEvent> events : eventMap.values()) {
					if (!run) {
						break;
					}

					String eventTarget = events.get(0).getTarget();
					notifyEventListeners(eventTarget, events);
				}
				TimeLog.end();
				
				// Skipped when run is cleared or a listener throws, so undelivered events stay in
				// eventMap and are delivered together with the next bundle.
				eventMap.clear();
			} finally {
				eventNotificationDone();
			}
		}
		// Returns whether the server sent events at all, even if no listener was registered for
		// them.
		return !serverEventList.isEmpty();
	}

	private synchronized void waitMs(long ms) {
		// interrupted() also clears the flag, so a pending interrupt cancels exactly one wait.
		if (!run || interrupted()) {
			return;
		}
		
		try {
			wait(ms);
		} catch (InterruptedException e) {
			// don't reset interrupted flag					
			// drop through...
		}				
	}
	
	// =========== main loop ==================
	
	public void run() {
		logger.info("started");
		boolean wasOnline = false;
		while (run) {
			try {
				// clears the interrupted flag
				if (interrupted()) {
					waitMs(1000);
				} else if (appSession.isOnline() && !serverShutdown && !goToOfflineMode) {
					long t = System.currentTimeMillis();
					if (!wasOnline) {
						logger.info("switching to online mode");
						lastGoodStateTime = t;
					}
					if (state != -1) {
						logger.finer("active (state " + RMICommand.stateName[state] + ")");
					}
					wasOnline = true;
					// States 8, 1 and 9 are also the states that waitForEvents() keeps polling
					// with a 2 s sync. If they last longer than 120000 ms (2 minutes), the command
					// is cancelled and a new one is created on the next pass.
					if (lastGoodStateTime > 0 && isActiveState(state)
							&& (t - lastGoodStateTime) > 120000) {
						logger.info("server command has become stuck in active"
								+ " state (> 2 minutes): create new listener"
								+ " command");
						releaseEventCommand(true);
					}
					
					// next line must be under the condition isOnline()!
					serverShutdown = false;
					
					waitForEvents();
				} else {
					if (wasOnline) {
						logger.info("switching to offline mode");
					}
					releaseEventCommand(false);
					logger.finer("inactive (offline)");
					wasOnline = false;

					// next line must be under the condition !isOnline()!
					serverShutdown = false;
					
					waitMs(10000);
				}
			} catch (InterruptedException e) {
				// don't reset interrupted flag					
				waitMs(1000);
			} catch (RMINotOnlineException e) {
				// switching off waitForEvents: offline.disconnectApplication
				releaseEventCommand(false);
				waitMs(1000);
			} catch (Throwable e) {
				/**
				 * Delay before releasing the event command so the release
				 * doesn't happen on server shutdown when the communication
				 * layer is not available anymore.
				 */
				waitMs(200);
				// Cancels only while the thread is still running and the session is online, so no
				// cancel request is sent when the communication layer is gone.
				releaseEventCommand(run && appSession.isOnline());
				
				waitMs(800);
				if (run && appSession.isOnline()) {
					logger.log(Level.INFO, "Error during server event listening: " + e.getMessage(), e);					
				}
			}
		}
		// Always releases the command when the loop ends, unless offline mode has already taken
		// over the release.
		releaseEventCommand(false);
		logger.info("finished");
		isAlive.set(false);
	}

	private boolean isActiveState(int state) {
		return state == 8
				|| state == 1
				|| state == 9;
	}
	
	private void releaseEventCommand(boolean doCancel) {
		// In offline mode, setSwitchToOfflineMode() has already released the command, so the
		// listener thread does not touch it again.
		if (!goToOfflineMode) {
			releaseEventCommandInternal(doCancel);
		}
	}
	
	private void releaseEventCommandInternal(boolean doCancel) {
		// remember in local because we get NullPointerException
		RMIClientCommand cmd = eventCmd;
		
		// Once a server shutdown has been seen, the command is kept rather than released, because
		// the server can no longer answer.
		if (cmd != null && !serverShutdown) {
			if (doCancel) {
				// must stop in case of client command
				cmd.cancel();
			}
			cmd.release();
			
			eventCmd = null;
			state = -1;
		}
	}
	
	/**
	 * Waits for event entries.
	 * @throws Exception
	 */
	private void waitForEvents() throws Exception {
		
		if (eventCmd == null) {
			
			logger.info("Executing command '" + commandTemplate + "'");
			eventCmd = appSession.createRmiCommand(commandTemplate);
			lastGoodStateTime = System.currentTimeMillis();
			// The first request is synchronous with a 1000 ms timeout; the state it returns
			// chooses the branch of the switch on the next call.
			resultRequest = eventCmd.getServerCommand().executeSync(inputRequest, 1000);
			state = resultRequest.getResultState();
			
			// Checked again because the state may have changed while the request was blocking.
			if (!run || !appSession.isOnline() || serverShutdown
					|| goToOfflineMode) {
				return;
			}
		}

		switch (state) {
		case 1:
		case 8:
		case 9:
			resultRequest = eventCmd.getServerCommand().sync(2000, false);
			state = resultRequest.getResultState();
			break;

		case 2:
			// don't count server command runtime in stuck > 2 check below
			// because the delay below is counted

			lastGoodStateTime = System.currentTimeMillis();
			boolean haveEvents = notifyEventListeners(resultRequest);
			
			if (!run || !appSession.isOnline() || serverShutdown
					|| goToOfflineMode) {
				return;
			}

			/**
			 * A delay is already done after last events result only when events
			 * were returned. An exception is the first request after executing
			 * a new command and sync which handles events immediately when
			 * finished with PROCESS.
			 */
			if (haveEvents) {
				waitDelayTime();
				
				if (!run || !appSession.isOnline()) {
					return;
				}
			}

			// Asks for the next bundle and waits up to 60000 ms. Until events arrive, the state is
			// 7 and the 60 s sync below continues the wait.
			resultRequest = eventCmd.getServerCommand().executeNextSync(
					inputRequest, 60000);
			state = resultRequest.getResultState();
			break;

		case 7:
			lastGoodStateTime = System.currentTimeMillis();
			resultRequest = eventCmd.getServerCommand().sync(60000, false);
			state = resultRequest.getResultState();
			break;

		default:
			// Any other state ends the command. The exception reaches the catch-all in run(),
			// which releases the command, so a new one is created on the next pass.
			throw new Exception("event command finished with state '"
					+ RMICommand.stateName[state] + "'");
		}
	}

	// =========== management methods ==================

	public void setSwitchToOfflineMode(boolean switchToOfflineMode) {
		// Volatile, so the listener thread sees it on its next loop check; the interrupt below
		// wakes it from any wait.
		goToOfflineMode = switchToOfflineMode;
		
		/**
		 * Must cancel and release the event listener command on server to make
		 * sure not to get stuck on next RMI requests when communication layer is
		 * not available anymore.
		 */
		if (switchToOfflineMode) {
			releaseEventCommandInternal(true);
		}
		
		interrupt();
	}
	
	public void stopListener() {
		logger.info("stopping");
		run = false;
		
		releaseEventCommandInternal(true);

		interrupt();
	}

	public void waitUntilTerminated(int waitTimeoutMs) {
		// Polls every 50 ms, so timeouts below 50 ms do not wait at all. For example, 1000 ms
		// gives at most 20 polls.
		int n = waitTimeoutMs / 50;
		for (int i = 0; i < n && isAlive.get(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	// =========== miscellaneous functions ==================

	private List<?> buildServerEventList(RMIRequest request) {
		List<ServerEvent> result = new ArrayList<ServerEvent>();
		AXml commandsXml = request.getXmlSlot("");
		AXml eventQueueXml = commandsXml.find("event-queue");
		if (eventQueueXml != null) {
			logger.log(Level.FINEST, "---> received event", eventQueueXml);
			for (AXml eventXml = eventQueueXml.find("event");
					eventXml != null; eventXml = eventXml.findNext("event")) {
				// Every <event> child of <event-queue> becomes one event, in document order; a
				// missing queue gives an empty list.
				ServerEvent event = new ServerEvent(eventXml, null);
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("---> received event: " + event);
				}
				result.add(event);
			}
		}
		return (result);
	}

	public void setAppDefListenerForLocale(ApplicationDefManager appDefManager) {
		if (appDefManager == null) {
			return;
		}
		
		appDefManager.addApplicationDefListener(new ApplicationDefListener() {

			public void localeChanged(Locale locale) {
				/*
				 * Must cancel and release the event command so that a new
				 * listening command is executed with the new locale.
				 */
				releaseEventCommand(true);
			}
			
			public void applicationDefChanged() {
			}
			public void contentChanged() {
			}
			public void dialogsChanged() {
			}
		});
	}
	
		// ========== server event listener ==========

	/**
	 * {@inheritDoc}
	 */
	public void handleServerEvents(ServerEvent[] events) {
		for (int i = 0; i < events.length; i++) { 
			ServerEvent event = events[i];
			// Stops at the first shutdown event; serverShutdown blocks further command releases
			// until the run loop resets it.
			if (appSession.isShutdownEvent(event)) {
				logger.info("server shutdown");
				/*
				 * Multi threading need such a variable because we may not touch
				 * readyForStartupMode here.
				 */
				serverShutdown = true;
				break;
			}
		}
	}
}
