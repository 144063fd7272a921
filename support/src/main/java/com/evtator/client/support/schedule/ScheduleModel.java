/*
 * Keeps an editable asset, its schedule steps and the Schedule view built from that asset. Each
 * editing method copies the committed asset with createTempAssetRef and changes the copy. It then
 * commits the copy, either after a Schedule.calcAndCheckAssetRef check or directly, and most paths
 * record the commit as an undoable operation in the UndoRedoBuffer. Committing replaces assetRef,
 * recreates its data objects and rebuilds schedule. The edit operation saves and restores the
 * selected step numbers so the selection survives the rebuild. Adding a step takes two calls:
 * newScheduleStep leaves its copy in tempAssetRef, and a later continueNewScheduleStep call
 * commits or discards it.
 */
package com.evtator.client.support.schedule;

import com.evtator.client.support.applet.undoredo.EditOperation;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.ScheduleUtil;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.ScheduleStep;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectUtil;
import com.evtator.support.xml.AXml;

import java.util.Date;
import java.util.Set;

import javax.swing.ListSelectionModel;

public class ScheduleModel {

    private AssetRef assetRef;
    private ApplicationSession appSession;
    private Schedule schedule;
    private boolean isSortOrderAscending = true;
    private boolean isNewAsset;
    /**
     * Result of the last calculation check; it starts true, calcSetAssetRef can set it false, and
     * setConsistent overrides it directly.
     */
    private boolean isConsistent = true;
    private boolean isDayModePref = false;
    private boolean isReadOnly;

    private ListSelectionModel selectionModel;

    private Set<String> filterScheduleStepTypes;

    /**
     * Pending copy from newScheduleStep that continueNewScheduleStep later commits or sets to
     * null; the other editing methods use locals of the same name and never touch this field.
     */
    private AssetRef tempAssetRef;

    /**
     * Only stored and returned here; it is null when the shorter constructor is used.
     */
    private AssetRef registeredAssetRef;

    /**
     * Every commit made with change set to true goes through this buffer, and isChanged delegates
     * to it.
     */
    private UndoRedoBuffer undoRedoBuffer = new UndoRedoBuffer();
    private FilteredCachedTables filteredCachedTables;


    public ScheduleModel(ApplicationSession appSession, AssetRef asset, boolean isReadOnly,
            ListSelectionModel selModel, boolean isSortOrderAscending, Set<String> filterScheduleStepTypes,
            boolean isDayModePref, FilteredCachedTables filteredCachedTables) {
        // Delegates with no registered asset ref and isNewAsset false.
        this(appSession, asset, null, isReadOnly, selModel, isSortOrderAscending, filterScheduleStepTypes, isDayModePref,
                false, filteredCachedTables);
    }

    public ScheduleModel(ApplicationSession appSession, AssetRef asset, AssetRef registeredAssetRef,
            boolean isReadOnly, ListSelectionModel selModel, boolean isSortOrderAscending,
            Set<String> filterScheduleStepTypes, boolean isDayModePref, boolean isNewAsset,
            FilteredCachedTables filteredCachedTables) {
        super();
        this.assetRef = asset;
        this.appSession = appSession;
        this.isReadOnly = isReadOnly;
        this.selectionModel = selModel;
        this.isSortOrderAscending = isSortOrderAscending;
        this.isDayModePref = isDayModePref;
        this.schedule = new Schedule(assetRef.getAsset(), selectionModel, isSortOrderAscending, filterScheduleStepTypes,
                isDayModePref, appSession, filteredCachedTables);
        this.filterScheduleStepTypes = filterScheduleStepTypes;
        this.registeredAssetRef = registeredAssetRef;
        this.isNewAsset = isNewAsset;
        this.filteredCachedTables = filteredCachedTables;


        // updateSchedule reads the fields, so it has to run after all the assignments above.
        updateSchedule();
    }

    /**
     * Rebuilds the view from the current fields, including the isDayModePref field. It runs after
     * every commit and after each filter change.
     */
    private Schedule updateSchedule() {
        schedule = new Schedule(assetRef.getAsset(), selectionModel, isSortOrderAscending, filterScheduleStepTypes,
                isDayModePref, appSession, filteredCachedTables);
        return schedule;
    }

