package com.evtator.client.uisupport.docking;

import com.evtator.client.uisupport.xmleditor2.Style;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * This is a simple dummy component for testing docking panes. You can assign a color to it.
 */
public class DummyDockableComponent extends AbstractDockableComponent {

    public DummyDockableComponent() {
        // A null color keeps the default, non-opaque panel background.
        this(null);
    }

    public DummyDockableComponent(Color color) {
        super(new JPanel());

        if (color != null) {
            getComponent().setBackground(color);
            // Opaque is needed or Swing skips painting the background color.
            getComponent().setOpaque(true);
        }
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        JPanel panel = (JPanel)getComponent();

        // The optional "background" attribute from the config XML overrides the color from the
        // constructor. An unparseable value leaves the color unchanged.
        String colorStr = context.getConfig().getConfigXml().getAttr("background");
        if (colorStr != null) {
            Color color = Style.createColor(colorStr);
            if (color != null) {
                panel.setBackground(color);
                panel.setOpaque(true);
            }
        }

        // otherwise splitters of left/right windows cannot be made narrow enough.
        // simply set these to (0,0) here. The split pane algorithm will make sure that
        // initially the set divider positions are visible.
        panel.setMinimumSize(new Dimension(0, 0));
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // Makes the empty panel focusable so docking focus handling can be tested with it.
        panel.setFocusable(true);
    }

}
