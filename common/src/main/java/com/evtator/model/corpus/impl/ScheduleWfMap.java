/*
 * Wraps one row of schedule_wf_map, which ties a schedule step number to a step of the workflow
 * identified by wf_id.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;

/**
 * A record of the schedule_wf_map table.
 */
public class ScheduleWfMap extends CorpusDataObject<ScheduleWfMap> {

    private static final long serialVersionUID = 1L;

    public ScheduleWfMap(AXml xml) {
        super(xml);
    }


    public int getStep() {
        return xml().getAttrInt("step");
    }

    public int getWfId() {
        return xml().getAttrInt("wf_id");
    }

    public int getWfStep() {
        return xml().getAttrInt("wf_step");
    }

    /**
     * Only step can be changed here; wf_id and wf_step are read-only in this class.
     */
    public ScheduleWfMap setStep(int value) {
        return set("step", value);
    }
}
