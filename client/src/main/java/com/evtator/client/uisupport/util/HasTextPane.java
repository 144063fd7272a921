package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.application.AppService;

/**
 * Decorator that provides {@link ETextPane} for generic processing.
 */
public interface HasTextPane extends AppService {
    /** Decorated {@link ETextPane}. */
    public ETextPane getTextPane();
}
