package com.evtator.client.javaclient.layout.communication;

import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.render.JavaRenderApplication;
import com.evtator.client.render.RenderRMIProcess;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationListener;
import com.evtator.support.util.CronPattern;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * AutostartManager to handle all autostart processes of layout apps.
 * Only one instance will manage all registered apps.
 * An application must be registered first, then the manager will start
 * the app from its start queue to make it ready for execution.
 * </p>
 * <p>
 * While registered an application can be stopped.
 * </p>
 * <p>
 * A registered and started application can be restarted on some conditions.
 * It can be configured to restart after a maximum of executed jobs,
 * after errors during command execution or after an expired configuration cron period.
 * The application will restart directly or after the current job.
 * </p>
 */
@SuppressWarnings("serial")
public final class LayoutAppAutostartManager extends Thread implements ApplicationListener
{
    /**
     * Possible state for application using this manager
     */
    public enum AutostartState
    {
        ExecutableNotRegistered,
        ExecutableRegistered,
        ExecutableIsPending,
        ExecutableIsUp,
        ExecutableIsUpAndRunning,
        ExecutableIsTerminated,
        ExecutableNotInstalled
    };

    /**
     * Recommended possible reasons for restart trigger by manager
     */
    private enum RestartMode
    {
        DontRestart,
        RestartNowOrLater,
        RestartNow
    };

    protected static final Logger logger = Logger.getLogger(LayoutAppAutostartManager.class.getName());

    private static LayoutAppAutostartManager instance = null;

    /**
     * Singleton, Creates or get the manager.
     */
    public final static synchronized LayoutAppAutostartManager getInstance()
    {
        // Synchronized lazy creation; the constructor starts the manager thread, so a second
        // instance would mean a second queue worker.
        if (instance == null)
            instance = new LayoutAppAutostartManager();

        return instance;
    }

    private final LayoutAppNativeUtil appUtil = LayoutAppNativeUtil.create();

    private LinkedList<LayoutAppAutostartProc> startQueue;
    private final AutostartList registeredAutostarts = new AutostartList();

    private final Lock lock = new ReentrantLock();
    private final Condition isStarted = lock.newCondition();
    private final Condition managerTask = lock.newCondition();
    private boolean mustShutdown = false;

