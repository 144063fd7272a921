/*
 * Holds a name with an array of elements and prints them as name(elements), such as f([1, 2]) for
 * name f.
 */
package com.evtator.client.support.misc;

import java.util.Arrays;

public class Tupel {

    public final String name;
    public final Object[] elements;

    public Tupel(String name, Object[] elements) {
        super();
        this.name = name;
        this.elements = elements;
    }

    @Override
    public String toString() {
        return name + "(" + Arrays.toString(elements) + ")";
    }
}
