package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Zoom UIAction for zoomable windows.
 */
public class ZoomUIAction extends UIAction {

    /**
     * Service interface to implement in components supporting zoom functionality.
     */
    public interface ZoomableWindow extends AppService {

        /**
         * Whether zoom in is currently possible or not.
         */
        boolean canZoomIn();

        /**
         * Whether zoom out is currently possible or not.
         */
        boolean canZoomOut();

        /**
         * Zoom in.
         */
        void zoomIn();

        /**
         * Zoom out.
         */
        void zoomOut();
    }

    private boolean isZoomIn;

    public ZoomUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // Any value other than "+" (missing attribute defaults to "+") makes this a zoom-out
        // action.
        isZoomIn = actionXml.getAttr("zoom", "+").equals("+");
    }

    private ZoomableWindow getZoomableWindow() {
        return window.getService(ZoomableWindow.class);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        ZoomableWindow win = getZoomableWindow();
        if (win == null) return;
        // The capability is checked again at execution because it may have changed since the
        // enabled state was computed.
        if (isZoomIn && win.canZoomIn())
            win.zoomIn();
        else if (!isZoomIn && win.canZoomOut())
            win.zoomOut();
    }

    @Override
    public boolean calculateEnabledState() {
        ZoomableWindow win = getZoomableWindow();
        // Without a zoomable service in the window the action stays disabled.
        if (win == null) return false;
        return isZoomIn ? win.canZoomIn() : win.canZoomOut();
    }

}
