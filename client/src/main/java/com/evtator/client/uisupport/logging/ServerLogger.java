/*
 * Application service that passes server log messages on for display.
 */
package com.evtator.client.uisupport.logging;

import com.evtator.client.support.application.AppService;

public interface ServerLogger extends AppService {
    void log(String message);
}
