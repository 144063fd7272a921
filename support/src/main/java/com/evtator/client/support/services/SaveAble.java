package com.evtator.client.support.services;

import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.AppService;

/**
 * Service point to trigger save operations.
 */
public interface SaveAble extends AppService
{
    /**
     * Returns true if data can be saved currently, for example
     * the application has uncommitted data that might be saved.
     * @return true if data can be saved.
     */
    boolean canSave();
    
    /**
     * Saves data for the application. Use call back to report an error
     * or successful save.
     * @param callBack callback to be called.
     */
    void save(CallBack<Throwable> callBack);
}
