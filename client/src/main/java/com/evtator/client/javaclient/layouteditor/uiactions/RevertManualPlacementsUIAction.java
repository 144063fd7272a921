/*
 * Reverts manual placements of boxes in an auto client variant document. The revert-group
 * attribute chooses the mode: by default the selected boxes are reverted. In group mode every box
 * that shares a group id with one of them is reverted as well. A single selected pagearea stands
 * for all its descendant boxes, but only outside group mode. calculateEnabledState and
 * uiActionPerformed both reduce components the same way: they skip state-3 and non-box components
 * and check the first text box of a text box. findBoxesWithManualPlacement does this reduction
 * when the action runs.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.Pagearea;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class RevertManualPlacementsUIAction extends AbstractLayoutEditorUIAction {

    /**
     * Read once from the revert-group attribute of the action XML; false when absent.
     */
    private final boolean revertGroup;

    public RevertManualPlacementsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        this.revertGroup = actionXml.getAttrBoolean("revert-group", false);
    }

    @Override
    public boolean calculateEnabledState() {
        if (!super.calculateEnabledState()) {
            return false;
        }
        if (window.isReadOnly()) {
            return false;
        }
        if (!service.getDocument().isAutoClientVariant()) {
            return false;
        }

        final BoxSelection boxSelection = getBoxSelection();
        if (boxSelection == null || !boxSelection.isEnabled() || boxSelection.size() == 0) {
            return false;
        }

        // A lone pagearea is judged by its descendants instead of by itself.
        if (boxSelection.size() == 1 && boxSelection.getComponents()[0].isPageareaBox()) {
            if (revertGroup) {
                return false;
            }
            Pagearea pagearea = (Pagearea) boxSelection.getComponents()[0];
            boolean foundBox = false;
            for (DocumentComponent component : pagearea.getChildComponentsRecursive()) {
                // Inside a pagearea, state-3 and non-box components are skipped instead of
                // disabling the action.
                if (component.hasState(3) || !component.isBox()) {
                    continue;
                }
                Box box = (Box) component;
                if (box.isTextBox()) {
                    box = box.getFirstTextBox();
                }
                // Enabled as soon as one descendant qualifies; uiActionPerformed later collects
                // all of them.
                if (box.hasManualPlacement()) {
                    // one is sufficient, needs a filter anyway later
                    foundBox = true;
                    break;
                }
            }
            return foundBox;
        }

        // For an ordinary selection every component must qualify: with two boxes where only one
        // has a manual placement, the result is false.
        for (DocumentComponent component : boxSelection.getComponents()) {
            if (component.hasState(3) || !component.isBox()) {
                return false;
            }

            Box box = (Box) component;
            if (box.isTextBox()) {
                box = box.getFirstTextBox();
            }

            if (!box.hasManualPlacement()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        final BoxSelection boxSelection = getBoxSelection();
        // The same selection guard as in calculateEnabledState, so an empty or disabled selection
        // does nothing.
        if (boxSelection == null || !boxSelection.isEnabled() || boxSelection.size() == 0) {
            return;
        }

        DocumentComponent[] selectedComponents = boxSelection.getComponents();
        List<Box> targetBoxes = new ArrayList<Box>();
        if (selectedComponents.length == 1 && selectedComponents[0].isPageareaBox()) {
            if (revertGroup) {
                // this should already be covered by the enabled state
                return;
            }
            final Pagearea pagearea = (Pagearea) boxSelection.getComponents()[0];
            // Collects every descendant box with a manual placement, not just the first one that
            // the enabled check found.
            findBoxesWithManualPlacement(pagearea.getChildComponentsRecursive(), targetBoxes);
        } else {
            // Components that fail the filter are skipped here, while the enabled state required
            // all of them to qualify.
            findBoxesWithManualPlacement(Arrays.asList(selectedComponents), targetBoxes);
        }

        // Nothing qualifies, so the controller is not called.
        if (targetBoxes.isEmpty()) {
            return;
        }

        if (revertGroup) {
            // The document is taken from the first target box, and every group lookup goes through
            // it.
            Document document = targetBoxes.get(0).getDocument();
            // As a Set it holds each group id once: boxes with group ids 4, 4 and 7 lead to
            // lookups for 4 and 7 only.
            Set<Integer> groupIds = new ListSet<Integer>();
            for (Box box : targetBoxes) {
                groupIds.add(box.getGroupId());
            }
            // tmp is passed to every getBoxesByGroupId call and then filtered as a whole.
            final ArrayList<Box> tmp = new ArrayList<Box>();
            for (Integer groupId : groupIds) {
                document.getBoxesByGroupId(groupId, tmp);
            }
            targetBoxes.clear();
            // Group members are filtered again, so only those with a manual placement, resolved to
            // the first text box, are reverted.
            findBoxesWithManualPlacement(tmp, targetBoxes);
        }

        service.getController().revertManualPlacements(targetBoxes);
    }

    /**
     * Appends to result each component that is a box, not in state 3 and, after resolving a text
     * box to its first text box, has a manual placement.
     */
    private void findBoxesWithManualPlacement(Iterable<? extends DocumentComponent> components, Collection<Box> result) {
        for (DocumentComponent component : components) {
            if (component.hasState(3) || !component.isBox()) {
                continue;
            }
            Box box = (Box) component;
            if (box.isTextBox()) {
                box = box.getFirstTextBox();
            }

            if (box.hasManualPlacement()) {
                result.add(box);
            }
        }
    }
}
