package com.evtator.client.support.action;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.control.Transaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.mac.AppleEvent;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.support.util.TimeLog;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.Check;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

/**
 * Base class for an action to be run once. After each execution a
 * new action instance needs to be created.
 * <p>
 * An action may execute sub actions in the same thread, can be paused and continued, cancelled
 * and reports its progress and state changes to registered listeners.
 * </p>
 *
 * @see RMIClientCommand
 * @see ActionData
 */
public abstract class Action implements ActionCancelExecution {

    /**
     * The action context is assigned to a top-level action and shared by all its sub-actions.
     */
    public static class ActionContext {

        /**
         * Guarded by the context monitor; every accessor below is synchronized on it.
         */
        protected final ArrayList<AssetRef> modifiedAssets = new ArrayList<>();
        public final String description;
        public final Icon icon;
        protected final Transaction transaction = new Transaction();
        /**
         * Properties are not guarded by the context monitor; getProperties returns the live map
         * itself.
         */
        protected final Map<String, Object> properties = new HashMap<>();

        protected ActionContext(String description) {
            this.description = description;
            this.icon = null;
        }

        public ActionContext(String description, Icon icon) {
            this.description = description;
            this.icon = icon;
        }

        /**
         * Return the current assigned context of the current action, if any.
         * @return context or null if no context is set
         */
        public static ActionContext currentContext() {
            Action action = Action.getCurrentThreadAction();
            if (action == null) {
                return null;
            } else {
                return action.getActionContext();
            }
        }

        /**
         * Return the current transaction of the current context, if any.
         * @return Transaction or null if no context is set
         */
        public static Transaction currentTransaction() {
            ActionContext context = currentContext();
            if (context != null) {
                return context.getTransaction();
            } else {
                return null;
            }
        }

