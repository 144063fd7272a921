/*
 * Checked exception that a formatter or op throws to reject one state.
 */
package com.evtator.client.support.misc.formatter;

@SuppressWarnings("serial")
public class Fail extends Exception {
    public Fail() {
    }

    public Fail(String msg) {
        super(msg);
    }
}
