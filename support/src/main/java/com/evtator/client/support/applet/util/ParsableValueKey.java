/*
 * Pairs a named property key with the ParsableValue that converts its string form, so code holding
 * only the key can also parse and format its values. Each nested subclass fixes the type parameter
 * and passes the matching converter from ParsableValues. All but EnumKey reuse that class's single
 * static converter for their type, while EnumKey gets a fresh converter bound to the enum class it
 * is given.
 */
package com.evtator.client.support.applet.util;

import java.awt.Color;

/**
 * A Key which knows how to parse string values to T.
 */
public abstract class ParsableValueKey<T> extends Key<T> {
    
    /**
     * Public and final, so callers read the converter straight from the key; it is set once in the
     * constructor and never replaced.
     */
    public final ParsableValue<T> parsableValue;

    public ParsableValueKey(String name, ParsableValue<T> pv) {
        super(name);
        this.parsableValue = pv;
    }

    public static class BooleanKey extends ParsableValueKey<Boolean> {        
        public BooleanKey(String name) {
            super(name, ParsableValues.booleanInstance());
        }
    }

    public static class IntegerKey extends ParsableValueKey<Integer> {        
        public IntegerKey(String name) {
            super(name, ParsableValues.integerInstance());
        }
    }

    public static class FloatKey extends ParsableValueKey<Float> {        
        public FloatKey(String name) {
            super(name, ParsableValues.floatInstance());
        }
    }
    
    public static class ColorKey extends ParsableValueKey<Color> {        
        public ColorKey(String name) {
            super(name, ParsableValues.colorInstance());
        }
    }

    public static class StringKey extends ParsableValueKey<String> {        
        public StringKey(String name) {
            super(name, ParsableValues.stringInstance());
        }
    }

    public static class EnumKey<E extends Enum<E>> extends ParsableValueKey<E> {        
        public EnumKey(String name, Class<E> enumClass) {
            super(name, ParsableValues.enumInstance(enumClass));
        }
    }

}
