package com.evtator.client.support.schedule;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.ScheduleUtil;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ScheduleStep;
import com.evtator.model.corpus.impl.ScheduleWfMap;
import com.evtator.model.corpus.impl.Workflow;
import com.evtator.model.corpus.impl.WorkflowStep;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ListSelectionModel;

/**
 * Calendarise, deliver data structure for calendar view class.
 */
public class Schedule implements CalendarViewItemContainer {

    private final Asset scheduleAsset;
    private final ListSelectionModel selectionModel;
    private final boolean isSortOrderAscending;
    private final Set<String> filterScheduleStepTypes;
    private final boolean isDayModePref;
    private final ApplicationSession appSession;

    private ScheduleStepCalendarViewItem[] viewItems;   // The application objects which should be visualized.
    private CalendarView view;                          // The view the presentation is related to.
    private FilteredCachedTables filteredCachedTables;

    /**
     * Constructor.
     *
     * @param scheduleAsset The schedule asset all information is generated from.
     * @param selectionModel The selection model, may be null
     * @param isSortOrderAscending True, if the Gantt list is sorted ascending
     * @param filterScheduleStepTypes A set of schedule step types to filter, null for no filtering
     * @param isDayModePref the day mode preference
     * @param appSession ApplicationSession
     * @param filteredCachedTables the cached tables
     */
    public Schedule(Asset scheduleAsset, ListSelectionModel selectionModel, boolean isSortOrderAscending,
            Set<String> filterScheduleStepTypes, boolean isDayModePref, ApplicationSession appSession,
            FilteredCachedTables filteredCachedTables) {
        this.scheduleAsset = scheduleAsset;
        this.selectionModel = selectionModel;
        this.isSortOrderAscending = isSortOrderAscending;
        this.filterScheduleStepTypes = filterScheduleStepTypes;
        this.isDayModePref = isDayModePref;
        this.appSession = appSession;
        this.filteredCachedTables = filteredCachedTables;
        // Every field must be assigned before this call, because setup() reads the filter, sort
        // order, day mode, session and cached tables.
        setup();
    }

    /**
     * Sets up the view item container, objects are contained, sorted by ordinal criterion.
     */
    public void setup() {
        // Prepare the asset's schedule steps to be calendarised and stored in an array.

        List<ScheduleStepCalendarViewItem> viewItemList = new ArrayList<>();

        for (ScheduleStep scheduleStep : scheduleAsset.getAll(ScheduleStep.class)) {
            Step step = new Step(scheduleStep, isDayModePref, appSession, filteredCachedTables);
            if (filterScheduleStepTypes == null) {
                viewItemList.add(new ScheduleStepCalendarViewItem(step, filteredCachedTables));
            } else {
                String type = scheduleStep.getType();
                if (type == null) {
                    // A step without a type is filtered as the empty string, so putting "" into
                    // the filter set keeps untyped steps visible.
                    type = "";
                }
                if (filterScheduleStepTypes.contains(type)) {
                    viewItemList.add(new ScheduleStepCalendarViewItem(step, filteredCachedTables));
                }
            }
        }
        // Store the calendar view items in an array
        viewItems = new ScheduleStepCalendarViewItem[viewItemList.size()];
        // The array passed in already has the exact size, so toArray fills it and returns it
        // rather than allocating a new one.
        viewItems = viewItemList.toArray(viewItems);

        // Sort array view items by sorting criterion
        Arrays.sort(viewItems, new ScheduleComparator(isSortOrderAscending));

        // Find steps that have a predecessor associated via step relations
        for (int i = 0; i < viewItems.length; i++) {
            // Predecessors are resolved after sorting, so they refer to the items in their final
            // order. Each item is compared with every item, including itself, so the cost grows
            // with the square of the step count.
            List<ScheduleStepCalendarViewItem> predecessorList = new ArrayList<>();
            ScheduleStep step = viewItems[i].getScheduleStep().getStep();
            Asset asset = step.getParentAssetDTOEx();
            for (int j = 0; j < viewItems.length; j++) {
                ScheduleStep otherStep = viewItems[j].getScheduleStep().getStep();
                // Item j counts as a predecessor of item i when the parent asset of i's step holds
                // a step relation from j's step to i's step. The lookup uses i's parent asset for
                // both steps.
                if (ScheduleUtil.getStepRel(asset, otherStep.getStep(), step.getStep()) != null) {
                    predecessorList.add(viewItems[j]);
                }
            }
            // Every item gets an array, possibly empty, so painting never sees a missing
            // predecessor list for items built here.
            ScheduleStepCalendarViewItem[] predecessors = new ScheduleStepCalendarViewItem[predecessorList.size()];
            predecessors = predecessorList.toArray(predecessors);
            viewItems[i].setPredecessors(predecessors);
        }
    }

