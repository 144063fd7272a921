/*
 * Forwards a UI action to the Swing Action registered under the "@action-key" attribute in the
 * active ActionMapService. The delegate is looked up in initPhase2 and again each time the active
 * service changes. setDelegateAction moves the property-change listener from the old delegate to
 * the new one, so any property change of the current delegate recomputes the enabled state.
 * Enabled state, execution and shortcut come from the delegate when there is one. Without a
 * delegate the action is disabled, does nothing when performed, and uses its own shortcut.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.KeyStroke;

/** UI action that delegates to an action of the ActionMapService.
 */
public class DelegateUIAction extends UIAction implements PropertyChangeListener
{
    private final String actionKey;
    private Action action;

    public DelegateUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
        this.actionKey = actionXml.getEx("@action-key");
    }

    @Override
    public void initPhase2()
    {
        super.initPhase2();
        // Looks up the delegate before the listener is registered, so the service already active
        // is used immediately.
        update();
        addServiceListener(ActionMapService.class, new AppServiceListener<ActionMapService>()
        {
            @Override
            public void activeServiceChanged(ActionMapService previousService, ActionMapService newService)
            {
                update();
            }
        });
        super.initPhase2();
    }

    @Override
    public boolean calculateEnabledState()
    {
        boolean result = false;
        if (this.action != null)
        {
            // A UIAction delegate is asked to compute its enabled state; any other Action reports
            // isEnabled().
            if (this.action instanceof UIAction)
            {
                result = ((UIAction)this.action).calculateEnabledState();
            }
            else
            {
                result = this.action.isEnabled();
            }
        }
        return result;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        if (this.action != null)
        {
            logger.info("Perform delegate action: " + this.action.getClass());
            this.action.actionPerformed(event);
        }
    }

    @Override
    public void dispose()
    {
        if (this.action != null)
        {
            // Detaches so the disposed action no longer reacts to the delegate's changes.
            this.action.removePropertyChangeListener(this);
        }
        super.dispose();
    }

    private void update()
    {
        // With no active service the delegate becomes null, which leaves the action disabled.
        ActionMapService actionMap = getService(ActionMapService.class);
        Action a = null;
        if (actionMap != null)
        {
            a = actionMap.getAction(actionKey);
        }
        setDelegateAction(a);
    }

    private void setDelegateAction(Action a)
    {
        // Removing first ensures only the current delegate holds this listener.
        if (this.action != null)
        {
            this.action.removePropertyChangeListener(this);
        }
        this.action = a;
        if (action != null)
        {
            this.action.addPropertyChangeListener(this);
        }
        relocalize();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Every property change, not only "enabled", triggers a recomputation.
        updateEnabledState();
    }

    @Override
    public KeyStroke getShortcut()
    {
        if (this.action != null)
        {
            Object shortcut = this.action.getValue(Action.ACCELERATOR_KEY);
            // Only a KeyStroke accelerator is used; null or any other value falls back to the own
            // shortcut.
            if (shortcut instanceof KeyStroke)
            {
                return (KeyStroke)shortcut;
            }
        }
        return super.getShortcut();
    }
}
