/*
 * Opens the XSL resource test window as an asset action. uiActionPerformed first asks
 * WindowRegistry for an existing XSLResourceTestWindow. It creates a new one through createWindow
 * only when none is found, so repeated use shows the same window when one is already registered.
 */
package com.evtator.client.javaclient.xslt.uiactions;

import com.evtator.client.javaclient.xslt.XSLResourceTestWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class XSLResourceTestUIAction extends AssetUIAction {

    /**
     * Holds the window last shown by this action; each run replaces it with the registry's or a
     * new one.
     */
    private XSLResourceTestWindow win;

    /**
     * Create a new XSLResourceTestUIAction.
     *
     * @param appSession application session
     * @param window application window
     * @param actionXml XML information
     */
    public XSLResourceTestUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        // Looks the window up again on every run instead of reusing the field.
        this.win= getXSLResourceTestWindow();
        this.win.showWindow();
    }

    /**
     * @return the Window for transform testing
     */
    private XSLResourceTestWindow getXSLResourceTestWindow() {
        XSLResourceTestWindow win = WindowRegistry.getWindow(XSLResourceTestWindow.class);
        // A new window is built only when the registry has none of this class.
        if (win == null) {
            win = XSLResourceTestWindow.createWindow();
        }
        return win;
    }

    /** {@inheritDoc} */
    @Override
    public boolean calculateEnabledState() {
        // Adds no condition of its own; enabling follows AssetUIAction's rules.
        return super.calculateEnabledState();
    }


}
