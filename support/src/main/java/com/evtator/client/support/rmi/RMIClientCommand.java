/*
 * Drives one server-side command over RMI from the client: it starts execution, then polls the
 * server with bounded timeouts until the command leaves its active states, and turns the final
 * state into a return value or an RMIClientCommandException. There are two execution styles. The
 * int-returning methods poll with syncOld and keep the command. The RMIRequest methods exchange
 * request objects, forward each response's server log, and drop the server command once a finished
 * state is reached. Cancellation is shared state: cancel() stores a timestamp in cancelled, and a
 * poll loop running on another thread picks it up, shortens its polls and forces the canceled
 * state after ten seconds. Data slots, file transfers and resource reads delegate to the server
 * command or the client connection, with XML payloads logged per template and file transfers
 * keeping the command alive through pings.
 */
package com.evtator.client.support.rmi;

import com.evtator.client.support.action.CancelableObject;
import com.evtator.client.support.action.Canceler;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.action.ProgressFilter;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.TimeLog;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.server.rmi.RMICommand;
import com.evtator.server.rmi.RMIConnection;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.io.FileLocator;
import com.evtator.support.io.FileURL;
import com.evtator.support.util.zip.DeflatedObject;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper for an {@link RMICommand} to handle timeouts and retries.
 */
public class RMIClientCommand implements CancelableObject {

	/** Name of basic logger for data send over rmi connection. */
	public static final String RMI_LOGGER_NAME = "com.evtator.client.support.rmi.xml";
	private final static Logger logger = Logger.getLogger(RMIClientCommand.class.getName());
	/**
	 * Shared parent logger for slot XML; its level also decides whether per-template child loggers
	 * are used at all (see getXMLLogger).
	 */
	private static final Logger staticXMLLogger = Logger.getLogger(RMI_LOGGER_NAME);

	/**
	 * Per-poll timeout in milliseconds handed to each server call; setTimeout(long) divides by it,
	 * so it must be set before that overload is used.
	 */
	private long timeout;
	/**
	 * Number of extra polls after the first server call; any negative value means polling without
	 * limit, because the execute methods then count down from Long.MAX_VALUE.
	 */
	private int retries;
	/**
	 * Request this command was built from; it is unlinked, not disposed, when a request-based
	 * execute starts, and it is disposed by dispose().
	 */
	private RMIRequest request;
	private RMIClientConnection rmiClientConnection;
	private RMICommand serverCommand;
	private final String commandId;
	private final String templateName;
	/**
	 * Latest state seen from the server or set locally; atomic because cancel() and isCanceled()
	 * may read it from a thread other than the one polling.
	 */
	private final AtomicInteger lastState;
	/**
	 * Zero until cancel() starts, then the wall-clock time of the cancel in milliseconds; poll
	 * loops use it to measure the ten-second grace period.
	 */
	private final AtomicLong cancelled = new AtomicLong(0);
	/**
	 * True when the environment's server logging level is set and not OFF; it controls whether
	 * serverLog() fetches the command log.
	 */
	private boolean doServerLogging = false;
	private Canceler canceler;
	/**
	 * When true, a poll loop that finds its thread interrupted cancels the command instead of
	 * waiting.
	 */
	private boolean cancelOnInterrupt;
	/**
	 * Time of the last ping or execute start; volatile so ping(long) can read it without taking
	 * the lock.
	 */
	private volatile long lastPing = System.currentTimeMillis();

	/**
	 * Starts with state 0 as the last known state.
	 */
	protected RMIClientCommand(RMIClientConnection rmiConnection, RMICommand serverCommand, String templateName)
			throws RemoteException, RMIServerException {
		this(rmiConnection, serverCommand, templateName, 0);
	}

	protected RMIClientCommand(RMIClientConnection rmiConnection, RMICommand serverCommand, String templateName,
			int state) throws RemoteException, RMIServerException {
		this.rmiClientConnection = rmiConnection;
		this.serverCommand = serverCommand;
		this.commandId = serverCommand.getID();
		this.templateName = templateName;
		this.timeout = rmiConnection.getDefaultTimeout();
		this.retries = rmiConnection.getDefaultRetries();
		this.lastState = new AtomicInteger(state);
		// A server logging level other than OFF is pushed to the server command once here; the
		// request-based constructor only records the flag, because request executions send the
		// level with each request.
		String levelStr = getEnv().getServerLogginLevelStr();
		if (levelStr != null && !levelStr.equals("OFF")) {
			serverCommand.setLogLevel(levelStr);
			doServerLogging = true;
		}
	}

	protected RMIClientCommand(RMIClientConnection rmiConnection, RMIRequest request, String templateName) {
		this.rmiClientConnection = rmiConnection;
		this.request = request;
		assert (request != null);
		serverCommand = request.getRMICommand();
		commandId = request.getCommandId();
		assert (commandId != null);
		this.templateName = templateName;
		this.timeout = rmiConnection.getDefaultTimeout();
		this.retries = rmiConnection.getDefaultRetries();
		// The last known state starts from the state already recorded in the request rather than
		// from zero.
		this.lastState = new AtomicInteger(request.getResultState());
		String levelStr = getEnv().getServerLogginLevelStr();
		doServerLogging = (levelStr != null && !levelStr.equals("OFF"));
	}

	public RMIClientConnection getConnection() {
		return rmiClientConnection;
	}

	private RMIEnvironment getEnv() {
		return rmiClientConnection.env;
	}

	public void setCanceler(Canceler canceler) {
		this.canceler = canceler;
	}

	/**
	 * Counts as canceled once cancel() has begun, which sets the timestamp, or when a server
	 * result reported state 4, even if cancel() was never called on this object.
	 */
	public boolean isCanceled() {
		return cancelled.get() > 0 || lastState.get() == 4;
	}

