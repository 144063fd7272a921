/*
 * Switches the shared tile-alignment behaviour to top alignment by returning Mode.TOP from mode();
 * construction and all other logic come from AbstractAlignTilesUIAction.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

public class AlignTilesTopUIAction extends AbstractAlignTilesUIAction {

    public AlignTilesTopUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    protected Mode mode() {
        return Mode.TOP;
    }

}
