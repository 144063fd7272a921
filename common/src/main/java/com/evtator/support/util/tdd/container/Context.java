package com.evtator.support.util.tdd.container;

import java.util.Locale;

/**
 * The user and locale services of a container work for.
 */
public interface Context {

    /**
     * Containers drop their context on destroy, so callers may find none.
     */
    int getUserId();

    Locale getLocale();
}
