package com.evtator.client.support.action;

import com.evtator.client.support.application.AppService;

/**
 * Interceptor interface for actions.
 * 
 */
public interface ActionInterceptor<A extends Action> extends AppService {
	
	/**
	 * return true if this interceptor is interested in the given actionClass.
	 */
	boolean isInterceptorFor(Class<? extends Action> actionClass);
	
	
	/**
	 * Start action interception before calling it.
	 * This is called before performing an action.
	 */
	A beforeExecution(A action) throws Exception;

	/**
	 * Action interception when the action is started.
	 */
	void onExecuteBegin(A action) throws Exception;

	/**
	 * Action interception when the action is finished running.
	 */
	void onExecuteEnd(A action) throws Exception;

	/**
	 * Intercept action at a specific location.
	 */
	void interceptorPoint(A action, Object interceptorPoint) throws Exception;
	
	/**
	 * Called after the action has been executed.
	 */
	void afterExecution(A action, Action.ActionState state);
	
}
