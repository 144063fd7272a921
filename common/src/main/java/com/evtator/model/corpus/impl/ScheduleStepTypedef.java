/*
 * Wraps one row of schedule_step_typedef, a step type keyed by its type string, with a name, a
 * sort order and a color.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

/**
 * A record of the schedule_step_typedef table.
 */
public class ScheduleStepTypedef extends CorpusDataObject<ScheduleStepTypedef> {

    private static final long serialVersionUID = 1L;

    public ScheduleStepTypedef() {
        this(AXml.createElement("schedule_step_typedef"));
    }

    public ScheduleStepTypedef(AXml xml) {
        super(xml);
    }

    /**
     * Builds a bare record holding only type and pairs it with the table's primary key definition,
     * so the type string alone identifies the row.
     */
    public static DataObjectKey<ScheduleStepTypedef> newPk(String type) {
        ScheduleStepTypedef dto = new ScheduleStepTypedef();
        dto.xml().setAttr("type", type);
        return new DataObjectKey<ScheduleStepTypedef>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("schedule_step_typedef").getPrimaryKey());
    }

    /**
     * The color column is converted to java.awt.Color by awtColor.
     */
    public java.awt.Color getAWTColor() {
        return awtColor("color");
    }


    public String getName() {
        return xml().getAttr("name");
    }

    public int getSorting() {
        return xml().getAttrInt("sorting");
    }

    public String getType() {
        return xml().getAttr("type");
    }
}