	public String getId() {
		return commandId;
	}

	public String getTemplateName() {
		return templateName;
	}

	/**
	 * Get the {@link RMIRequest} this command was created from.
	 * <p>
	 * This returns <b>null</b> once {@link RMIClientCommand#executeSync(RMIRequest)} or
	 * {@link RMIClientCommand#executeNextSync(RMIRequest)} has been called.
	 */
	public RMIRequest getRequest() {
		return request;
	}

	private Logger getXMLLogger() {
		return getXMLLogger(templateName);
	}

	/**
	 * Logger for the xml data send in the slots.
	 * <p>
	 * The used logger depends on the given templateName. This allows to configure the log level of the xml data from each
	 * template individually. If the loglevel for the template is not set, fallback to the more general xml logger. If this
	 * one is also not set, loggers resorts to the level of the com.evtator.client.support.rmi level.
	 * <p>
	 * For a template like 'print.val.TemplateName', the resulting logger name will be:
	 * 'com.evtator.client.support.rmi.xml.print.val.TemplateName'
	 */
	public static Logger getXMLLogger(String templateName) {
		// Null or empty names use the shared logger directly. Child loggers are only created when
		// the shared logger is at FINER or finer, so a template cannot enable XML logging on its
		// own while the shared logger is coarser.
		if (templateName == null || templateName.length() == 0) {
			return staticXMLLogger;
		} else if (!staticXMLLogger.isLoggable(Level.FINER)) {
			// Fallback logger
			return staticXMLLogger;
		} else {
			// Colons become dots, so a name like 'a:b' maps to the logger
			// 'com.evtator.client.support.rmi.xml.a.b', a child in the logger hierarchy.
			templateName = templateName.replace(':', '.');
			return Logger.getLogger(RMI_LOGGER_NAME + "." + templateName);
		}
	}

	public RMICommand getServerCommand() {
		return serverCommand;
	}

	/**
	 * Converts a total wait into a retry count using the current per-poll timeout. For example,
	 * timeout 5000 and effectiveTimeout 12000 give 2 retries, so the execute loop makes three
	 * calls of up to 5000 ms each. A negative total means unlimited retries and leaves the timeout
	 * unchanged.
	 */
	public void setTimeout(long effectiveTimeout) {
		if (effectiveTimeout < 0) {
			retries = -1;
		} else {
			this.retries = (int) (effectiveTimeout / timeout);
		}
	}

	/**
	 * Sets both values directly; a negative retries value means no limit.
	 */
	public void setTimeout(long pollTimeout, int retries) {
		this.timeout = pollTimeout;
		this.retries = retries;
	}

	@Override
	public void cancel() {
		// Copied into a local so the check and the call use the same reference even if another
		// thread clears the field meanwhile.
		final RMICommand command = serverCommand;
		// Only the first cancel on an unfinished command does anything; a second call, or one made
		// after state 3, 4 or 5, returns at once.
		if (command != null && cancelled.get() == 0 && !isFinishedState(lastState.get())) {
			// The timestamp is stored before the remote call, so a poll loop on another thread
			// already switches to its shortened cancel polling while cancelExecution is in
			// progress.
			cancelled.set(System.currentTimeMillis());
			TimeLog.begin(this, "cancelExecution [" + templateName + ", " + commandId + "]");
			try {
				command.cancelExecution();
				// canceled
				lastState.set(4);
			} catch (Throwable ex) {
				// A failing remote cancel is only logged; the timestamp stays set, so poll loops
				// still force state 4 ten seconds after it.
				logger.log(Level.FINE, "exception during cancel", ex);
			} finally {
				TimeLog.end();
			}
		}
	}

	/**
	 * States for which the poll loops keep waiting; any other state ends polling and goes to
	 * checkResultState.
	 */
	public static boolean isActiveState(int state) {
		return state == 1 || state == 8 || state == 9
				|| state == 7;
	}

	/**
	 * Terminal states trigger canceler disposal and, in the request-based methods, dropping the
	 * server command; state 2 passes checkResultState without being terminal.
	 */
	public static boolean isFinishedState(int state) {
		return state == 3 || state == 5 || state == 4;
	}

