/*
 * Holds one string converter per supported type, plus the getX helpers that parse a raw setting
 * with a fallback. Every getX helper funnels into getValue with one of the shared static
 * converters, and getValue returns the parsed value or the caller's default. The boolean, integer,
 * float and factor converters map null input to null and turn bad text into ParseException, which
 * getValue logs as a warning before falling back. Enum converters are built per call around a
 * given enum class rather than shared.
 */
package com.evtator.client.support.applet.util;

import com.evtator.client.support.applet.misc.ParseException;

import java.awt.Color;
import java.util.logging.Logger;

public class ParsableValues {

    public static ParsableValue<Boolean> booleanInstance() {
        return BOOLEAN;
    }

    public static ParsableValue<Integer> integerInstance() {
        return INTEGER;
    }

    public static ParsableValue<Float> floatInstance() {
        return FLOAT;
    }

    public static ParsableValue<Color> colorInstance() {
        return COLOR;
    }

    public static ParsableValue<String> stringInstance() {
        return STRING;
    }

    /**
     * Unlike the other accessors this creates a new converter on each call, since it must remember
     * which enum class to look up.
     */
    public static <E extends Enum<E>> ParsableValue<E> enumInstance(Class<E> enumClass) {
        return new EnumParsableValue<E>(enumClass);
    }

    public static ParsableValue<Float> factorInstance() {
        return FACTOR;
    }

    public static boolean getBoolean(String s, boolean dflt, String name, Logger logger) {
        return getValue(s, BOOLEAN, dflt, name, logger);
    }

    public static int getInt(String s, int dflt, String name, Logger logger) {
        return getValue(s, INTEGER, dflt, name, logger);
    }

    public static float getFloat(String s, float dflt, String name, Logger logger) {
        return getValue(s, FLOAT, dflt, name, logger);
    }

    public static Color getColor(String s, Color dflt, String name, Logger logger) {
        return getValue(s, COLOR, dflt, name, logger);
    }

    public static String getString(String s, String dflt, String name, Logger logger) {
        return getValue(s, STRING, dflt, name, logger);
    }

    public static float getFactor(String s, float dflt, String name, Logger logger) {
        return getValue(s, FACTOR, dflt, name, logger);
    }

    /**
     * Both a null result and a ParseException yield dflt, but only the exception is logged, tagged
     * with name. Other runtime exceptions from a converter are not caught and reach the caller.
     * For getString or getColor a null dflt can therefore come back as null.
     */
    private static <T> T getValue(String s, ParsableValue<T> pv, T dflt, String name, Logger logger) {
        try {
            T value = pv.valueOf(s);
            if (value != null) {
                return value;
            }
        } catch (ParseException e) {
            logger.warning("Error when parsing value for " + name + ": " + e.getMessage());
        }
        return dflt;
    }

    /**
     * Boolean values must be "<code>true</code>" or "<code>false</code>".
     * Case is ignored.
     */
    private static final ParsableValue<Boolean> BOOLEAN = new ParsableValue<Boolean>() {
        @Override
        public Boolean valueOf(String s) throws ParseException {
            if (s == null) {
                return null;
            } else {
                // Lower-casing lets "TRUE" and "False" match, but surrounding spaces are not
                // trimmed, so " true" throws.
                s = s.toLowerCase();
                if ("true".equals(s)) {
                    return Boolean.TRUE;
                } else if ("false".equals(s)) {
                    return Boolean.FALSE;
                } else {
                    throw new ParseException("Illegal boolean value, 'true' or 'false' expected.");
                }
            }
        }

        @Override
        public String toString(Boolean value) {
            return dfltToString(value);
        }
    };

    private static final ParsableValue<Integer> INTEGER = new ParsableValue<Integer>() {
        @Override
        public Integer valueOf(String s) throws ParseException {
            if (s == null) {
                return null;
            } else {
                try {
                    // Integer.valueOf takes only an optional sign and decimal digits, so "12.0" or
                    // " 12" ends up here as a ParseException and getValue then returns the
                    // default.
                    return Integer.valueOf(s);
                } catch (NumberFormatException e) {
                    throw new ParseException("Illegal integer value '" + s + "'");
                }
            }
        }

        @Override
        public String toString(Integer value) {
            return dfltToString(value);
        }
    };

    private static final ParsableValue<Float> FLOAT = new ParsableValue<Float>() {
        @Override
        public Float valueOf(String s) throws ParseException {
            if (s == null) {
                return null;
            } else {
                try {
                    // Float.valueOf trims surrounding whitespace itself and also accepts forms
                    // such as "1e3" or "NaN".
                    return Float.valueOf(s);
                } catch (NumberFormatException e) {
                    throw new ParseException("Illegal float value '" + s + "'");
                }
            }
        }

        @Override
        public String toString(Float value) {
            return dfltToString(value);
        }
    };
    
    private static final ParsableValue<Color> COLOR = new ParsableValue<Color>() {
        @Override
        public Color valueOf(String s) throws ParseException {
            return AppletUtil.toColor(s);
        }

        @Override
        public String toString(Color value) {
            if (value == null) {
                return null;
            } else {
                // Writes the packed ARGB int as signed decimal; opaque red 0xFFFF0000 becomes
                // "-65536".
                return Integer.toString(value.getRGB());
            }
        }
    };

    private static final ParsableValue<String> STRING = new ParsableValue<String>() {
        @Override
        public String valueOf(String s) throws ParseException {
            return s;
        }

        @Override
        public String toString(String value) {
            return value;
        }
    };

    /**
     * A factor is either a plain float or a percent value ending in "%".
     */
    private static final ParsableValue<Float> FACTOR = new ParsableValue<Float>() {
        @Override
        public Float valueOf(String s) throws ParseException {
            if (s == null) {
                return null;
            } else {
                // The whole input is trimmed first, so the "%" check sees the last visible
                // character.
                String s2 = s.trim();
                if (s2.endsWith("%")) {
                    // Example: " 50 % " trims to "50 %", loses the "%" and is trimmed again to
                    // "50", giving 0.5f; "150%" gives 1.5f.
                    s2 = s2.substring(0, s2.length() - 1).trim();
                    try {
                        return Float.parseFloat(s2) / 100.0f;
                    } catch (NumberFormatException e) {
                        // The message quotes the original untrimmed input, not the stripped
                        // number.
                        throw new ParseException("Illegal percent value for factor: '" + s + "'");
                    }
                } else {
                    // Plain numbers go through FLOAT unchanged, so "0.75" gives 0.75f and a bad
                    // value reports an illegal float rather than a bad percent.
                    return FLOAT.valueOf(s2);
                }
            }
        }

        @Override
        public String toString(Float value) {
            // A null value becomes the text "null", and a factor parsed from "50%" is written back
            // as "0.5", not as a percent.
            return String.valueOf(value);
        }
    };
      
    /**
     * Parsable value for enum constants.
     */
    private static class EnumParsableValue<E extends Enum<E>> extends ParsableValue<E> {
        
        /**
         * Fixed at construction; every lookup in valueOf is made within this class's constants.
         */
        private final Class<E> enumClass;
    
        public EnumParsableValue(Class<E> enumClass) {
            this.enumClass = enumClass;
        }
    
        @Override
        public E valueOf(String s) throws ParseException {
            return MiscUtil.getEnumConst(s, this.enumClass);
        }
    
        @Override
        public String toString(E value) {
            return MiscUtil.toString(value);
        }
    }

}
