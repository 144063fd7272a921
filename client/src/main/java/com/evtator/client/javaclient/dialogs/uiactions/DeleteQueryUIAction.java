/*
 * Deletes the selected entry of the EditUserParamsDialog list editor by passing the click on to
 * that editor's delete action. Once initPhase2 has bound the editor, every property change of the
 * editor's edit action triggers a recalculation, and the action is enabled only while a row is
 * selected.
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

public class DeleteQueryUIAction extends UIAction
        implements PropertyChangeListener
{
    private ListEditor listEditor;

    
    public DeleteQueryUIAction(ApplicationSession appSession)
    {

    }

    
    public DeleteQueryUIAction(ApplicationSession appSession, AppWindow window, AXml xml)
    {

        super(appSession, window, xml);
    }

    
    public void initPhase2()
    {

        // The null check keeps the listener from being added twice if initPhase2 runs again, and
        // the cast requires the window's implementation to be an EditUserParamsDialog.
        if (listEditor == null)
        {
            listEditor = ((EditUserParamsDialog) window.getActualImplementation()).getListEditor(); 
            listEditor.getEditAction().addPropertyChangeListener(this);
        }

        super.initPhase2();
    }

    
    public void uiActionPerformed(ActionEvent event) throws Exception
    { 
        // Requires initPhase2 to have run, because listEditor stays null until then.
        listEditor.getDelAction().actionPerformed(event);
    }

    
    public boolean calculateEnabledState()
    {

        if (!super.calculateEnabledState()) {
            return false;
        }
        return listEditor != null && listEditor.isSelectedRow();
    }

    
    public void propertyChange(PropertyChangeEvent evt)
    {

        updateEnabledState();
    }
}
