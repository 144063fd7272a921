package com.evtator.support.util;

import java.util.HashMap;
import java.util.Map;

import com.evtator.model.corpus.impl.Unit;
import com.evtator.support.cache.CachedTablesInterface;

/**
 * Length conversions between millimetres, inches, points (1/72 inch) and pixels. Without a
 * resolution a pixel is taken as a point (72 dpi).
 */
public class Units {

    private static final double MM_PER_INCH = 25.4;

    private static final double DEFAULT_DPI = 72.0;

    /** Lengths in metres of the length units by their UCUM codes. */
    private static final Map<String, Double> METRES = new HashMap<String, Double>();

    static {
        METRES.put("m", 1.0);
        METRES.put("km", 1000.0);
        METRES.put("dm", 0.1);
        METRES.put("cm", 0.01);
        METRES.put("mm", 0.001);
        METRES.put("um", 1e-6);
        METRES.put("[in_i]", 0.0254);
        METRES.put("[ft_i]", 0.3048);
        METRES.put("[yd_i]", 0.9144);
        METRES.put("[mi_i]", 1609.344);
        // A point is 1/72 inch and a pica 1/6 inch, i.e. 12 points.
        METRES.put("[pnt]", 0.0254 / 72);
        METRES.put("[pca]", 0.0254 / 6);
        // Plain symbols, which are also how codes found in the unit table are resolved.
        METRES.put("in", 0.0254);
        METRES.put("ft", 0.3048);
        METRES.put("pt", 0.0254 / 72);
        METRES.put("pc", 0.0254 / 6);
    }

    private Units() {
    }

    /**
     * The factor turning a length in one unit into the other. Units are named by their UCUM codes
     * (e.g. "mm", "cm", "[in_i]", "[pnt]", "[pca]") or symbols ("in", "pt", "pc"); another key
     * of the unit table is taken by its symbol.
     * @param cachedTables the master data holding the unit table; may be null
     * @throws IllegalArgumentException for a unit that is not a known length unit
     */
    public static double getConversionFactor(String fromUnit, String toUnit, CachedTablesInterface cachedTables) {
        // A ratio of lengths in metres: from "mm" to "[in_i]" gives 0.001 / 0.0254 ≈ 0.03937.
        return metres(fromUnit, cachedTables) / metres(toUnit, cachedTables);
    }

    public static double convertValue(double value, String fromUnit, String toUnit, CachedTablesInterface cachedTables) {
        return value * getConversionFactor(fromUnit, toUnit, cachedTables);
    }

    private static double metres(String unit, CachedTablesInterface cachedTables) {
        // The built-in table is tried first. The unit table is consulted only for other codes, and
        // only through the record's symbol.
        Double m = unit == null ? null : METRES.get(unit.trim());
        if (m == null && unit != null && cachedTables != null) {
            Unit record = cachedTables.getRecord(Unit.newPk(unit.trim()));
            if (record != null && record.getSymbol() != null) {
                m = METRES.get(record.getSymbol().trim());
            }
        }
        // A null unit, a code missing from both tables, or a symbol that is no length unit all end
        // here.
        if (m == null) {
            throw new IllegalArgumentException("unknown length unit: " + unit);
        }
        return m;
    }

    public static float mm2Inch(float mm) {
        return (float) (mm / MM_PER_INCH);
    }

    public static double mm2point(double mm) {
        return mm * 72.0 / MM_PER_INCH;
    }

    public static double point2mm(double point) {
        return point * MM_PER_INCH / 72.0;
    }

    public static int mm2Pixel(double mm) {
        // At the default 72 dpi a pixel equals a point: 25.4 mm gives 72 pixels.
        return mm2Pixel(mm, 1.0, DEFAULT_DPI);
    }

    /** Rounded pixels of <code>mm</code> at the given scale and resolution (dots per inch). */
    public static int mm2Pixel(double mm, double scale, double dpi) {
        // Rounded to the nearest pixel: 10 mm at scale 1 and 96 dpi is 37.8, giving 38.
        return (int) Math.round(mm * scale * dpi / MM_PER_INCH);
    }

    public static float mm2PixelF(float mm, float scale, float dpi) {
        return (float) (mm * scale * dpi / MM_PER_INCH);
    }

    public static double pixel2mm(double pixel) {
        return pixel2mm(pixel, 1.0, DEFAULT_DPI);
    }

    public static double pixel2mm(double pixel, double scale, double dpi) {
        // With a scale or dpi of zero the double division gives infinity or NaN rather than an
        // exception.
        return pixel * MM_PER_INCH / (scale * dpi);
    }

    public static float pixel2mm(float pixel, float scale, float dpi) {
        return (float) (pixel * MM_PER_INCH / (scale * dpi));
    }
}
