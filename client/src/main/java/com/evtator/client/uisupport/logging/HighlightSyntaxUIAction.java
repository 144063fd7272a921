/*
 * A boolean option action that differs from its base class only in naming the option it toggles,
 * "highlight-syntax". It passes the session, window and action XML straight through to the base
 * constructor.
 */
package com.evtator.client.uisupport.logging;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.actions.BooleanOptionUIAction;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * An action which toggles the "highlight-syntax" option.
 */
public class HighlightSyntaxUIAction extends BooleanOptionUIAction
{
    public HighlightSyntaxUIAction( ApplicationSession appSession, AppWindow window, AXml actionXml )
    {
        super( appSession, window, actionXml );
    }

    @Override
    public String getOptionKey()
    {
        return "highlight-syntax";
    }
}
