package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.exception.UserCancelledException;

/**
 * Asynchronous UI actions. It wraps an long running {@link Action}.
 */
public abstract class AsyncUIAction extends Action {

    private final AppWindowBase window;
    private final String description;
    private final Action action;
    private boolean showProgress = true;
    private boolean useDefaultActionStateListener = true;


    /**
     * Construct action without a wrapped action.
     * @param window the owner window or null
     * @param description short description used in the progress dialog
     */
    protected AsyncUIAction(AppWindowBase window, String description) {
        this.window = window;
        this.description = description;
        this.action = null;
        init(window);
    }

    /**
     * Construct action which has to execute given Action as next action.
     * @param window the owner window or null to resolve it from the given action
     * @param executeAsync the Action which is executed in background
     */
    protected AsyncUIAction(AppWindowBase window, Action executeAsync) {
        // The logger and description come from the wrapped action; executeAsync must not be null.
        super(executeAsync.getLogger());
        // try to get window from Action
        if (window == null){
            // A null window is resolved from the wrapped action's owner component, and may still
            // be null afterwards.
            window = WindowRegistry.resolve(executeAsync.getOwnerWindowComponent());
        }
        this.window = window;
        this.description = executeAsync.getDescription();
        this.action = executeAsync;
        init(window);
    }

    private void init(final AppWindowBase window) {
        setActionController(AbstractApplication.getInstance().getActionController());
        // Without a window there is no progress dialog and no default state listener, only the
        // completion listener below.
        if (window != null) {
            setOwner(window);
            setProgressListener(AbstractUIApplication.getUIInstance().getProgressDialog(window, description, this, false));
            // Init default action state listener
            final ActionStateListener stateListener = window.getDefaultActionStateListener();
            if (stateListener != null) {
                addStateListener(new ActionStateListener() {
                    @Override
                    public void stateChanged(Action pAction, ActionState newState) {
                        // Checked on every state change, so setUseDefaultActionListener also takes
                        // effect on an action that is already running.
                        if (useDefaultActionStateListener) {
                            stateListener.stateChanged(pAction, newState);
                        }
                    }

                    @Override
                    public boolean invokeOnEDT() {
                        return stateListener.invokeOnEDT();
                    }

                    @Override
                    public boolean invokeAndWait() {
                        return stateListener.invokeAndWait();
                    }
                });
            }
        }
        // Init state listener
        addStateListener(new ActionStateListener() {
            @Override
            public void stateChanged(Action pAction, ActionState newState) {
                // On COMPLETED both hooks run, the no-argument one first; ERROR and other complete
                // states only reach the state variant.
                if (newState.isCompleteState()) {
                    if (newState == ActionState.COMPLETED) {
                        doInEventDispatchThread();
                    }
                    doInEventDispatchThread(newState);
                }
            }

            @Override
            public boolean invokeOnEDT() {
                return true;
            }

            @Override
            public boolean invokeAndWait() {
                return false;
            }
        });
        setIndeterminateProgress(true);
    }


    /**
     * @return the wrapped action or null if none was given
     */
    public Action getWrappedAction(){
        return action;
    }


    /**
     * Set whether a progress dialog should be shown or not (default=true).
     * Use this method to disable progress dialog which may prohibits the user to interact with UI.
     * @param show The show to set.
     * @return this
     */
    public AsyncUIAction setShowProgress(final boolean show) {
        // Setting the same value again is a no-op, so the progress dialog is not created a second
        // time.
        if (this.showProgress != show) {
            this.showProgress = show;
            if (show) {
                setProgressListener(AbstractUIApplication.getUIInstance().getProgressDialog(window, description, this, false));
            } else {
                setProgressListener(null);
            }
        }
        return this;
    }

    /**
     * Set to false if the window's default action state listener should not be notified.
     *
     * @param useIt whether the default action state listener is notified
     * @return this
     */
    public AsyncUIAction setUseDefaultActionListener(final boolean useIt) {
        this.useDefaultActionStateListener = useIt;
        return this;
    }

    @Override
    public String getDescription(){
        // The description set at construction takes precedence, then the wrapped action's, then
        // the superclass default.
        if (this.description != null){
            return this.description;
        } else {
            if (this.action != null) {
                return this.action.getDescription();
            }
        }
        return super.getDescription();
    }


    /**
     * Start this action
     * @return it self for convenience.
     */
    public final AsyncUIAction start(){
        ActionManager.execute(this);
        return this;
    }

    protected void execute() throws UserCancelledException, Throwable {
        // Without a wrapped action nothing runs here; subclasses are expected to override
        // execute().
        if (this.action != null){
            executeNextEx(action);
        }
    }

    /**
     * Override this method and do your stuff in EDT.
     * Default implementation does nothing.
     */
    protected void doInEventDispatchThread(){
    }
    /**
     * Override this method and do your stuff in EDT (called when the action reaches one of the complete states).
     * Default implementation does nothing.
     */
    protected void doInEventDispatchThread(ActionState state){
    }


    // overridden for convenience

    @Override
    public AsyncUIAction setUserParam(Object userParam) {
        return (AsyncUIAction)super.setUserParam(userParam);
    }
    @Override
    public AsyncUIAction setName(String name) {
        return (AsyncUIAction)super.setName(name);
    }

}