        /**
         * Check, if the asset ref is part of the modified assets in the context.
         * @param assetRef assetRef to check
         * @return true if the assetRef is part of the modified assets, else false
         */
        public synchronized boolean existsModifiedAsset(AssetRef assetRef) {
            for (AssetRef a : modifiedAssets) {
                if (a.equals(assetRef)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Check, if asset ref already exists in list of modified assets.
         * If the asset ref exists, the modified asset ref is returned else the given asset ref.
         *
         * @param assetRef asset ref to resolve
         * @return resolved asset ref or passed in asset ref, if it could not be resolved. If null is passed in, null is returned.
         */
        public synchronized AssetRef resolveAsset(AssetRef assetRef) {
            if (assetRef == null) {
                return null;
            }
            for (AssetRef a : modifiedAssets) {
                if (a.equals(assetRef)) {
                    return a;
                }
            }
            return assetRef;
        }

        /**
         * Set an arbitrary property on the context to give access to data between logically coherent actions.
         * @param key key to access the property object
         * @param value property value
         */
        public void setProperty(String key, Object value) {
            properties.put(key, value);
        }

        /**
         * Return property object value
         * @param key key to access the property object
         * @return value of the context property object or null
         */
        public Object getProperty(String key) {
            return properties.get(key);
        }

        /**
         * Return property object value
         * @param key           key to access the property object
         * @param defaultValue  default value if the key property is null/not set
         * @return  value of the context property object
         */
        public Object getProperty(String key, Object defaultValue) {
            Object o = properties.get(key);
            return o != null ? o : defaultValue;
        }

        /**
         * Return properties map of the context
         * @return the properties map
         */
        public Map<String, Object> getProperties() {
            return properties;
        }

        /**
         * Add object to the list of modified assets in the context, if not already present.
         * @param assetRef assetRef to add
         * @return the already present asset ref, the given asset ref or a new temporary asset ref if the given one is registered.
         */
        public synchronized AssetRef addTransactionAsset(AssetRef assetRef) {
            if (assetRef == null) {
                return null;
            }
            for (AssetRef a : modifiedAssets) {
                if (a.equals(assetRef)) {
                    return a;
                }
            }
            // A registered asset is replaced by a temporary copy before it is stored. Callers must
            // use the returned reference, not the one they passed in.
            if (assetRef.isRegistered()) {
                assetRef = assetRef.createTempAssetRef();
            }
            modifiedAssets.add(assetRef);
            return assetRef;
        }

        /**
         * Return the transaction assigned to the context
         * @return Transaction instance
         */
        public Transaction getTransaction() {
            return transaction;
        }

        /**
         * Return a collection with all assets, which have been registered in the context.
         * @return collection with all assets belonging to the context
         */
        public synchronized Collection<AssetRef> getModifiedAssets() {
            // This returns a snapshot copy, so callers can iterate while other threads keep
            // adding.
            return new ArrayList<>(modifiedAssets);
        }

        /**
         * Return asset ref object with the given asset ID
         * @param assetID ID of the asset to search for
         * @return AssetRef instance with requested ID or null, if not found.
         */
        public synchronized AssetRef getAssetById(long assetID) {
            for (AssetRef assetRef : modifiedAssets) {
                if (assetRef.getId() == assetID) {
                    return assetRef;
                }
            }
            return null;
        }

        /**
         * Clear the list of modified assets.
         */
        public synchronized void clear() {
            modifiedAssets.clear();
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Information about the current state of an action.
     */
    public enum ActionState {
        /** Action is created, but not yet started: initial state */
        NEW,
        /** Action is prepared for execution, but the execution has not yet started.   */
        QUEUED,
        /** Action is executed */
        EXECUTING,
        /** Action was paused: from when pauseAction was called until continueAction is called. */
        PAUSED,
        /** Action has completed successfully: There is no error and the action was not canceled */
        COMPLETED,
        /** Action execution was canceled */
        CANCELED,
        /** Action execution has finished with an error */
        ERROR;

        /**
         * These three states are terminal. An action never leaves them except through
         * clearExceptionState.
         */
        public boolean isCompleteState() {
            return this == COMPLETED || this == CANCELED || this == ERROR;
        }
    }

    /**
     * Dummy class, which displays no progress dialog, which is used in case the action has not a UI.
     */
    public static final class DummyProgressListener implements Progress {

        @Override
        public ProgressState getCurrentState() {
            // Reports an empty, indeterminate, not cancelled, visible state on every call.
            return new ProgressStateImpl("", 0, true, false, true);
        }

        @Override
        public void progress(float currProgress) {
            // nothing to do
        }

        @Override
        public Progress createChildProgress(String title, Object... params) {
            // Child progress is not supported, so the same dummy is returned.
            return this;
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void progressLog(String messageKey, Object... params) {
            // nothing to do
        }

        @Override
        public void progressMessage(String message) {
            // nothing to do
        }

        @Override
        public void setCancelCallback(ActionCancelExecution cancel) {
        }

        @Override
        public void progressStart(int actionID) {
        }

        @Override
        public void progressEnd() {
        }

        @Override
        public void progressActive() {
        }

        @Override
        public void setIndeterminate(boolean value) {
        }

        @Override
        public void show(int delayMs) {

        }

        @Override
        public void show() {

        }

        @Override
        public void hide() {
        }
    }

    /**
     * Dummy progress listener for actions without UI.
     */
    public static final Progress DUMMY_PROGRESS_LISTENER = new DummyProgressListener();

    /** An alt modifier */
    public static final String prop_modifierAlt = "modAlt";
    /** A shift modifier */
    public static final String prop_modifierShift = "modShift";
    /** A ctrl modifier */
    public static final String prop_modifierControl = "modCtrl";

    /** To generate unique IDs for all instances */
    private static volatile int nextId = 1;

    /**
     * Logger of the action.
     */
    protected Logger logger;

    /**
     * Each instance takes the next number from a shared counter starting at 1, used in log output
     * and idString.
     */
    private int id = nextId++;

    /** String representation of this action (for logging) */
    private String idString;

    private long executionStartTimestamp;
    private long executionFinishedTimestamp;

    protected final ApplicationSession appSession;
    protected RMIClientCommand rmiCommand = null;

    private AtomicReference<Object> userParam = new AtomicReference<>();

    private volatile ActionState state = ActionState.NEW;
    private volatile ActionContext context;
    private Throwable lastException;

    private Thread thread;

    /**
     * Top-level action, which is also the one passed in at {@link #startExecution()}.
     * It is the action itself, unless the action is executed as sub action via {@link #executeNextEx(Action)}.
     * Method {@link #isTopLevelAction()} can be used to check, if the current action is the top-level action.
     */
    private Action topLevelAction;
    private Action parentAction;

    private Action childAction;

    private final Collection<CancelableObject> cancelableObjects = new ConcurrentLinkedQueue<>();
    private boolean fetchServerEventsAtEndOfAction = false;

    private volatile boolean isCanceled = false;

    private boolean isBackgroundAction = false;

    private Boolean suppressDialogs;

    private boolean quietMode = false;

    private final InternalProgressListener progressListener = new InternalProgressListener();

    private boolean activateApplicationAtEnd;

    private ThreadSafeListeners<ActionStateListener> stateListeners = new ThreadSafeListeners<>("ActionStateListener");

    private ActionOwner owner;

    private Progress.ProgressState currentProgressState;

    private String debugProgress;

    private ActionData inputData;
    private ActionData resultData;

    private ActionController controller;

    /**
     * Timestamp when the action was canceled, 0 if not canceled
     */
    private long canceledSince;

    /**
     * Action with an empty action description
     */
    public Action() {
        this(ApplicationSession.getSession());
    }

    /**
     * Action with an empty action description.
     *
     * @param appSession used to execute remote calls
     */
    public Action(ApplicationSession appSession) {
        this(appSession, (String) null);
    }

    /**
     * Action with given ActionData.
     *
     * @param appSession used to execute remote calls
     * @param inputData data already passed to server (may be null)
     */
    public Action(ApplicationSession appSession, ActionData inputData) {
        this(appSession, inputData, null);
    }

    /**
     * Action with given ActionData and ActionController instance.
     *
     * @param appSession used to execute remote calls
     * @param inputData data already passed to server (may be null)
     * @param controller callback for actions with pause points
     */
    public Action(ApplicationSession appSession, ActionData inputData, ActionController controller) {
        this(appSession, (String) null);

        // Input data is never null for actions built with this constructor; null is replaced by an
        // empty ActionData.
        this.inputData = inputData != null ? inputData : new ActionData();
        this.controller = controller;
    }

    /**
     * Action with a descriptive action description.
     *
     * @param appSession used to execute remote calls
     * @param descr a short name describing the action,
     *        if null the class name is used as descr.
     */
    public Action(ApplicationSession appSession, String descr) {
        Check.notNull(appSession, "session not set for action");
        this.appSession = appSession;

        this.topLevelAction = this;

        String loggerName;
        if (descr == null) {
            loggerName = getClass().getName();
            logger = Logger.getLogger(loggerName);
            // Only the simple class name after the last dot is used as the description. The logger
            // keeps the full class name.
            int dot = loggerName.lastIndexOf('.');
            if (dot >= 0) {
                descr = loggerName.substring(dot+1);
            } else {
                descr = loggerName;
            }
        } else {
            // With a description, the logger name is the class name plus the description, for
            // example "a.b.Export.test".
            loggerName = getClass().getName() + '.' + descr;
            logger = Logger.getLogger(loggerName);
        }

        // The format is "[#<id> <descr>]", for example "[#7 ExportAction]" for a class named
        // ExportAction with no descr given.
        idString = '[' + "#" + getID() + ' ' + descr + ']';
    }

    /**
     * Action with an explicitly given logger.
     */
    public Action(Logger logger) {
        Check.notNull(logger, "no logger given for action");
        this.appSession = ApplicationSession.getSession();

        this.logger = logger;

        this.topLevelAction = this;

        String descr = logger.getName();
        // The description is the last dotted part of the logger name, or the whole name when it
        // has no dot.
        int dot = descr.lastIndexOf('.');
        if (dot >= 0) {
            descr = descr.substring(dot+1);
        }

        idString = '[' + "#" + getID() + ' ' + descr + ']';
    }

    /**
     * Overwrite the action name, which is derived automatically from the action's class name.
     * @param descr new action description
     * @return same instance to allow fluent creation of actions (i.e.: action.setName("test").setOwner(owner).startExecution( ...)
     */
    public Action setName(String descr) {
        String loggerName;
        if (descr == null) {
            loggerName = getClass().getName();
            logger = Logger.getLogger(loggerName);
            int dot = loggerName.lastIndexOf('.');
            if (dot >= 0) {
                descr = loggerName.substring(dot+1);
            } else {
                descr = loggerName;
            }
        } else {
            loggerName = getClass().getName() + '.' + descr;
            logger = Logger.getLogger(loggerName);
        }

        idString = '[' + "#" + getID() + ' ' + descr + ']';

        return this;
    }

    /**
     * Called when the action is finished, so the action in a derived class can clean up the resources.
     */
    protected void actionFinished() {
    }

    /**
     * Set the controller, which is called when the action or one of its sub actions calls {@link #pauseAction}.
     *
     * @param controller controller instance to set before execution of the action
     */
    public final void setActionController(ActionController controller) {
        this.controller = controller;
    }

    /**
     * Return currently assigned ActionController
     *
     * @return the current {@link ActionController} or null if not set
     */
    public final ActionController getActionController() {
        return controller;
    }

    /**
     * Set a debug progress message, to see if the action has reached a certain place.
     */
    public final void debugProgress(String desc) {
        this.debugProgress = desc;
    }

    public final String getDebugProgress() {
        return debugProgress;
    }

    /**
     * Return timestamp when execution has started.
     */
    public final long getExecutionStartTimestamp() {
        return executionStartTimestamp;
    }

    /**
     * Return timestamp of the end of execution.
     */
    public final long getExecutionFinishedTimestamp() {
        return executionFinishedTimestamp;
    }

    /**
     * Return the input data of the top-level action.
     *
     * @return input data of the top-level action
     */
    public ActionData getInputData() {
        synchronized (getLock()) {
            return getTopLevelAction().inputData;
        }
    }

    /**
     * Set the result data of a finished action
     *
     * @param data the action result data
     */
    public void setResultData(ActionData data) {
        synchronized (getLock()) {
            getTopLevelAction().resultData = data;
        }
    }

    /**
     * Return result data of the top-level action.
     *
     * @return result data or null, if no result data is set.
     */
    public ActionData getResultData() {
        synchronized (getLock()) {
            return getTopLevelAction().resultData;
        }
    }

    public RMIClientCommand getCurrentRmiCommand() {
        return rmiCommand;
    }

    public final void setFetchServerEventsAtEndOfAction(boolean fetchServerEventsAtEndOfAction) {
        this.fetchServerEventsAtEndOfAction = fetchServerEventsAtEndOfAction;
    }

    /**
     * Set a user object that can be obtained from the action.
     */
    public Action setUserParam(Object userParam) {
        this.userParam.set(userParam);
        return this;
    }

    /**
     * @return the user object set with {@link #setUserParam}
     */
    public final Object getUserParam() {
        return userParam.get();
    }

    /**
     * @return the Application
     */
    public final AbstractApplication getApplication() {
        return appSession.getApplication();
    }

    /**
     * @return unique ID of the action, usable for debugging
     */
    public final int getID() {
        return id;
    }

    /**
     * @return true if the action is finished (with or without error)
     */
    public final boolean isFinished() {
        return state.isCompleteState();
    }

    /**
     * In quiet mode no progress is started and the action does not show a message in the progress dialog.
     *
     * @param value the value to set
     */
    public final void setQuietMode(boolean value) {
        quietMode = value;
    }

    /**
     * Return previously configured quiet mode.
     *
     * @return  true = run in quiet mode
     * @see #setQuietMode(boolean)
     */
    public final boolean isQuietMode() {
        return quietMode;
    }

    /**
     * Set the owner of this action. Sub actions without an owner get the owner of their parent.
     */
    public final void setOwner(ActionOwner owner) {
        this.owner = owner;
    }

    public final ApplicationSession getSession() {
        return appSession;
    }

    public final ActionOwner getOwner() {
        return owner;
    }

    /**
     * Shortcut method to return a window as the owner.
     * @return the current owner as a window or null
     */
    public final Window getOwnerWindowComponent() {
        return owner == null ? null : owner.getWindowComponent();
    }

    //==============================================================================================

    /**
     * Runs the interceptors and executes the action implementation code.
     * Sub actions must not be replaced by an interceptor.
     *
     * @throws UserCancelledException if the use cancelled this operation.
     * @throws Throwable exception, which occured during execution of this action.
     * @see #startExecution
     */
    private void doExecute() throws UserCancelledException, Throwable {
        // Only sub actions check the instance here. A top-level action had its beforeExecution run
        // in startExecution, where replacement is allowed.
        if (!isTopLevelAction()) {
            for (ActionInterceptor<Action> interceptor : getInterceptors()) {
                Action action = interceptor.beforeExecution(this);
                if (action != null && action != this) {
                    throw new IllegalStateException("Sub actions must not replace the action instance in interceptor method beforeExecution: " + this);
                }
            }
        }

        for (ActionInterceptor<Action> interceptor : getInterceptors()) {
            interceptor.onExecuteBegin(this);
        }
        // onExecuteEnd runs only when execute returns normally. On exception only afterExecution,
        // through fireActionFinished, reaches interceptors.
        execute();
        for (ActionInterceptor<Action> interceptor : getInterceptors()) {
            interceptor.onExecuteEnd(this);
        }
    }

    /**
     * Implementation method for the action.
     *
     * @throws UserCancelledException when the user chose a cancellation of the action.
     */
    protected abstract void execute() throws UserCancelledException, Throwable;

    /**
     * Start executing an action in the same thread with the given progress and state listener.
     * After finishing, the result can be retrieved using {@link #getResultData()}.
     */
    public void startExecution(Progress progressListener, ActionStateListener stateListener) throws UserCancelledException, Throwable {
        if (progressListener != null) {
            setProgressListener(progressListener);
        }
        if (stateListener != null) {
            addStateListener(stateListener);
        }
        startExecution();
    }

    /**
     * Start executing an action in the same thread. The execution
     * will set/unset the thread local. After finishing, the result can be retrieved using {@link #getResultData()}.
     *
     * @throws UserCancelledException when the action has been cancelled
     * @throws RuntimeException if no other exception could be detected.
     */
    public final void startExecution() throws UserCancelledException, Exception {
        AbstractApplication.checkActionNotOnEDT();

        try {
            // The interceptor chain may swap in a different action; each interceptor sees the
            // action returned by the previous one. A null return keeps the current candidate, so
            // an interceptor can decline without breaking the chain.
            Action current = this;
            for (ActionInterceptor<Action> interceptor : getInterceptors()) {
                Action next = interceptor.beforeExecution(current);
                if (next != null) {
                    current = next;
                }
            }
            // When an interceptor supplied a replacement, the replacement runs its own full
            // startExecution and this instance never leaves its current state. The finally block
            // below still clears this action's context.
            if (current != this) {
                current.startExecution();
                return;
            }
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "error calling interceptors beforeExecution method", e);
            lastException = e;
            state = ActionState.ERROR;
            throwThrowable(e);
            return;
        } finally {
            // This finally also runs on the replacement path and on interceptor failure, so
            // modified assets collected in the context never outlive the start attempt.
            if (context != null) {
                context.clear();
            }
        }

        boolean actionComplete = true;
        try {
            // The start timestamp, the cancel check and the move to EXECUTING happen under one
            // lock. This way a concurrent cancelExecution sees either the QUEUED or NEW state, or
            // a thread it can interrupt.
            synchronized (getLock()) {
                this.executionStartTimestamp = System.currentTimeMillis();

                // A cancel that arrives before execution returns without firing listeners or
                // throwing. The caller sees a normal return and has to check isCanceled itself.
                if( isCanceled() ) {
                    // the action has already been canceled, so it is not executed at all
                    return;
                }

                // A NEW action is prepared here. A QUEUED action was prepared earlier, possibly on
                // another thread, so only its invariants are checked again.
                if (state == ActionState.NEW) {
                    prepareForActionStart();
                } else {
                    Check.isTrue(state == ActionState.QUEUED, "illegal state: startExecution called on action in state: {0}", state);
                    Check.isNull(parentAction, "illegal state: parentAction must be null for new action");
                    Check.isNull(childAction, "illegal state: childAction must be null for new action");
                    Check.isNull(thread, "illegal state: thread must not be set for new action");
                }

                thread = Thread.currentThread();
                state = ActionState.EXECUTING;
            }

            fireActionStateChanged(state);

            logger.info("[" + id + "] action assigned to thread: " + idString);

            progressLog("action-active-progress-text");
            boolean cancelled = false;
            TimeLog.begin(this, "executing action: " + this + " (" + getDescription() + ')');
            try {
                // The previous thread-local action is saved and restored instead of cleared. This
                // allows startExecution to run nested inside another action on the same thread.
                Action currentThreadAction = getCurrentThreadAction();
                setActionThreadLocal(this);
                try {
                    doExecute();
                } finally {
                    setActionThreadLocal(currentThreadAction);
                }
            } catch(UserCancelledException ex) {
                lastException = ex;
                cancelled = true;
            } catch(Throwable e) {
                // store exception manually, for rethrowing
                Throwable wrapped = e;
                // This is an assignment, not a comparison. It records whether the action had been
                // cancelled when a non-UserCancelled exception escaped. In that case an
                // InterruptedException, which cancelExecutionInternal may cause through
                // thread.interrupt(), is turned into a cancel.
                if (cancelled = isCanceled()) {
                    if (wrapped instanceof InterruptedException) {
                        // if the task has been cancelled, interruption counts as cancel...
                        wrapped = new UserCancelledException(true);
                    }
                }
                lastException = wrapped;
            } finally {
                executionFinishedTimestamp = System.currentTimeMillis();
                TimeLog.end();
            }
            final ActionState actionState;
            final Object lock = getLock();
            synchronized (lock) {
                // This must still be EXECUTING here. pauseAction, cancelExecutionInternal and
                // clearExceptionState all move PAUSED, CANCELED or ERROR back to EXECUTING before
                // execution can return.
                Check.isTrue(state == ActionState.EXECUTING, "illegal state: should be EXECUTING", state);

                // A sub action left attached is only treated as illegal after success. On failure,
                // executeNextEx may have rethrown before detaching a deeper child.
                if (lastException == null) {
                    Check.isNull(childAction, "illegal state: action has still a sub action: {0}", childAction);
                }
                if (cancelled) {
                    logger.info("[" + id + "] action canceled: " + idString);
                    actionState = ActionState.CANCELED;
                } else if (lastException != null) {
                    logger.info("[" + id + "] action finished with error: " + idString);
                    actionState = ActionState.ERROR;
                } else {
                    logger.info("[" + id + "] action finished: " + idString);
                    actionState = ActionState.COMPLETED;
                }
                // UserCancelledException is never logged with a message. Other failures are logged
                // at INFO when the action was cancelled, because errors during cancel are
                // expected, and at SEVERE otherwise.
                if (lastException != null && !(lastException instanceof UserCancelledException)) {
                    Level lvl = cancelled ? Level.INFO : Level.SEVERE;
                    // For a DetailedException marked as sensitive, only the message is logged. The
                    // stack trace and the cause chain are left out.
                    if (isSensitiveInformationException(lastException)) {
                        logger.log(lvl, "[" + id + "] error message: " + lastException.getMessage());
                    } else {
                        // non sensitive information, so whole stacktrace may be printed:
                        logger.log(lvl, "[" + id + "] error message: " + lastException.getMessage(), lastException);
                    }
                }

                // setActionFinishedState detaches the child, parent and thread and drops progress
                // notification listeners. notifyAll then wakes threads blocked in sync() on the
                // same lock so they can read the final state.
                setActionFinishedState(actionState);
                // wake up threads waiting in sync:
                lock.notifyAll();
            }

            // A failing progress listener must not stop the unlock, registry and owner
            // notifications that follow, so its error is only logged.
            try {
                progressEnd();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "internal error", e);
            }
            unlockObjectsInternal();
            // From here on the objects have been unlocked. The flag keeps the outer finally from
            // calling unlockObjects a second time, while still covering every earlier failure
            // path.
            actionComplete = false;

            ActiveActionsRegistry registry = AbstractApplication.getInstance().getActionsRegistry();
            if (registry != null) {
                registry.actionFinished(this);
                logger.fine("#active actions:" + registry.getActionsCount());
            }

            // fetch all server events, since the action is finished.
            if (fetchServerEventsAtEndOfAction) {
                AbstractApplication.fetchServerEventsNow();
            }

            // whether to activate the application at the end depends on the settings of the top level action:
            if (activateApplicationAtEnd && AppEnvironment.isMacintosh()) {
                activateApplicationOnMac();
            }

            // Passing true means the owner is notified. Only top-level completions reach the
            // owner; sub actions pass false in executeNextEx.
            fireActionFinished(actionState, true, owner);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "internal error", e);
            lastException = e;
            state = ActionState.ERROR;
            throwThrowable(e);
        } finally {
            if (actionComplete) {
                unlockObjectsInternal();
            }
            if (context != null) {
                context.clear();
            }
        }
        // The stored exception is rethrown after all cleanup. A cancel therefore reaches the
        // caller as UserCancelledException, while other errors keep their original type through
        // throwThrowable.
        if (lastException != null) {
            throwThrowable(lastException);
        }
    }

    private static boolean isSensitiveInformationException(Throwable ex) {
        return ex instanceof DetailedException && ((DetailedException) ex).isSensitiveInformation();
    }

    private void activateApplicationOnMac() {
        if (!AppEnvironment.isHeadless() && !AppEnvironment.isWeb()) {
            try {
                AppleEvent.activateApplication();
            } catch (Throwable e) {
                logger.log( Level.WARNING, "Activating application failed", e );
            }
        }
    }

    /**
     * Return the lock to use. For top-level actions this is the action itself, otherwise it is the top-level action.
     */
    final Object getLock() {
        // All actions in one chain share the top-level action's monitor, so state changes across
        // parent and child are serialized together.
        return topLevelAction;
    }

    /**
     * Prepare an action for execution and put it into QUEUED state. This method is called by startExecution()
     * internally, but can also be called before the action is executed by another thread.
     */
    public final void prepareForActionStart() {
        // The lock is the action itself here, because a NEW action is always its own top-level
        // action.
        synchronized (getLock()) {
            Check.isTrue(state == ActionState.NEW, "startExecution can only be called for actions in NEW state: state={0}", state);

            Check.isTrue(topLevelAction == this, "illegal state: topLevelAction must be same instance as the new action");

            Check.isNull(parentAction, "illegal state: parentAction must be null for new action");
            Check.isNull(childAction, "illegal state: childAction must be null for new action");
            Check.isNull(thread, "illegal state: thread must not be set for new action");

            logger.info("[" + id + "] action started: " + idString);

            // If no context is set, use the static context of the thread or create a new one.
            ActionContext context = getActionContext();
            if (context == null) {
                context = getStaticActionContext();
                if (context != null) {
                    this.context = context;
                } else {
                    this.context = new ActionContext(getDescription(), null);
                }
            }

            state = ActionState.QUEUED;

            ActiveActionsRegistry registry = AbstractApplication.getInstance().getActionsRegistry();
            if (registry != null) {
                registry.actionStarted(this);
                logger.fine("#active actions:" + registry.getActionsCount());
            }
        }

        fireActionStateChanged(state);
        // Locks and progress are started outside the lock, after listeners see QUEUED.
        // cancelExecutionInternal undoes them for a queued cancel.
        lockObjects();

        progressStart();
        progressLog("action-wait-progress-text");
    }

    /**
     * Wait for execution of this action and return the result directly. The current thread must not be the
     * action's executor thread.
     *
     * The action data of the action is returned when it is finished or paused, or when it is still executing
     * after the timeout.
     *
     * @param timeoutSeconds timeout in seconds, zero for no timeout
     * @return action data
     * @throws UserCancelledException if the user has cancelled the action
     */
    public final ActionData sync(int timeoutSeconds) throws UserCancelledException, Throwable {
        // sync waits on the same monitor that startExecution, pauseAction and continueAction
        // notify. Holding the lock between the state check and wait() means a notification cannot
        // slip in unseen.
        synchronized (getLock()) {
            Check.isTrue(isTopLevelAction(), "sync only possible on top-level actions");
            // Waiting on the executor thread would block the very thread that has to reach a pause
            // or an end state.
            Check.isTrue(thread != Thread.currentThread(), "sync must not be called in the action's executor thread");

            while (true) {
                Action action = getActiveAction();
                boolean completeOrPaused;
                ActionState state = action.state;
                // A pause anywhere in the sub action chain (the active action) ends the wait. A
                // finished state only counts for the top-level action itself, because a sub action
                // finishing is just a step in the run.
                if (!(completeOrPaused = state == ActionState.PAUSED)) {
                    if (action == this) {
                        completeOrPaused = state.isCompleteState();
                    }
                }
                if (completeOrPaused) {
                    switch(state) {
                    case CANCELED:
                        // The stored cancel exception is rethrown when present, so an exception
                        // created by interruption (UserCancelledException(true)) keeps its flag.
                        if (lastException() instanceof UserCancelledException) {
                            throw (UserCancelledException) lastException();
                        } else {
                            throw new UserCancelledException();
                        }
                    case ERROR:
                        throw lastException();
                    default:
                        // The returned data is the top-level result data, tagged with the state
                        // observed. For PAUSED this is the data passed to pauseAction by
                        // preparePause.
                        if (resultData == null) {
                            resultData = new ActionData(state);
                        } else {
                            resultData.setActionState(state);
                        }
                        return resultData;
                    }
                }
                try {
                    // A timeout of 0 makes this an unbounded wait. For example, 30 gives 30000 ms.
                    // Very large values overflow the int multiplication.
                    getLock().wait(timeoutSeconds * 1000);
                } catch (InterruptedException e) {
                    throw new UserCancelledException();
                }

                // still executing after the wait: return the data with state EXECUTING
                if (ActionState.EXECUTING == action.state) {
                    if (resultData == null) {
                        resultData = new ActionData(ActionState.EXECUTING);
                    } else {
                        resultData.setActionState(ActionState.EXECUTING);
                    }
                    return resultData;
                }
            }
        }
    }

    /**
     * Find the controller for the action
     */
    private ActionController findActionController() {
        // The controller may be set either at the current action or at any parent
        // action, so the controller needs to be found by traversing all parent actions...
        Action action = this;
        // The nearest controller wins. The walk stops at the first action with a controller or at
        // the root of the parent chain.
        while (action.controller == null && action.parentAction != null) {
            action = action.parentAction;
        }
        return action.controller;
    }

    /**
     * The method suspends the active action until continueAction() is called or, if a controller is set,
     * until the controller returns. While waiting the method checks in an interval of 5 seconds, if the action
     * has been cancelled. If so the method terminates with an UserCancelledException.
     *
     * The input data of the action is returned, when the action is continued.
     *
     * This method must be called in the executing thread of this action only.
     *
     * @param resultData action data passed in this pause position, may be null
     * @throws UserCancelledException if the user has cancelled the action
     */
    public final ActionData pauseAction(ActionData resultData) throws UserCancelledException {
        // Pausing always applies to the deepest active action, even when this method is called on
        // a parent. The check below still requires the caller to be on the shared executor thread.
        Object lock = getLock();
        Action activeAction;
        synchronized (lock) {
            Check.isTrue(thread == Thread.currentThread(), "pauseAction can only be called in the action's executor thread");

            activeAction = getActiveAction();

            // The state change and the storing of result data happen under the lock before
            // listeners fire. This way sync() callers woken later see PAUSED together with the
            // matching data.
            activeAction.preparePause(resultData);
        }

        // Notify listeners about the pause
        activeAction.fireActionStateChanged(ActionState.PAUSED);

        boolean hasController = false;
        ActionData inputData = null;
        synchronized (lock) {
            // The controller lookup and the wait share one lock section. With no controller,
            // waitForContinue releases the monitor only inside wait().
            hasController = activeAction.findActionController() != null;
            if (!hasController) {
                inputData = activeAction.waitForContinue(resultData, lock);
            }
        }

        // The controller is called outside the lock, so it may block or call back into the action
        // without holding the monitor that sync and continueAction need.
        if (hasController) {
            inputData = activeAction.callController(resultData, lock);
        }

        // Issue event to wake up listeners from pause mode:
        activeAction.fireActionStateChanged(activeAction.getState());
        return inputData;
    }

    /**
     * Prepare state for a pause (assumes, lock is already set).
     */
    private void preparePause(ActionData resultData) {
        // This must run with the lock held. Only the top-level action stores result data, which is
        // why a paused sub action writes there.
        Check.isTrue(state == ActionState.EXECUTING, "pauseAction: action must be in state EXECUTING");
        state = ActionState.PAUSED;
        logger.info("[" + id + "] action paused: " + idString);
        Action topLevelAction = getTopLevelAction();
        topLevelAction.resultData = resultData;
    }

    private ActionData waitForContinue(ActionData resultData, Object lock) throws UserCancelledException {
        try {
            // This wakes sync() callers waiting for a pause before this thread starts waiting
            // itself.
            lock.notifyAll();
            try {
                while (state == ActionState.PAUSED) {
                    // The 5 second timeout lets the loop check for cancellation and interruption
                    // even when no continueAction notification comes.
                    lock.wait(5000);
                    checkCanceled();
                    if (Thread.currentThread().isInterrupted()) {
                        throw new UserCancelledException();
                    }
                }
            } catch (InterruptedException e) {
                throw new UserCancelledException();
            }

            logger.info("[" + id + "] action continued: " + idString);
            return topLevelAction.inputData;
        } finally {
            // This runs on both normal and exception exits. A cancel or interrupt must not leave
            // the action stuck in PAUSED, otherwise the EXECUTING check in startExecution would
            // fail.
            if (state == ActionState.PAUSED) {
                // if thread has been interrupted the action must leave the paused state.
                state = ActionState.EXECUTING;
            }
        }
    }

    private ActionData callController(ActionData resultData, Object lock) throws UserCancelledException {
        boolean ok = false;
        try {
            // The controller's return value becomes the new top-level input data. It is what
            // pauseAction hands back to the executing code.
            ActionData inputData = findActionController().actionPaused(this, resultData);
            ok = true;
            synchronized (lock) {
                topLevelAction.inputData = inputData;
                state = ActionState.EXECUTING;
                logger.info("[" + id + "] action continued: " + idString);
                return topLevelAction.inputData;
            }
        } finally {
            // When the controller throws, the state is reset to EXECUTING here while the exception
            // still propagates to the caller of pauseAction.
            if (!ok) {
                // the action must leave the paused state, even if the controller failed
                synchronized (lock) {
                    state = ActionState.EXECUTING;
                }
            }
        }
    }

    /**
     * Continue the execution after a pause point has been reached.
     *
     * @param inputData input data to be used by the current action
     */
    public final void continueAction(ActionData inputData) {
        Object lock = getLock();
        synchronized (lock) {
            Action action = getActiveAction();

            Check.isTrue(isTopLevelAction(), "continueAction only possible on top-level actions");

            // The state of the active (deepest) action is checked and changed, because that is the
            // action that went into pause, while the input data always goes to the top-level
            // action.
            Check.isTrue(action.state == ActionState.PAUSED, "continueAction: action must be in state PAUSED");
            Check.isTrue(thread != Thread.currentThread(), "continueAction must not be called in the action's executor thread");

            this.inputData = inputData; // Set of the input data, not the active action !
            action.state = ActionState.EXECUTING;
            // This wakes both the paused executor in waitForContinue and any sync() callers.
            lock.notifyAll();
        }

        // Notify pause state listeners
        this.fireActionStateChanged(state);
    }

    /**
     * Execute an action as sub action, which will be performed in the same thread as the current action.
     * If the current action has an active sub action, the new sub action is executed by the active one.
     *
     * This is a low level method, which should be not called directly from application code.
     *
     * @param subAction sub action, which is executed by this action now
     * @throws UserCancelledException if the user aborts the execution of this action.
     * @see #startExecution
     */
    public final void executeNextEx(Action subAction) throws UserCancelledException, Exception {
        // A sub action is always attached below the deepest active action, so the chain stays
        // linear: each action has at most one child.
        Action activeAction = getActiveAction();
        if (activeAction != this) {
            activeAction.executeNextEx(subAction);
            return;
        }

        final Object lock = getLock();
        synchronized (lock) {
            Check.isTrue((state == ActionState.EXECUTING), "executeNext called on action, which is not in state EXECUTING: state={0}", state);
            Check.notNull(thread, "executeNext called on action, which is not yet assigned to an executer thread");
            Check.isTrue(thread == Thread.currentThread(), "executeNextEx must be called in the same thread as the action's executer thread");
            Check.isNull(childAction, "executeNext called on action, which has already a child action. This action: {0}, actual child action: {1}, new sub action: {2}", this, childAction, subAction);

            // The message reports this action's state, not the sub action's.
            Check.isTrue(subAction.state == ActionState.NEW, "executeNext called for child action in state {0}", state);
            Check.isNull(subAction.parentAction, "illegal state: parentAction must be null for child action");
            Check.isTrue(subAction.topLevelAction == subAction, "illegal state: child action already has another topLevelAction");
            Check.isNull(subAction.childAction, "illegal state: childAction must be null for child action");
            Check.isNull(subAction.thread, "illegal state: thread must not be set for child action");

            if (subAction.getOwner() == null) {
                subAction.setOwner(getOwner());
            }
            if (this.isQuietMode()) {
                subAction.setQuietMode(true);
            }
            // The sub action shares the thread, the top-level action and therefore the lock,
            // context, input and result data, and progress listener. It skips
            // prepareForActionStart and goes straight from NEW to EXECUTING.
            subAction.thread = this.thread;
            subAction.topLevelAction = this.topLevelAction;
            subAction.parentAction = this;
            this.childAction = subAction;

            subAction.state = ActionState.EXECUTING;

            subAction.lockObjects();

            // The activate flag is raised onto the top-level action, because only startExecution
            // of the top-level action acts on it.
            if (subAction.activateApplicationAtEnd) {
                topLevelAction.activateApplicationAtEnd = true;
            }
        }
        subAction.fireActionStateChanged(ActionState.EXECUTING);
        subAction.logger.info("[" + subAction.id + "] sub action started: " + subAction.idString + " (parent #" + this.id + ')');

        // The progress message from before the sub action is saved, so it can be restored once the
        // sub action has changed it.
        currentProgressState = getProgressListener().getCurrentState();

        boolean canceled = false;
        Throwable exception = null;
        TimeLog.begin(this, "executing sub action: " + subAction + " (" + subAction.getDescription() + ')');
        try {
            setActionThreadLocal(subAction);
            try {
                subAction.doExecute();
            } finally {
                setActionThreadLocal(this);
            }
        } catch (UserCancelledException e) {
            // The parent also records the child's failure as its own last exception, so
            // lastException() on the parent reflects why the sub action failed.
            lastException = e;
            exception = e;
            canceled = true;
        } catch (Throwable e) {
            // Same handling as in startExecution
            Throwable wrapped = e;
             // This is an assignment, handled the same way as in startExecution. An
             // InterruptedException after cancel becomes a cancel, and the canceled flag then
             // selects the CANCELED state.
             if (canceled = isCanceled()) {
                if (wrapped instanceof InterruptedException) {
                    // if the task has been cancelled, interruption counts as cancel...
                    wrapped = new UserCancelledException(true);
                }
            }
            lastException = wrapped;
            exception = wrapped;
        } finally {
            TimeLog.end();
        }

        ActionState actionState;
        try {
            synchronized (getLock()) {
                // The parent must have stayed EXECUTING while the child ran on the same thread.
                Check.isTrue(state == ActionState.EXECUTING, "illegal state: action state no longer EXECUTING: {0}", state);
                if (canceled) {
                    subAction.logger.info("[" + subAction.id + "] sub action canceled: " + subAction.idString + " (parent #" + this.id + ')');
                    actionState = ActionState.CANCELED;
                } else if (exception != null) {
                    subAction.logger.info("[" + subAction.id + "] sub action finished with error: " + subAction.idString + " (parent #" + this.id + ')');
                    actionState = ActionState.ERROR;
                } else {
                    subAction.logger.info("[" + subAction.id + "] sub action finished: " + subAction.idString + " (parent #" + this.id + ')');
                    actionState = ActionState.COMPLETED;
                }

                // The child is detached before the unlock and the listener notification, so
                // getActiveAction again returns this action.
                subAction.setActionFinishedState(actionState);
                this.childAction = null;
            }

            // Restore the progress message, which was current before the sub action was started
            if (currentProgressState != null) {
                String lastProgressMessage = currentProgressState.getMessage();
                if (lastProgressMessage != null) {
                    progressMessage(lastProgressMessage);
                }
            }
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "internal error", e);
            throwThrowable(e);
            return;
        } finally {
            // Sub action objects are unlocked even when finishing or restoring the message failed.
            subAction.unlockObjectsInternal();
        }

        // Passing false means the owner is never told about sub action completion; only
        // interceptors, actionFinished and state listeners are.
        subAction.fireActionFinished(actionState, false, subAction.owner);

        // Rethrow exception to the parent:
        if (exception != null) {
            // The child's exception goes to the parent's execute code, which may catch it and
            // carry on, for example after clearExceptionState.
            throwThrowable(exception);
        }
    }

    /**
     * Utility method to rethrow a throwable as Exception or Error.
     * @param e throwable to rethrow
     */
    public static void throwThrowable(Throwable e) throws Exception {
        if (e instanceof Error) {
            throw (Error)e;
        } else if (e instanceof RuntimeException) {
            throw (RuntimeException)e;
        } else if (e instanceof Exception) {
            throw (Exception)e;
        } else {
            // never should occur ..
            throw new RuntimeException(e);
        }
    }

    /**
     * @return true, if the action is paused.
     */
    public boolean isPaused() {
        return state == ActionState.PAUSED;
    }

    /**
     * Cancel the execution of an action. This tries to cancel a paused or an active action.
     * The active (deepest) sub action is canceled first, then its parents, as long as
     * {@link #cancelParentAction()} returns true.
     */
    @Override
    public final void cancelExecution() {
        Object lock = getLock();
        synchronized (lock) {
            if( !isPaused() ) {
                logger.info("attempt to cancel active action " + this);
            } else {
                logger.info("attempt to cancel paused action " + this);
            }

            // Cancelling is always routed through the top-level action. That action owns the state
            // of queued or new runs and the thread to interrupt.
            getTopLevelAction().cancelExecutionInternal();
        }
    }

    /**
     * Some external method was not able to start the action. Thus the action state is set to ERROR
     * and the action is cleaned up.
     *
     * @param ex the error which caused this method
     */
    public final void cannotStartAction(Throwable ex) {
        // This skips the executing path entirely. setActionFinishedState fails if the action is
        // already in a finished state.
        lastException = ex;
        setActionFinishedState(ActionState.ERROR);
        unlockObjectsInternal();

        ActiveActionsRegistry registry = AbstractApplication.getInstance().getActionsRegistry();
        if (registry != null) {
            registry.actionFinished(this);
        }

        progressEnd();
        fireActionFinished(ActionState.ERROR, true, owner);
    }

    private void cancelExecutionInternal() {
        if( isFinished() ) {
            return;
        }

        // A NEW action has no registry entry, locks or progress, so only the flag and the state
        // are set. A later startExecution returns early because of the flag.
        if( state == ActionState.NEW ) {
            logger.info("[" + id + "] action canceled (was not yet started): " + idString);
            setCanceled(true);
            state = ActionState.CANCELED;
            return;
        }

        // A QUEUED action has been through prepareForActionStart, so its locks, registry entry and
        // progress have to be undone here, as startExecution will never reach its own cleanup.
        if( state == ActionState.QUEUED ) {
            state = ActionState.CANCELED;
            setCanceled(true);
            unlockObjectsInternal();

            ActiveActionsRegistry registry = AbstractApplication.getInstance().getActionsRegistry();
            if (registry != null) {
                registry.actionFinished(this);
            }
            progressEnd();
            logger.info("[" + id + "] action canceled (was queued): " + idString);
            return;
        }

        //
        // Set the progress listener to indeterminate, since a cancel can take some time,
        // so the user should see, that his clicking on cancel has an effect.
        //
        progressListener.setIndeterminate(true);
        progressListener.progressLog("progress-dialog-cancel");

        //
        // Set cancelled status and cancel the parent actions, starting at the active action.
        //
        Action action = getActiveAction();
        // The walk runs from the deepest action upward. It marks each action cancelled, lets it
        // cancel its RMI command and cancelable objects, and stops at the first action whose
        // cancelParentAction returns false.
        while (action != null) {
            action.setCanceled(true);
            try {
                logger.info("[" + id + "] try to cancel (sub) action: " + action);
                action.cancel();
            } catch(Throwable e) {
                // ignore
            }
            // A paused action is moved back to EXECUTING so waitForContinue leaves its loop. There
            // it then sees the cancel flag and throws UserCancelledException.
            if (action.state == ActionState.PAUSED) {
                action.state = ActionState.EXECUTING;
            }
            if (!action.cancelParentAction()) {
                break;
            }
            action = action.parentAction;
        }

        //
        // Force notification of state change, so the progress listener is informed about that the action
        // is marked as canceled ...
        //
        progressListener.progressNotification(progressListener.getCurrentState());

        // interrupt the executing thread
        if (thread != null) {
            // The interrupt breaks blocking waits on the executor thread. startExecution and
            // executeNextEx then map the resulting InterruptedException to a cancel.
            thread.interrupt();
        }
    }

    /**
     * @return active (deepest) sub-action or action itself, if the action has currently no active sub action
     *         assigned.
     */
    public final Action getActiveAction() {
        Action action = this;
        Action child = childAction;
        while (child != null) {
            action = child;
            child = child.childAction;
        }
        return action;
    }

    private void setActionFinishedState(ActionState newState) {
        // Each action finishes exactly once. A second call fails the check instead of overwriting
        // the earlier result.
        Check.isTrue(newState.isCompleteState(), "new action state is not a finished state: {0}", newState);
        Check.isTrue(!state.isCompleteState(), "action is already in finished state \"{0}\": {1}", state, this);
        this.state = newState;

        this.childAction = null;
        this.parentAction = null;
        this.thread = null;

        // Progress notification listeners are dropped when any action finishes. For a sub action
        // this clears its own, unused internal listener, not the shared one of the top-level
        // action.
        this.progressListener.listeners.clear();
    }

    private void fireActionFinished(ActionState state, boolean topLevelAction, ActionOwner owner) {
        for (ActionInterceptor<Action> interceptor : this.getInterceptors()) {
            interceptor.afterExecution(this, state);
        }
        this.actionFinished();
        // After the final state is fired, state listeners are removed, because the action instance
        // is never run again.
        if (stateListeners.size() > 0) {
            fireActionStateChanged(state);
            stateListeners.clear();
        }

        if (topLevelAction && owner != null) {
            owner.actionFinished(state, this);
        }
    }

    private void fireActionStateChanged(ActionState state) {
        if (stateListeners.size() > 0) {
            // listeners not requiring the EDT are called directly, the others are collected
            List<ActionStateListener> edtList = new ArrayList<>();
            boolean haveAsync = false;
            boolean haveSync = false;
            for (Iterator<ActionStateListener> iter = stateListeners.iterator(); iter.hasNext(); ) {
                ActionStateListener listener = iter.next();
                if (listener.invokeOnEDT()) {
                    edtList.add(listener);
                    if (listener.invokeAndWait()) {
                        haveSync = true;
                    } else {
                        haveAsync = true;
                    }
                } else {
                    listener.stateChanged(this, state);
                }
            }

            if (haveAsync) {
                Task<Void> task = new Task<Void>() {
                    @Override
                    public Void run() {
                        for (ActionStateListener listener : edtList) {
                            if (!listener.invokeAndWait()) {
                                listener.stateChanged(Action.this, state);
                            }
                        }
                        return null;
                    }
                };
                AbstractApplication.getInstance().invokeOnEDTNoWait(task);
            }

            if (haveSync) {
                Task<Void> task = new Task<Void>() {
                    @Override
                    public Void run() {
                        for (ActionStateListener listener : edtList) {
                            if (listener.invokeAndWait()) {
                                listener.stateChanged(Action.this, state);
                            }
                        }
                        return null;
                    }
                };

                // The blocking batch makes the executor thread wait for the EDT. Interruption or
                // cancel during that wait is ignored, so state delivery may then be incomplete.
                try {
                    AbstractApplication.getInstance().invokeOnEDT(task);
                } catch( InterruptedException | UserCancelledException e ) {
                    // ignore..
                } catch (Throwable e) {
                    logger.log( Level.WARNING, "error in ActionStateListener", e );
                }
            }
        }
    }

    public final void addCancellableObject(CancelableObject cancellable) {
        cancelableObjects.add(cancellable);
    }

    public final void removeCancellableObject(CancelableObject cancellable) {
        cancelableObjects.remove(cancellable);
    }

    /**
     * Override this method to enable cancellation of the action's execution.
     * Called internally when an action should be cancelled. Cancels the current RMI command
     * and all registered cancellable objects.
     */
    protected void cancel() {
        // cancel the pending command immediately...
        RMIClientCommand rmiCommandToCancel = rmiCommand;
        if (rmiCommandToCancel != null) {
            rmiCommandToCancel.cancel();
        }

        for (CancelableObject object : cancelableObjects) {
            try {
                // The current RMI command is usually also registered as cancellable by
                // createRmiCommand. It was already cancelled above, so it is skipped here.
                if (object != rmiCommandToCancel) { // avoid double cancel of remote command.
                    object.cancel();
                }
            } catch (Throwable e) {
                logger.warning("error while cancelling object " + object + ": " + e);
            }
        }
        // Objects are cleared after cancelling, so a second cancel does not repeat the work.
        // Objects added afterwards need a new cancel.
        cancelableObjects.clear();
    }

    /**
     * Override this method in a subclass, when the parent action shall not be cancelled together with this action.
     * If not overriden the method will return true.
     *
     * @return true, if the parent action needs to be canceled when the active action is terminated (this is the default).
     *         false, if the active sub action can be terminated, but no effort shall be done to terminate the parent action.
     */
    protected boolean cancelParentAction() {
        return true;
    }

    /**
     * Return an action description, which can be shown i.e. in the progress monitor, as title of the operation.
     * The method should be quite fast, so usually it should return a precomputed name.
     *
     * @return description of the action, must not return null
     */
    public String getDescription() {
        // Try to use the action context, if any is assigned.
        ActionContext context = getActionContext();
        // The description comes from the shared context, so sub actions show the top-level
        // context's description once a context exists. Without a context, the class name is used
        // instead of the constructor descr.
        if (context != null && context.description != null) {
            return context.description;
        }
        return getClass().getName();
    }

    /**
     * Return true, if this action will be executed in background with respect to the users perspective, i.e. the result
     * of that action is not interesting for the user and he does not know that the action is running.
     *
     * @return true if this is a background action
     */
    public boolean isBackgroundAction() {
        // An action also counts as background when no real progress listener was set, because the
        // internal listener starts with the dummy listener.
        return isBackgroundAction ||
                   ((InternalProgressListener)getProgressListener()).realProgressListener.get() == DUMMY_PROGRESS_LISTENER;
    }

    /**
     * Suppress dialogs with notifications for the end user.
     *
     * @param suppressDialogs set to true to suppress and set to false to not suppress.
     */
    public void setSuppressDialogs(boolean suppressDialogs) {
        this.suppressDialogs = suppressDialogs;
    }

    /**
     * If isSuppressDialogs returns true, no modal dialogs should be displayed during action execution.
     *
     * @return the explicitly set value, if set, else true if the action is a
     *         background action or the application runs in headless mode.
     */
    public boolean isSuppressDialogs() {
        // An explicit setting wins. Otherwise only the background flag is used, not
        // isBackgroundAction(), so a missing progress listener alone does not suppress dialogs.
        if (suppressDialogs != null) {
            return suppressDialogs.booleanValue();
        }
        return isBackgroundAction || AppEnvironment.isHeadless();
    }

    /**
     * Mark the action as background action. If set to true a quiet mode is set implicitly.
     */
    public void setBackgroundAction(boolean isBackgroundAction) {
        this.isBackgroundAction = isBackgroundAction;
        if (isBackgroundAction) {
            setQuietMode(true);
        }
    }

    /**
     * If set to true, the application gets activated on Mac after action execution
     * (on the other platforms no activation will take place).
     *
     * @return true, if the application shall be activated at end of execution (on non-Mac client platform, the value is ignored)
     */
    public boolean isActivateApplicationAtEnd() {
        Action topLevelAction = getTopLevelAction();
        return topLevelAction.activateApplicationAtEnd;
    }

    /**
     * @see #isActivateApplicationAtEnd
     */
    public void setActivateApplicationAtEnd(boolean activateApp) {
        Action topLevelAction = getTopLevelAction();
        topLevelAction.activateApplicationAtEnd = activateApp;
    }

    /**
     * Return the progress listener to be used for this action.
     * The top level action always has a progress listener assigned. If its a child action, the
     * top level actions progress listener is returned.
     * @return progress listener
     */
    public final Progress getProgressListener() {
        return getTopLevelAction().progressListener;
    }

    /**
     * The method should be quite fast, so usually it should return a precomputed value.
     *
     * @return description of the content of the progress dialog or null
     */
    public String getProgressDescription() {
        return null;
    }

    /**
     * Set the progress listener for the current (top level) action.
     */
    public final void setProgressListener(Progress listener) {
        // Sub actions share the top-level action's listener through getProgressListener, so a
        // separate one would never be used.
        if( !isTopLevelAction() ) {
            throw new IllegalStateException("setProgressListener: called for sub action, " +
                "but sub actions are not allowed to have an own progress listener");
        }
        progressListener.setProgressListener(listener);
    }

    /**
     * Overwrite and implement this method, if your action works with objects of the user,
     * which should be locked against changes. Example: exporting a file / asset from a store,
     * which should not be modified by parallel actions.
     */
    public void lockObjects() {
    }

    private void unlockObjectsInternal() {
        try {
            unlockObjects();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "internal error: cannot unlock objects: " + e.getMessage(), e);
        }
    }

