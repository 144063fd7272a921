/*
 * Tests parsing, formatting, comparison and rejection of xs date and time values held by
 * XsDateTime.
 */
package com.evtator.support.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class XsDateTimeTest {

    @Test
    public void parsesAndFormatsTypesAndZones() {
        // 23:30 at +02:00 is the same instant as 21:30Z. The original offset is kept when
        // formatting, and the half second prints as .500, whereas a value built from milliseconds
        // prints in UTC.
        XsDateTime dt = XsDateTime.fromString("2024-02-29T23:30:00.5+02:00");
        assertEquals(XsDateTime.fromString("2024-02-29T21:30:00.500Z").getTime(), dt.getTime());
        assertEquals("2024-02-29T23:30:00.500+02:00", dt.toString());
        assertEquals(0, XsDateTime.compare(dt, XsDateTime.fromMilliseconds(dt.getTime())));
        assertEquals("2024-02-29T21:30:00.500Z", XsDateTime.fromMilliseconds(dt.getTime()).toString());
        assertEquals("2024-03-01", XsDateTime.fromString("2024-03-01").toString());
        assertEquals("2024-03", XsDateTime.fromString("2024-03").toString());
        assertEquals("2024-02-29", XsDateTime.fromDate(XsDateTime.XsDateTimeType.DATE, dt).toString().substring(0, 10));
    }

    @Test
    public void rejectsBadValues() {
        // Month 13, hour 25 and free text all fail with IllegalArgumentException.
        for (String s : new String[] { "2024-13-01", "2024-02-29T25:00:00", "yesterday" }) {
            try {
                XsDateTime.fromString(s);
                fail(s);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // Asking for the DATE type rejects a string that carries a time.
            XsDateTime.fromString(XsDateTime.XsDateTimeType.DATE, "2024-02-29T10:00:00");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
