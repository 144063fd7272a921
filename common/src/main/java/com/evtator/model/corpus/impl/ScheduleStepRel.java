/*
 * Wraps one row of schedule_step_rel, an edge from a previous step number to a next step number
 * within an asset's schedule, with setters that return the record for chaining.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;

/**
 * A record of the schedule_step_rel table.
 */
public class ScheduleStepRel extends CorpusDataObject<ScheduleStepRel> {

    private static final long serialVersionUID = 1L;

    public ScheduleStepRel() {
        this(AXml.createElement("schedule_step_rel"));
    }

    public ScheduleStepRel(AXml xml) {
        super(xml);
    }

    /**
     * Finds the owning asset through Asset.getAssetEx, passing this relation.
     */
    public Asset getParentAssetDTOEx() {
        return Asset.getAssetEx(this);
    }


    public int getNextStep() {
        return xml().getAttrInt("next_step");
    }

    public int getPrevStep() {
        return xml().getAttrInt("prev_step");
    }

    public ScheduleStepRel setNextStep(int value) {
        return set("next_step", value);
    }

    public ScheduleStepRel setPrevStep(int value) {
        return set("prev_step", value);
    }
}
