/*
 * Wraps one workflow_state record as an XML element, keyed by integer id. It exposes the record's
 * name and its color attribute as an AWT color.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

/**
 * A record of the workflow_state table.
 */
public class WorkflowState extends CorpusDataObject<WorkflowState> {

    private static final long serialVersionUID = 1L;

    public WorkflowState() {
        this(AXml.createElement("workflow_state"));
    }

    public WorkflowState(AXml xml) {
        super(xml);
    }

    public static DataObjectKey<WorkflowState> newPk(Integer id) {
        WorkflowState dto = new WorkflowState();
        dto.xml().setAttr("id", id);
        return new DataObjectKey<WorkflowState>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("workflow_state").getPrimaryKey());
    }

    /**
     * The inherited awtColor helper converts the color attribute on each call; no value is cached
     * here.
     */
    public java.awt.Color getAWTColor() {
        return awtColor("color");
    }


    public String getName() {
        return xml().getAttr("name");
    }
}
