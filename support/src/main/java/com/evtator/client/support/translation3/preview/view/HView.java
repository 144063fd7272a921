/*
 * Places its children in a row left to right on one baseline: width is the sum of child widths,
 * and ascent and descent are the largest child values.
 */
package com.evtator.client.support.translation3.preview.view;

import com.evtator.client.support.misc.Nd;

public class HView<T> extends AbstractView<T> {

    public HView() {
        // Built with no source, so getSource() returns null for this view.
        super(null);
    }

    public void appendChild(View<T> v) {
        nd.appendChild(v.nd());
    }

    @Override
    public int width() {
        int w = 0;
        for (Nd<View<T>> child: nd.getChildren()) {
            w += child.getInfo().width();
        }
        return w;
    }

    @Override
    public int ascent() {
        int a = 0;
        for (Nd<View<T>> child: nd.getChildren()) {
            a = Math.max(a, child.getInfo().ascent());
        }
        return a;
    }

    @Override
    public int descent() {
        int d = 0;
        for (Nd<View<T>> child: nd.getChildren()) {
            d = Math.max(d, child.getInfo().descent());
        }
        return d;
    }

    @Override
    public void layout(int x, int y) {
        setLocation(x, y);

        int xx = x;
        for (Nd<View<T>> child: nd.getChildren()) {
            // Each child gets the row's baseline y and starts where the previous child's width
            // ended.
            child.getInfo().layout(xx, y);
            xx += child.getInfo().width();
        }
    }
}
