/*
 * Renames the group shared by the selected boxes. The action is enabled only when every selected
 * component is a box with the same group id. A single selected page area is judged by its children
 * instead. In the auto client variant, any master box in the selection disables the action.
 * Performing it asks for a new name, prefilled with the current one, and passes the group id and
 * name to the controller.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.Pagearea;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;

public class ChangeGroupNameUIAction extends AbstractLayoutEditorUIAction
{
    public ChangeGroupNameUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState()
    {
        if (!super.calculateEnabledState())
            return false;

        if (window.isReadOnly())
            return false;

        BoxSelection boxSelection = getBoxSelection();
        // Rejecting an empty selection also keeps the getComponents()[0] accesses in the helpers
        // within range.
        if (boxSelection == null || !boxSelection.isEnabled() || boxSelection.size() == 0)
            return false;

        if (service.getDocument().isAutoClientVariant())
        {
            for (Box box : boxSelection.getBoxes())
            {
                if (box.isMasterBox())
                    return false;
            }
        }

        // -1 means the components share no common group.
        int groupId = getGroupId();
        return (groupId != -1);
    }

    private int getGroupId()
    {
        BoxSelection boxSelection = getBoxSelection();
        // A page area is not itself grouped, so its child boxes decide the group.
        if (boxSelection.size() == 1 && boxSelection.getComponents()[0].isPageareaBox())
        {
            // special case: single selection of pagearea
            Pagearea pagearea = (Pagearea) boxSelection.getComponents()[0];
            return getGroupId(pagearea.getChildComponents());
        }
        else
        {
            return getGroupId(Arrays.asList(boxSelection.getComponents()));
        }
    }

    /**
     * Returns the common group id, or -1 for an empty collection, any non-box, or a mismatch. For
     * example, ids 4, 4, 4 give 4, while 4, 4, 7 give -1 at the third box. A box whose id is -1
     * leaves groupId at -1, so the next box's id is taken as the first.
     */
    private int getGroupId(Collection<DocumentComponent> components)
    {
        int groupId = -1;
        for (DocumentComponent component : components)
        {
            if (!component.isBox())
                return -1;
            Box box = (Box) component;

            if (groupId == -1)
                groupId = box.getGroupId();
            else
            {
                if (groupId != box.getGroupId())
                    return -1;
            }
        }
        return groupId;
    }

    private String getGroupName()
    {
        BoxSelection boxSelection = getBoxSelection();
        // Follows the same page area special case as getGroupId and reads the name from the first
        // child box.
        if (boxSelection.getComponents()[0].isPageareaBox())
        {
            // special case: single selection of pagearea
            Pagearea pagearea = (Pagearea) boxSelection.getComponents()[0];
            return ((Box) pagearea.getChildComponents().get(0)).getGroupName();
        }
        else
        {
            return ((Box) boxSelection.getComponents()[0]).getGroupName();
        }
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        int groupId = getGroupId();
        // The group id is re-derived when the action runs. -1 ends it before any dialog is shown.
        if (groupId == -1)
            return;
        String oldGroupName = getGroupName();
        String msg = appSession.getLocalizedString("change-group-name-message");
        String newGroupName = DialogFactory.showTextInputDialog(appSession, "", msg, 25, oldGroupName, window.getWindowComponent());

        // A null result or an unchanged name leaves the model untouched.
        if (newGroupName != null && !newGroupName.equals(oldGroupName))
        {
            service.getController().changeGroupName(groupId, newGroupName);
        }
    }
}
