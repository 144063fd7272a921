/*
 * Rotates the image of an EditPictureSectionDialog by a quarter turn. The constructor takes the
 * dialog from the window and requires the mode attribute to be left or right. uiActionPerformed
 * maps left to -90 and any other mode to 90 degrees.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.EditPictureSectionDialog;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class RotateUIAction extends UIAction {

    private EditPictureSectionDialog dialog;
    private String mode;

    public RotateUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);

        // The cast throws ClassCastException unless the window's implementation is an
        // EditPictureSectionDialog, so this action works only in that dialog.
        this.dialog = (EditPictureSectionDialog) this.window.getActualImplementation();

        mode = actionXml.getAttr("mode");
        Check.isTrue("left".equals(mode) || "right".equals(mode), "illegal mode '{0}', must be one of 'left' or 'right'", new Object[]{mode});
    }

    @Override
    public boolean calculateEnabledState() {
        // No rule is added to the inherited enabled state.
        if (!super.calculateEnabledState()) {
            return false;
        }
        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        int degrees;
        // left gives -90; every other mode, which the constructor check limits to right, gives 90.
        if ("left".equals(mode)) {
            degrees = -90;
        } else {
            degrees = 90;
        }
        dialog.rotateImage(degrees);
    }
}