    /**
     * @see CalendarViewItemContainer#setView(CalendarView)
     */
    @Override
	public void setView(CalendarView view) {
        // The view is also passed on to every current item.
        this.view = view;
        for (int i = 0; i < viewItems.length; i++) {
            viewItems[i].setView(view);
        }
    }

    /**
     * @return total count view items
     * @see CalendarViewItemContainer#getItemCount()
     */
    @Override
	public int getItemCount() {
        // viewItems is built in the constructor, so this count is never read before it exists.
        return viewItems.length;
    }

    /**
     * @param index view items array index
     * @return CalendarViewItem
     * @see CalendarViewItemContainer#get(int)
     */
    @Override
	public ScheduleStepCalendarViewItem get(int index) {
        return viewItems[index];
    }

    /**
     * @see CalendarViewItemContainer#isSelected(int)
     */
    @Override
	public boolean isSelected(int index) {
        // Without a selection model, nothing is ever selected and setSelected does nothing.
        if (selectionModel == null) {
            return false;
        }
        return selectionModel.isSelectedIndex(index);
    }

    /**
     * @see CalendarViewItemContainer#setSelected(int, boolean)
     */
    @Override
	public void setSelected(int index, boolean isSelected) {
        if (selectionModel == null) {
            return;
        }
        // Selection is single: any existing selection is cleared first, and deselecting leaves
        // nothing selected.
        selectionModel.clearSelection();
        if (isSelected) {
            selectionModel.setSelectionInterval(index, index);
        }
    }

    /**
     * Draws a line between two different schedule step objects, respectively targets
     * and deadlines.
     *
     * @param g The graphics context the dependency is painted on.
     */
    @Override
	public void paintViewItemDependencies(Graphics g) {
        for (int i = 0; i < viewItems.length; i++) {
            ScheduleStepCalendarViewItem item = viewItems[i];
            ScheduleStepCalendarViewItem[] predecessors = item.getPredecessors();
            if (predecessors != null) { // Predecessors exists
                for (int j = 0; j < predecessors.length; j++) {
                    paintDependencies(g, predecessors[j], item);
                }
            }
        }
    }

    /**
     * Always returns null.
     */
    @Override
	public String getAuxInfoText(CalendarViewItem viewItem) {
        // No auxiliary text is provided for any item.
        return null;
    }

