/*
 * Offers the user a choice of which outgoing relations of the single selected schedule step to
 * delete, then passes the chosen target step numbers to the schedule component. The constructor
 * computes an initial enabled state before initPhase2 has found the component, so at that point
 * only the base check counts. initPhase2 finds the component under the key "schedule" and
 * subscribes to its selection model, after which each selection change reruns
 * calculateEnabledState. uiActionPerformed repeats the read-only and single-selection tests,
 * builds dialog items from the relations ScheduleUtil returns, and maps the user's choice to step
 * numbers.
 */
package com.evtator.client.javaclient.schedule.uiactions;

import com.evtator.client.javaclient.schedule.ScheduleComponent;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.ScheduleUtil;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.dialogs.SelectItemDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ScheduleStep;
import com.evtator.model.corpus.impl.ScheduleStepRel;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DeleteNextRelsUIAction extends UIAction implements ListSelectionListener {

    /**
     * Null until initPhase2 runs, and stays null if no component is registered under "schedule";
     * the other methods then do nothing or fall back to the base enabled state.
     */
    private ScheduleComponent scheduleComponent;

    public DeleteNextRelsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        setEnabled(calculateEnabledState());
    }

    /**
     * @see com.evtator.client.uisupport.application.UIAction#initPhase2()
     */
    public void initPhase2() {
        super.initPhase2();
        scheduleComponent = (ScheduleComponent) window.getDockableComponentsController().getComponentByKey("schedule");
        if (scheduleComponent != null) {
            scheduleComponent.getSelectionModel().addListSelectionListener(this);
        }
    }

    /**
     * @see com.evtator.client.uisupport.application.UIAction#calculateEnabledState()
     */
    public boolean calculateEnabledState() {
        // Enabled only if the base check passes, the component is editable and exactly one step is
        // selected; with zero or several selected steps there is no single source step whose
        // relations could be listed.
        if (!super.calculateEnabledState()) {
            return false;
        }
        if (scheduleComponent != null) {
            if (scheduleComponent.isReadOnly()) {
                return false;
            }
            int[] selectedStepNos = scheduleComponent.getModel().getSelectedStepNos();
            if (selectedStepNos.length != 1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        if (scheduleComponent != null) {

            if (scheduleComponent.isReadOnly()) {
                return;
            }
            // Checked again when the action runs, so nothing happens if the selection or read-only
            // state has changed since the enabled state was last computed.
            int[] selectedStepNos = scheduleComponent.getModel().getSelectedStepNos();
            if (selectedStepNos.length != 1) {
                return;
            }
            int prevStepNo = selectedStepNos[0];
            Asset asset = scheduleComponent.getAssetRef().getAsset();
            // The selected step is the source (previous) end of every relation listed below.
            ScheduleStep step = ScheduleUtil.getScheduleStepWithStepNoEx(asset, prevStepNo);
            DataObjectIterable<ScheduleStepRel> rels = ScheduleUtil.getNextStepRels(step);
            // When the step has no outgoing relations there is nothing to choose, so an error
            // dialog is shown instead of an empty selection dialog.
            if (!rels.exists()) {
                String title = appSession.getLocalizedString("error");
                String message = appSession.getLocalizedString("schedule-error-nonextsteps");
                DialogFactory.showErrorDialog(title, message, window.getWindowComponent());
                return;
            }
            else {
                List<ScheduleStepRelItem> relList = new ArrayList<ScheduleStepRelItem>();
                for (ScheduleStepRel rel : rels) {
                    relList.add(new ScheduleStepRelItem(rel));
                }
                // The choice to delete all is offered only for two or more relations. For example,
                // relations to steps 5 and 7 give the items [name of 5, name of 7, null, all],
                // while a single relation gives just its own item. The null entry is placed
                // between the single items and the all item.
                if (rels.count() > 1) {
                    relList.add(null);
                    relList.add(new ScheduleStepRelItem(null));
                }
                ScheduleStepRelItem[] relArray = relList.toArray(new ScheduleStepRelItem[relList.size()]);

                String title = appSession.getLocalizedString("select");
                String message = appSession.getLocalizedString("schedule-deletenextrels-select");
                ScheduleStepRelItem selectedItem = SelectItemDialog.selectItem(appSession, title,
                        message, relArray, window.getWindowComponent());
                // A null result from the dialog is treated as a cancel, and nothing is deleted.
                if (selectedItem == null) {
                    return;
                }
                ScheduleStepRel[] selectedRels;
                // The all item carries a null relation, which selects every relation of the step.
                // In the example above, picking all gives nextStepNos {5, 7}, and picking the item
                // for step 7 gives {7}.
                if (selectedItem.scheduleStepRel == null) {
                    selectedRels = rels.toList().toArray(new ScheduleStepRel[rels.count()]);
                }
                else {
                    selectedRels = new ScheduleStepRel[] { selectedItem.scheduleStepRel };
                }
                int[] nextStepNos = new int[selectedRels.length];
                for (int i = 0; i < selectedRels.length; i++) {
                    nextStepNos[i] = selectedRels[i].getNextStep();
                }
                // Deletion is delegated to the component, which receives the source step number
                // and the target step numbers rather than the relation objects.
                scheduleComponent.deleteNextRels(prevStepNo, nextStepNos);
            }
        }
    }

    /**
     * Dialog entry pairing a relation with its shown label. A null relation stands for the all
     * choice and is labelled with the localized "all" string. Otherwise the label is the name of
     * the target step, looked up in the asset that owns the relation.
     */
    private class ScheduleStepRelItem {

        ScheduleStepRel scheduleStepRel;
        String text;

        public ScheduleStepRelItem(ScheduleStepRel scheduleStepRel) {
            this.scheduleStepRel = scheduleStepRel;
            if (scheduleStepRel == null) {
                text = appSession.getLocalizedString("all");
            }
            else {
                Asset asset = scheduleStepRel.getParentAssetDTOEx();
                ScheduleStep nextStep = ScheduleUtil.getScheduleStepWithStepNoEx(asset, scheduleStepRel.getNextStep());
                text = nextStep.getName();
            }
        }

        public String toString() {
            return text;
        }
    }

    /**
     * Called on each selection change of the schedule component, so the enabled state follows the
     * current selection.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        setEnabled(calculateEnabledState());
    }
}
