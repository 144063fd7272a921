/*
 * Application service that accepts a text message together with its logging level.
 */
package com.evtator.client.uisupport.logging;

import com.evtator.client.support.application.AppService;

import java.util.logging.Level;

public interface TextLogger extends AppService {
    void log(String text, Level level);
}
