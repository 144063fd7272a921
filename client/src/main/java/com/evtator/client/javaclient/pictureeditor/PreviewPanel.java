/*
 * Holds a preview component in a scrollable container and forwards scale changes to it; the
 * constructor rejects any component that does not implement ScalableComponent.
 */
package com.evtator.client.javaclient.pictureeditor;

import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.pictureeditor.ScalableComponent;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * Panel to contain preview component.
 */
public class PreviewPanel extends ScrollableComponent implements ScalableComponent {

    private ScalableComponent previewComponent;

    public PreviewPanel(JComponent previewComponent) {
        super(null);
        setLayout(new BorderLayout());

        if (!(previewComponent instanceof ScalableComponent)) {
            throw new IllegalArgumentException("Given component must implement ScalableComponent");
        }
        // Kept under its ScalableComponent type so setScale can forward without casting.
        this.previewComponent = (ScalableComponent) previewComponent;
        add(previewComponent, BorderLayout.CENTER);

        // Lets the panel take keyboard focus.
        setFocusable(true);
    }

    @Override
    public void setScale(float scale) {
        previewComponent.setScale(scale);
    }
}
