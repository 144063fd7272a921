/*
 * Wraps one workflow_step record as an XML element. A step is identified by its workflow id
 * together with its step number, and it also carries a state id, a default party and a color.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

import java.util.Locale;

/**
 * A record of the workflow_step table.
 */
public class WorkflowStep extends CorpusDataObject<WorkflowStep> {

    private static final long serialVersionUID = 1L;

    public WorkflowStep() {
        this(AXml.createElement("workflow_step"));
    }

    public WorkflowStep(AXml xml) {
        super(xml);
    }

    /**
     * The key record carries both wf_id and wf_step, the same attributes that getWfId and
     * getWfStep read. For example, newPk(3, 2) names step 2 of workflow 3.
     */
    public static DataObjectKey<WorkflowStep> newPk(Integer wfId, Integer wfStep) {
        WorkflowStep dto = new WorkflowStep();
        dto.xml().setAttr("wf_id", wfId);
        dto.xml().setAttr("wf_step", wfStep);
        return new DataObjectKey<WorkflowStep>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("workflow_step").getPrimaryKey());
    }

    public java.awt.Color getAWTColor() {
        return awtColor("color");
    }

    /**
     * Uses the JVM default locale.
     */
    public String getDisplayName() {
        return getDisplayName(Locale.getDefault());
    }


    public int getDefParty() {
        return xml().getAttrInt("def_party");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public int getWfId() {
        return xml().getAttrInt("wf_id");
    }

    public int getWfStateId() {
        return xml().getAttrInt("wf_state_id");
    }

    public int getWfStep() {
        return xml().getAttrInt("wf_step");
    }
}