    /**
     * The parameter shadows the isDayModePref field and is used only by the graph. No calculation
     * check runs, because only sorting values change, and the result is committed as an undoable
     * edit. Returns false and leaves the model unchanged when the graph reports it is not
     * sortable.
     */
    public boolean sortScheduleSteps(boolean isDayModePref) {
        AssetRef tempAssetRef = assetRef.createTempAssetRef();

        ScheduleStepGraph scheduleStepGraph =
                new ScheduleStepGraph(appSession, tempAssetRef.getAsset(), isDayModePref);

        scheduleStepGraph.calculate();

        if ( !scheduleStepGraph.isSortable() ) {
            return false;
        }

        ScheduleStep[] stepsSortedTopologically = scheduleStepGraph.getStepsSortedTopologically();

        // Numbers the steps 0 to n-1 in topological order, so three steps get sorting values 0, 1
        // and 2.
        for ( int i = 0; i < stepsSortedTopologically.length; i++ ) {
            stepsSortedTopologically[i].setSorting(i);
        }

        setAssetRefUndoable(tempAssetRef, true);

        return true;
    }

    /**
     * Copies each listed step's target end date and its five target duration parts into the
     * deadline fields. All steps are looked up before any of them change. The copy is committed
     * only if the check passes; otherwise the handler receives the exception and the committed
     * asset is untouched.
     */
    public boolean syncDeadlineWithTargetSchedules(int[] stepNos, CallBack<Schedule.ScheduleException> errorHandler) {
        AssetRef tempAssetRef = createTempAssetRef();
        ScheduleStep[] scheduleSteps = new ScheduleStep[stepNos.length];
        for ( int i = 0; i < stepNos.length; i++ )
        {
            scheduleSteps[i] = ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(), stepNos[i]);
        }

        for ( int i = 0; i < scheduleSteps.length; i++ )
        {
            scheduleSteps[i].setDeadlineDateEnd(scheduleSteps[i].getTargetDateEnd());

            scheduleSteps[i].setDeadlineDurationYear(scheduleSteps[i].getTargetDurationYear());
            scheduleSteps[i].setDeadlineDurationMonth(scheduleSteps[i].getTargetDurationMonth());
            scheduleSteps[i].setDeadlineDurationDay(scheduleSteps[i].getTargetDurationDay());
            scheduleSteps[i].setDeadlineDurationHour(scheduleSteps[i].getTargetDurationHour());
            scheduleSteps[i].setDeadlineDurationMinute(scheduleSteps[i].getTargetDurationMinute());
        }