	/**
	 * Starts the server command and polls with syncOld until it leaves the active states or the
	 * retries run out, then returns the final state if checkResultState accepts it. With retries 0
	 * the start call is the only call and is flagged as the last poll; if the server still reports
	 * an active state, checkResultState throws an unexpected-state exception.
	 */
	public int executeSync() throws RMIClientCommandException {
		logger.finer("executeSync [" + templateName + "]");
		TimeLog.begin(this, "executeSync [" + templateName + ", " + commandId + "]");
		try {
			lastPing = System.currentTimeMillis();
			boolean wasCanceled = false;
			long myTimeout = timeout;
			// Negative retries become an effectively unlimited count.
			long count = retries >= 0 ? retries : Long.MAX_VALUE;
			// The boolean is true only when no further poll will follow, that is, on the last
			// allowed call.
			int result = serverCommand.executeSync(myTimeout, count <= 0);
			lastState.set(result);
			count--;
			while (count >= 0 && isActiveState(result)) {
				long cancelTimestamp = cancelled.get();
				// An interrupt counts only when cancelOnInterrupt is set and no cancel is already
				// in progress; the forced state 4 then makes checkResultState throw the cancel
				// exception.
				if (cancelTimestamp <= 0 && cancelOnInterrupt && Thread.currentThread().isInterrupted()) {
					cancel();
					result = 4;
					break;
				}
				// After a cancel, the loop switches once to 1000 ms polls with a fresh budget of
				// 10, then gives the server until ten seconds after the cancel time. For example,
				// a cancel at t=50000 forces state 4 at the first iteration at or after t=60000.
				if (cancelTimestamp > 0) {
					if (!wasCanceled) {
						myTimeout = 1000;
						count = 10;
						wasCanceled = true;
					}
					if (System.currentTimeMillis() >= cancelTimestamp + 10000) {
						logger.warning("command was canceled, but is still in state "
								+ "\"" + getStateName(result) + "\"");
						result = 4;
						lastState.set(result);
						break;
					}
				}
				// count == 0 marks the final poll of the budget, matching the flag passed to the
				// start call.
				result = serverCommand.syncOld(myTimeout, count == 0);
				lastState.set(result);
				count--;
			}
			// Throws unless the final state is 2 or 3, so an active state left after the retries
			// run out surfaces as an exception.
			checkResultState(result, serverCommand);

			// States 4 and 5 have already thrown, so only state 3 disposes the canceler here; a
			// state-2 result keeps it.
			if (canceler != null && isFinishedState(result)) {
				canceler.dispose();
			}

			return result;
		} catch (RMIServerException ex) {
			lastState.set(5);
			throw new RMIClientCommandException(ex);
		} catch (RMIClientCommandException ex) {
			throw ex;
		} catch (Throwable ex) {
			lastState.set(5);
			throw new RMIClientCommandException("Failed to execute RMI command", ex);
		} finally {
			TimeLog.end();
			// Runs in finally so the server command log is fetched after success and failure
			// alike.
			serverLog();
		}
	}

	/**
	 * Uses the same polling scheme as executeSync(), but the start call continues the server
	 * command from the given state, which also serves as an index into RMICommand.stateName for
	 * the log message.
	 */
	public int executeNextSync(int state) throws RMIClientCommandException {
		logger.finer("executeNextSync [" + templateName + "] state=" + RMICommand.stateName[state]);
		TimeLog.begin(this, "executeNextSync [" + templateName + ", " + commandId + "]");
		try {
			lastPing = System.currentTimeMillis();
			boolean wasCanceled = false;
			long myTimeout = timeout;
			long count = retries >= 0 ? retries : Long.MAX_VALUE;
			int result = serverCommand.executeNextSync(state, myTimeout, count <= 0);
			lastState.set(result);
			count--;
			// Same loop as in executeSync(): interrupt handling, the ten-second cancel grace
			// period and the last-poll flag behave the same way.
			while (count >= 0 && isActiveState(result)) {
				long cancelTimestamp = cancelled.get();
				if (cancelTimestamp <= 0 && cancelOnInterrupt && Thread.currentThread().isInterrupted()) {
					cancel();
					result = 4;
					break;
				}
				if (cancelTimestamp > 0) {
					if (!wasCanceled) {
						myTimeout = 1000;
						count = 10;
						wasCanceled = true;
					}
					if (System.currentTimeMillis() >= cancelTimestamp + 10000) {
						logger.warning("command was canceled, but is still in state "
								+ "\"" + getStateName(result) + "\"");
						result = 4;
						lastState.set(result);
						break;
					}
				}
				result = serverCommand.syncOld(myTimeout, count == 0);
				lastState.set(result);
				count--;
			}
			checkResultState(result, serverCommand);

			if (canceler != null && isFinishedState(result)) {
				canceler.dispose();
			}

			return result;
		} catch (RMIServerException ex) {
			lastState.set(5);
			throw new RMIClientCommandException(ex);
		} catch (RMIClientCommandException ex) {
			throw ex;
		} catch (Throwable ex) {
			lastState.set(5);
			throw new RMIClientCommandException("Failed to execute RMI command", ex);
		} finally {
			TimeLog.end();
			serverLog();
		}
	}

	/**
	 * Maps a final state to success or an exception: 5 rethrows the exception the server command
	 * reports, 4 throws a cancel exception, 2 and 3 return normally, and any other value, such as
	 * an active state left when retries ran out, throws with the state's name.
	 */
	static void checkResultState(int result, RMICommand serverCommand) throws RMIClientCommandException {
		if (result == 5) {

			// rethrow the exception reported by the server command
			throw RMIClientCommandException.getFromRMICommand(serverCommand);

		} else if (result == 4) {

			throw new RMIClientCommandException("Command is canceled.");
		} else if (result != 3 && result != 2) {

			throw new RMIClientCommandException("Command finished with unexpected state "
					+ "\"" + getStateName(result) + "\".");
		}
	}

	/**
	 * Returns null for both an unset and an OFF level, so callers can treat them the same.
	 */
	private String getServerLogLevel() {
		String logLevel = getEnv().getServerLogginLevelStr();
		if (logLevel == null || "OFF".equals(logLevel)) {
			return null;
		}
		return logLevel;
	}

