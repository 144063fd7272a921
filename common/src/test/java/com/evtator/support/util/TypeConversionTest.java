/*
 * Checks the lenient conversions of TypeConversion. Strings are trimmed and parsed, and a failed
 * conversion gives null or the given default. Single-element lists convert their element, and
 * equals compares values of different types after conversion.
 */
package com.evtator.support.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import com.evtator.support.xml.XsDateTime;

public class TypeConversionTest {

    @Test
    public void numbersFromStringsAndNumbers() {
        assertEquals(Integer.valueOf(12), TypeConversion.toInteger(" 12 "));
        // '12.0' is accepted because it is integral and '1.5' is not. 3000000000 exceeds
        // Integer.MAX_VALUE (2147483647), so toInteger returns null while toLong keeps it.
        assertEquals(Integer.valueOf(12), TypeConversion.toInteger("12.0"));
        assertNull(TypeConversion.toInteger("1.5"));
        assertNull(TypeConversion.toInteger("3000000000"));
        assertEquals(3000000000L, TypeConversion.toLong("3000000000", -1));
        assertEquals(-1, TypeConversion.toInteger("abc", -1));
        assertEquals(2.5, TypeConversion.toDouble("2.5", 0), 0);
        // A list with one element converts that element; a list of two gives the default.
        assertEquals(7, TypeConversion.toInteger(Arrays.asList("7"), 0));
        assertEquals(0, TypeConversion.toInteger(Arrays.asList("7", "8"), 0));
    }

    @Test
    public void booleans() {
        // 'Yes' reads as true and '0' as false, and the number 2 counts as true. An unknown word
        // gives null, and null falls back to the default.
        assertTrue(TypeConversion.toBoolean("Yes", false));
        assertFalse(TypeConversion.toBoolean("0", true));
        assertTrue(TypeConversion.toBoolean(2, false));
        assertNull(TypeConversion.toBoolean("maybe"));
        assertTrue(TypeConversion.toBoolean(null, true));
    }

    @Test
    public void dates() {
        Date d = TypeConversion.toDate("2024-05-01T10:00:00Z");
        // 1714557600000 is 2024-05-01 10:00 UTC in milliseconds, and toString followed by toDate
        // gives back an equal Date.
        assertEquals(1714557600000L, d.getTime());
        assertEquals(d, TypeConversion.toDate(TypeConversion.toString(d)));
        assertNull(TypeConversion.toDate("yesterday"));
        // A DATE value built from the same milliseconds prints the calendar date first.
        assertTrue(TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE, 1714557600000L).toString()
                .startsWith("2024-05-01"));
    }

    @Test
    public void equalityAcrossTypes() {
        // '12' equals 12.0 numerically and 'true' equals Boolean.TRUE, while '12' does not equal
        // null and 'abc' does not equal 1.
        assertTrue(TypeConversion.equals("12", 12.0));
        assertFalse(TypeConversion.equals("12", null));
        assertTrue(TypeConversion.equals(null, null));
        assertTrue(TypeConversion.equals("true", Boolean.TRUE));
        assertFalse(TypeConversion.equals("abc", 1));
    }
}
