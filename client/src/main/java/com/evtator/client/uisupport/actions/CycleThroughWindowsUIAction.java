package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Cycle through all windows
 *
 */
public class CycleThroughWindowsUIAction extends UIAction {

    public CycleThroughWindowsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState() {
        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        // Get all windows  
        List<AppWindow> windowList = new ArrayList<AppWindow>(WindowRegistry.getAppWindows());
        // Throw out all windows that shall not be cycled
        for (int i = windowList.size() - 1; i >= 0; i--) {
            if (!isInCycleList(windowList.get(i))) {
                windowList.remove(i);
            }
        }
        // With fewer than two windows left there is nothing to cycle to.
        if (windowList.size() < 2) {
            return;
        }
        // Get index of the window of this action
        int index= windowList.indexOf(window);
        // If this action's window is palette or minimized, it is not in the list and nothing
        // happens.
        if (index < 0) {
            return;
        }
        // Get next index  
        index = (index + 1) % windowList.size();
        // Bring to front  
        windowList.get(index).setVisible(true);
        windowList.get(index).toFront();
    }

    /**
     * Tell if the window is in the cycle list of cycle windows action.
     */
    private boolean isInCycleList(AppWindow w) {
        // Palettes, minimized frames and windows whose component is not a Frame are never part of
        // the cycle.
        if (w.getWindowType() == AppWindowBase.WindowType.PALETTE) {
            return false;
        }
        Window windowComponent = w.getWindowComponent();
        if (windowComponent instanceof Frame) {
            return (((Frame) windowComponent).getExtendedState() & Frame.ICONIFIED) == 0;
        }
        return false;
    }

}