    /**
     * Overwrite and implement this method, if your action works with objects of the user,
     * which should be locked against changes. The counter part of lockObjects.
     */
    public void unlockObjects() {
    }

    /**
     * Return the lock manager to allow locking of objects.
     */
    public final LockedObjects getLockManager() {
        return getApplication().getLockedObjects();
    }

    /**
     * Make logger of the action public, so even other actions can use this logger
     * to write to the logfile.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Create a new RMI client command for the action. The RMI client command is registered with the action,
     * so it will be cancelled on cancellation of the action.
     *
     * If the current action has already been cancelled the command is cancelled immediately and
     * the method throws a UserCancelledException.
     *
     * @param templateName name of the command template
     * @return a new RMI client command instance.
     * @throws UserCancelledException if the action has been cancelled already.
     * @throws RMIClientCommandException if the command could not be created.
     */
    public final RMIClientCommand createRmiCommand(String templateName) throws UserCancelledException, RMIClientCommandException {
        // The command is registered before the cancel check. A cancel that arrives between
        // creation and return still reaches the command through cancel().
        RMIClientCommand command = appSession.createRmiCommand(templateName);
        addCancellableObject(command);
        if (isCanceled()) {
            command.cancel();
            checkCanceled();
        }
        return command;
    }

    /**
     * Create a new RMI client command for the action. The RMI client command is registered with the action,
     * so it will be cancelled on cancellation of the action.
     *
     * If the current action has already been cancelled the command is cancelled immediately and
     * the method throws a UserCancelledException.
     *
     * @return a new RMI client command instance.
     * @throws UserCancelledException if the action has been cancelled already.
     * @throws RMIClientCommandException if the command could not be created.
     */
    public final RMIClientCommand createRmiCommand() throws UserCancelledException, RMIClientCommandException {
        RMIClientCommand command = appSession.createRmiCommand();
        addCancellableObject(command);
        if (isCanceled()) {
            command.cancel();
            checkCanceled();
        }
        return command;
    }

