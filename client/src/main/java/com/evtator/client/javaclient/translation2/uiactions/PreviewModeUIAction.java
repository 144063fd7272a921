/*
 * Shows the text-preview-mode toggle as a toolbar checkbox rather than a plain button. The
 * checkbox starts from the model's current preview mode. Each click commits the component's
 * content and schedules a mode change with the new selection, so the action's own perform method
 * has no work.
 */
package com.evtator.client.javaclient.translation2.uiactions;

import com.evtator.client.javaclient.translation2.Translation2Component;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class PreviewModeUIAction extends Translation2UIAction {

    private Translation2Component component;

    public PreviewModeUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
        component=window.getDockableComponentsController().getComponentByClass(Translation2Component.class);
    }

    /**
     * This is empty because the toolbar checkbox's listener carries out the mode change.
     */
    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception{
        // nothing to do
    }

    @Override
    public boolean useCustomToolbarComponent() {
        return true;
    }

    @Override
    public JComponent createCustomToolbarComponent() {
        Box checkBoxBox = Box.createHorizontalBox();

        final JCheckBox checkBox = new JCheckBox();
        checkBox.setFont(CSSwingUtilities.getSmallSystemFont());
        checkBox.setText(getText());
        // If initPhase2 has not found the component by the time this runs, the checkbox is shown
        // but unselected and has no listener.
        if(component!=null) {
            checkBox.setSelected(component.getModel().isTextPreviewMode());
            checkBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    component.commitContent();
                    component.scheduleChangedTextPreviewModeTask(checkBox.isSelected());
                }
            });
        }
        checkBoxBox.add(checkBox);
        // Visibility is decided once, at creation. For plain text the whole box is hidden, and
        // nothing in this class shows it again.
        if(component != null && component.getModel().isPlainText()) {
            checkBoxBox.setVisible(false);
        }
        return checkBoxBox;
    }

}
