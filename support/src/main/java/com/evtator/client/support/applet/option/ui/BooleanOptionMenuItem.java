/*
 * Check box menu item whose check mark Binding.bind keeps in step with a Boolean Var; a click
 * writes the negation of the Var's current value back rather than the item's own selected state.
 */
package com.evtator.client.support.applet.option.ui;

import com.evtator.client.support.applet.misc.var.Binding;
import com.evtator.client.support.applet.misc.var.Updater;
import com.evtator.client.support.applet.misc.var.Var;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item tied to a boolean option.
 */
public class BooleanOptionMenuItem extends JCheckBoxMenuItem {

    public BooleanOptionMenuItem(final Var<Boolean> option, String text) {
        super(text);
        Binding.bind(option, new Updater() {
            @Override
            public void update() {
                setSelected(option.getValue(false));
            }
        });
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                option.setValue( ! option.getValue(false));
            }
        });
    }
}