    /**
     * Paints the dependencies between two Gantt ScheduleSteps.
     *
     * @param g The graphic context
     * @param fromCalendarItem source for a dependency visualization
     * @param toCalendarItem destination for a dependency visualization
     */
    private void paintDependencies(Graphics g, ScheduleStepCalendarViewItem fromCalendarItem, ScheduleStepCalendarViewItem toCalendarItem) {
        // The clip test covers a strip of full width between the top of the higher item and the
        // bottom of the lower one. For example, items at y=20 (height 10) and y=60 (height 10)
        // give a strip from y=20 with height 50. Short.MAX_VALUE serves as a width wide enough for
        // any x position.
        int boundsX = 0;
        int boundsY = Math.min(fromCalendarItem.getY(), toCalendarItem.getY());
        int boundsW = Short.MAX_VALUE;
        int boundsH = Math.max(fromCalendarItem.getY() + fromCalendarItem.getHeight(), toCalendarItem.getY() + toCalendarItem.getHeight()) - boundsY;
        if (!g.hitClip(boundsX, boundsY, boundsW, boundsH)) {
            return;
        }

        // view is only set by setView, so setView must be called before painting dependencies.
        if (view.getShowTargetDate()) {  // paint target dependency
            ScheduleStepItem fromTargetScheduleStepItem = fromCalendarItem.getTargetScheduleStepItem();
            ScheduleStepItem toTargetScheduleStepItem = toCalendarItem.getTargetScheduleStepItem();
            paintDependency(g, fromTargetScheduleStepItem, toTargetScheduleStepItem);
        }
        if (view.getShowDeadlineDate()) { // paint deadline dependency
            ScheduleStepItem fromDeadlineScheduleStepItem = fromCalendarItem.getDeadlineScheduleStepItem();
            ScheduleStepItem toDeadlineScheduleStepItem = toCalendarItem.getDeadlineScheduleStepItem();
            paintDependency(g, fromDeadlineScheduleStepItem, toDeadlineScheduleStepItem);
        }
    }

    /**
     * Draws a connection polygon between two ScheduleStepItems.
     *
     * @param g The graphics context the dependency is painted on.
     * @param from The source ScheduleStepItem.
     * @param to The destination ScheduleStepItem.
     */
    private void paintDependency(Graphics g, ScheduleStepItem from, ScheduleStepItem to) {
        if (from == null || !from.isVisible() || to == null || !to.isVisible()) {
            return;
        }

        // The line starts half a gap right of the source's right edge and ends half a gap left of
        // the target's left edge. For example, x=10, width=50 and a gap of 8 give x1=64.
        float x1 = from.x + from.width + view.getGap() / 2; // Extra gap
        float y1 = from.y + from.height / 2.0f;
        float x2 = to.x - view.getGap() / 2;                // ...ditto here.
        float y2 = to.y + to.height / 2.0f;
        // This is the distance from the target's vertical centre to the middle of the gap above or
        // below it. A detour drawn at this height runs between rows instead of through the target.
        float toYGap = to.height / 2.0f + view.getGap() / 2;

        // Draw the dependency lines
        g.setColor(Colors.getForeground());
        // These short stubs join the item edges to the route's endpoints. The first runs from the
        // source's right edge to x1, the second from x2 to the target's left edge.
        PrintUtil.drawLine(g, x1 - view.getGap() / 2, y1, x1, y1);
        PrintUtil.drawLine(g, x2, y2, to.x, y2);
        drawConnection(g, x1, y1, x2, y2, toYGap);
    }

    /**
     * Draws a connection manhattan route line.
     *
     * @param g The graphics context the dependency is painted on.
     * @param fromX X1 of a source position for a manhattan route line.
     * @param fromY Y1 of a source position for a manhattan route line.
     * @param toX X2 of a target position for a manhattan route line.
     * @param toY Y2 of a target position for a manhattan route line.
     * @param toYGap Extra vertical gap used when routing around the target
     */
    private void drawConnection(Graphics g, float fromX, float fromY, float toX, float toY, float toYGap) {
        // When the target starts to the right of the source, an L shape of two segments is enough.
        // Otherwise the route drops or rises to midY, runs back left, and then meets the target.
        if (toX > fromX) {
            PrintUtil.drawLine(g, fromX, fromY, toX, fromY);  // Line one of connection
            PrintUtil.drawLine(g, toX, fromY, toX, toY);      // Line two of connection
        } else {
            float midY;
            // If the source is above the target, the detour runs above the target; otherwise it
            // runs below it. For example, toY=100 and toYGap=9 give midY=91 when the source is
            // higher.
            if (fromY < toY) {
                midY = toY - toYGap;
            } else {
                midY = toY + toYGap;
            }
            PrintUtil.drawLine(g, fromX, fromY, fromX, midY); // Line one of connection
            PrintUtil.drawLine(g, fromX, midY, toX, midY);    // Line two of connection
            PrintUtil.drawLine(g, toX, midY, toX, toY);       // Line three of connection
        }
    }