	/**
	 * Execute the RMIRequest, the result is an RMIRequest with the output data. A previously held request is
	 * detached before execution.
	 *
	 * @see #executeSync(RMIRequest)
	 */
	public RMIRequest executeNextSync(RMIRequest input) throws RMIClientCommandException {
		// The input data is logged before the request is altered below.
		RMIClientConnection.logRequestData("execute-next", templateName, input);

		if (this.request != null) {
			// Detach the previous request from the command before dropping it
			this.request.clearRMICommandRef();
			this.request = null;
		}

		// A level already set on the request takes precedence over the environment's level.
		String logLevel = input.getLogLevel();
		if (logLevel == null) {
			logLevel = getServerLogLevel();
		}

		TimeLog.begin(this, "executeNextSync [" + templateName + ", " + commandId + "]");
		try {
			boolean wasCanceled = false;
			// A negative request timeout keeps the current timeout and retries, and zero means
			// polling forever with the default timeout. A positive total is spread over
			// default-timeout polls: with default 5000, 10000 gives 9999 / 5000 = 1 retry, two
			// polls totalling 10000 ms, while 10001 gives 2 retries. Both cases override earlier
			// setTimeout values.
			if (input.getTimeout() >= 0) {
				long effTimeout = input.getTimeout();
				if (effTimeout == 0) {
					timeout = rmiClientConnection.getDefaultTimeout();
					retries = -1;
				} else {
					timeout = rmiClientConnection.getDefaultTimeout();
					retries = (int) ((effTimeout - 1) / timeout);
				}
			}

			lastPing = System.currentTimeMillis();
			long myTimeout = timeout;
			long count = retries >= 0 ? retries : Long.MAX_VALUE;

			// The start call is told to cancel on timeout only when it is the sole allowed call,
			// mirroring the last-poll flag of the int-based methods.
			input.setCancelOnTimeout(count <= 0);
			// The connection's compression level and the resolved log level are written onto the
			// request before it is sent.
			input.setCompressionLevel(rmiClientConnection.getDataCompressionLevel());
			input.setLogLevel(logLevel);

			RMIRequest request = serverCommand.executeNextSync(input, myTimeout);
			// Any response may carry a server log, which is forwarded to the environment; this
			// repeats for every poll response.
			String log = request.getLog();
			if (log != null) {
				getEnv().serverLog(log);
			}
			lastState.set(request.getResultState());
			logLevel = request.getLogLevel();

			count--;
			// The loop matches the int-based methods, except that the state lives in the current
			// response and forced states are written into it.
			while (count >= 0 && isActiveState(request.getResultState())) {
				long cancelTimestamp = cancelled.get();
				if (cancelTimestamp <= 0 && cancelOnInterrupt && Thread.currentThread().isInterrupted()) {
					cancel();
					request.setResultState(4);
					break;
				}
				if (cancelTimestamp > 0) {
					if (!wasCanceled) {
						myTimeout = 1000;
						count = 10;
						wasCanceled = true;
					}
					if (System.currentTimeMillis() >= cancelTimestamp + 10000) {
						logger.warning("command was canceled, but is still in state "
								+ "\"" + getStateName(request.getResultState()) + "\"");
						request.setResultState(4);
						lastState.set(request.getResultState());
						break;
					}
				}
				// Each intermediate response is disposed before sync replaces it, so only the
				// final response reaches the caller.
				request.dispose();
				request = serverCommand.sync(myTimeout, count == 0);
				log = request.getLog();
				if (log != null) {
					getEnv().serverLog(log);
				}
				lastState.set(request.getResultState());

				count--;
			}

			int result = request.getResultState();
			checkResultState(result, serverCommand);

			if (canceler != null && isFinishedState(result)) {
				canceler.dispose();
			}

			RMIClientConnection.logRequestData("result", templateName, request);

			// Only state 3 can be finished here; it drops both links to the server command, so
			// later calls on this object that need the command will fail. A state-2 result keeps
			// the command for a further step.
			if (isFinishedState(result)) {
				// request finished, drop the references to the server command
				request.clearRMICommandRef();
				this.serverCommand = null;
			}
			return request;
		} catch (RMIServerException ex) {
			// The server's log record attached to the exception is forwarded before the command is
			// torn down.
			String rmiServerExceptionLog = ex.getLogRecord();
			if (rmiServerExceptionLog != null) {
				getEnv().serverLog(rmiServerExceptionLog);
			}
			// Any failure releases the server command and disposes this object, so the object must
			// not be reused after an exception from this method.
			handleError();
			lastState.set(5);
			throw new RMIClientCommandException(ex);
		} catch (RMIClientCommandException ex) {
			handleError();
			throw ex;
		} catch (Throwable ex) {
			handleError();
			lastState.set(5);
			throw new RMIClientCommandException("Failed to execute RMI command", ex);
		} finally {
			TimeLog.end();
		}
	}

	/**
	 * Release errors are swallowed, so the exception that led here is the one the caller sees;
	 * dispose() then drops all references, including the connection.
	 */
	private void handleError() {
		try {
			if (serverCommand != null) {
				serverCommand.release();
			}
		} catch (Throwable ex) {
		}
		dispose();
	}

