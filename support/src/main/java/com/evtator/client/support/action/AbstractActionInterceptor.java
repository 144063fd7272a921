package com.evtator.client.support.action;

/**
 * Intercept callback for {@link Action classes}.
 * 
 * @param <A> the type of action to intercept.
 * 
 */
public abstract class AbstractActionInterceptor<A extends Action> implements ActionInterceptor<A> {
    /**
     * defaults to false.
     */
    public boolean isInterceptorFor(Class<? extends Action> actionClass) {
        // With this default the interceptor claims no action class until a subclass overrides it.
        return false;
    }
    
    /**
     * Defaults to returning the given action unchanged.
     */
    public A beforeExecution(A action) throws Exception {
        return action;
    }
    /**
     * Lifecycle hooks default to no-ops, so a subclass overrides only the points it needs.
     */
    public void onExecuteBegin(A action) throws Exception {
    }
    public void onExecuteEnd(A action) throws Exception {
    }
    public void interceptorPoint(A action, Object interceptorPoint) throws Exception {
    }
    public void afterExecution(A action, Action.ActionState result) {
    }
}
