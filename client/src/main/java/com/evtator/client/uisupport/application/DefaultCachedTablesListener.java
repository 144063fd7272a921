/*
 * Base for cached-table listeners that need a locale; the locale is fixed at construction and
 * taken from the current session when none is given, and getLocale never re-reads the session.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;

import java.util.Locale;

/**
 * Base implementation for CachedTablesListeners.
 * It knows the current session locale.
 */
public abstract class DefaultCachedTablesListener implements CachedTablesListener{

    private Locale locale;

    public DefaultCachedTablesListener(){
        this(ApplicationSession.getSession().getLocale());
    }

    public DefaultCachedTablesListener(Locale locale){
        this.locale = locale;
    }

    public Locale getLocale(){
        return this.locale;
    }
}
