/*
 * Checks page number formatting: Roman numerals in both cases, letters that carry from z to two
 * letters, zero-padded numbers, and a prefix before the plain number when the format is undefined.
 */
package com.evtator.support.flatplan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.evtator.model.corpus.generated.AssetElementBase.PageNumberFormat;

public class PageNumberFormatterTest {

    @Test
    public void formats() {
        assertEquals("xiv", PageNumberFormatter.formatPageNumber(14, PageNumberFormat.ROMAN_LOWER));
        assertEquals("MCMXC", PageNumberFormatter.formatPageNumber(1990, PageNumberFormat.ROMAN_UPPER));
        // After 26 letters the count carries over, so 27 is AA.
        assertEquals("AA", PageNumberFormatter.formatPageNumber(27, PageNumberFormat.LETTERS_UPPER));
        assertEquals("z", PageNumberFormatter.formatPageNumber(26, PageNumberFormat.LETTERS_LOWER));
        assertEquals("007", PageNumberFormatter.formatPageNumber(7, PageNumberFormat.NUMERIC_001));
        assertEquals("A-3", PageNumberFormatter.formatPageNumber(3, PageNumberFormat.UNDEFINED, "A-", null));
    }
}
