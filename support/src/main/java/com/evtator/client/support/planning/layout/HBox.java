/*
 * Lays its children out left to right in one row. Widths are summed over the children and the
 * preferred height is the tallest child's. layout measures every child, derives one stretch factor
 * from the width it is given, then gives each child a width near its min, preferred or max width
 * at the shared y and full height, advancing x by that width. paint asks each child to paint in
 * list order.
 */
package com.evtator.client.support.planning.layout;

import java.awt.Graphics2D;
import java.util.List;

public class HBox extends AbstractBox {
    private List<? extends Box> components;

    /**
     * The list is kept as given, not copied, so getComponents returns that same list. A null list
     * fails in the loop; a null element throws IllegalArgumentException.
     */
    public HBox(List<? extends Box> boxes) {
        this.components = boxes;
        for (Box box : boxes) {
            if (box == null) {
                throw new IllegalArgumentException("Child boxes must not be null");
            }
        }
    }

    public List<? extends Box> getComponents() {
        return components;
    }

    @Override
    public int getMinWidth(Graphics2D g) {
        int minWidth = 0;
        for (Box box : components) {
            minWidth += box.getMinWidth(g);
        }
        return minWidth;
    }

    @Override
    public int getMaxWidth(Graphics2D g) {
        int maxWidth = 0;
        for (Box box : components) {
            maxWidth += box.getMaxWidth(g);
        }
        return maxWidth;
    }

    @Override
    public int getPreferredHeight(Graphics2D g) {
        // An empty list gives 0.
        int preferredHeight = 0;
        for (Box box : components) {
            if (preferredHeight < box.getPreferredHeight(g)) {
                preferredHeight = box.getPreferredHeight(g);
            }
        }
        return preferredHeight;
    }

    @Override
    public int getPreferredWidth(Graphics2D g) {
        int preferredWidth = 0;
        for (Box box : components) {
            preferredWidth += box.getPreferredWidth(g);
        }
        return preferredWidth;
    }

    @Override
    public boolean hasFixedWidth() {
        // True only when every child has a fixed width, and also true for an empty list.
        for (Box box : components) {
            if (!box.hasFixedWidth()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void layout(Graphics2D g, int x, int y, int width, int height) {
        super.layout(g, x, y, width, height);

        // The totals are long so that children reporting Integer.MAX_VALUE as max width, as
        // FillerBox does, can be summed without int overflow.
        long minWidthTotal = 0;
        long maxWidthTotal = 0;
        int prefWidthTotal = 0;
        // alpha is the relative a child will take from the remaining space.
        // -1 takes the box's entire 'minus' space, 0 = preferred width, +1
        // means take the entire 'plus' space:
        // at + 1, box.getWidth == box.getMaxWidth
        // at 0, box.getWidth == box.getPreferredWidth
        // at -1, box.getWidth == box.getMinWidth
        float alpha = 0f;
        int currentX = x;

        for (Box box : components) {
            minWidthTotal += box.getMinWidth(g);
            maxWidthTotal += box.getMaxWidth(g);
            prefWidthTotal += box.getPreferredWidth(g);
        }

        // Example: preferred 30 and 50, min 10 and 20, max 30 and 100 give totals of 80, 30 and
        // 130. Width 105 gives alpha 25/50 = 0.5, so widths 30 and 75; width 55 gives alpha -25/50
        // = -0.5, so widths 20 and 35. A zero span leaves alpha at 0, which means preferred
        // widths.
        if (width >= prefWidthTotal) { // take more space
            alpha = (maxWidthTotal - prefWidthTotal != 0) ?
                    (float) (width - prefWidthTotal) / (maxWidthTotal - prefWidthTotal) : 0;
        } else { // take less space
            alpha = (prefWidthTotal - minWidthTotal != 0) ?
                    (float) (width - prefWidthTotal) / (prefWidthTotal - minWidthTotal) : 0;
        }

        for (Box box : components) {
            // Each child moves the same fraction of its own span, so a child whose min, preferred
            // and max widths are equal keeps that width for any alpha.
            int boxWidth = (alpha >= 0) ?
                    Math.round(box.getPreferredWidth(g) + alpha * (box.getMaxWidth(g) - box.getPreferredWidth(g))) :
                    Math.round(box.getPreferredWidth(g) + alpha * (box.getPreferredWidth(g) - box.getMinWidth(g)));
            box.layout(g, currentX, y, boxWidth, height);
            currentX += boxWidth;
        }
    }

    @Override
    public void paint(Graphics2D g) {
        for (Box box : components) {
            box.paint(g);
        }
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
