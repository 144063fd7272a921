package com.evtator.client.support.template;

import com.evtator.client.support.asset.data.AssetRef;

/**
 * Receives the template the user picked.
 */
public interface TemplateCallbackHandler {

    /**
     * This callback is executed when the user selected a template
     * @param template the selected template
     */
    public void execCallback(AssetRef template) throws Exception;
}