	/**
	 * Executes the RMIRequest, the result is an RMIRequest with the output data. A previously held request is
	 * detached before execution.
	 *
	 * @see #executeNextSync(RMIRequest)
	 */
	public RMIRequest executeSync(RMIRequest input) throws RMIClientCommandException {
		RMIClientConnection.logRequestData("execute", templateName, input);

		if (this.request != null) {
			// Detach the previous request from the command before dropping it
			this.request.clearRMICommandRef();
			this.request = null;
		}

		String logLevel = input.getLogLevel();
		if (logLevel == null) {
			logLevel = getServerLogLevel();
		}

		TimeLog.begin(this, "executeSync [" + templateName + ", " + commandId + "]");
		try {
			lastPing = System.currentTimeMillis();
			boolean wasCanceled = false;
			// Derives the timeout as in executeNextSync(RMIRequest): negative keeps the settings,
			// zero polls without limit, and a positive total T gives (T - 1) / default timeout
			// retries.
			if (input.getTimeout() >= 0) {
				long effTimeout = input.getTimeout();
				if (effTimeout == 0) {
					timeout = rmiClientConnection.getDefaultTimeout();
					retries = -1;
				} else {
					timeout = rmiClientConnection.getDefaultTimeout();
					retries = (int) ((effTimeout - 1) / timeout);
				}
			}

			long myTimeout = timeout;
			long count = retries >= 0 ? retries : Long.MAX_VALUE;

			input.setCancelOnTimeout(count <= 0);
			input.setCompressionLevel(rmiClientConnection.getDataCompressionLevel());
			input.setLogLevel(logLevel);

			// Starts the server command rather than continuing it; from here on, polling, log
			// forwarding, cancel and error handling match executeNextSync(RMIRequest).
			RMIRequest request = serverCommand.executeSync(input, myTimeout);
			String log = request.getLog();
			if (log != null) {
				getEnv().serverLog(log);
			}
			lastState.set(request.getResultState());
			logLevel = request.getLogLevel();

			count--;
			while (count >= 0 && isActiveState(request.getResultState())) {
				long cancelTimestamp = cancelled.get();
				if (cancelTimestamp <= 0 && cancelOnInterrupt && Thread.currentThread().isInterrupted()) {
					cancel();
					request.setResultState(4);
					break;
				}
				if (cancelTimestamp > 0) {
					if (!wasCanceled) {
						myTimeout = 1000;
						count = 10;
						wasCanceled = true;
					}
					if (System.currentTimeMillis() >= cancelTimestamp + 10000) {
						logger.warning("command was canceled, but is still in state "
								+ "\"" + getStateName(request.getResultState()) + "\"");
						request.setResultState(4);
						lastState.set(request.getResultState());
						break;
					}
				}
				request.dispose();
				request = serverCommand.sync(myTimeout, count == 0);
				log = request.getLog();
				if (log != null) {
					getEnv().serverLog(log);
				}
				lastState.set(request.getResultState());
				count--;
			}

			int result = request.getResultState();
			checkResultState(result, serverCommand);

			if (canceler != null && isFinishedState(result)) {
				canceler.dispose();
			}

			RMIClientConnection.logRequestData("result", templateName, request);

			if (isFinishedState(result)) {
				// request finished, drop the references to the server command
				request.clearRMICommandRef();
				this.serverCommand = null;
			}

			return request;
		} catch (RMIServerException ex) {
			String rmiServerExceptionLog = ex.getLogRecord();
			if (rmiServerExceptionLog != null) {
				getEnv().serverLog(rmiServerExceptionLog);
			}
			handleError();
			lastState.set(5);
			throw new RMIClientCommandException(ex);
		} catch (RMIClientCommandException ex) {
			handleError();
			throw ex;
		} catch (Throwable ex) {
			handleError();
			lastState.set(5);
			throw new RMIClientCommandException("Failed to execute RMI command", ex);
		} finally {
			TimeLog.end();
		}
	}

	/**
	 * States outside the name table, including negative ones, are shown as their number instead of
	 * failing on the array index.
	 */
	public static String getStateName(int state) {
		if (state >= 0 && state < RMICommand.stateName.length) {
			return RMICommand.stateName[state];
		} else {
			return String.valueOf(state);
		}
	}

	/**
	 * Queries the server and also refreshes lastState, so isCanceled() sees a server-side state 4
	 * afterwards.
	 */
	public int getState() throws RMIClientCommandException {
		try {
			int state = serverCommand.getState();
			lastState.set(state);
			return state;
		} catch (RMIServerException ex) {
			throw new RMIClientCommandException(ex);
		} catch (Throwable e) {
			throw new RMIClientCommandException("Failed to connect to server", e);
		}
	}

	public int getLastState() {
		return lastState.get();
	}

	@Deprecated
	public String getExceptionMessage() throws RMIClientCommandException {
		try {
			return serverCommand.getExceptionMessage();
		} catch (RMIServerException ex) {
			throw new RMIClientCommandException(ex);
		} catch (Throwable e) {
			throw new RMIClientCommandException("Failed to connect to server", e);
		}
	}

	public String[] getSlotKeys() throws RMIClientCommandException {
		logger.finer("getSlotKeys [" + templateName + "]");
		try {
			return serverCommand.getSlotKeys();
		} catch (RMIServerException ex) {
			throw new RMIClientCommandException(ex);
		} catch (Throwable e) {
			throw new RMIClientCommandException("Failed to connect to server", e);
		}
	}

	/**
	 * The cast throws ClassCastException when the slot holds anything other than AXml.
	 */
	public AXml getDataSlotXml(String dataSlot) throws RMIClientCommandException {
		return (AXml) getDataSlot(dataSlot);
	}

	public Object getDataSlot(String dataSlot) throws RMIClientCommandException {
		logger.finer("getDataSlot(" + dataSlot + ") [" + templateName + "]");
		TimeLog.begin(this, "getDataSlot(" + dataSlot + ") [" + templateName + ", " + commandId + "]");
		String logMessage = "";
		Object result = null;
		try {
			final int size;
			// With compression level 0 the object is fetched as is; otherwise the server deflates
			// it at the connection's level and the client inflates it, which also gives the
			// compressed size for the timing log.
			if (rmiClientConnection.getDataCompressionLevel() == 0) {
				size = 0;
				result = serverCommand.getObject(dataSlot);
			} else {
				DeflatedObject deflObject = serverCommand.getDeflatedObject(dataSlot,
						rmiClientConnection.getDataCompressionLevel());
				size = deflObject.size();
				result = deflObject.getObject();
			}
			// The message is built only when timing logging is on; size 0 means an uncompressed
			// transfer.
			if (TimeLog.isEnabled()) {
				if (size > 0 && result != null) {
					logMessage = "size=" + size + ", compression=" + rmiClientConnection.getDataCompressionLevel()
							+ ", object=" + result.getClass().getSimpleName();
				} else if (result != null) {
					logMessage = "object=" + result.getClass().getSimpleName();
				} else {
					logMessage = "object=null";
				}
			}
		} catch (RMIServerException ex) {
			throw new RMIClientCommandException(ex);
		} catch (RemoteException ex) {
			throw new RMIClientCommandException("Failed to connect to server", ex);
		} catch (Throwable e) {
			throw new RMIClientCommandException("Failed to get data", e);
		} finally {
			TimeLog.end(logMessage);
		}

		// Slot data is logged only after a successful fetch, outside the timing block.
		logSlotData("getDataSlot", dataSlot, templateName, result);
		return result;
	}

