package com.evtator.client.support.util;

/**
 * A very simple task interface.
 * 
 * <p>Should be implemented by an anonymous class.
 * 
 * <p><b>Attention!</b> The "run()" method MUST be side effect free, i.e., not assign any non-final variable.
 * 
 * @see Handover
 */
public interface Task<T> {

    /**
     * Must have no side effects, as the interface documentation requires; results are returned,
     * not assigned to outer variables.
     */
    public T run()
    throws Exception;
    
}
