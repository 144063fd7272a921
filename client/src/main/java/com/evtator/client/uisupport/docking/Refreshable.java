package com.evtator.client.uisupport.docking;

import com.evtator.client.support.application.AppService;

/**
 * Interface for tabs or services to refresh their data. The refresh action's state may
 * depend on whether the implementing class is refreshable or not.
 */
public interface Refreshable extends AppService {

    /**
     * Drives the enabled state of the refresh action; refresh should only be called when this is
     * true.
     */
    boolean isRefreshable();

    void refresh();

}
