/*
 * Opens the selected query for editing by passing the click on to the edit action of the
 * EditUserParamsDialog list editor. It mirrors that action's enabled state: each property change
 * the edit action fires makes this action recalculate.
 */
package com.evtator.client.javaclient.dialogs.uiactions;

import com.evtator.client.javaclient.dialogs.EditUserParamsDialog;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.listeditor.ListEditor;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Triggers the list editor's edit action for the selected query. 
 */
public class EditQueryUIAction extends UIAction
        implements PropertyChangeListener
{
    private ListEditor listEditor;

    
    public EditQueryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {

        super(appSession, window, actionXml);
    }

    
    public void initPhase2()
    {

        // The editor is bound only once, so a repeated initPhase2 does not add a second listener,
        // and the cast requires an EditUserParamsDialog implementation.
        if (listEditor == null)
        {
            listEditor = ((EditUserParamsDialog) window.getActualImplementation()).getListEditor(); 
            listEditor.getEditAction().addPropertyChangeListener(this);
        }

        super.initPhase2();
    }

    
    public void uiActionPerformed(ActionEvent event) throws Exception
    { 
        listEditor.getEditAction().actionPerformed(event);
    }

    
    public boolean calculateEnabledState()
    {

        if (!super.calculateEnabledState()) {
            return false;
        }
        // Stays disabled until initPhase2 has bound the editor, then follows the edit action's own
        // enabled flag.
        return listEditor != null && listEditor.getEditAction().isEnabled();
    }

    
    public void propertyChange(PropertyChangeEvent evt)
    {

        updateEnabledState();
    }
}
