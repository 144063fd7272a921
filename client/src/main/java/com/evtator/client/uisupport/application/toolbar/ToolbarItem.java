/*
 * Wraps one toolbar component and an optional caption in a vertical box and, when an Action is
 * given, turns a press-and-release inside its bounds into a call to that action. With an action, a
 * rollover border outlines the item on hover and fills it while pressed, and action property
 * changes run updateState to copy the tooltip and enabled state onto the children. Those children
 * are forced enabled while the toolbar is editing. Callers set showText and showSymbols, then call
 * setup, which rebuilds the children. Preferred and minimum widths are capped so long captions do
 * not widen the item.
 */
package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;

public class ToolbarItem extends JComponent implements ToolbarComponent {

    /**
     * Pixels of empty border on each side of the caption label, applied in setup.
     */
    private static final int TEXT_LABEL_GAP = 4;
    private ToolBar toolbar;
    private ToolbarElement toolbarElement;
    private int index;
    private JComponent component;
    private String text;
    private Action action;
    private JLabel textLabel;

    /**
     * Read only by setup, so changing this or showSymbols has no visible effect until setup is
     * called again.
     */
    protected boolean showText = false;
    protected boolean showSymbols = true;

    private boolean highlightingEnabled = false;
    /**
     * Stays null when no action is given; then no border is installed and setHighlighted does
     * nothing.
     */
    private ToolbarItemBorder rollOverBorder;
    /**
     * Also read by the inner border, which paints a light fill while this is true.
     */
    private boolean isArmed = false;
    private PropertyChangeListener actionListener;

