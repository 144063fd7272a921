package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * Aligns the selected tiles so that their bottom edges match within each spread.
 */
public class AlignTilesBottomUIAction extends AbstractAlignTilesUIAction {

    /**
     * Standard constructor.
     *
     * @param  appSession  An {@link ApplicationSession} instance.
     * @param  window  An {@link AppWindow} instance.
     * @param  actionXml  An {@link AXml} instance.
     */
    public AlignTilesBottomUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    protected Mode mode() {
        return Mode.BOTTOM;
    }

}
