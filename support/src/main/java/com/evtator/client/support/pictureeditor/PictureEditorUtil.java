/*
 * Formats and parses numbers in the default locale with at most a given number of fraction digits,
 * one unless stated. px2mmStr turns a pixel count into a millimetre string using the picture's
 * dpi.
 */
package com.evtator.client.support.pictureeditor;

import com.evtator.support.util.Units;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class PictureEditorUtil {

    public static String formatFloat(float x) {
        NumberFormat numberFormat = getNumberFormat(1);
        return numberFormat.format(x);
    }

    public static String formatFloat(float x, int fractionDigits) {
        NumberFormat numberFormat = getNumberFormat(fractionDigits);
        return numberFormat.format(x);
    }
    
    public static float parseFloat(String s) throws ParseException {
        NumberFormat numberFormat = getNumberFormat(1);
        return numberFormat.parse(s).floatValue();
    }

    public static float parseFloat(String s, int fractionDigits) throws ParseException {
        NumberFormat numberFormat = getNumberFormat(fractionDigits);
        return numberFormat.parse(s).floatValue();
    }

    /**
     * Builds a fresh format on each call. Minimum fraction digits of 0 make 2.0 print as "2", and
     * one maximum digit makes 2.46 print as "2.5", or "2,5" in a locale with a decimal comma.
     */
    private static NumberFormat getNumberFormat(int fractionDigits) {
      Locale numberFormatLocale = Locale.getDefault();
      NumberFormat numberFormat = DecimalFormat.getNumberInstance(numberFormatLocale);
      numberFormat.setMaximumFractionDigits(fractionDigits);
      numberFormat.setMinimumFractionDigits(0);
      return numberFormat;
    }

    public static String px2mmStr(Picture picture, int px) {
        // The millimetre value is shown with at most one fraction digit.
        return formatFloat(Units.pixel2mm(px, 1f, (float)picture.getDpi()));
    }
}