    /**
     * @return the current state
     */
    public final ActionState getState() {
        return state;
    }

    /**
     * @return the executing thread or null, if no thread is assigned
     */
    public Thread getThread() {
        return thread;
    }

    /**
     * @return all child actions in a list (sync with lock object).
     */
    public List<Action> getAllChildActions() {
        // The lock is held so the child chain does not change during the walk; executeNextEx
        // attaches and detaches children under the same lock.
        synchronized (getLock()) {
            List<Action> children = new ArrayList<>();
            Action child = childAction;
            while (child != null) {
                children.add(child);
                child = child.childAction;
            }
            return children;
        }
    }

    /**
     * @return last exception of the action
     */
    public Throwable lastException() {
        return lastException;
    }

    public final void checkCanceled() throws UserCancelledException {
        if (isCanceled()) {
            throw new UserCancelledException();
        }
    }

    //========================================= progress methods (delegates to the progress listener)

    public final void progressStart() {
        logger.fine("progressStart");
        // Quiet mode skips progressStart, but progressEnd below is always forwarded.
        if (!quietMode) {
            this.getProgressListener().progressStart(this.getID());
        }
    }

    public final void progressEnd() {
        logger.fine("progressEnd");
        this.getProgressListener().progressEnd();
    }

    public final void hide() {
        logger.fine("progressHide");
        // the quiet mode is not checked here
        this.getProgressListener().hide();
    }

