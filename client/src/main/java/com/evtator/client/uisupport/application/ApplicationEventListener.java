package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AppService;

/**
 * Application event listener interface
 */
public interface ApplicationEventListener extends AppService {

    /**
     * An application event occurred
     *
     * @param event the event.
     */
    public void applicationEvent(ApplicationEvent event);

}
