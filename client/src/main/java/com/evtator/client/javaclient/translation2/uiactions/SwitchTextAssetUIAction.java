/*
 * Steps the translation component's selection to the previous or next text asset, with the
 * direction read once from the action XML. Switching is disabled while any text asset is checked
 * out. The enabled checks mirror the index bounds used when performing, and with no selection
 * (index -1) Next selects the first asset.
 */
package com.evtator.client.javaclient.translation2.uiactions;

import com.evtator.client.javaclient.translation2.Translation2Component;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.translation2.Translation2Model;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class SwitchTextAssetUIAction extends Translation2UIAction {

    public enum Direction {
        Previous, Next
    };

    private Translation2Component component;
    private Direction direction;

    public SwitchTextAssetUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // The attribute defaults to "next". Any value starting with "prev", such as "previous",
        // gives Previous, and every other value gives Next.
        if (actionXml.get("@direction", "next").startsWith("prev")) {
            direction = Direction.Previous;
        } else {
            direction = Direction.Next;
        }
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
        component = window.getDockableComponentsController().getComponentByClass(Translation2Component.class);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        if (component != null) {
            Translation2Model model = component.getModel();
            int currIndex = model.getSelectedTextAssetRefIndex();
            switch(direction) {
            case Previous:
                if (currIndex > 0) {
                    component.scheduleSelectTextAssetTask(model.getTextAssetRef(currIndex - 1));
                }
                break;
            case Next:
                // With 3 assets, index 1 selects index 2 and index 2 selects nothing. A negative
                // index falls through to the next branch and selects index 0.
                if (currIndex >= 0 && currIndex < model.getTextAssetCount() - 1) {
                    component.scheduleSelectTextAssetTask(model.getTextAssetRef(currIndex + 1));
                } else if (currIndex < 0) {
                    component.scheduleSelectTextAssetTask(model.getTextAssetRef(0));
                }
                break;
            default:
                throw new IllegalStateException("Unhandled direction type: " + direction);
            }
        }
    }

    @Override
    public boolean calculateEnabledState() {
        if (!super.calculateEnabledState()) {
            return false;
        }
        if (component != null) {
            Translation2Model model = component.getModel();
            int currIndex = model.getSelectedTextAssetRefIndex();
            if (model.getCheckedOutTextAssetRef() != null) {
                return false;
            }
            switch(direction) {
            case Previous:
                return currIndex > 0;
            case Next:
                // With index -1 and 3 assets this is -1 < 2, so the action is enabled, matching
                // the jump to index 0. With no assets it is -1 < -1, so the action is disabled.
                return currIndex < model.getTextAssetCount() - 1;
            default:
                break;
            }
        }
        return false;
    }

}