    public final void show() {
        logger.fine("progressShow");
        // see comment at hide()
        this.getProgressListener().show(0);
    }

    public final void show(int delayMs) {
        logger.fine("progressShow");
        // see comment at hide()
        this.getProgressListener().show(delayMs);
    }

    public final void setIndeterminateProgress(boolean value) {
        if (!quietMode) {
            this.getProgressListener().setIndeterminate(value);
        }
    }

    public final void setIndeterminate(boolean value) {
        if (!quietMode) {
            this.getProgressListener().setIndeterminate(value);
        }
    }

    public final void progressActive() {
        this.getProgressListener().progressActive();
    }

    public final void progressStart(int actionID) {
        this.getProgressListener().progressStart(actionID);
    }

    public final void setCancelCallback(ActionCancelExecution cancel) {
        this.getProgressListener().setCancelCallback(cancel);
    }

    @Override
    public final boolean isCanceled() {
        return isCanceled;
    }

    @Override
    public long isCanceledSince() {
        return canceledSince;
    }

    public final void setCanceled(boolean canceled) {
        // The timestamp goes with the flag: clearing the cancel resets it to 0, as the field
        // documentation requires.
        isCanceled = canceled;
        canceledSince = canceled ? System.currentTimeMillis() : 0;
    }

    public Progress.ProgressState getCurrentState() {
        return this.getProgressListener().getCurrentState();
    }

