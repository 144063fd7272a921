/*
 * Holds a Boolean value in a Var and adds toggle, which writes back the negation of the current
 * value.
 */
package com.evtator.client.support.applet.option;

import com.evtator.client.support.applet.misc.var.Var;

/** Implements a boolean valued option */
public class BooleanOption extends Var<Boolean> {

    public BooleanOption(boolean value) {
        super(value);
    }

    public void toggle() {
        setValue(!getValue(false));
    }
}
