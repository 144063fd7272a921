package com.evtator.client.support.template;

import java.util.EventListener;

/**
 * Listener for template cache changes.
 */
public interface TemplateCacheListener extends EventListener {

    /**
     * Callback function if the template content or availability is changed.
     * Will be called on EDT
     */
    void templateCacheChanged();

}
