package com.evtator.client.support.misc.formatter;

/** Superclass for formatter that transforms a state (usually a state sequence) into result(s).
 * A formatter's {@link #format(IState, FormatterEngine)} method calls
 * sub formatters and/or sets new values in the passed state by
 * copying the passed state and modifying the copy.
 * 
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class Formatter<S extends IState<S>> {
    
    /** Returns an object that can be used as key in a result cache.
     * If the object is null, caching is disabled. The default implementation
     * returns null and therefore disables caching.
     */
    public Object cacheKey(S stateBefore) {
        // Formatters that return a key have their result list stored and reused for any later
        // state with an equal key, so the key must capture everything format depends on.
        return null;
    }

    /** This method is called before the formatter starts working. It can be
     * used to initialize values in the state. The default implementation
     * simply returns the passed state.
     */
    public S prepare(S stateBefore) {
        // Receives a copy made by the engine, so changes here never touch the caller's state.
        return stateBefore;
    }
    
    /** This is the main formatter method. Given a state it calls a sequence of
     * sub formatters and assigns new values in the copied state, or directly
     * returns the state. 
     */
    public abstract void format(S stateBefore, FormatterEngine<S> state);
    
    /** This method is called when a path of formatters is done. It can do
     * post processing conditions by throwing Fail. The default 
     * implementation does nothing and simply returns. 
     */
    public void finish(FormatterEngine<S> engine, S stateBefore, S stateAfter) throws Fail {
    }

    /** Returns a short description that is logged before and after a formatter processed a state.
     * If the description is null, nothing is logged. By default, the simple class name is used.
     */
    public String logDescription() {
        // Returning null also stops the engine from raising the nesting level, so log lines of
        // nested calls are not indented for this formatter.
        return getClass().getSimpleName();
    }
    
    /** Returns a short description that is added to the call path while a formatter processes a state.
     * By default, the same description is used as for logging. If the path description should be
     * different, override this method.
     */
    public String pathDescription() {
        // When null, the engine adds a single "..." to the call path, and never two in a row.
        return logDescription();
    }
}
