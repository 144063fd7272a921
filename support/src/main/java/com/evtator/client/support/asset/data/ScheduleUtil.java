package com.evtator.client.support.asset.data;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ScheduleStep;
import com.evtator.model.corpus.impl.ScheduleStepRel;
import com.evtator.model.corpus.impl.ScheduleWfMap;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.XsDateTime;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public class ScheduleUtil {

    /**
     * Returns step rel. from step 'from' to step 'to' if is exists. 
     * 
     * @param asset
     * @param from
     * @param to
     * @return
     */
    public static ScheduleStepRel getStepRel(Asset asset, final int from, final int to) {
        for (ScheduleStepRel rel : asset.getAll(ScheduleStepRel.class)) {
            if (rel.getPrevStep() == from && rel.getNextStep() == to) {
                return rel;
            }
        }
        return null;
    }

    public static DataObjectIterable<ScheduleStepRel> getNextStepRels(final ScheduleStep step) {
        Asset asset = step.getParentAssetDTOEx();
        final DataObjectIterable<ScheduleStepRel> relIter = asset.getAll(ScheduleStepRel.class).addFilter(new DataObjectIterable.Filter<ScheduleStepRel>() {
            @Override
            public boolean filter(ScheduleStepRel o) {
                return o.getPrevStep() == step.getStep();
            }
        });
        return relIter;
    }

    /**
     * Returns the next steps of the given step.
     * 
     * @param step
     * @return
     */
    public static DataObjectIterable<ScheduleStep> getNextSteps(final ScheduleStep step) {
        Asset asset = step.getParentAssetDTOEx();
        final DataObjectIterable<ScheduleStepRel> relIter = asset.getAll(ScheduleStepRel.class).addFilter(new DataObjectIterable.Filter<ScheduleStepRel>() {
            @Override
            public boolean filter(ScheduleStepRel o) {
                return o.getPrevStep() == step.getStep();
            }
        });
        // collect the next step numbers
        final Set<Integer> nextSteps = new HashSet<>();
        for (ScheduleStepRel rel : relIter) {
            nextSteps.add(rel.getNextStep());
        }

        final DataObjectIterable<ScheduleStep> stepIter = asset.getAll(ScheduleStep.class).addFilter(new DataObjectIterable.Filter<ScheduleStep>() {
            @Override
            public boolean filter(ScheduleStep o) {
                return nextSteps.contains(o.getStep());
            }
        });
        return stepIter;
    }

    /**
     * Adds a step rel from a previous step to the next step number.
     * 
     * Does nothing if the rel already exists.
     * 
     * @param prevStep
     * @param nextStepNo
     */
    public static void addNextStepRel(ScheduleStep prevStep, int nextStepNo) {
        Asset asset = prevStep.getParentAssetDTOEx();
        // Rels are unique per pair of step numbers, so a second add of the same pair is ignored.
        if (getStepRel(asset, prevStep.getStep(), nextStepNo) != null) {
            return;
        }
        ScheduleStepRel rel = new ScheduleStepRel();
        // The rel is made persistent before its fields are set and before it is attached to the
        // asset.
        asset.getPersistenceManagerEx().makePersistent(rel);
        rel.setPrevStep(prevStep.getStep());
        rel.setNextStep(nextStepNo);
        asset.addChild(rel);
    }

    public static void removeNextStepRel(final ScheduleStep step, final int nextStepNo) {
        Asset asset = step.getParentAssetDTOEx();

        ScheduleStepRel nextStepRel = getStepRel(asset, step.getStep(), nextStepNo);
        if (nextStepRel != null) {
            // The calculated dates are read before the rel is deleted, so they can be restored as
            // static dates once this step has no next step left.
            Date calcTargetEndDate = step.getTargetDateCalcEnd();
            Date calcDeadlineEndDate = step.getDeadlineDateCalcEnd();
            nextStepRel.delete();
            // Only a step with no remaining next steps keeps a static end date. When the last rel
            // goes, the calculated values become the step's own dates.
            if (!getNextStepRels(step).exists()) {
                // after last rel removed restore calculated dates as step dates
                step.setTargetDateEnd(calcTargetEndDate);
                step.setDeadlineDateEnd(calcDeadlineEndDate);
            }
        }
    }

    public static void removeAllNextStepRels(ScheduleStep step) {
        // The calculated values are saved before deleting, since a step with no next steps must
        // carry its end dates itself.
        Date calcTargetEndDate = step.getTargetDateCalcEnd();
        Date calcDeadlineEndDate = step.getDeadlineDateCalcEnd();
        for (ScheduleStepRel rel : getNextStepRels(step)) {
            rel.delete();
        }

        step.setTargetDateEnd(calcTargetEndDate);
        step.setDeadlineDateEnd(calcDeadlineEndDate);
    }

    /**
     * Removes the given step and all step rels to and from it.
     * 
     * @param step
     */
    public static void removeRec(final ScheduleStep step) {
        Asset asset = step.getParentAssetDTOEx();
        final DataObjectIterable<ScheduleStepRel> relIter = asset.getAll(ScheduleStepRel.class).addFilter(new DataObjectIterable.Filter<ScheduleStepRel>() {
            @Override
            public boolean filter(ScheduleStepRel o) {
                // This matches rels in both directions, so no rel is left pointing at the removed
                // step number.
                return o.getPrevStep() == step.getStep() || o.getNextStep() == step.getStep();
            }
        });
        for (ScheduleStepRel rel : relIter) {
            rel.delete();
        }
        // The step is deleted only after its rels, so no deleted step is ever referenced by a live
        // rel.
        step.delete();
    }

    public static void removeAllWorkflowMaps(ScheduleStep step) {
        for (ScheduleWfMap wfMap : step.getAll(ScheduleWfMap.class)) {
            wfMap.delete();
        }
    }

    /**
     * Clear calculated schedule step dates and durations (for all steps).
     */
    public static void clearCalculatedScheduleStepDates(final Asset asset) {
        for (ScheduleStep step : asset.getAll(ScheduleStep.class)) {
            clearCalculatedDates(step);
        }
    }

    /**
     * Clears all calculated values for the given step (dates and durations).
     * @param step
     */
    public static void clearCalculatedDates(final ScheduleStep step) {
        // Deleted steps are left untouched.
        if (step.isDeleted()) {
            return;
        }
        // clear calculated durations and dates
        step.setDeadlineDurationDayCalc(-1);
        step.setDeadlineDateCalcEnd(null);
        step.setDeadlineDateCalcStart(null);
        step.setTargetDurationDayCalc(-1);
        step.setTargetDateCalcEnd(null);
        step.setTargetDateCalcStart(null);
    }

    public static void correctEndDates(ScheduleStep step, boolean isDayMode) {
        // in day mode end dates before 2 o'clock are moved to the end of the previous day
        if (isDayMode) {
            step.setTargetDateEnd(adjustEndDate(step.getTargetDateEnd()));
            step.setDeadlineDateEnd(adjustEndDate(step.getDeadlineDateEnd()));
        }
    }

    /**
     * A null date is returned unchanged.
     */
    private static Date adjustEndDate(Date d) {
        if (d == null) {
            return d;
        }
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        // Seconds and milliseconds are cut off so that dates compare at minute precision.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // correct the end date automatically
        if (c.get(Calendar.HOUR_OF_DAY) < 2) {
            // day in past expected.
            c.add(Calendar.DAY_OF_YEAR, -1); // -1 day
            c.set(Calendar.HOUR_OF_DAY, 23); // last hour
            c.set(Calendar.MINUTE, 59); // last min
        } else if (c.get(Calendar.HOUR_OF_DAY) == 23) {
            // correct last min to 59
            c.set(Calendar.MINUTE, 59);
        }
        return c.getTime(); // corrected
    }

    public enum DateType {
        DEADLINE_DATE, TARGET_DATE, ACTUAL_DATE
    }

    public static void setDuration(ScheduleStep step, DateType dateType, AssetScheduleDuration duration) {
        // ACTUAL_DATE has no duration, so it is ignored here on purpose.
        switch (dateType) {
            case TARGET_DATE:
                setTargetDuration(step, duration);
                break;
            case DEADLINE_DATE:
                setDeadlineDuration(step, duration);
                break;
        }
    }

    public static Date getEndDate(ScheduleStep step, DateType dateType) {
        switch (dateType) {
            case TARGET_DATE:
                return step.getTargetDateEnd();
            case DEADLINE_DATE:
                return step.getDeadlineDateEnd();
            case ACTUAL_DATE:
                return step.getActualDateEnd();
        }
        return null;
    }

    public static void setEndDate(ScheduleStep step, DateType dateType, Date date) {
        switch (dateType) {
            case TARGET_DATE:
                step.setTargetDateEnd(date);
                break;
            case DEADLINE_DATE:
                step.setDeadlineDateEnd(date);
                break;
            case ACTUAL_DATE:
                step.setActualDateEnd(date);
                break;
        }
    }

    public static Color getAWTColor(ScheduleStep step) {
        int rgb = step.getColor();
        // The value -1 means no color is set, and the result is then null.
        return rgb != -1 ? new Color(rgb) : null;
    }

    /**
     * Apply some check and initialization steps on the model.
     * 
     * >> Check for negative target duration (set to 0)
     * >> Do a back propagation (consider dependencies in the schedule asset)
     */
    public static void check(
        final ScheduleStep step,
        final boolean isDayMode,
        final ApplicationSession appSession,
        final Set<Integer> checkedSet,
        final FilteredCachedTables filteredCachedTables) {
        // The check set is keyed by step number and filled before any other work, so a cycle of
        // step rels or a step reached through several paths is processed only once per call chain.
        // Callers must pass one shared set for a whole pass over the asset.
        if (checkedSet.contains(step.getStep())) {
            return;
        }
        checkedSet.add(step.getStep());
        if (step.isDeleted()) {
            return;
        }

        Date startDate = null;
        Date endDate = null;

        // check for negative duration   
        step.setTargetDurationYear(Math.max(0, step.getTargetDurationYear()));
        step.setTargetDurationMonth(Math.max(0, step.getTargetDurationMonth()));
        step.setTargetDurationDay(Math.max(0, step.getTargetDurationDay()));
        step.setTargetDurationHour(Math.max(0, step.getTargetDurationHour()));
        step.setTargetDurationMinute(Math.max(0, step.getTargetDurationMinute()));

        // back propagation
        boolean hasNextSteps = false;
        // Next steps are checked first so their durations are already non-negative and, for
        // milestones, zeroed before this step reads them through the worst end date calculation.
        for (ScheduleStep nextStep : getNextSteps(step)) {
            hasNextSteps = true;
            check(nextStep, isDayMode, appSession, checkedSet, filteredCachedTables);
        }
        // milestone always has duration 0
        if (step.isMilestone()) {
            step.setTargetDurationYear(0);
            step.setTargetDurationMonth(0);
            step.setTargetDurationDay(0);
            step.setTargetDurationHour(0);
            step.setTargetDurationMinute(0);
            step.setDeadlineDurationYear(0);
            step.setDeadlineDurationMonth(0);
            step.setDeadlineDurationDay(0);
            step.setDeadlineDurationHour(0);
            step.setDeadlineDurationMinute(0);
        }

        // if there are next-steps take their start date, or end date if no begin dates are defined 
        // for target date   
        //
        if (hasNextSteps) {
            // In a schedule path only the end-date of the last step can be defined as a static date (use case),
            // all other end dates should be overwritten with calculated values. Therefor the end date was only
            // be taken into account if there are no next steps. 
            endDate = step.getTargetDateEnd();
            if (endDate != null) {
                step.setTargetDateEnd(null);
            }
            endDate = getCalculatedWorstTargetEndDate(step, appSession, filteredCachedTables);
        } else {
            endDate = step.getTargetDateEnd();
        }
        if (endDate != null) {
            endDate = getCorrectScheduleDate(endDate, isDayMode, appSession, filteredCachedTables);
            startDate = (Date) endDate.clone();
            // The start date is the corrected end date minus the step's target duration. The end
            // date is cloned first so the stored end value and the start value never share one
            // Date instance.
            startDate = subtractDuration(step, startDate, appSession, DateType.TARGET_DATE, filteredCachedTables);
            step.setTargetDateCalcStart(startDate);
            step.setTargetDateCalcEnd(endDate);
        } else {
            step.setTargetDateCalcStart(null);
            step.setTargetDateCalcEnd(null);
        }
        // apply the duration based on the new calculated end/start dates 
        int calculatedDays = getTargetDuration(step, appSession).getCalculatedDays(step.getTargetDateCalcEnd(), filteredCachedTables);
        // the previous method can return -1
        if (calculatedDays >= 0) {
            step.setTargetDurationDayCalc(calculatedDays);
        }

        // if there are next-steps take their start date, or end date if no begin dates are defined 
        // for deadline date
        //
        if (hasNextSteps) {
            // In a schedule path only the end-date of the last step can be defined as a static date (use case),
            // all other end dates should be overwritten with calculated values. Therefor the end date was only
            // be taken into account if there are no next steps.
            endDate = step.getDeadlineDateEnd();
            if (endDate != null) {
                step.setDeadlineDateEnd(null);
            }
            endDate = getCalculatedWorstDeadlineEndDate(step, appSession, filteredCachedTables);
        } else {
            endDate = step.getDeadlineDateEnd();
        }
        if (endDate != null) {
            endDate = getCorrectScheduleDate(endDate, isDayMode, appSession, filteredCachedTables);
            startDate = (Date) endDate.clone();
            startDate = subtractDuration(step, startDate, appSession, DateType.DEADLINE_DATE, filteredCachedTables);
            step.setDeadlineDateCalcStart(startDate);
            step.setDeadlineDateCalcEnd(endDate);
        } else {
            step.setDeadlineDateCalcStart(null);
            step.setDeadlineDateCalcEnd(null);
        }

        // apply the duration based on the new calculated end/start dates 
        int calculatedDays1 = getDeadlineDuration(step, appSession).getCalculatedDays(step.getDeadlineDateCalcEnd(), filteredCachedTables);
        if (calculatedDays1 >= 0) {
            step.setDeadlineDurationDayCalc(calculatedDays1);
        }
    }

    public static void removeEmptyWorkflowMaps(ScheduleStep step) {
        if (step.isDeleted()) {
            return;
        }
        // remove map if empty
        for (ScheduleWfMap map : step.getAll(ScheduleWfMap.class)) {
            if (map.isDeleted()) {
                continue;
            }
            // A map with a negative workflow id or a negative workflow step counts as empty.
            if (map.getWfId() < 0 || map.getWfStep() < 0) {
                map.delete();
            }
        }
    }

    public static Date subtractDuration(
        ScheduleStep step,
        Date date,
        ApplicationSession appSession,
        DateType dateType,
        FilteredCachedTables filteredCachedTables) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        AssetScheduleDuration duration = new AssetScheduleDuration(appSession, step, dateType);
        duration.subtractFromDate(cal, filteredCachedTables);
        return cal.getTime();
    }

    /**
     * Returns the worst case target end date for the given step (may be null).
     * 
     * If the step does not have next steps, the resulting date is the static end date of the step.
     * 
     * @param step
     * @return The calulcated date, or null.
     */
    private static Date getCalculatedWorstTargetEndDate(
        ScheduleStep step,
        ApplicationSession appSession,
        FilteredCachedTables filteredCachedTables) {
        // Recursion has no visited guard. A cycle in the step rels would recurse without end, so
        // rels must stay acyclic; hasNextRelToTransitive can test this before a rel is added.
        Date result = null;
        DataObjectIterable<ScheduleStep> nextSteps = getNextSteps(step);
        if (!nextSteps.exists()) {
            // This is a leaf step, so its static end date is the anchor for all back propagation.
            Date worstDate = step.getTargetDateEnd();
            if (worstDate != null) {
                result = (Date) worstDate.clone();
            }
        } else {
            // back propagation takes the earliest start date of the next steps (worst case)
            for (ScheduleStep nextStep : nextSteps) {
                Date worstDate = getCalculatedWorstTargetEndDate(nextStep, appSession, filteredCachedTables);
                if (worstDate != null) {
                    worstDate = subtractDuration(nextStep, worstDate, appSession, DateType.TARGET_DATE, filteredCachedTables);
                    if (result == null || worstDate.before(result)) {
                        result = (Date) worstDate.clone();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the worst case deadline end date for the given step (may be null).
     * 
     * If the step does not have next steps, the resulting date is the static end date of the step.
     * 
     * @param step
     * @return The calulcated date, or null.
     */
    private static Date getCalculatedWorstDeadlineEndDate(
        ScheduleStep step,
        ApplicationSession appSession,
        FilteredCachedTables filteredCachedTables) {
        Date result = null;
        DataObjectIterable<ScheduleStep> nextSteps = getNextSteps(step);
        if (!nextSteps.exists()) {
            // This is a leaf step, so its static deadline end date is the anchor for deadline back
            // propagation.
            Date worstDate = step.getDeadlineDateEnd();
            if (worstDate != null) {
                result = (Date) worstDate.clone();
            }
        } else {
            // back propagation takes the earliest start date of the next steps (worst case)
            for (ScheduleStep nextStep : getNextSteps(step)) {
                Date worstDate = getCalculatedWorstDeadlineEndDate(nextStep, appSession, filteredCachedTables);
                if (worstDate != null) {
                    worstDate = subtractDuration(nextStep, worstDate, appSession, DateType.DEADLINE_DATE, filteredCachedTables);
                    if (result == null || worstDate.before(result)) {
                        result = (Date) worstDate.clone();
                    }
                }
            }
        }
        return result;
    }

    public static AssetScheduleDuration getTargetDuration(ScheduleStep step, ApplicationSession appSession) {
        return new AssetScheduleDuration(appSession, step, DateType.TARGET_DATE);
    }

    public static void setTargetDuration(ScheduleStep step, AssetScheduleDuration duration) {
        step.setTargetDurationMinute(duration.getCountMinutes());
        step.setTargetDurationHour(duration.getCountHours());
        step.setTargetDurationDay(duration.getCountDays());
        step.setTargetDurationMonth(duration.getCountMonths());
        step.setTargetDurationYear(duration.getCountYears());
    }

    public static AssetScheduleDuration getDeadlineDuration(ScheduleStep step, ApplicationSession appSession) {
        return new AssetScheduleDuration(appSession, step, DateType.DEADLINE_DATE);
    }

    public static void setDeadlineDuration(ScheduleStep step, AssetScheduleDuration duration) {
        step.setDeadlineDurationMinute(duration.getCountMinutes());
        step.setDeadlineDurationHour(duration.getCountHours());
        step.setDeadlineDurationDay(duration.getCountDays());
        step.setDeadlineDurationMonth(duration.getCountMonths());
        step.setDeadlineDurationYear(duration.getCountYears());
    }

    public static AssetScheduleDuration getDuration(ScheduleStep step, ApplicationSession appSession, DateType dateType) {
        switch (dateType) {
            case TARGET_DATE:
                return getTargetDuration(step, appSession);
            case DEADLINE_DATE:
                return getDeadlineDuration(step, appSession);
            case ACTUAL_DATE:
                // no actual duration available    
                break;
        }
        return null;
    }

    /**
     * Depth-first search over the next rels. It returns true if otherStepNo can be reached. The
     * graph must be acyclic, or the search will not terminate.
     */
    public static boolean hasNextRelToTransitive(ScheduleStep step, int otherStepNo) {
        for (ScheduleStepRel nextStepRel : getNextStepRels(step)) {
            if (nextStepRel.getNextStep() == otherStepNo) {
                return true;
            } else {
                Asset asset = step.getParentAssetDTO();
                // This throws IllegalArgumentException if a rel points to a step number that has
                // no step.
                if (hasNextRelToTransitive(ScheduleUtil.getScheduleStepWithStepNoEx(asset, nextStepRel.getNextStep()), otherStepNo)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static ScheduleStep createScheduleStep(Asset asset, ScheduleStep template) {
        // The step is cloned as transient and then made persistent recursively, so its children
        // get their own persistent copies.
        ScheduleStep c = template.cloneAndMakeTransient(true);
        asset.getPersistenceManagerEx().makePersistentRecursive(c);
        return c;
    }

    public static ScheduleStepRel createScheduleStepRel(Asset asset, ScheduleStepRel template) {
        ScheduleStepRel c = template.cloneAndMakeTransient(true);
        asset.getPersistenceManagerEx().makePersistentRecursive(c);
        return c;
    }

    public static void printDebugInfo(Asset asset) {
        System.err.println("Asset: " + asset);
        for (ScheduleStep step : asset.getAll(ScheduleStep.class)) {
            System.err.println("Step: " + step.getStep());
            // Deleted rels and maps are listed too, so pending deletions can be seen in the
            // output.
            for (ScheduleStepRel rel : getNextStepRels(step).setFilterDeleted(false)) {
                System.err.println("  " + rel.getPrevStep() + " -> " + rel.getNextStep() + ", deleted: " + rel.isDeleted());
            }
            for (ScheduleWfMap wfMap : step.getAll(ScheduleWfMap.class).setFilterDeleted(false)) {
                System.err.println("  WF mapping: " + wfMap.getWfId() + "/" + wfMap.getWfStep() + ", deleted: " + wfMap.isDeleted());
            }
        }
        System.err.println("=====");
    }

    public static ScheduleStep getScheduleStepWithStepNoEx(final Asset asset, int stepNo) {
        for (ScheduleStep step : asset.getAll(ScheduleStep.class)) {
            if (stepNo == step.getStep()) {
                return step;
            }
        }
        // Lookup is a linear scan. A missing step number is an error, not a null result.
        throw new IllegalArgumentException("No step with number " + stepNo + " exists");
    }

    /**
     * Return a Date with local timezone, or null, if the input dare is null.
     * @param d
     * @return
     */
    public static Date transformToLocalTime(XsDateTime d) {
        if (d == null) {
            return null;
        }
        // Only values that carry a time zone are converted. Values without a zone are already read
        // as local time.
        if (d.hasTzPart()) {
            d = d.toLocalTz();
        }
        return d;
    }

    // Moves the date back until it no longer falls on a free day; in day mode an end date
    // before 2 o'clock is first moved to the end of the previous day.
    public static Date getCorrectScheduleDate(
        Date d,
        boolean isDayMode,
        ApplicationSession appSession,
        FilteredCachedTables filteredCachedTables) {
        if (d == null) {
            return null;
        }
        Calendar c = new GregorianCalendar();
        c.setTime(d);

        // correct the end date automatically - set (before we check if schedule is free day)
        if (isDayMode && c.get(Calendar.HOUR_OF_DAY) < 2) {
            // day in past expected.
            c.add(Calendar.DAY_OF_YEAR, -1); // -1 day
            c.set(Calendar.HOUR_OF_DAY, 23); // last hour
            c.set(Calendar.MINUTE, 59); // last min
        }

        // The date steps back a day at a time while it lands on a free day. Example: a Sunday end
        // with a free weekend moves to Friday, keeping the same time of day.
        while (appSession.getIsFreeDay(c, filteredCachedTables)) {
            c.add(Calendar.DAY_OF_YEAR, -1);
        }
        return transformToLocalTime(XsDateTime.fromDate(XsDateTime.XsDateTimeType.DATE_TIME, c.getTime()));
    }
}
