/*
 * Restricts version saving to times when the translation component has a checked-out text asset
 * and is not in training mode. The action registers with the component between initPhase2 and
 * dispose. Before the inherited save runs, pending segment-editor changes must be confirmed and
 * the component's content is committed.
 */
package com.evtator.client.javaclient.translation2.uiactions;

import com.evtator.client.javaclient.translation2.Translation2Component;
import com.evtator.client.javaclient.uiactions.SaveVersionUIAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Custom save version uiaction used by {@link Translation2Component}.
 */
public class TranslationSaveVersionUIAction extends SaveVersionUIAction {

    private Translation2Component component;

    public TranslationSaveVersionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
        component=window.getDockableComponentsController().getComponentByClass(Translation2Component.class);
        if(component!=null) {
            component.addUIAction(this);
        }
    }

    @Override
    public boolean calculateEnabledState() {
        if(component!=null) {
            if (component.isTrainingMode()) {
                return false;
            }
            return super.calculateEnabledState() && component.getModel().getCheckedOutTextAssetRef() != null;
        }
        return false;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        if(component!=null) {
            // A refused confirmation returns before the commit and before the inherited save, so
            // nothing is saved.
            if (!component.confirmSegmentEditorChanges()) {
                return;
            }
            component.commitContent();
        }
        // This also runs when no component was found, in which case the save happens without
        // confirmation or commit.
        super.uiActionPerformed(e);
    }

    @Override
    public void dispose() {
        super.dispose();
        if(component!=null) {
            component.removeUIAction(this);
        }
    }

}
