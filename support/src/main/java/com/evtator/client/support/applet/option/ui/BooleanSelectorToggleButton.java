/*
 * Toggle button mirroring a BooleanOption, optionally inverted so that the button shows pressed
 * while the option is false. setup derives the pressed state and icon from the option and runs at
 * construction and on every option change; clicks write the pressed state back, inverted the same
 * way.
 */
package com.evtator.client.support.applet.option.ui;

import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.BooleanOption;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

/**
 * A JToggleButton tied to a BooleanOption.
 */
public class BooleanSelectorToggleButton extends JToggleButton {
    private final BooleanOption option;
    private final Icon icon;
    private final Icon selectedIconOpt;
    /**
     * When true, the pressed state is the negation of the option value, both when reading and when
     * writing.
     */
    private final boolean reverseOption;

    public BooleanSelectorToggleButton(BooleanOption option, Icon icon, Icon selectedIconOpt) {
        this(option, icon, selectedIconOpt, false);
    }

    public BooleanSelectorToggleButton(BooleanOption option, Icon icon, Icon selectedIconOpt, boolean reverseOption) {
        this.option = option;
        this.icon = icon;
        this.selectedIconOpt = selectedIconOpt;
        this.reverseOption = reverseOption;
        ActionListenerImpl actionListener =  new ActionListenerImpl();
        addActionListener(actionListener);
        setup();
        option.addChangeListener(new VarChangeListener() {
            @Override
            public void varChanged(IVar var) {
                setup();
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
            boolean selected = isSelected();
            if (reverseOption) {
                selected = !selected;
            }
            // Example: with reverseOption set, pressing the button gives selected true and writes
            // false.
            option.setValue(selected);
        }
    }

    /**
     * Treats a null option value as false before any inversion.
     */
    private void setup() {
        boolean selected = option.getValue() != null ? option.getValue(): false;
        if (reverseOption) {
            selected = !selected;
        }
        // Without a selected icon the same icon is shown in both states; with one, the icon
        // follows the displayed pressed state, not the raw option value.
        if (selectedIconOpt != null) {
            setIcon(selected ? selectedIconOpt: icon);
        } else {
            setIcon(icon);
        }
        setSelected(selected);
    }
}