	/**
	 * Logs only AXml, DXml or strings starting with '<?xml', and only when the template's XML
	 * logger accepts FINEST, so no parsing happens otherwise. An unparsable XML string is reported
	 * at INFO on the class logger and is not logged as data.
	 */
	public static void logSlotData(String messagePrefix, String dataSlot, String templateName, Object slotData) {
		boolean isXmlString = slotData instanceof String && ((String) slotData).startsWith("<?xml");
		if (slotData instanceof AXml || slotData instanceof DXml || isXmlString) {
			Logger xmlLogger = getXMLLogger(templateName);
			if (xmlLogger.isLoggable(Level.FINEST)) {
				AXml xmlData = null;
				if (isXmlString) {
					try {
						xmlData = CXmlUtil.parse((String) slotData);
						xmlData.normalize();
					} catch (Exception ex) {
						logger.info("unparsable xml sent in data slot: " + ex);
					}
				} else {
					xmlData = slotData instanceof AXml ? (AXml) slotData : ((DXml) slotData).xml();
				}
				if (xmlData != null) {
					xmlLogger.log(Level.FINEST, messagePrefix + "(" + dataSlot + ") [" + templateName + "]", xmlData);
				}
			}
		}
	}

	/**
	 * Logs the given slot data as xml to the configured xml logger.
	 */
	public static void logData(String message, String templateName, Object slotData) {
		// Unlike logSlotData, this also accepts byte arrays; conversion runs only when FINEST is
		// enabled.
		Logger xmlLogger = getXMLLogger(templateName);
		if (xmlLogger.isLoggable(Level.FINEST)) {
			AXml xmlData = convertToXmlNoEx(slotData);
			if (xmlData != null) {
				xmlLogger.log(Level.FINEST, message, xmlData);
			}
		}
	}

	/**
	 * Converts the given slot data to xml and does not throw an exception if the conversion is not possible.
	 */
	private static AXml convertToXmlNoEx(Object data) {
		// Returns AXml unchanged and parses strings and byte arrays that begin with '<?xml'. Null
		// and every other type, including DXml, give null, and parse errors are logged at INFO and
		// also give null.
		AXml xmlData = null;
		if (data == null) {
			return null;
		}
		if (data instanceof AXml) {
			return (AXml) data;
		}
		try {
			if (data instanceof String && ((String) data).startsWith("<?xml")) {
				xmlData = CXmlUtil.parse((String) data);
			}
			if (data instanceof byte[]) {
				byte[] bytes = (byte[]) data;
				new String(bytes, 0, 5, StandardCharsets.UTF_8);
				if (bytes.length >= 5 && new String(bytes, 0, 5, StandardCharsets.UTF_8).equals("<?xml")) {
					xmlData = CXmlUtil.parse(bytes);
				}
			}
			if (xmlData != null) {
				xmlData.normalize();
			}
			return xmlData;
		} catch (Exception ex) {
			logger.info("unparsable xml sent in data slot: " + ex);
			return null;
		}
	}

	public void setDataSlotXml(String dataSlot, AXml xml) throws RMIClientCommandException {
		setDataSlot(dataSlot, xml);
	}

	public void setDataSlot(String dataSlot, Object o) throws RMIClientCommandException {
		// Applies the same XML logging as logSlotData, using this command's template name, before
		// the upload, so the data is logged even when sending then fails.
		boolean isXmlString = o instanceof String && ((String) o).startsWith("<?xml");
		if (o instanceof AXml || o instanceof DXml || isXmlString) {
			Logger xmlLogger = getXMLLogger();
			if (xmlLogger.isLoggable(Level.FINEST)) {
				AXml xmlData = null;
				if (isXmlString) {
					try {
						xmlData = CXmlUtil.parse((String) o);
						xmlData.normalize();
					} catch (Exception ex) {
						logger.info("unparsable xml sent in data slot: " + ex);
					}
				} else {
					xmlData = o instanceof AXml ? (AXml) o : ((DXml) o).xml();
				}
				if (xmlData != null) {
					xmlLogger.log(Level.FINEST, "setDataSlot(" + dataSlot + ") [" + templateName + "]", xmlData);
				}
			}
		}
		TimeLog.begin(this, "setDataSlot(" + dataSlot + ") [" + templateName + ", " + commandId + "]");
		String logMessage = "";
		try {
			final int size;
			// Level 0 sends the object as is; otherwise it is deflated on the client at the
			// connection's level, and its compressed size goes into the timing log.
			if (rmiClientConnection.getDataCompressionLevel() == 0) {
				size = 0;
				serverCommand.setObject(dataSlot, o);
			} else {
				DeflatedObject deflObject = new DeflatedObject(o, rmiClientConnection.getDataCompressionLevel());
				serverCommand.setDeflatedObject(dataSlot, deflObject);
				size = deflObject.size();
			}
			if (TimeLog.isEnabled()) {
				if (size > 0 && o != null) {
					logMessage = "size=" + size + ", compression=" + rmiClientConnection.getDataCompressionLevel()
							+ ", object=" + o.getClass().getSimpleName();
				} else if (o != null) {
					logMessage = "object=" + o.getClass().getSimpleName();
				} else {
					logMessage = "object=null";
				}
			}
		} catch (RMIServerException ex) {
			throw new RMIClientCommandException(ex);
		} catch (RemoteException ex) {
			throw new RMIClientCommandException("Failed to connect to server", ex);
		} catch (Throwable e) {
			throw new RMIClientCommandException("Failed to set data", e);
		} finally {
			TimeLog.end(logMessage);
		}
	}