    public ToolbarItem(ToolBar toolbar, int index, ToolbarElement toolbarElement, JComponent component, String text, final Action action) {
        this.toolbar = toolbar;
        this.index = index;
        this.toolbarElement = toolbarElement;
        this.component = component;
        this.text = text;
        this.action = action;

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setOpaque(false);

        if (action != null) {
            rollOverBorder = new ToolbarItemBorder();
            this.setBorder(rollOverBorder);

            this.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    setHighlighted(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setHighlighted(false);
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    if (action.isEnabled()) {
                        setArmed(true);
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (action.isEnabled()) {
                        setArmed(false);

                        // Only fire action event if mouse release happens over the component
                        Point p = e.getPoint();
                        // The point is relative to this item, so releasing outside it cancels the
                        // click. With a width of 40, x = 40 already counts as outside.
                        if (p.x < 0 || p.x >=  getWidth() || p.y < 0 || p.y >= getHeight()) {
                            return;
                        }

                        // Falls back to an empty command when the action defines no
                        // ACTION_COMMAND_KEY.
                        String command = "";
                        if (action.getValue(Action.ACTION_COMMAND_KEY) != null) {
                            command = (String) action.getValue(Action.ACTION_COMMAND_KEY);
                        }
                        // The item itself is the event source, and the mouse event's timestamp and
                        // modifiers are passed through.
                        java.awt.event.ActionEvent ae = new java.awt.event.ActionEvent(ToolbarItem.this,
                            java.awt.event.ActionEvent.ACTION_PERFORMED, command, e.getWhen(), e.getModifiers());
                        action.actionPerformed(ae);
                    }
                }
            });

            PropertyChangeListener pcl = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    updateState();
                }
            };
            // UIAction holds this listener only weakly, so the item keeps pcl in a field for as
            // long as it lives; other actions keep a strong reference to the item.
            actionListener = pcl;
            if (action instanceof UIAction) {
                ((UIAction) action).addWeakRefPropertyChangeListener(pcl);
            } else {
                action.addPropertyChangeListener(pcl);
            }
        }
    }

    public int getIndex() {
        return index;
    }

    private void updateState() {
        if (action == null) {
            return;
        }

        // Concatenating with an empty string converts whatever value the action holds into its
        // string form.
        setToolTipText("" + action.getValue(Action.SHORT_DESCRIPTION));

        boolean actionEnabled = action.isEnabled();
        // Without a toolbar, or while it is being edited, children stay enabled whatever the
        // action says, so they can still be arranged.
        if (toolbar == null || toolbar.isEditing()) {
            // enable while editing
            actionEnabled = true;
        }

        if (component != null) {
            component.setEnabled(actionEnabled);
        }
        if (textLabel != null) {
            textLabel.setEnabled(actionEnabled);
        }

        // The border checks action.isEnabled() while painting, so a repaint is needed even when no
        // child changed.
        repaint();
    }

    public void setHighlightingEnabled(boolean highlightingEnabled) {
        this.highlightingEnabled = highlightingEnabled;
    }

    public void setHighlighted(boolean highlighted) {
        // Highlighting is off by default, so hover draws nothing until
        // setHighlightingEnabled(true) is called.
        if (highlightingEnabled && rollOverBorder != null) {
            boolean change = rollOverBorder.setHighlighted(highlighted);
            // Repaints only when the border's state actually flipped, so repeated enter or exit
            // events cost nothing.
            if (change) {
                repaint();
            }
        }
    }

    public void setArmed(boolean isArmed) {
        if (isArmed != this.isArmed) {
            this.isArmed = isArmed;

            // Only a ToolbarLabel component is told about the armed state; other components get
            // just the repaint.
            if (component instanceof ToolbarLabel) {
                ToolbarLabel tbLabel = (ToolbarLabel) component;
                tbLabel.setArmed(isArmed);
            }
            repaint();
        }
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    public void setShowSymbols(boolean showSymbols) {
        this.showSymbols = showSymbols;
    }

    public void setup() {
        // Clearing first lets setup run repeatedly without duplicating children. The glue at the
        // top takes up extra height, so the content sits at the bottom of the item.
        this.removeAll();
        this.add(Box.createVerticalGlue());
        if (showSymbols) {
            int iconTextGap = new JButton().getIconTextGap();    // guess iconTextGap as font-dependent System value

            if (component != null) {
                component.setAlignmentX(Component.CENTER_ALIGNMENT);
                this.add(component);
            }
            if (showText) {
                // The strut separates the icon from the caption only when both are shown.
                this.add(Box.createVerticalStrut(iconTextGap));
            }
        }
        if (showText) {
            // A fresh label is built on each call, and the field now points to it, so updateState
            // updates the label that is currently shown.
            textLabel = new ToolbarLabel(action, text);
            textLabel.setHorizontalAlignment(JLabel.CENTER);
            textLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            textLabel.setFont(UIUtilities.getSmallSystemFont());
            textLabel.setBorder(BorderFactory.createEmptyBorder(0, TEXT_LABEL_GAP, 0, TEXT_LABEL_GAP));
            this.add(textLabel);
        }
        // Runs after the label exists so the new label picks up the current enabled state.
        updateState();
        this.revalidate();
        this.repaint();
    }

    /**
     * Width limit used by the size methods, unless the wrapped component itself is wider.
     */
    private static final int MAX_TEXT_WIDTH = 100;

    /*
         * (non-Javadoc)
         *
         * @see java.awt.Component#getMinimumSize()
         */
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        if (component == null) {
            return d;
        }

        // Worked example: component minimum width 24 and content width 150 give a cap of max(100,
        // 24) = 100, and adding the border insets 2 + 2 gives 104. A 130-wide component raises the
        // cap to 130.
        int maxWidth = Math.max(MAX_TEXT_WIDTH, component.getMinimumSize().width);
        d.width = Math.min(maxWidth, d.width);
        Insets insets = getInsets();
        d.width += insets.left + insets.right;
        d.height += insets.top + insets.bottom;
        return d;
    }

    /*
         * (non-Javadoc)
         *
         * @see java.awt.Component#getMaximumSize()
         */
    public Dimension getMaximumSize() {
        // Keeps the maximum equal to the preferred size so a BoxLayout toolbar does not stretch
        // the item.
        return getPreferredSize();
    }

    /*
         * (non-Javadoc)
         *
         * @see java.awt.Component#getPreferredSize()
         */
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (component == null) {
            return d;
        }

        // Same capping as getMinimumSize, but based on preferred widths.
        int maxWidth = Math.max(MAX_TEXT_WIDTH, component.getPreferredSize().width);
        d.width = Math.min(maxWidth, d.width);
        Insets insets = getInsets();
        d.width += insets.left + insets.right;
        d.height += insets.top + insets.bottom;
        return d;
    }

    public ToolBar getToolbar() {
        return toolbar;
    }

    public ToolbarElement getToolbarElement() {
        return toolbarElement;
    }

    /**
     * Reads the enclosing item's action and isArmed directly, so its look follows the item's
     * state.
     */
    private class ToolbarItemBorder implements Border {

        private final Insets INSETS = new Insets(2, 2, 2, 2);
        private final Insets INSETS_SYNTHETICA = new Insets(0, 2, 1, 2);
        private final Insets INSETS_MAC = new Insets(0, 0, 0, 0);

        private boolean highlighted = false;

        /**
         * @return change state
         */
        public boolean setHighlighted(boolean highlighted) {
            // Returns true only when the value changed, which lets the caller skip a repaint.
            boolean change = (this.highlighted != highlighted);
            this.highlighted = highlighted;
            return change;
        }

        public Insets getBorderInsets(Component c) {
            // TODO Check Synthetica Insets on all OS
            if (AbstractUIApplication.isSynthetica()) {
                return INSETS_SYNTHETICA;
            }
            return INSETS;
        }

        public boolean isBorderOpaque() {
            return true;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // A disabled action gets neither the fill nor the outline, even on hover or press.
            if (action != null && !action.isEnabled()) {
                return;
            }
            // The fill is painted before the outline so the outline stays visible on top. Using
            // width - 1 and height - 1 keeps the one-pixel stroke inside the bounds.
            if (isArmed) {
                g.setColor(Color.LIGHT_GRAY);
                g.fillRoundRect(x, y, width - 1, height - 1, 4, 4);
            }
            // The gray hover outline wins over the light-gray pressed outline when both apply.
            if (highlighted) {
                g.setColor(Color.GRAY);
                g.drawRoundRect(x, y, width - 1, height - 1, 4, 4);
            } else if (isArmed) {
                g.setColor(Color.LIGHT_GRAY);
                g.drawRoundRect(x, y, width - 1, height - 1, 4, 4);
            }
        }
    }

}