    public final void progress(float currProgress) {
        if (!quietMode) {
            this.getProgressListener().progress(currProgress);
        }
    }

    public final Progress createChildProgress(String title, Object... params) {
        return this.getProgressListener().createChildProgress(title, params);
    }

    public final void progressLog(String descrKey, Object... params) {
        if (!quietMode) {
            this.getProgressListener().progressLog(descrKey, params);
        }
    }

    public final void progressMessage(String descr) {
        if (!quietMode) {
            this.getProgressListener().progressMessage(descr);
        }
    }

    @Override
    public String toString() {
        return idString;
    }

    /**
     * Adds a state listener to the action.
     *
     * @param stateListener state listener to add, null values are ignored.
     */
    public final void addStateListener(ActionStateListener stateListener) {
        if (stateListener != null) {
            logger.fine("addStateListener: " + stateListener.getClass().getName() + " (" + stateListener.hashCode() + ')');
            stateListeners.addListener(stateListener);
        }
    }

    public final void removeStateListener(ActionStateListener stateListener) {
        logger.fine("removeStateListener: " + stateListener.getClass().getName() + " (" + stateListener.hashCode() + ')');
        stateListeners.removeListener(stateListener);
    }

    //=============================================================================================================================

    /**
     * Return if this action is the top-level action.
     */
    public final boolean isTopLevelAction() {
        return topLevelAction == this;
    }