	/**
	 * Asks the server command for an upload locator for the domain pair and attaches a client file
	 * factory for this connection before returning it; every failure, including runtime ones, is
	 * wrapped.
	 */
	public FileLocator createFileLocatorForUpload(DomainAccess domainAccess, String mimeType)
			throws RMIClientCommandException {
		TimeLog.begin(this, "createFileLocatorForUpload(" + domainAccess + ", " + mimeType + ") [" + templateName
				+ ", " + commandId + "]");
		try {
			FileLocator fileLocator = serverCommand.createFileLocator(domainAccess.getDomainID(),
					domainAccess.getDomain2ID(), mimeType);
			fileLocator.setAsRemote(ClientFileFactory.getInstance(rmiClientConnection.getRMIConnection()), null);
			logger.info("created fileLocator for upload [" + domainAccess + ", mimetype=" + mimeType + "]: "
					+ fileLocator);
			return fileLocator;
		} catch (Throwable ex) {
			throw new RMIClientCommandException(ex);
		} finally {
			TimeLog.end();
		}
	}

	/**
	 * Create a {@link FileLocator} for the given domain, managed by the given {@link DomainAccess}.
	 */
	public static FileLocator createFileLocatorForUpload(RMIConnection rmiConnection, RMICommand rmiCommand,
			DomainAccess domainAccess, String mimeType) throws RMIClientCommandException {
		// Static form for callers holding only an RMIConnection and RMICommand; it performs the
		// same steps without an RMIClientCommand instance.
		TimeLog.begin(RMIClientCommand.class, "createFileLocatorForUpload(" + domainAccess + ", " + mimeType + ")");
		try {
			FileLocator fileLocator = rmiCommand.createFileLocator(domainAccess.getDomainID(),
					domainAccess.getDomain2ID(), mimeType);
			fileLocator.setAsRemote(ClientFileFactory.getInstance(rmiConnection), null);
			logger.info("created fileLocator for upload [" + domainAccess + ", mimetype=" + mimeType + "]: "
					+ fileLocator);
			return fileLocator;
		} catch (Throwable ex) {
			throw new RMIClientCommandException(ex);
		} finally {
			TimeLog.end();
		}
	}

	/**
	 * Only drops references: the server command is not released here, so release() must come first
	 * if the command should be freed on the server.
	 */
	public void dispose() {
		serverCommand = null;
		if (request != null) {
			request.dispose();
			request = null;
		}
		rmiClientConnection = null;
		canceler = null;
	}

	/**
	 * Release errors are ignored and the reference is cleared either way, so a second call does
	 * nothing.
	 */
	public void release() {
		if (serverCommand != null) {
			TimeLog.begin(this, "release [" + templateName + ", " + commandId + "]");
			try {
				serverCommand.release();
			} catch (Throwable e) {
			} finally {
				TimeLog.end();
			}
			serverCommand = null;
		}
	}

	/**
	 * Release RMICommand if not already done and issue a warning.
	 */
	public void releaseWarn() {
		// A non-null command here means neither release(), dispose() nor a finished request-based
		// execution has cleared it, which is logged before releasing.
		if (serverCommand != null) {
			logger.warning("Unreleased RMICommand: " + commandId);
			release();
		}
	}

