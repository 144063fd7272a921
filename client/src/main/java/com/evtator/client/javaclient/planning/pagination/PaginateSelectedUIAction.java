/*
 * Tile pagination UI action fixed to the SELECTED type, so it paginates only the selected tiles
 * and stays disabled while nothing is selected.
 */
package com.evtator.client.javaclient.planning.pagination;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * Pagination of the selected tiles.
 */
public class PaginateSelectedUIAction extends PaginateUIAction {

    /**
     * Public constructor.
     */
    public PaginateSelectedUIAction(ApplicationSession appSession, AppWindow appWindow, AXml actionXml) {
        super(appSession, appWindow, actionXml, Type.SELECTED);
    }
}
