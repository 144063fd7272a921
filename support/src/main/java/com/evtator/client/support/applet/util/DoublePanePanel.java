package com.evtator.client.support.applet.util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Base class for a generic way to display two related panels side-by-side.
 */
@SuppressWarnings("serial") 
public class DoublePanePanel extends JPanel {

    private Component leftComponent;

    private Component rightComponent;

    public DoublePanePanel() {
        super(new GridBagLayout());
    }

    /**
     * Replaces the given component (<code>c</code>) on the left side.
     * 
     * @param c the component to insert as left part of this double-pane panel
     */
    public void setLeftComponent(final Component c) {
        if (leftComponent != null) {
            remove(leftComponent);
        }
        // The wrapper allows the side to shrink to 10 pixels and stretch without limit, so the
        // grid can split the width by weight.
        final ConstrainedSizePanel csp = new ConstrainedSizePanel(c).withFillWidth(10);
        leftComponent = csp;
        // No revalidate or repaint happens here; a caller that replaces a side of a visible panel
        // must trigger layout itself.
        addComp(csp, false);
    }

    /**
     * Replaces the given component (<code>c</code>) on the right side.
     * 
     * @param c the component to insert as right part of this double-pane panel
     */
    public void setRightComponent(final Component c) {
        if (rightComponent != null) {
            remove(rightComponent);
        }
        final ConstrainedSizePanel csp = new ConstrainedSizePanel(c).withFillWidth(10);
        rightComponent = csp;
        addComp(csp, true);
    }

    private void addComp(final Component c, final boolean isRight) {
        final GridBagConstraints constrs = new GridBagConstraints();
        constrs.fill = GridBagConstraints.BOTH;
        constrs.weightx = 1d;
        constrs.weighty = 1d;
        constrs.gridy = 0;
        // Both sides share row 0 with equal weights, so they divide the available space evenly.
        constrs.gridx = isRight ? 1 : 0;
        add(c, constrs);
    }

}
