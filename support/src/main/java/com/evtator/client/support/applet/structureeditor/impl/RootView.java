package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.TextViewRenderer;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;

import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Extension of BoxView that lays out its children along the y axis and,
 * unless rendered by a TextViewRenderer, takes the visible width of the
 * edit pane minus a fixed amount of pixels as its width.
 */
public class RootView extends BoxView {

    /** How many pixels to reserve from the visible width. */
    private static final int INSET_WIDTH = 6;

    private StructureEditPane editPane;

    public RootView(Element elem, StructureEditPane editPane) {
        super(elem, View.Y_AXIS);
        this.editPane = editPane;
    }

    @Override
    public void setSize(float width, float height) {
        // Inside a TextViewRenderer the caller's width is kept; otherwise the width offered by
        // layout is ignored in favour of the pane's visible width.
        if (!(getParent() instanceof TextViewRenderer)) {
            // For example a visible width of 806 pixels gives a layout width of 800.
            width = ((float)editPane.getVisibleRect().getWidth()) - INSET_WIDTH;
        }
        super.setSize(width, height);
    }
}
