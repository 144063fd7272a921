/*
 * Adds fixed space on each side of its one child: left and right add to width, top to ascent and
 * bottom to descent.
 */
package com.evtator.client.support.translation3.preview.view;

import com.evtator.client.support.misc.Nd;

public class PaddedView<T> extends AbstractView<T> {

    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    public PaddedView(Nd<T> source, int left, int right, int top, int bottom) {
        super(source);
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public int childTargetWidth(int targetWidth) {
        // Example: targetWidth 100 with left 4 and right 6 leaves 90 for the child.
        return targetWidth - left - right;
    }

    public void setChildView(View<T> v) {
        // Any earlier child is removed first, so only the newest child view is kept.
        nd.removeChildren(0, nd.getChildCount());
        nd.appendChild(v.nd());
    }

    @Override
    public int width() {
        return Views.childrenWidthSum(nd) + left + right;
    }

    @Override
    public int ascent() {
        // The top space is counted in ascent, so the box grows upwards from the shared baseline.
        return Views.maxChildrenAscent(nd) + top;
    }

    @Override
    public int descent() {
        return Views.maxChildrenDescent(nd) + bottom;
    }

    @Override
    public void layout(int x, int y) {
        setLocation(x, y);
        // The child starts after the left padding and keeps this view's baseline y.
        Views.layoutChildrenLR(nd, x+left, y);
    }
}