	/**
	 * Called from finally blocks, so failures are only logged; throwing here would replace the
	 * exception already propagating.
	 */
	private void serverLog() {
		if (serverCommand != null && doServerLogging) {
			try {
				String log = serverCommand.getCommandLog();
				if (log != null) {
					getEnv().serverLog(log);
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Error while getting server log", ex);
			}
		}
	}

	/**
	 * Gets file from fileLocator.
	 */
	public void getFileEx(FileLocator sourceFileLocator, FileURL targetFile, long fileSize, Progress progress)
			throws RMIClientCommandException, UserCancelledException {
		// The progress is wrapped so that each progress report pings the server command when more
		// than 20000 ms have passed since the last ping.
		Progress progressAdapter = new PingingProgress(this, progress);
		rmiClientConnection.getFileEx(sourceFileLocator, targetFile, fileSize, progressAdapter);
	}

	/**
	 * Gets file from fileLocator, using the given conversion option.
	 */
	public void getFileEx(FileLocator sourceFileLocator, FileURL targetFile, long fileSize, Progress progress,
			FileConversionOption conversion) throws RMIClientCommandException, IOException, UserCancelledException {
		Progress progressAdapter = new PingingProgress(this, progress);
		rmiClientConnection.getFileEx(sourceFileLocator, targetFile, fileSize, progressAdapter, conversion);
	}

	/**
	 * Loads a file to the fileLocator.
	 */
	public void putFileEx(FileURL sourceFile, FileLocator targetFileLocator, Progress progress)
			throws RMIClientCommandException, UserCancelledException {
		Progress progressAdapter = new PingingProgress(this, progress);
		rmiClientConnection.putFileEx(sourceFile, targetFileLocator, progressAdapter);
	}

	/**
	 * Loads a file to the fileLocator, using the given conversion option.
	 */
	public void putFileEx(FileURL sourceFile, FileLocator targetFileLocator, Progress progress,
			FileConversionOption conversion) throws RMIClientCommandException, IOException, UserCancelledException {
		Progress progressAdapter = new PingingProgress(this, progress);
		rmiClientConnection.putFileEx(sourceFile, targetFileLocator, progressAdapter, conversion);
	}

	/**
	 * Progress filter that keeps the server command alive during file transfers and turns a failed
	 * ping into cancellation.
	 */
	private static final class PingingProgress extends ProgressFilter {

		private final RMIClientCommand rmiCommand;

		private volatile boolean canceled;

		PingingProgress(RMIClientCommand rmiCommand, Progress progress) {
			super(progress);
			this.rmiCommand = rmiCommand;
		}

		@Override
		public void progress(float currProgress) {
			// The wrapped progress is updated first, so reporting continues even when the ping
			// fails.
			super.progress(currProgress);
			try {
				if (!this.isCanceled()) {
					rmiCommand.ping(20000);
				}
			} catch (Exception ex) {
				// A failed ping marks the transfer canceled and sets the thread's interrupt flag;
				// the flag stays set, so a later poll loop on the same thread with
				// cancelOnInterrupt cancels its command.
				canceled = true;
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public boolean isCanceled() {
			return canceled || super.isCanceled();
		}
	}

	/**
	 * Synchronized with pingSync so concurrent pings are serialized; lastPing is updated before
	 * the remote call, so even a failing ping counts as recent for ping(long).
	 */
	public synchronized void ping() throws RemoteException, RMIClientCommandException {
		lastPing = System.currentTimeMillis();
		serverCommand.ping();
	}

	public void ping(long ms) throws RemoteException, RMIClientCommandException {
		// The unsynchronized check avoids the lock when a ping was recent; pingSync repeats the
		// check under the lock, so only one of several threads sends the ping.
		if (System.currentTimeMillis() - lastPing > ms) {
			pingSync(ms);
		}
	}

	private synchronized void pingSync(long ms) throws RemoteException, RMIClientCommandException {
		// No ping is sent for a canceled command.
		if (System.currentTimeMillis() - lastPing > ms && !isCanceled()) {
			ping();
		}
	}

	/**
	 * Get a remote resource using a GET request.
	 *
	 * @param resourceURL  the URL of the resource to read
	 */
	public RMIResource getResource(String resourceURL) throws IOException {
		// Passes the current server command to the connection; it is null after release(),
		// dispose() or a finished request-based execution.
		return rmiClientConnection.getResourceInternal(resourceURL, RMIConnection.Method.GET, null, serverCommand);
	}

	/**
	 * Get a remote resource.
	 *
	 * @param resourceURL  the URL of the resource to read
	 * @param method  method used, 'GET' or 'POST'
	 * @param postData  the data to send via the post parameters (if {@code method != GET})
	 */
	public RMIResource getResource(String resourceURL, RMIConnection.Method method, Object postData) throws IOException {
		return rmiClientConnection.getResourceInternal(resourceURL, method, postData, serverCommand);
	}

	/**
	 * Get a remote resource as a given result type using a GET request.
	 *
	 * @param type  the expected result type
	 * @param resourceURL  the URL of the resource to read
	 */
	public RMIResource2 getResourceAs(RMIResultType type, String resourceURL)
			throws IOException, FileNotFoundException {
		return rmiClientConnection.getResourceAs(type, resourceURL, RMIConnection.Method.GET, null, serverCommand);
	}

	/**
	 * Get a remote resource as a given result type.
	 *
	 * @param type  the expected result type
	 * @param resourceURL  the URL of the resource to read
	 * @param method  method used, 'GET' or 'POST'
	 * @param postData  the data to send via the post parameters (if {@code method != GET})
	 */
	public RMIResource2 getResourceAs(RMIResultType type, String resourceURL, RMIConnection.Method method,
			Object postData) throws IOException, FileNotFoundException {
		return rmiClientConnection.getResourceAs(type, resourceURL, method, postData, serverCommand);
	}

	/**
	 * Reads a remote resource as input stream using a GET request.
	 *
	 * @param reader  reads the input stream of the resource
	 * @param resourceURL  the URL of the resource to read
	 * @see #getResource(String)
	 */
	public void getResourceAsStream(RMIClientConnection.Consumer reader, String resourceURL)
			throws IOException, FileNotFoundException {
		rmiClientConnection.getResourceAsStream(reader, resourceURL, RMIConnection.Method.GET, null, serverCommand);
	}

	/**
	 * Reads a remote resource as input stream.
	 *
	 * @param reader  reads the input stream of the resource
	 * @param resourceURL  the URL of the resource to read
	 * @param method  method used, 'GET' or 'POST'
	 * @param postData  the data to send via the post parameters (if {@code method != GET})
	 * @see #getResource(String)
	 */
	public void getResourceAsStream(RMIClientConnection.Consumer reader, String resourceURL, RMIConnection.Method method,
			Object postData) throws IOException, FileNotFoundException {
		rmiClientConnection.getResourceAsStream(reader, resourceURL, method, postData, serverCommand);
	}

	/**
	 * Get a remote resource.
	 * <p>
	 * Does <b>not</b> perform a ping!
	 *
	 * @param fileLocator  the {@link FileLocator} describing the resource
	 */
	public RMIResource getResource(FileLocator fileLocator) throws IOException {
		// These overloads pass no server command to the connection.
		return rmiClientConnection.getResource(fileLocator);
	}

	/**
	 * Get a remote resource.
	 * <p>
	 * Does <b>not</b> perform a ping!
	 *
	 * @param storageItem  the {@link StorageItem} representing the resource
	 */
	public RMIResource getResource(final StorageItem storageItem) throws IOException {
		return rmiClientConnection.getResource(storageItem);
	}

	/**
	 * Cancel the command when the executing thread is interrupted.
	 */
	public void setCancelOnInterrupt(boolean cancel) {
		// Checked at each iteration of the poll loops in all four execute methods, but not during
		// their start call.
		cancelOnInterrupt = cancel;
	}
}
