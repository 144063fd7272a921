/*
 * Wraps one row of schedule_step, a step in an asset's schedule, and gives typed access to its
 * columns. Dates come back as XsDateTime through xsDateTime and go in as java.util.Date. Durations
 * are kept as separate year, month, day, hour and minute integers, for the target and for the
 * deadline alike. The parent asset is found through Asset from the step itself, and every setter
 * returns the result of set typed as ScheduleStep, so calls can be chained.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;

import java.util.Date;

/**
 * A record of the schedule_step table.
 */
public class ScheduleStep extends CorpusDataObject<ScheduleStep> {

    private static final long serialVersionUID = 1L;

    public ScheduleStep() {
        this(AXml.createElement("schedule_step"));
    }

    public ScheduleStep(AXml xml) {
        super(xml);
    }

    /**
     * Looks up the asset this step belongs to through Asset.getAsset; getParentAssetDTOEx does the
     * same with Asset.getAssetEx.
     */
    public Asset getParentAssetDTO() {
        return Asset.getAsset(this);
    }

    public Asset getParentAssetDTOEx() {
        return Asset.getAssetEx(this);
    }


    public XsDateTime getActualDateEnd() {
        return xsDateTime("actual_date_end");
    }

    public XsDateTime getActualDateStart() {
        return xsDateTime("actual_date_start");
    }

    /**
     * Color is a plain int here, whereas ScheduleStepTypedef reads its color column as
     * java.awt.Color.
     */
    public int getColor() {
        return xml().getAttrInt("color");
    }

    /**
     * Deadline dates live in three columns: a calculated start, a calculated end and a deadline
     * end, each written by its own setter below.
     */
    public XsDateTime getDeadlineDateCalcEnd() {
        return xsDateTime("deadline_date_calc_end");
    }

    public XsDateTime getDeadlineDateCalcStart() {
        return xsDateTime("deadline_date_calc_start");
    }

    public XsDateTime getDeadlineDateEnd() {
        return xsDateTime("deadline_date_end");
    }

    /**
     * One duration is split over five int columns, so a deadline of one day and six hours would be
     * stored as day 1, hour 6 and 0 in the other three.
     */
    public int getDeadlineDurationDay() {
        return xml().getAttrInt("deadline_duration_day");
    }

    public int getDeadlineDurationHour() {
        return xml().getAttrInt("deadline_duration_hour");
    }

    public int getDeadlineDurationMinute() {
        return xml().getAttrInt("deadline_duration_minute");
    }

    public int getDeadlineDurationMonth() {
        return xml().getAttrInt("deadline_duration_month");
    }

    public int getDeadlineDurationYear() {
        return xml().getAttrInt("deadline_duration_year");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    /**
     * Sorting is read with getAttrInt and has no fallback overload, unlike Sheet.getSorting, which
     * defaults to -1.
     */
    public int getSorting() {
        return xml().getAttrInt("sorting");
    }

    public int getStep() {
        return xml().getAttrInt("step");
    }

    /**
     * Boxed form of step, read through intO, beside the int getStep.
     */
    public Integer getStepO() {
        return intO("step");
    }

    /**
     * Target dates mirror the deadline ones: a calculated start, a calculated end and a target
     * end.
     */
    public XsDateTime getTargetDateCalcEnd() {
        return xsDateTime("target_date_calc_end");
    }

    public XsDateTime getTargetDateCalcStart() {
        return xsDateTime("target_date_calc_start");
    }

    public XsDateTime getTargetDateEnd() {
        return xsDateTime("target_date_end");
    }

    public int getTargetDurationDay() {
        return xml().getAttrInt("target_duration_day");
    }

    public int getTargetDurationHour() {
        return xml().getAttrInt("target_duration_hour");
    }

    public int getTargetDurationMinute() {
        return xml().getAttrInt("target_duration_minute");
    }

    public int getTargetDurationMonth() {
        return xml().getAttrInt("target_duration_month");
    }

    public int getTargetDurationYear() {
        return xml().getAttrInt("target_duration_year");
    }

    public String getType() {
        return xml().getAttr("type");
    }

    public boolean isMilestone() {
        return xml().getAttrBoolean("milestone");
    }

    /**
     * Setters take java.util.Date while the getters return XsDateTime, so a written date is read
     * back through xsDateTime.
     */
    public ScheduleStep setActualDateEnd(Date value) {
        return set("actual_date_end", value);
    }

    public ScheduleStep setActualDateStart(Date value) {
        return set("actual_date_start", value);
    }

    public ScheduleStep setDeadlineDateCalcEnd(Date value) {
        return set("deadline_date_calc_end", value);
    }

    public ScheduleStep setDeadlineDateCalcStart(Date value) {
        return set("deadline_date_calc_start", value);
    }

    public ScheduleStep setDeadlineDateEnd(Date value) {
        return set("deadline_date_end", value);
    }

    public ScheduleStep setDeadlineDurationDay(int value) {
        return set("deadline_duration_day", value);
    }

    /**
     * Writes deadline_duration_day_calc, a column separate from the deadline_duration_day that
     * setDeadlineDurationDay writes.
     */
    public ScheduleStep setDeadlineDurationDayCalc(int value) {
        return set("deadline_duration_day_calc", value);
    }

    public ScheduleStep setDeadlineDurationHour(int value) {
        return set("deadline_duration_hour", value);
    }

    public ScheduleStep setDeadlineDurationMinute(int value) {
        return set("deadline_duration_minute", value);
    }

    public ScheduleStep setDeadlineDurationMonth(int value) {
        return set("deadline_duration_month", value);
    }

    public ScheduleStep setDeadlineDurationYear(int value) {
        return set("deadline_duration_year", value);
    }

    public ScheduleStep setSorting(int value) {
        return set("sorting", value);
    }

    public ScheduleStep setStep(int value) {
        return set("step", value);
    }

    public ScheduleStep setTargetDateCalcEnd(Date value) {
        return set("target_date_calc_end", value);
    }

    public ScheduleStep setTargetDateCalcStart(Date value) {
        return set("target_date_calc_start", value);
    }

    public ScheduleStep setTargetDateEnd(Date value) {
        return set("target_date_end", value);
    }

    public ScheduleStep setTargetDurationDay(int value) {
        return set("target_duration_day", value);
    }

    /**
     * Like the deadline variant, this writes target_duration_day_calc, not target_duration_day.
     */
    public ScheduleStep setTargetDurationDayCalc(int value) {
        return set("target_duration_day_calc", value);
    }

    public ScheduleStep setTargetDurationHour(int value) {
        return set("target_duration_hour", value);
    }

    public ScheduleStep setTargetDurationMinute(int value) {
        return set("target_duration_minute", value);
    }

    public ScheduleStep setTargetDurationMonth(int value) {
        return set("target_duration_month", value);
    }

    /**
     * Each target duration setter writes its one column only and leaves the calculated dates
     * untouched.
     */
    public ScheduleStep setTargetDurationYear(int value) {
        return set("target_duration_year", value);
    }
}
