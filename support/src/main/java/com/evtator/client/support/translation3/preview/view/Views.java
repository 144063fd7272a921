/*
 * Static helpers over a view's children: hit testing, largest and summed sizes, and placing
 * children left to right on one baseline. Each size helper returns 0 when there are no children.
 */
package com.evtator.client.support.translation3.preview.view;

import com.evtator.client.support.misc.Nd;

public class Views
{
    /**
     * Depth-first hit test: the first child whose box holds the point is searched in turn, and
     * when no child holds it the parent itself is returned.
     */
    public static <T> View<T> deepestViewAt(View<T> parentView, int x, int y)
    {
        for (Nd<View<T>> child: parentView.nd().getChildren()) {
            View<T> cv = child.getInfo();

            int cx = cv.x();
            int cy = cv.y() - cv.ascent();
            int cw = cv.width();
            int ch = cv.ascent() + cv.descent();
            // The box is half-open, so a point on the right or bottom edge belongs to the next
            // view and not this one.
            if (x >= cx && x < cx+cw && y >= cy && y < cy+ch) {
                return deepestViewAt(cv, x, y);
            }
        }
        return parentView;
    }

    public static <T> int maxChildrenWidth(Nd<View<T>> nd) {
        int w = 0;
        for (Nd<View<T>> child: nd.getChildren()) {
            w = Math.max(w, child.getInfo().width());
        }
        return w;
    }

    public static <T> int maxChildrenAscent(Nd<View<T>> nd) {
        int a = 0;
        for (Nd<View<T>> child: nd.getChildren()) {
            a = Math.max(a, child.getInfo().ascent());
        }
        return a;
    }

    public static <T> int maxChildrenDescent(Nd<View<T>> nd) {
        int d = 0;
        for (Nd<View<T>> child: nd.getChildren()) {
            d = Math.max(d, child.getInfo().descent());
        }
        return d;
    }

    public static <T> int maxChildrenHeight(Nd<View<T>> nd) {
        int h = 0;
        for (Nd<View<T>> child: nd.getChildren()) {
            h = Math.max(h, child.getInfo().ascent()+child.getInfo().descent());
        }
        return h;
    }

    public static <T> int childrenWidthSum(Nd<View<T>> nd) {
        int w = 0;
        for (Nd<View<T>> child: nd.getChildren()) {
            w += child.getInfo().width();
        }
        return w;
    }

    public static <T> int childrenHeightSum(Nd<View<T>> nd) {
        int h = 0;
        for (Nd<View<T>> child: nd.getChildren()) {
            h += child.getInfo().ascent()+child.getInfo().descent();
        }
        return h;
    }

    /**
     * Children share the baseline y; each starts where the previous child's width ended.
     */
    public static <T> void layoutChildrenLR(Nd<View<T>> nd, int x, int y) {
        int xx = x;
        for (Nd<View<T>> child: nd.getChildren()) {
            child.getInfo().layout(xx, y);
            xx += child.getInfo().width();
        }
    }
}