    /**
     * Return the top-level action.
     * A top-level action is the one passed in at {@link #startExecution()}, where no {@link #executeNextEx(Action)} is involved.
     */
    public final Action getTopLevelAction() {
        return topLevelAction;
    }

    /**
     * Progress listener implementation for an action.
     * Delegates to the real progress listener and notifies the registered progress notification listeners.
     */
    private final class InternalProgressListener implements Progress {

        /** The current state */
        private volatile ProgressState currentState = new ProgressStateImpl(null, 0, true, false, true);

        /** The associate real progress listener, never null */
        final AtomicReference<Progress> realProgressListener = new AtomicReference<>(DUMMY_PROGRESS_LISTENER);

        /** Listeners */
        final ThreadSafeListeners<ProgressNotification> listeners = new ThreadSafeListeners<>("InternalProgressListener");

        /** Timer to be used only by {@link #show(int)}. */
        private volatile Timer timer;

        private final AtomicInteger hideCounter = new AtomicInteger();

        /**
         * The cancel flag of the action is merged into the reported state. Notification only
         * happens when the merged state differs from the last one sent, and it is delivered on the
         * EDT.
         */
        private void progressNotification(ProgressState state) {
            boolean isCanceled = Action.this.isCanceled();
            if (isCanceled && !state.isCanceled()) {
                state = new ProgressStateImpl(state.getMessage(), state.getProgress(), state.isIndeterminate(), isCanceled, state.isVisible());
            }
            final ProgressState newState = state;
            if (!newState.equals(currentState)) {
                currentState = newState;
                if (listeners.size() > 0) {
                    AbstractApplication.getInstance().invokeOnEDTNoWait(new Task<Void>() {
                        @Override
                        public Void run() throws Exception {
                            for (ProgressNotification listener : listeners) {
                                listener.progress(Action.this, newState);
                            }
                            return null;
                        }
                    });
                }
            }
        }

        private void progressNotification(ProgressNotification listener) {
            final ProgressState newState = getCurrentState();
            AbstractApplication.getInstance().invokeOnEDTNoWait(new Task<Void>() {
                @Override
                public Void run() throws Exception {
                    listener.progress(Action.this, newState);
                    return null;
                }
            });
        }

        void setProgressListener(Progress listener) {
            if (listener == null) {
                listener = DUMMY_PROGRESS_LISTENER;
            }
            // The new listener's state is sent at once, so notification listeners follow the
            // switch.
            if (listener != realProgressListener.get()) {
                realProgressListener.set(listener);
                // initialize with the current state:
                progressNotification(listener.getCurrentState());
            }
        }

        @Override
        public ProgressState getCurrentState() {
            ProgressState state = realProgressListener.get().getCurrentState();
            boolean isCanceled = Action.this.isCanceled();
            if (isCanceled && !state.isCanceled()) {
                state = new ProgressStateImpl(state.getMessage(), state.getProgress(), state.isIndeterminate(), isCanceled, state.isVisible());
            }
            return state;
        }

        @Override
        public void setCancelCallback(ActionCancelExecution cancel) { // no notification
            realProgressListener.get().setCancelCallback(cancel);
        }

