package com.evtator.client.support.application;

import java.util.Locale;

/**
 * A CachedTablesListener bound to a locale.
 */
public interface LocalizedCachedTablesListener extends CachedTablesListener {

    /**
     * The locale whose table changes this listener wants.
     */
    Locale getLocale();
    
}
