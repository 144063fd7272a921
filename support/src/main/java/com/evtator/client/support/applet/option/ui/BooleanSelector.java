/*
 * Check box mirroring a BooleanOption both ways: clicks copy the box's selected state into the
 * option, and option changes reset the box through a change listener.
 */
package com.evtator.client.support.applet.option.ui;

import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.BooleanOption;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A JCheckBox tied to a BooleanOption.
 */
public class BooleanSelector extends JCheckBox {
    private BooleanOption option;

    public BooleanSelector(BooleanOption option) {
        // Unboxing option.getValue() means the option must hold a non-null value when the box is
        // built.
        super((String) null, (Icon) null, option.getValue());
        this.option = option;
        ActionListenerImpl actionListener =  new ActionListenerImpl();
        addActionListener(actionListener);
        option.addChangeListener(new VarChangeListener() {
            @Override
            public void varChanged(IVar var) {
                // Listener stays registered on the option for as long as the option lives.
                setSelected(option.getValue(false));
            }
        });
    }

    public Var<Boolean> getOption() {
        return option;
    }

    public JComponent getComponent() {
        return this;
    }

    private class ActionListenerImpl implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Writes the state the click just produced, which fires the change listener above and
            // sets the same state again.
            option.setValue(isSelected());
        }
    }


}
