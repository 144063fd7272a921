package com.evtator.support.flatplan;

import com.evtator.model.corpus.generated.AssetElementBase.IsPagingStartMode;
import com.evtator.model.corpus.generated.AssetElementBase.PageNumberFormat;

/**
 * Page numbers in the page number formats of a flat plan: decimal (optionally with leading zeros
 * to 2, 3 or 4 digits), roman and letters ("a".."z", "aa", "ab", ...).
 */
public class PageNumberFormatter {

    /**
     * Values descend and include the subtractive pairs, so the greedy loop gives 1994 = "mcmxciv".
     * There is no upper limit: 4000 gives "mmmm".
     */
    private static final int[] ROMAN_VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
    private static final String[] ROMAN = { "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i" };

    private PageNumberFormatter() {
    }

    /** The number in the format; decimal for UNDEFINED, null formats and numbers below 1. */
    public static String formatPageNumber(int number, PageNumberFormat format) {
        // Numbers below 1 have no roman or letter form: 0 gives "0" and -3 gives "-3".
        if (format == null || number < 1) {
            return Integer.toString(number);
        }
        switch (format) {
        case NUMERIC_01:
            // Padding sets only a minimum width: 7 gives "07" and 123 stays "123".
            return String.format("%02d", number);
        case NUMERIC_001:
            return String.format("%03d", number);
        case NUMERIC_0001:
            return String.format("%04d", number);
        case ROMAN_LOWER:
            return roman(number);
        case ROMAN_UPPER:
            return roman(number).toUpperCase();
        case LETTERS_LOWER:
            return letters(number);
        case LETTERS_UPPER:
            return letters(number).toUpperCase();
        default:
            return Integer.toString(number);
        }
    }

    /**
     * The number in the format after the prefix (if any). The start mode only decides how the
     * numbers of a sequence are counted, not how one is written.
     */
    public static String formatPageNumber(int number, PageNumberFormat format, String prefix,
            IsPagingStartMode startMode) {
        // startMode is not used here. A null prefix means no prefix.
        String n = formatPageNumber(number, format);
        return prefix == null ? n : prefix + n;
    }

    private static String roman(int n) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < ROMAN_VALUES.length; i++) {
            while (n >= ROMAN_VALUES[i]) {
                buf.append(ROMAN[i]);
                n -= ROMAN_VALUES[i];
            }
        }
        return buf.toString();
    }

    /** 1 = "a", 26 = "z", 27 = "aa" (bijective base 26). */
    private static String letters(int n) {
        StringBuilder buf = new StringBuilder();
        while (n > 0) {
            // Decrementing first makes the digits run 1..26 with no zero. For 28: 27 gives 'b' and
            // leaves 1; 1 - 1 = 0 gives 'a'; the result is "ab".
            n--;
            buf.insert(0, (char) ('a' + n % 26));
            n /= 26;
        }
        return buf.toString();
    }
}
