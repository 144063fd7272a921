package com.evtator.support.util.dialogdef;

import com.evtator.support.util.PlatformSupport;
import com.evtator.support.util.PlatformSupportInstance;
import com.evtator.support.xml.AXml;

import java.awt.Font;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of a dialog definition: a number and a unit ("12", "1.5cm", "2 em").
 */
public class LengthAttribute {

    /** Units of length. */
    public enum Unit {
        /**
         * A name in any case maps onto these constants; no unit means PX.
         */
        CM, EM, EX, IN, LN, MM, PC, PT, PX
    }

    /**
     * Optional sign, then digits with an optional fraction (".5" matches, "5." does not), then
     * optional letters, with blanks allowed around each. "1.5cm" gives 1.5 and "cm", "12" gives 12
     * and "".
     */
    private static final Pattern LENGTH = Pattern.compile("\\s*([-+]?[0-9]*\\.?[0-9]+)\\s*([a-zA-Z]*)\\s*");

    /**
     * null means not set; getValue and getPx then return the caller's default.
     */
    private Float value;
    private Unit unit;

    public void set(float value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Reads the XML attribute through the installed platform support; missing gives the default,
     * an invalid length is reported and gives the default.
     */
    public void set(AXml xml, String name, float defaultValue, Unit defaultUnit, ErrorHandler errorHandler) {
        String s = xml.getAttr(name);
        PlatformSupport platform = PlatformSupportInstance.instance;
        if (s == null) {
            set(defaultValue, defaultUnit);
        } else if (platform != null) {
            platform.parseLength(s, defaultValue, defaultUnit, errorHandler, this);
        } else {
            Matcher m = LENGTH.matcher(s);
            try {
                if (!m.matches()) {
                    throw new IllegalArgumentException("Invalid value '" + s + "'");
                }
                set(Float.parseFloat(m.group(1)), m.group(2).isEmpty() ? Unit.PX : Unit.valueOf(m.group(2).toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                // Unlike the other attributes, no element is passed with the error.
                errorHandler.error("Invalid dimension '" + s + "' (" + e.getMessage() + ")", null);
                set(defaultValue, defaultUnit);
            }
        }
    }

    /** The number, or def while not set. */
    public float getValue(float def) {
        return value != null ? value : def;
    }

    /**
     * The length in pixels (font relative units need the font), def while not set.
     *
     * @throws IllegalStateException for a unit other than px when no platform support is installed
     */
    public int getPx(Font font, int def) {
        if (value == null) {
            return def;
        }
        PlatformSupport platform = PlatformSupportInstance.instance;
        if (platform != null) {
            // The platform converts every unit, px included.
            return platform.getPx(value, unit, font);
        }
        // A null unit (set(float, null)) counts as px here.
        if (unit != null && unit != Unit.PX) {
            throw new IllegalStateException("no platform support to convert " + unit);
        }
        // Rounds to the nearest pixel: 12.5 px gives 13.
        return Math.round(value);
    }

    @Override
    public String toString() {
        // Example: 1.5 and CM give "1.5cm".
        return value == null ? "null" : value + (unit != null ? unit.name().toLowerCase(Locale.ROOT) : "");
    }
}
