package com.evtator.client.support.misc.formatter;

/** An Op can directly operate on a state, as opposed to a Formatter
 * which puts together a state from sub formatter calls.
 *
 */
public interface Op<S extends IState<S>> {
    /**
     * Throwing Fail removes only this state from the engine's list.
     */
    public void apply(FormatterEngine<S> fstate, S state)
        throws Fail;
    
}
