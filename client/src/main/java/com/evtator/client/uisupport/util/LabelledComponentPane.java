/*
 * Lays out label and component pairs in a two-column grid, one row per addRow call, with labels
 * right-aligned in column 0 and components left-aligned in column 1.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.misc.TransparentPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

public class LabelledComponentPane extends TransparentPanel
{
    /**
     * Next free grid row; each addRow uses it for both cells, then increments it.
     */
    int rowCount = 0;

    public LabelledComponentPane()
    {
        super(new GridBagLayout());
    }

    public void addRow(String label, Component component)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = rowCount;
        c.gridx = 0;
        c.anchor = GridBagConstraints.EAST;
        c.ipadx = 2;
        JLabel l = new JLabel(label);
        add(l, c);
        
        c = new GridBagConstraints();
        c.gridy = rowCount;
        c.gridx = 1;
        c.anchor = GridBagConstraints.WEST;
        add(component, c);
        rowCount++;
    }

}