    /**
     * Compares two ScheduleSteps by their Sorting value.
     */
    private class ScheduleComparator implements Comparator<ScheduleStepCalendarViewItem> {
        boolean isAscending;

        public ScheduleComparator(boolean isAscending) {
            this.isAscending = isAscending;
        }

        @Override
        public int compare(ScheduleStepCalendarViewItem o1, ScheduleStepCalendarViewItem o2) {
            // Items with equal sorting values compare as 0. Arrays.sort on objects is stable, so
            // such items keep their order from getAll.
            int sorting1 = o1.getScheduleStep().getStep().getSorting();
            int sorting2 = o2.getScheduleStep().getStep().getSorting();
            int sgn = 0;
            if (sorting1 < sorting2) {
                sgn = -1;
            } else if (sorting1 > sorting2) {
                sgn = 1;
            }
            // Descending order is the negated sign. Since sgn is only -1, 0 or 1, negating it
            // cannot overflow.
            if (isAscending) {
                return sgn;
            } else {
                return -sgn;
            }
        }
    }

    /**
     * Recalculates the dates of an assetref and checks it on formal errors
     *
     * @param tempAssetRef AssetRef of the schedule asset to be checked, might contain data currently in edit
     * @param appSession ApplicationSession for localization
     * @param isDayModePref the day mode preference
     * @throws ScheduleException if the test of the new assetref fails
     */
    public static void calcAndCheckAssetRef(AssetRef tempAssetRef, final ApplicationSession appSession, boolean isDayModePref) throws ScheduleException {
        // correct end dates
        correctEndDates(tempAssetRef, appSession, isDayModePref);
        // calc and check the step graph
        calcAndCheckGraph(tempAssetRef, appSession, isDayModePref);
        // check if a workflow step is mapped more than once
        checkWorkflowMappings(tempAssetRef, appSession);
        // normalize sorting
        normalizeSorting(tempAssetRef);
    }

    /**
     * Corrects the end dates of the steps of a schedule asset
     * @param tempAssetRef the temporary assetRef using in schedule editor
     * @param appSession the ApplicationSession
     * @param isDayMode the day mode preference
     */
    private static void correctEndDates(AssetRef tempAssetRef, final ApplicationSession appSession, boolean isDayMode) {
        Asset asset = tempAssetRef.getAsset();
        // check all schedule steps
        for (ScheduleStep scheduleStep : asset.getAll(ScheduleStep.class)) {
            ScheduleUtil.correctEndDates(scheduleStep, isDayMode);
        }
    }

    /**
     * Calculate and checks the ScheduleStepGraph
     *
     * @param tempAssetRef AssetRef of the schedule asset to be checked, might contain data currently in edit
     * @param appSession ApplicationSession for localization
     * @param isDayModePref the day mode preference
     * @throws ScheduleException if the test of the new assetref fails
     */
    private static void calcAndCheckGraph(AssetRef tempAssetRef, final ApplicationSession appSession, boolean isDayModePref) throws ScheduleException {
        // calculate ScheduleStepGraph
        ScheduleStepGraph scheduleStepGraph = new ScheduleStepGraph(appSession, tempAssetRef.getAsset(), isDayModePref);
        // calculate() must run before isSortable() is asked. The graph is built from the asset as
        // currently edited.
        scheduleStepGraph.calculate();

        // A graph that cannot be sorted aborts the check with a localized message, so
        // normalizeSorting is not reached.
        if (!scheduleStepGraph.isSortable()) { // check if the graph is sortable
            throw new ScheduleException(appSession.getLocalizedString("schedule-error-graph-inconsistent"));
        }
    }

