/*
 * Paste command that delegates to WindowEditActions and tracks the system clipboard. initPhase2
 * adds a FlavorListener so that each change in the available data flavors recomputes the enabled
 * state, and dispose removes that same listener.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.support.xml.AXml;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;

/**
 * The default Paste action
 *
 */
public class EditPasteUIAction extends AbstractEditUIAction {

    /**
     * Kept so that dispose can remove the exact instance that was added; it stays null if
     * initPhase2 never ran, which dispose checks.
     */
    private FlavorListener flavorListener;
    
    public EditPasteUIAction(ApplicationSession appSession,
            AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    public void initPhase2() {
        super.initPhase2();
        flavorListener = new FlavorListener() {
            public void flavorsChanged(FlavorEvent e) {
                updateEnabledState();
            }
        };
        Clipboard clipboard = window.getWindowComponent().getToolkit().getSystemClipboard();
        clipboard.addFlavorListener(flavorListener);
    }
    
    protected boolean canDo(WindowEditActions wea) {
        return wea.canPaste();
    }

    protected void doIt(WindowEditActions wea) throws Exception {
        wea.doPaste();
    }

    /**
     * Without the removal, the system clipboard would keep a reference to this action after its
     * window is gone.
     */
    public void dispose() {
        super.dispose();
        if (flavorListener != null) {
            Clipboard clipboard = window.getWindowComponent().getToolkit().getSystemClipboard();
            clipboard.removeFlavorListener(flavorListener);
        }
    }
}
