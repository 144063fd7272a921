/*
 * Lets the user pick which incoming relations of the single selected schedule step to delete, then
 * passes the chosen source step numbers to the schedule component. Incoming relations are gathered
 * by getPreviousStepRels, which scans every schedule step of the asset. initPhase2 must run first
 * to find the component under the key "schedule" and subscribe to its selection model. Until then
 * the constructor's enabled state is computed without the component; afterwards each selection
 * change reruns calculateEnabledState.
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
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DeletePreviousRelsUIAction extends UIAction implements ListSelectionListener {

    private ScheduleComponent scheduleComponent;

    public DeletePreviousRelsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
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
        // When the component is present, the action is enabled only if the base check passes, the
        // component is editable and exactly one step is selected; that step is the target of the
        // relations.
        if (scheduleComponent != null) {
            if (!super.calculateEnabledState()) {
                return false;
            }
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
            // Repeated when the action runs, so a stale enabled state cannot lead to a deletion on
            // a read-only component or on a selection that is not exactly one step.
            int[] selectedStepNos = scheduleComponent.getModel().getSelectedStepNos();
            if (selectedStepNos.length != 1) {
                return;
            }
            // The selected step is the target (next) end of every relation collected below.
            int nextStepNo = selectedStepNos[0];
            Asset asset = scheduleComponent.getAssetRef().getAsset();
            ScheduleStepRel[] rels = getPreviousStepRels(asset, nextStepNo);
            // A step with no incoming relations produces an error dialog rather than an empty
            // choice.
            if (rels.length == 0) {
                String title = appSession.getLocalizedString("error");
                String message = appSession.getLocalizedString("schedule-error-noprevsteps");
                DialogFactory.showErrorDialog(title, message, scheduleComponent.getController().getWindowComponent());
                return;
            }
            else {
                List<ScheduleStepRelItem> relList = new ArrayList<ScheduleStepRelItem>();
                for (int i = 0; i < rels.length; i++) {
                    relList.add(new ScheduleStepRelItem(rels[i]));
                }
                // The all choice is added only for two or more relations, after a null entry. For
                // example, relations from steps 2 and 4 give [name of 2, name of 4, null, all].
                if (rels.length > 1) {
                    relList.add(null);
                    relList.add(new ScheduleStepRelItem(null));
                }
                ScheduleStepRelItem[] relArray = relList.toArray(new ScheduleStepRelItem[relList.size()]);

                String title = appSession.getLocalizedString("select");
                String message = appSession.getLocalizedString("schedule-deleteprevrels-select");
                ScheduleStepRelItem selectedItem = SelectItemDialog.selectItem(appSession,
                		title, message, relArray, scheduleComponent.getController().getWindowComponent());
                if (selectedItem == null) {
                    return;
                }
                ScheduleStepRel[] selectedRels;
                // Choosing all reuses the whole array from getPreviousStepRels, so in the example
                // above prevStepNos becomes {2, 4}. A single item gives only its own source step
                // number.
                if (selectedItem.scheduleStepRel == null) {
                    selectedRels = rels;
                }
                else {
                    selectedRels = new ScheduleStepRel[] { selectedItem.scheduleStepRel };
                }
                int[] prevStepNos = new int[selectedRels.length];
                for (int i = 0; i < selectedRels.length; i++) {
                    prevStepNos[i] = selectedRels[i].getPrevStep();
                }
                // The component deletes by the target step number and the list of source step
                // numbers.
                scheduleComponent.deletePreviousRels(nextStepNo, prevStepNos);
            }
        }
    }

    /**
     * Get all {@code ScheduleStepRel} this have a next relation to the schedule step with the given {@code stepNo}.
     * @param asset the asset
     * @param stepNo the step no
     * @return all {@code ScheduleStepRel} this have a next relation to the schedule step with the given {@code stepNo}
     */
    private ScheduleStepRel[] getPreviousStepRels(Asset asset, int stepNo) {
        // Scans every step of the asset except the target itself, so a relation from a step to
        // itself is never collected. Because of the break, each other step contributes at most its
        // first relation pointing at stepNo. For example, with target 5, step 2 (next 5, 7) and
        // step 4 (next 5) each contribute one relation, giving two results, and step 5 is skipped.
        // When nothing matches, the result is an empty array.
        List<ScheduleStepRel> resultList = new ArrayList<ScheduleStepRel>();
        for (ScheduleStep step : asset.getAll(ScheduleStep.class)) {
            if (step.getStep() == stepNo) {
                continue;
            }
            for (ScheduleStepRel rel : ScheduleUtil.getNextStepRels(step)) {
                if (rel.getNextStep() == stepNo) {
                    resultList.add(rel);
                    break;
                }
            }
        }
        return resultList.toArray(new ScheduleStepRel[resultList.size()]);
    }

    /**
     * Dialog entry labelled with the name of the relation's source step, resolved in the asset
     * that owns the relation. A null relation stands for every relation and gets the localized
     * "all" string.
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
                ScheduleStep prevStep = ScheduleUtil.getScheduleStepWithStepNoEx(asset, scheduleStepRel.getPrevStep());
                text = prevStep.getName();
            }
        }

        public String toString() {
            return text;
        }
    }

    /**
     * Keeps the enabled state in line with the selection of the schedule component.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        setEnabled(calculateEnabledState());
    }
}
