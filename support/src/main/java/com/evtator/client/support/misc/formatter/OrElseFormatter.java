package com.evtator.client.support.misc.formatter;

/** This formatter can be used to call a formatter if another formatter
 * fails.
 *
 * @param <S> the state type
 */
public class OrElseFormatter<S extends IState<S>> extends Formatter<S> {
    /**
     * Tried first; f2 runs only when f1 yields no state.
     */
    private final Formatter<S> f1;
    private final Formatter<S> f2;
    
    public OrElseFormatter(Formatter<S> f1, Formatter<S> f2) {
        this.f1 = f1;
        this.f2 = f2;
    }
    
    @Override
    public void format(S state, FormatterEngine<S> engine) {
        // Works on the engine's current state list, not on the state argument.
        engine.orElseCall(f1, f2);
    }
}
