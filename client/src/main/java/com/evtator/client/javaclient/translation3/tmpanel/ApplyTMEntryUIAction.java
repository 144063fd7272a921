/*
 * Toolbar action that applies the selected TM entry from the TM panel of its dockable component,
 * shown as a text-only button. initPhase2 registers it for the panel's StateChangedEvent, and each
 * event recomputes the enabled state from canApplySelectedTMEntry. dispose removes that handler.
 * Without a component it stays disabled and does nothing.
 */
package com.evtator.client.javaclient.translation3.tmpanel;

import com.evtator.client.javaclient.translation3.TMDockableComponent;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

public class ApplyTMEntryUIAction extends UIAction implements Handler<TMPanel.StateChangedEvent> {

    private TMDockableComponent tmComponent;

    public ApplyTMEntryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    @Override
    public void initPhase2() {
        // The inherited component may be null, so every later method checks tmComponent first;
        // until this runs the action stays disabled.
        tmComponent = (TMDockableComponent) component;
        if (tmComponent != null) {
            tmComponent.getTMPanel().observable.addHandler(TMPanel.StateChangedEvent.class, this);
        }
    }

    @Override
    public boolean useCustomToolbarComponent() {
        return true;
    }

    @Override
    public JComponent createCustomToolbarComponent() {
        JComponent c = new TransparentPanel(new BorderLayout());
        JButton button = new JButton(this);
        // Removing the icon leaves a button that shows only the action name, which is set as its
        // text here.
        button.setIcon(null);
        button.setText(String.valueOf(getValue(Action.NAME)));
        c.add(button, BorderLayout.CENTER);
        return c;
    }

    @Override
    public void handle(TMPanel.StateChangedEvent object) {
        updateEnabledState();
    }

    @Override
    public boolean calculateEnabledState() {
        if (tmComponent == null) {
            return false;
        }
        return tmComponent.getTMPanel().canApplySelectedTMEntry();
    }


    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        if (tmComponent == null) {
            return;
        }
        tmComponent.getTMPanel().applySelectedTMEntry(false);
    }
    
    @Override
    public void dispose() {
        if (tmComponent != null) {
            // Removes the same handler instance added in initPhase2, so the panel stops calling
            // this action after disposal.
            tmComponent.getTMPanel().observable.removeHandler(TMPanel.StateChangedEvent.class, this);
        }
    }
    
}