    /**
     * Check the steps of a schedule asset for mappings to workflow steps which have already been used in another mapping.
     * The same workflow step must not be mapped more than once.
     *
     * @param tempAssetRef the temporary assetRef using in schedule editor
     * @param appSession the ApplicationSession
     * @throws ScheduleException if the test of the new assetref fails
     */
    private static void checkWorkflowMappings(AssetRef tempAssetRef, final ApplicationSession appSession) throws ScheduleException {
        Asset asset = tempAssetRef.getAsset();
        Set<String> workflowStepSet = new HashSet<>();

        for (ScheduleStep step : asset.getAll(ScheduleStep.class)) {
            // Empty workflow maps are removed before counting, so they are never reported as
            // duplicates.
            ScheduleUtil.removeEmptyWorkflowMaps(step);
            for (ScheduleWfMap workflowMap : step.getAll(ScheduleWfMap.class)) {
                // Deleted maps are skipped, so a mapping can be moved by deleting the old map and
                // adding a new one.
                if (workflowMap.isDeleted()) {
                    continue;
                }
                int workflowID = workflowMap.getWfId();
                int workflowStepID = workflowMap.getWfStep();
                // The key joins workflow ID and step ID. For example, workflow 3 step 12 gives
                // "3_12". Because the set spans all schedule steps, a duplicate is found whether
                // it sits in the same step or in another one.
                String key = workflowID + "_" + workflowStepID; //$NON-NLS-1$
                // Checking stops at the first duplicate found. When the cached tables have no
                // entry, the names fall back to the raw IDs.
                if (workflowStepSet.contains(key)) {
                    // we already saw this workflow step, exception and stop calculation, exceptionString is workflowStepName _and_ workflowName
                    Workflow workflow = appSession.getCachedTables().getEntry(Workflow.newPk(workflowID));
                    String workflowString = null;
                    if (workflow == null) {
                        workflowString = "WorkflowID=" + workflowID; //$NON-NLS-1$
                    } else {
                        workflowString = workflow.getName();
                    }

                    WorkflowStep workflowStep = appSession.getCachedTables().getEntry(WorkflowStep.newPk(workflowID, workflowStepID));
                    String workflowStepString = null;
                    if (workflowStep == null) {
                        workflowStepString = "WorkflowStepID=" + workflowStepID; //$NON-NLS-1$
                    } else {
                        workflowStepString = workflowStep.getName();
                    }
                    throw new ScheduleException(
                            appSession.getLocalizedString("schedule-error-double-workflow-map", workflowStepString, workflowString)); //$NON-NLS-1$
                }
                workflowStepSet.add(key);
            }
        }
    }

    /**
     * Correct the sorting of the given schedule asset, in order to remove gaps, duplicates, etc.
     *
     * @param assetRef the temporary assetRef using in schedule editor
     */
    private static void normalizeSorting(AssetRef assetRef) {
        Asset asset = assetRef.getAsset();
        List<ScheduleStep> steps = asset.getAll(ScheduleStep.class).toListOrderBy(new Comparator<ScheduleStep>() {
            @Override
            public int compare(ScheduleStep o1, ScheduleStep o2) {
                return o1.getSorting() - o2.getSorting();
            }
        });
        // Steps are renumbered consecutively from 0 in their current sorting order. For example,
        // values 5, 5, 9 become 0, 1, 2. Which of two tied steps comes first depends on
        // toListOrderBy.
        int i = 0;
        for (ScheduleStep step : steps) {
            step.setSorting(i++);
        }
    }

    /**
     * ScheduleException occurs when schedule checking is not successful
     */
    public static class ScheduleException extends Exception {
        /**
         * Constructor
         * @param localizedMessage the exception string for the user
         */
        public ScheduleException(String localizedMessage) {
            // The message is already localized and is meant to be shown to the user as it is.
            super(localizedMessage);
        }
    }
}
