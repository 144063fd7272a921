/*
 * Wraps one holiday_calendar record as an XML element and reads its holiday column as an
 * XsDateTime through xsDateTime.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;

/**
 * A record of the holiday_calendar table.
 */
public class HolidayCalendar extends CorpusDataObject<HolidayCalendar> {

    private static final long serialVersionUID = 1L;

    public HolidayCalendar(AXml xml) {
        super(xml);
    }


    public XsDateTime getHoliday() {
        return xsDateTime("holiday");
    }
}
