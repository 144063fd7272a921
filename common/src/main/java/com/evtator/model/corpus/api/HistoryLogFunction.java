package com.evtator.model.corpus.api;

/**
 * A function the server logs in the history of the assets a command changes.
 */
public interface HistoryLogFunction {

    /** The name the function is logged with. */
    String getName();
}