        return calcCheckSetAssetRef(tempAssetRef, true, errorHandler);
    }

    /**
     * Copies each listed step's calculated deadline start and end into its actual dates on a copy,
     * then commits through the same check.
     */
    public boolean syncDeadlineToActualSchedules(int[] stepNos, CallBack<Schedule.ScheduleException> errorHandler) {
        AssetRef tempAssetRef = createTempAssetRef();
        ScheduleStep[] scheduleSteps = new ScheduleStep[stepNos.length];
        for ( int i = 0; i < stepNos.length; i++ )
        {
            scheduleSteps[i] = ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(), stepNos[i]);
        }

        // copy the calculated deadline dates into the actual dates
        for ( int i = 0; i < stepNos.length; i++ )
        {
            Date deadlineStartDate = scheduleSteps[i].getDeadlineDateCalcStart();
            Date deadlineEndDate = scheduleSteps[i].getDeadlineDateCalcEnd();

            // A step receives both actual dates or neither, so a missing calculated date never
            // leaves only one actual date set.
            if ((deadlineStartDate != null) && (deadlineEndDate != null)) {
                scheduleSteps[i].setActualDateStart(deadlineStartDate);
                scheduleSteps[i].setActualDateEnd(deadlineEndDate);
            }
            else {
                // required dates are missing
                scheduleSteps[i].setActualDateStart(null);
                scheduleSteps[i].setActualDateEnd(null);
            }
        }

        return calcCheckSetAssetRef(tempAssetRef, true, errorHandler);
    }

    /**
     * For each step number, the relations pointing to the step are removed from every step first,
     * then its workflow maps and the step itself. Any exception during lookup or removal returns
     * false at once, without calling the handler and without committing, so the committed asset
     * stays as it was.
     */
    public boolean removeScheduleSteps(int[] stepNos, CallBack<Schedule.ScheduleException> errorHandler) {
        AssetRef tempAssetRef = createTempAssetRef();
        for ( int stepNo : stepNos ) {
            // remove all next step rels that point to the removed step
            for ( ScheduleStep prevStep : tempAssetRef.getAsset().getAll(ScheduleStep.class) )
            {
                ScheduleUtil.removeNextStepRel(prevStep, stepNo);
            }

            try {
                ScheduleStep step =
                    ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(), stepNo);

                // remove all wfMaps of that step.
                ScheduleUtil.removeAllWorkflowMaps(step);

                // remove the step itself
                ScheduleUtil.removeRec(step);
            }
            catch ( Exception e ) {
                return false;
            }
        }

        return calcCheckSetAssetRef(tempAssetRef, true, errorHandler);
    }

    /**
     * Swaps sorting values with the neighbouring displayed row. selectedIndices and
     * selectedStepNos are parallel arrays, ascending as produced by getSelectedIndices. Neighbour
     * step numbers are read from the current schedule and then looked up in the copy.
     */
    public boolean move(boolean up, int[] selectedIndices, int[] selectedStepNos) {
        if ( selectedIndices.length == 0 ) {
            return false;
        }

        AssetRef tempAssetRef = createTempAssetRef();

        if ( up )
        {
            // If the first selected row is already at the top, the whole move is rejected.
            if (selectedIndices[0] <= 0 ) {
                return false;
            }

            // Runs from the last selected row back to the first, because each swap reads sortings
            // that earlier swaps changed. Take rows 2 and 3 selected, with sortings 1, 2 and 3 on
            // rows 1 to 3. Row 3 takes 2 and row 2 takes 3, then row 2 takes 1 and row 1 takes 3,
            // giving the order row 2, row 3, row 1.
            for ( int i = selectedIndices.length - 1; i >= 0; i-- ) {
                int stepNo = selectedStepNos[i];
                ScheduleStep step = ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(), stepNo);
                int sorting = step.getSorting();

                int prevStepNo = schedule.get(selectedIndices[i] - 1).getScheduleStep().getStep().getStep();
                ScheduleStep prevStep = ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(),
                        prevStepNo);
                int prevSorting = prevStep.getSorting();

                step.setSorting(prevSorting);
                prevStep.setSorting(sorting);
            }
        }
        else
        {
            // If the last selected row is already at the bottom, the whole move is rejected.
            if (selectedIndices[selectedIndices.length - 1] >= schedule.getItemCount() - 1 ) {
                return false;
            }

            // Runs first to last for the same reason. With rows 1 and 2 selected and sortings 1, 2
            // and 3, row 1 takes 2 and row 2 takes 1, then row 2 takes 3 and row 3 takes 1, giving
            // the order row 3, row 1, row 2.
            for ( int i = 0; i < selectedIndices.length; i++ ) {
                int stepNo = selectedStepNos[i];
                ScheduleStep step = ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(), stepNo);
                int sorting = step.getSorting();

                int nextStepNo = schedule.get(selectedIndices[i] + 1).getScheduleStep().getStep().getStep();
                ScheduleStep nextStep = ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(),
                        nextStepNo);
                int nextSorting = nextStep.getSorting();

                step.setSorting(nextSorting);
                nextStep.setSorting(sorting);
            }
        }

        // Committed without a calculation check, since only sorting values changed.
        setAssetRefUndoable(tempAssetRef, true);

        return true;
    }

    /**
     * Rebuilds the cached tables for the given asset's domain access and rebuilds the view from
     * that asset, taking day mode from the session. It changes neither assetRef nor the undo
     * buffer, so the next updateSchedule shows assetRef again.
     */
    public Schedule refresh(AssetRef assetRef) {
        filteredCachedTables = appSession.getFilteredCachedTableGenerator(new DomainAccess [] { assetRef.getAsset().getDomainAccess()}, true, false);
        this.schedule = new Schedule(assetRef.getAsset(), selectionModel, isSortOrderAscending, filterScheduleStepTypes,
                CalendarUtil.getIsDayModePref(appSession), appSession, filteredCachedTables);
        return schedule;
    }

    /**
     * The new step exists only in the copy stored in tempAssetRef and is not committed here. Its
     * number is one above the highest existing step number: steps 0, 3 and 5 give 6, and no steps
     * give 0. It defaults to the end position, equal to the schedule's item count.
     */
    public ScheduleStep newScheduleStep(int predecessorStepNo, int successorStepNo) {
        AssetRef tempAssetRef = createTempAssetRef();

        ScheduleStep newStep = tempAssetRef.getAsset().struct().createScheduleStep();
        newStep.setTargetDateEnd(new Date());

        int newStepNo = -1;

        for ( ScheduleStep step : assetRef.getAsset().getAll(ScheduleStep.class) ) {
            newStepNo = Math.max(newStepNo, step.getStep());
        }
        newStepNo++;

        newStep.setStep(newStepNo);
        newStep.setSorting(schedule.getItemCount());

        // A negative number means no predecessor. With a predecessor whose sorting is 4, steps at
        // 5 or above shift up by one and the new step takes 5, directly after the predecessor.
        if ( predecessorStepNo >= 0 ) {
            ScheduleStep predecessor =
                ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(), predecessorStepNo);
            ScheduleUtil.addNextStepRel(predecessor, newStepNo);

            int sorting = predecessor.getSorting();

            // increase the sorting of all steps that are located after this predecessor
            increaseSorting(tempAssetRef.getAsset(), sorting + 1);

            // place the new step directly after the predecessor
            newStep.setSorting(sorting + 1);
        }

        // The new step is linked to the successor, the successor and everything after it shift up,
        // and the new step takes the successor's former position. When both neighbours are given,
        // this placement runs last and decides the final position.
        if ( successorStepNo >= 0 ) {
            ScheduleUtil.addNextStepRel(newStep, successorStepNo);
            ScheduleStep successor =
                ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(), successorStepNo);

            int sorting = successor.getSorting();

            // increase the sorting of this successor and all steps located after it
            increaseSorting(tempAssetRef.getAsset(), sorting);

            newStep.setSorting(sorting);
        }

        this.tempAssetRef = tempAssetRef;

        return newStep;
    }

    /**
     * Opens a one-slot gap. With a minSorting of 3, sortings 3 and 4 become 4 and 5, while 2
     * stays.
     */
    private void increaseSorting(Asset asset, int minSorting) {
        for ( ScheduleStep step : asset.getAll(ScheduleStep.class) ) {
            if ( step.getSorting() >= minSorting ) {
                step.setSorting(step.getSorting() + 1);
            }
        }
    }

    /**
     * Applies the edited new step, calculates the schedules and
     * checks for cycles and missing deadline/actual dates.
     *
     * @return true if the new step was applied without error
     */
    public boolean continueNewScheduleStep(boolean editAssetOk, AXml newStepXml,CallBack<Schedule.ScheduleException> errorHandler) {
        // A missing step attribute gives -1, which returns false with nothing changed and
        // tempAssetRef still set.
        int stepNo = newStepXml.getAttrInt("step", -1);

        if (stepNo == -1) {
            return false;
        }

        // Replaces the pending step's stored xml with the edited xml, reinitialises the step from
        // it and marks it transactional. If the check then fails, tempAssetRef stays set.
        if ( editAssetOk ) {
            ScheduleStep step =
                ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(), stepNo);

            AXml oldSteXml = step.xml();
            oldSteXml.replace(newStepXml);
            step.init(newStepXml);
            step.setTransactional(true);

            return calcCheckSetAssetRef(tempAssetRef, true, errorHandler);
        }

        // On cancel, the step is removed from the pending copy and the copy is dropped; the
        // committed asset never contained it.
        ScheduleStep step =
            ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(), stepNo);

        ScheduleUtil.removeRec(step);
        tempAssetRef = null;

        return false;
    }

    /**
     * Calculates the schedules and
     * checks for cycles and missing deadline/actual dates.
     *
     * @return true if the new step was applied without error
     */
    public boolean continueNewScheduleStep(boolean editAssetOk, CallBack<Schedule.ScheduleException> errorHandler) {
        // Commits the pending copy through the check when editing succeeded; otherwise it discards
        // the copy.
        if ( editAssetOk ) {
            return calcCheckSetAssetRef(tempAssetRef, true, errorHandler);
        }
        tempAssetRef = null;
        return false;
    }


    /**
     * Calculates the schedules and
     * checks for cycles and missing deadline/actual dates.
     * The asset ref is only set if no error occurred.
     *
     * @return true if no error occurred
     */
    public boolean calcCheckSetAssetRef(AssetRef tempAssetRef, boolean change, CallBack<Schedule.ScheduleException> errorHandler) {
        // isConsistent is set true only here. On failure it keeps its previous value, and the
        // handler has already received the exception.
        boolean consistent = calcAndCheckTempAssetRef(tempAssetRef, errorHandler);
        if ( consistent ) {
            isConsistent = true;
            setAssetRefUndoable(tempAssetRef, change);
        }

        return consistent;
    }

    /**
     * Calculates the schedules and
     * checks for cycles and missing deadline/actual dates.
     * The asset ref is set in any case.
     */
    public void calcSetAssetRef(AssetRef tempAssetRef, boolean change, CallBack<Schedule.ScheduleException> warningHandler) {
        // Commits even when the check fails, with isConsistent recording the result.
        isConsistent = calcAndCheckTempAssetRef(tempAssetRef, warningHandler);
        setAssetRefUndoable(tempAssetRef, change);
    }

    /**
     * Uses the isDayModePref field. Only a ScheduleException is passed to the handler; any other
     * exception propagates to the caller.
     */
    private boolean calcAndCheckTempAssetRef(AssetRef tempAssetRef, CallBack<Schedule.ScheduleException> errorHandler) {
        try {
            Schedule.calcAndCheckAssetRef(tempAssetRef, appSession, isDayModePref);
            return true;
        }
        catch ( Schedule.ScheduleException e ) {
            errorHandler.call(e);
            return false;
        }
    }

    public boolean isConsistent() {
        return isConsistent;
    }

    /**
     * With change set, the commit is wrapped in an EditOperationImpl handed to the undo buffer;
     * its invoke performs setAssetRef. Without change, the asset is replaced with no undo entry.
     */
    public void setAssetRefUndoable(AssetRef tempAssetRef, boolean change) {
        if ( change ) {
            undoRedoBuffer.invokeEditOperation(new EditOperationImpl(tempAssetRef));
        }
        else {
            setAssetRef(tempAssetRef);
        }
    }

    /**
     * assetRef must be assigned before updateSchedule, because the rebuild reads the field.
     */
    private void setAssetRef(AssetRef tempAssetRef) {
        this.assetRef = tempAssetRef;
        DataObjectUtil.createDataObjectsRec((DataObject)this.assetRef.getAsset(), true);
        updateSchedule();
    }

    /**
     * Edits go to this copy, so a failed check or an exception leaves the committed asset
     * untouched.
     */
    private AssetRef createTempAssetRef() {
        return assetRef.createTempAssetRef();
    }

    public boolean isSortOrderAscending() {
        return isSortOrderAscending;
    }

    /**
     * Does not rebuild the view; the new order applies at the next rebuild.
     */
    public void setSortOrderAscending(boolean isSortOrderAscending) {
        this.isSortOrderAscending = isSortOrderAscending;
    }

    public boolean isNewAsset() {
        return isNewAsset;
    }

    public void setNewAsset(boolean isNewAsset) {
        this.isNewAsset = isNewAsset;
    }

    public boolean isChanged() {
        return undoRedoBuffer.isChanged();
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setConsistent(boolean isConsistent) {
        this.isConsistent = isConsistent;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public AssetRef getAssetRef() {
        return assetRef;
    }

    /**
     * Affects later calculation checks and rebuilds, but not the current schedule.
     */
    public void setDayModePref(boolean isDayModePref) {
        this.isDayModePref = isDayModePref;
    }

    public AssetRef getRegisteredAssetRef() {
        return registeredAssetRef;
    }

    /**
     * Rebuilds the view at once with the new filter.
     */
    public void setFilterScheduleStepTypes(Set<String> filterScheduleStepTypes) {
        this.filterScheduleStepTypes = filterScheduleStepTypes;
        updateSchedule();
    }

    public ListSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public UndoRedoBuffer getUndoRedoBuffer() {
        return undoRedoBuffer;
    }




    /**
     * Never coalesces with other operations. The selection is stored as step numbers rather than
     * row indices, because rows move when the schedule is rebuilt.
     */
    private class EditOperationImpl implements EditOperation {

        private final AssetRef newAssetRef;
        private AssetRef prevAssetRef;
        private int[] selectedStepNos;

        public EditOperationImpl(AssetRef newAssetRef) {
            this.newAssetRef = newAssetRef;
        }

        @Override
        public boolean coalesceIfPossible(EditOperation editOperation) {
            return false;
        }

        @Override
        public void invoke() {
            // Captured before setAssetRef, while the schedule still shows the previous asset's
            // rows.
            prevAssetRef = ScheduleModel.this.assetRef;
            selectedStepNos = getSelectedStepNos();
            setAssetRef(newAssetRef);
            updateSelection(selectedStepNos);
        }

        @Override
        public boolean isUndoable() {
            return true;
        }

        @Override
        public void undo() {
            setAssetRef(prevAssetRef);
            // Reselects the step numbers saved by invoke; any that no longer have a row are
            // skipped by updateSelection.
            updateSelection(selectedStepNos);
        }
    }

    /**
     * Maps each selected row to its step number through the current schedule.
     */
    public int[] getSelectedStepNos() {
        int[] selectedIndices = getSelectedIndices();
        int[] result = new int[selectedIndices.length];

        for ( int i = 0; i < selectedIndices.length; i++ ) {
            result[i] = schedule.get(selectedIndices[i]).getScheduleStep().getStep().getStep();
        }

        return result;
    }

    /**
     * Returns the selected row indices in ascending order, or an empty array when there is no
     * selection model or no selection.
     */
    public int[] getSelectedIndices() {
        if ( selectionModel == null ) {
            return new int[0];
        }

        int minIndex = selectionModel.getMinSelectionIndex();
        int maxIndex = selectionModel.getMaxSelectionIndex();
        if ( minIndex < 0 || maxIndex < 0 ) {
            return new int[0];
        }

        // The span from min to max bounds the number of selected rows. A selection of rows 2 and 5
        // gives a buffer of length 4, n of 2 and a result of {2, 5}.
        int[] tmp = new int[maxIndex - minIndex + 1];
        int n = 0;
        for ( int i = 0; i < schedule.getItemCount(); i++ ) {
            if ( selectionModel.isSelectedIndex(i) ) {
                tmp[n++] = i;
            }
        }


        int[] result = new int[n];
        System.arraycopy(tmp, 0, result, 0, n);
        return result;
    }

    /**
     * Clears the selection, then selects the first row whose step number matches each given
     * number; numbers without a row are skipped.
     */
    public void updateSelection(int[] selectedStepNos) {
        if ( selectionModel == null ) {
            return;
        }

        selectionModel.clearSelection();

        for ( int selectedStepNo : selectedStepNos ) {
            for ( int i = 0; i < schedule.getItemCount(); i++ ) {
                if ( schedule.get(i).getScheduleStep().getStep().getStep() == selectedStepNo ) {
                    selectionModel.addSelectionInterval(i, i);
                    break;
                }
            }
        }
    }
}