    /**
     * Constructor.
     */
    private LayoutAppAutostartManager()
    {
        // Registered as listener so appWillQuit and appQuit can stop the worker thread and every
        // registered application.
        AbstractApplication.getInstance().addListener(this); // To handle quit actions.
        this.startQueue = new LinkedList<LayoutAppAutostartProc>();
        setName("LayoutAppAutostartManager");
        try {
            // The lock is held before start(), so run() blocks on lock() until
            // awaitUninterruptibly() releases it; the signal from run() therefore cannot be lost,
            // and the constructor returns only once the thread is running.
            lock.lock();
            start();
            isStarted.awaitUninterruptibly();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Register an application for autostart.
     *
     * @return true, if application is registered.
     */
    public boolean register(LayoutProcessId processId, LayoutUtil.LayoutProcessDesc desc)
    {
        // Locking on the id object serialises calls only when callers share the same
        // LayoutProcessId instance; equal but distinct ids are not serialised here.
        synchronized(processId) {
            if (desc == null || !desc.autostart)
                return false;

            // Check if layout executable is installed.
            String application = LayoutAppNativeUtil.create().getApplication(processId);
            if (application == null || application.isEmpty()) {
                logger.config("No executable found for " + processId.toShortString() + " with ver." + processId.getAppVersion() + ". Disabling autostart.");
                return false;
            }

            LayoutAppAutostartProc autostartProc = this.registeredAutostarts.get(processId);
            // Re-registering keeps the existing proc and its state and only refreshes its
            // configuration.
            if (autostartProc != null) {
                autostartProc.updateCfg(processId, desc);
            } else {
                autostartProc = new LayoutAppAutostartProc(processId, desc);
                this.registeredAutostarts.put(processId, autostartProc);
            }
            return true;
        }
    }

    /**
     * Report job execution to increase internal job counter for restart action.
     */
    public void hasExecutedAJob(LayoutProcessId processId)
    {
        LayoutAppAutostartProc autostartProc = this.registeredAutostarts.get(processId);
        if (autostartProc != null)
            autostartProc.addExecutedJobs();
    }

    /**
     * Get current state of application.
     */
    public AutostartState getState(LayoutProcessId processId)
    {
        String applicationPath = appUtil.getApplication(processId);
        // Only null counts as not installed here, while register also rejects an empty path.
        if (applicationPath == null)
            return AutostartState.ExecutableNotInstalled;

        LayoutAppAutostartProc thread = this.registeredAutostarts.get(processId);
        if (thread == null)
            return AutostartState.ExecutableNotRegistered;

        return thread.getAppState();
    }

    /**
     * Start application to make it ready for execution.
     *
     * @return {@link AutostartState} before start of application.
     */
    public AutostartState start(LayoutProcessId processId, Action action, boolean verboseMode)
    {
        return start(processId, action, verboseMode, null);
    }

    private AutostartState start(LayoutProcessId processId, Action action, boolean verboseMode, RenderRMIProcess process)
    {
        synchronized(processId) {
            AutostartState state = getState(processId);
            LayoutAppAutostartProc thread = this.registeredAutostarts.get(processId);
            switch (state) {
            case ExecutableNotInstalled:
                throw new IllegalStateException("Layout application " + processId + " is not installed");
            // A terminated proc is replaced by a fresh one with the same description, so
            // per-instance counters such as executed jobs and start time begin anew.
            case ExecutableIsTerminated:
                // Falls through on purpose: the new proc is queued exactly like a freshly
                // registered one.
                thread = new LayoutAppAutostartProc(processId, thread.getDesc());
                this.registeredAutostarts.put(processId, thread);
            case ExecutableRegistered:
                synchronized(this.startQueue) {
                    thread.setAction(action);
                    thread.setVerbose(verboseMode);
                    thread.setRMIProc(process);
                    // Marked pending before being queued so a concurrent getState sees
                    // ExecutableIsPending and does not queue it a second time.
                    thread.setPending();
                    this.startQueue.add(thread); // Move to start queue
                }
            // Falls through to wake the worker. tryLock skips the signal when the worker holds the
            // lock; the 3 s await timeout then picks the queue up anyway.
            case ExecutableIsPending:
                if (lock.tryLock()) {
                    try {
                        managerTask.signal();
                    } finally {
                        lock.unlock();
                    }
                }
            }
            // Returns the state before starting, so callers can tell whether a start was actually
            // queued.
            return state;
        }
    }

    /**
     * Stop current running render proc or application to make it inactive.
     * @param maxWaitMs maximum waiting time passed to the application on quit.
     */
    public void stop(LayoutProcessId processId, int maxWaitMs)
    {
        synchronized(processId) {
            LayoutAppAutostartProc app = this.registeredAutostarts.get(processId);
            if (app != null)
                app.quitExecute(maxWaitMs, true);
        }
    }

    /**
     * Restart application if one of the restart conditions is reached.
     *
     * @param testAlive If true, checks whether the application process is running.
     * @param process Current active render process.
     * @param action current action to start.
     * @param verboseMode verbose mode for the started application.
     * @return true, if application was restarted by this manager
     */
    public boolean restartIfRequired(LayoutProcessId processId, boolean testAlive, RenderRMIProcess process, Action action, boolean verboseMode)
    {
        synchronized(processId) {
            JavaRenderApplication app = JavaRenderApplication.getInstance();
            String msg = "Layout process " + processId.toShortString();
            switch (getState(processId)) {
            case ExecutableIsTerminated:
            case ExecutableRegistered:
                // Nothing to stop, so the app is simply queued again without a render process.
                msg += " will be restarted. Application isn't running.";
                app.getLoggingService().logLocalized(Level.INFO, msg);
                logger.info(msg);
                start(processId, action, verboseMode, null);
                return true;

            case ExecutableIsPending:
            case ExecutableIsUp:
            case ExecutableIsUpAndRunning:
                LayoutAppAutostartProc proc = this.registeredAutostarts.get(processId);
                CheckResult checkResult = checkRestartRequired(testAlive, process, proc);
                switch (checkResult.mode) {
                case DontRestart:
                    logger.config(msg + ". No restart required " + checkResult.restartReason);
                    return false;
                case RestartNowOrLater:
                    // The restart is deferred while a job is still running; the method is expected
                    // to be called again later.
                    if (!process.canRestartNow(true)) {
                        msg += " will be restarted after this job. " + checkResult.restartReason;
                        app.getLoggingService().logLocalized(Level.INFO, msg);
                        logger.info(msg);
                        return false;
                    }
                    break;
                case RestartNow:
                    break;
                }

                // Restart app because configuration conditions reached or current job is canceled.
                process.markForRestart(checkResult.restartReason, true);

                msg += " will be restarted. " + checkResult.restartReason;
                app.getLoggingService().logLocalized(Level.INFO, msg);
                logger.info(msg);
                // Stop waits up to the reason's max wait (60 s by default, 0 for a stale cancel, 1
                // s for errors) before the same process is requeued.
                stop(processId, checkResult.restartMaxWait);
                start(processId, action, verboseMode, process);
                return true;
            }
            return false;
        }
    }

    private static class CheckResult
    {
        final String restartReason;
        final int restartMaxWait;
        final RestartMode mode;

        CheckResult(RestartMode mode, String reason, int restartMaxWait) {
            this.restartReason = reason;
            this.restartMaxWait = restartMaxWait;
            this.mode = mode;
        }
        static CheckResult returnWithValues(RestartMode mode, String reason) {
            // Default grace period of 60000 ms passed to quitExecute.
            return new CheckResult(mode, reason, 60000);
        }
        static CheckResult returnWithValues(RestartMode mode, String reason, int restartMaxWait) {
            return new CheckResult(mode, reason, restartMaxWait);
        }
    }

    /**
     * Check if application should be restarted.
     */
    private CheckResult checkRestartRequired(boolean testAlive, RenderRMIProcess process, LayoutAppAutostartProc proc)
    {
        if (testAlive && !proc.hasRunningProcess())                     // 1. Is application up and running.
            return CheckResult.returnWithValues(RestartMode.RestartNow, "Application isn't running.");

        if (process.shouldRestart())                                    // 2. Is application marked for restart.
            return CheckResult.returnWithValues(RestartMode.RestartNow, process.getRestartReason());

        LayoutUtil.LayoutProcessDesc desc = proc.getDesc();
        // Configured in seconds; e.g. 30 becomes 30000 ms. Zero or negative disables this check.
        int restartMaxWaitCancel = desc.restartMaxWaitCancel * 1000;    // 3. Is the current running job canceled.
        if (restartMaxWaitCancel > 0 && process.isActive() && process.isCanceled()) {
            // Restart only once the job has stayed canceled for at least the configured time, e.g.
            // canceled at t and limit 30 s means restart from t+30000 ms.
            if (process.isCanceledSince() + restartMaxWaitCancel <= System.currentTimeMillis()) {
                long canceledSince = (System.currentTimeMillis() - process.isCanceledSince()) / 1000;
                // Zero wait: the job already ignored its cancel, so no further grace time is
                // given.
                return CheckResult.returnWithValues(RestartMode.RestartNow, "Process is already canceled since " + canceledSince + " seconds but is still running.", 0 /*Now*/);
            }
        }

        // 4. Is the maximum error threshold reached.
        int restartAfterErrors = desc.restartAfterErrors;
        if (restartAfterErrors > 0 && process.getErrorCount() >= restartAfterErrors)
            return CheckResult.returnWithValues(RestartMode.RestartNow, "Number of execution errors reached a critical level.", 1000 /* 1 Second. */);

        // From here on the reason string only documents why no restart happened, listing each
        // counter against its limit.
        String restartReason = "err-cnt[" + process.getErrorCount() + "/" + restartAfterErrors + "] ";

        // 5. Is the maximum number of jobs reached.
        int restartAfterJobs = desc.restartAfterCalls;
        // Reaching the job limit waits for the current job to end instead of interrupting it.
        if (restartAfterJobs > 0 && proc.getExecutedJobs() >= restartAfterJobs)
            return CheckResult.returnWithValues(RestartMode.RestartNowOrLater, "Maximum number of jobs reached");

        restartReason = restartReason + "job-cnt[" + proc.getExecutedJobs() + "/" + restartAfterJobs + "] ";

        String restartPattern = desc.restartPatternCron; // Scheduled restart enabled ?
        if (restartPattern != null && !restartPattern.isEmpty()) { // 6. Max config lifetime reached.
            // The next cron match after the start time; once that lies in the past the lifetime
            // has expired.
            Date restartAt = CronPattern.nextDate(proc.getStartedAt(), restartPattern);
            if (restartAt.before(new Date()))
                return CheckResult.returnWithValues(RestartMode.RestartNowOrLater, "Maximum configured lifetime reached");

            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            restartReason = restartReason + "scheduled[" + df.format(restartAt) + "] ";
        } else {
            restartReason = restartReason + "scheduled[pattern not enabled] ";
        }

        return CheckResult.returnWithValues(RestartMode.DontRestart, restartReason);
    }

    /**
     * Main loop of AutostartManager thread. It starts applications from the queue if possible.
     */
    @Override
    public void run()
    {
        try {
            lock.lock();
            // The constructor holds the lock until it awaits, so this signal always reaches it.
            isStarted.signal(); // Signal that thread was started to unblock ctor.

            LayoutAppAutostartProc proc = null;
            while (!mustShutdown) {

                try {
                    // The timeout also polls the queue, covering signals skipped by tryLock in
                    // start and appWillQuit.
                    managerTask.await(3000, TimeUnit.MILLISECONDS);
                } catch (Exception e) { /*ignore*/ }

                // Checked again after waking so shutdown leaves before starting further apps.
                if (mustShutdown)
                    return;

                boolean handleQueue = true;
                while (handleQueue)
                {
                    synchronized(startQueue) {
                        // Only the head is peeked; it stays queued until it reaches a final state,
                        // so a failed start is retried on the next pass.
                        proc = startQueue.peek();
                    }
                    if (proc == null)
                        break;

                    AutostartState state = proc.getAppState();
                    if (state == AutostartState.ExecutableRegistered || state == AutostartState.ExecutableIsPending)
                        state = proc.startApp(5000);

                    // Terminated counts as done too, otherwise a dead app would block the queue
                    // forever.
                    if (state == AutostartState.ExecutableIsUpAndRunning || state == AutostartState.ExecutableIsTerminated) {
                        synchronized(startQueue) {
                            startQueue.poll();
                            handleQueue = true;
                        }
                     } else {
                        // Any other state stops this pass so later entries wait behind the head.
                        handleQueue = false;
                    }
                }
            }

        } finally {
            lock.unlock();
        }
    }


    public boolean appPrepareQuit()
    {
        return true; // Ok, quit application.
    }

    public void appWillQuit()
    {
        // Set before signalling so the woken loop sees it and returns.
        mustShutdown = true;
        if (lock.tryLock()) {
            try {
                managerTask.signal(); // unblock any pending flow.
            } finally {
                lock.unlock();
            }
        }
    }

    public void appQuit()
    {
        Collection<LayoutAppAutostartProc> v = this.registeredAutostarts.values();
        // Iterating values of a synchronized map requires holding the map's own lock.
        synchronized(this.registeredAutostarts.internalList) {
            Iterator<LayoutAppAutostartProc> i = v.iterator();
            while (i.hasNext())
                i.next().appQuit();
        }
    }

    private class AutostartList
    {
        private final Map<String, LayoutAppAutostartProc> internalList = Collections.synchronizedMap(new HashMap<String, LayoutAppAutostartProc>());

        AutostartList()
        {
        }

        synchronized void put(LayoutProcessId procId, LayoutAppAutostartProc proc)
        {
            this.internalList.put(getId(procId), proc);
        }

        synchronized LayoutAppAutostartProc get (LayoutProcessId procId)
        {
            return this.internalList.get(getId(procId));
        }

        synchronized Collection<LayoutAppAutostartProc> values()
        {
            return this.internalList.values();
        }

        private String getId(LayoutProcessId processId)
        {
            // Apps with the same id on different servers are kept separate; a null SOAP URL maps
            // to an empty suffix.
            return processId.getId() + "_" + (processId.getSoapURL() == null ? "" : processId.getSoapURL());
        }
    }
}