        @Override
        public void progressActive() {
            realProgressListener.get().progressActive();
            // no notification ...
        }

        @Override
        public void setIndeterminate(boolean flag) {
            Progress progress = realProgressListener.get();
            progress.setIndeterminate(flag);
            progressNotification(progress.getCurrentState());
        }

        @Override
        public void hide() {
            // invalidates pending delayed show calls
            hideCounter.incrementAndGet();
            Progress progress = realProgressListener.get();
            progress.hide();
            progressNotification(progress.getCurrentState());
        }

        @Override
        public void show(int delayMs) {
            // A delay of 0 or less shows the progress right away. A positive delay schedules a
            // show on a daemon timer that is created once.
            if (delayMs <= 0) {
                show();
            } else {
                // Each hide() raises the counter. A delayed show only fires if no hide happened
                // after it was scheduled, for example a 500 ms show followed by a hide at 200 ms
                // shows nothing.
                final int currentHideCounter = this.hideCounter.get();
                if (timer == null) {
                    timer = new Timer("InternalProgressListener", true);
                }
                // show only, if hide has not been called in the meantime
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (hideCounter.get() == currentHideCounter) {
                            show();
                        }
                    }
                }, delayMs);
            }
        }

        @Override
        public void show() {
            Progress progress = realProgressListener.get();
            progress.show();
            progressNotification(progress.getCurrentState());
        }

        @Override
        public void progress(float newProgress) {
            Progress progress = realProgressListener.get();
            progress.progress(newProgress);
            progressNotification(progress.getCurrentState());
        }

        @Override
        public Progress createChildProgress(String descrKey, Object... params) {
            // no hierarchical progresses are supported, so the call is delegated and this instance is returned
            Progress progress = realProgressListener.get();
            // The child progress returned by the real listener is discarded, so all progress goes
            // through this instance and keeps its notifications.
            progress.createChildProgress(descrKey, params);
            progressNotification(progress.getCurrentState());
            return this;
        }

        @Override
        public void progressStart(int actionID) {
            Progress progress = realProgressListener.get();
            progress.progressStart(actionID);
            progressNotification(progress.getCurrentState());
        }

        @Override
        public void progressEnd() {
            Progress progress = realProgressListener.get();
            progress.progressEnd();
            progressNotification(progress.getCurrentState());
        }

        @Override
        public boolean isCanceled() {
            return realProgressListener.get().isCanceled();
        }

        @Override
        public void progressLog(String descrKey, Object... params) {
            Progress progress = realProgressListener.get();
            progress.progressLog(descrKey, params);
            progressNotification(progress.getCurrentState());
        }

        @Override
        public void progressMessage(String descr) {
            Progress progress = realProgressListener.get();
            progress.progressMessage(descr);
            progressNotification(progress.getCurrentState());
        }

        @Override
        public String toString() {
            return "ProgressListener[action=" + idString + ", listener=" + realProgressListener.get().getClass().getName() + "] --> " + realProgressListener.get();
        }
    }

    /**
     * Adds a progress listener, which will be called immediately with the current progress.
     * @param progressListener progress listener to add
     */
    public void addProgressNotificationListener(ProgressNotification progressListener) {
        // The new listener first gets the current state, asynchronously on the EDT, and is then
        // registered for later changes.
        this.progressListener.progressNotification(progressListener);
        this.progressListener.listeners.addListener(progressListener);
    }

    /**
     * Removes the progress listener (if added ...).
     * @param progressListener progress listener to remove
     */
    public void removeProgressNotificationListener(ProgressNotification progressListener) {
        this.progressListener.listeners.removeListener(progressListener);
    }

    /**
     * Progress listener.
     */
    public interface ProgressNotification {

        /**
         * Called within a progress state change.
         *
         * @param action the action, which progress has changed.
         * @param state current progress state
         */
        void progress( Action action, Progress.ProgressState state );
    }

    //
    // Thread local for the currently executed action
    //

    private static ThreadLocal<Action> actionThreadLocal = new ThreadLocal<Action>();

    private static void setActionThreadLocal(Action action) {
        actionThreadLocal.set(action);
    }

    /**
     * Get the current running Action from this thread-local context.
     *
     * @return the action currently executed in this thread or null.
     */
    public static Action getCurrentThreadAction() {
        return actionThreadLocal.get();
    }

    /**
     * Get the current running action from this thread-local context.
     *
     * @return the action currently executed in this thread.
     * @throws IllegalStateException if no action has been assigned to the current thread.
     */
    public static Action getCurrentThreadActionEx() {
        Action action = actionThreadLocal.get();
        if (action == null) {
            throw new IllegalStateException("no action assigned to current thread: " + Thread.currentThread().getName());
        }
        return action;
    }

    /**
     * Return true, if the action of the current thread is cancelled.
     *
     * @return true, if the action of the current thread is cancelled. If no action is bound, false is returned.
     */
    public static boolean isCurrentActionCanceled() {
        Action currentAction = Action.getCurrentThreadAction();
        if (currentAction == null) {
            // no action bound => no cancellation anyway ...
            return false;
        }
        return currentAction.isCanceled();
    }

    /**
     * Return the parent action.
     *
     * @return parent action or null if being the top level action or the action is not running at the moment
     */
    public Action getParentAction() {
        return parentAction;
    }

    /**
     * Return the parent action, which is of the passed type.
     *
     * If the current action is not running, null is returned.
     *
     * @return parent action or null if no such parent action is existing
     */
    public <T extends Action> T getParentAction(Class<T> parentAction) {
        // The walk starts at the parent, never this action. It returns the nearest ancestor that
        // is an instance of the given class.
        Action parent = this.parentAction;
        while (parent != null && !parentAction.isAssignableFrom(parent.getClass())) {
            parent = parent.parentAction;
        }
        return (T) parent;
    }

    /**
     * Sets a thread local context, which is assigned in prepareForActionStart to actions without context.
     *
     * <p><b> This method is for internal use only.</b>
     *
     * @param context Static context that should be set during the complete action execution.
     */
    public static void setStaticActionContext(ActionContext context) {
        actionContext.set(context);
    }

    /**
     * Return the thread local context, which is set before prepareForActionStart is called.
     *
     * <p><b> This method is for internal use only.</b>
     *
     */
    public static ActionContext getStaticActionContext() {
        return actionContext.get();
    }

    /**
     * Static thread local containing the action context, which should be used for actions started
     * in the current thread without an own context.
     */
    private static final ThreadLocal<ActionContext> actionContext = new ThreadLocal<>();

    /**
     * Get the context of the action. The context is assigned in prepareForActionStart.
     */
    public ActionContext getActionContext() {
        // The context lives only on the top-level action, so all sub actions share it.
        return getTopLevelAction().context;
    }

    /**
     * Set context for the action.
     *
     * @param context    context to set
     */
    public void setActionContext(ActionContext context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be set to null");
        }
        Action topAction = getTopLevelAction();
        // A context can be set only once for each top-level action. prepareForActionStart fills it
        // in only when it is still null.
        if (topAction.context != null) {
            throw new IllegalStateException("context already set for action " + topAction);
        }
        topAction.context = context;
    }

    /**
     * Clears the exception state and resets it to executing, if the action has an exception or has been canceled.
     * So the action is still executing and can do some compensation actions to clean up.
     */
    public void clearExceptionState() {
        // The walk runs from the active action up to the top-level action, resetting exception,
        // cancel flag and end state on each. The executing code can then continue with
        // compensation work.
        Action action = getActiveAction();
        while (action != null) {
            action.lastException = null;
            action.setCanceled(false);
            if (action.state == ActionState.CANCELED || action.state == ActionState.ERROR) {
                action.state = ActionState.EXECUTING;
            }
            action = action.parentAction;
        }
    }

    protected Iterable<ActionInterceptor> getInterceptors() {
        AppWindowBase window = null;
        ActionOwner owner = getOwner();
        if (owner instanceof AppWindowBase) {
            window = (AppWindowBase)owner;
        }
        if (window != null) {
            Iterable<ActionInterceptor> interceptors = window.getServices(ActionInterceptor.class);
            // Interceptors come only from an owner that is an AppWindowBase. They are filtered to
            // those that accept this action's class, and otherwise the result is empty.
            if (IterableFj.exists(interceptors)) {
                return IterableFj.filter(interceptors, new FunctionalJava.F<ActionInterceptor, Boolean>() {
                    @Override
                    public Boolean f(ActionInterceptor ic) {
                        return ic.isInterceptorFor(Action.this.getClass());
                    }
                });
            }
        }
        return Collections.emptySet();
    }

    // helper method to simplify and unify calling action hooks.
    protected void interceptorPoint(Object interceptorPoint) throws Exception {
        for (ActionInterceptor<Action> interceptor : this.getInterceptors()) {
            // The filter in getInterceptors already checks isInterceptorFor; this repeats the
            // check for overriding implementations.
            if (interceptor.isInterceptorFor(getClass())) {
                logger.info("Calling interceptor for action " + this + " at " + interceptorPoint + ": " + interceptor);
                interceptor.interceptorPoint(this, interceptorPoint);
            }
        }
    }

}
