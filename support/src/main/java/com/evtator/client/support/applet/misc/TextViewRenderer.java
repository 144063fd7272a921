/*
 * Makes one Swing text view the root of its own view tree, so a document's views can be painted
 * and measured without a text component. Sizing, alignment, offsets and model/view mapping all
 * pass to the wrapped view. Paint adds an optional background fill and two optional highlight
 * painters around the view's own painting. A container set through setContainer is handed to the
 * painters, returned to child views, and revalidated when a child's preferred size changes.
 */
package com.evtator.client.support.applet.misc;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Root of a view tree rendered without a text component, e.g. to paint or measure a document in a
 * cell renderer. Holds the document's root view as its only child.
 */
public class TextViewRenderer extends View {
    private final ViewFactory factory;
    private final View view;
    private JComponent container;
    private Color backgroundColorOpt;
    private Painter backgroundHighlightPainterOpt;
    private Painter foregroundHighlightPainterOpt;

    public TextViewRenderer(ViewFactory factory, View view) {
        // No element is given to the superclass; getElement, getDocument and the offsets are
        // overridden to answer from the wrapped view instead.
        super(null);
        this.factory = factory;
        this.view = view;
        // As parent, this root answers the child's getContainer and getViewFactory, and receives
        // the child's preferenceChanged calls.
        view.setParent(this);
        // Lays the wrapped view out at its preferred width and height right away, so it can be
        // painted or measured before any caller sets a size.
        setSize(view.getPreferredSpan(X_AXIS), view.getPreferredSpan(Y_AXIS));
    }

    public void setContainer(JComponent container) {
        this.container = container;
    }

    public void setBackgroundColorOpt(Color backgroundColorOpt) {
        this.backgroundColorOpt = backgroundColorOpt;
    }

    /** Painted after the background, below the text. */
    public void setBackgroundHighlightPainterOpt(Painter painter) {
        this.backgroundHighlightPainterOpt = painter;
    }

    /** Painted over the text. */
    public void setForegroundHighlightPainterOpt(Painter painter) {
        this.foregroundHighlightPainterOpt = painter;
    }

    @Override
    public void paint(Graphics g, Shape allocation) {
        Rectangle alloc = allocation.getBounds();
        if (backgroundColorOpt != null) {
            // The graphics color is saved and put back, so painting that follows on g starts with
            // the color it had before the fill.
            Color c = g.getColor();
            g.setColor(backgroundColorOpt);
            g.fillRect(alloc.x, alloc.y, alloc.width, alloc.height);
            g.setColor(c);
        }
        // Both painters receive the container set by setContainer, which is null if none was set.
        if (backgroundHighlightPainterOpt != null)
            backgroundHighlightPainterOpt.paint(g, container);
        // Lays the view out again at the allocation's size before painting, because the allocation
        // may differ from the size set earlier, e.g. a cell of another width.
        view.setSize(alloc.width, alloc.height);
        view.paint(g, allocation);
        if (foregroundHighlightPainterOpt != null)
            foregroundHighlightPainterOpt.paint(g, container);
    }

    @Override
    public void setSize(float width, float height) {
        view.setSize(width, height);
    }

    @Override
    public float getPreferredSpan(int axis) {
        return view.getPreferredSpan(axis);
    }

    @Override
    public float getMinimumSpan(int axis) {
        return view.getMinimumSpan(axis);
    }

    @Override
    public float getMaximumSpan(int axis) {
        // Integer.MAX_VALUE on both axes, so an enclosing layout may stretch this root without
        // limit.
        return Integer.MAX_VALUE;
    }

    @Override
    public void preferenceChanged(View child, boolean width, boolean height) {
        // Without a container a child's size change is ignored; otherwise the component is laid
        // out and painted again to pick up the new preferred size.
        if (container != null) {
            container.revalidate();
            container.repaint();
        }
    }

    @Override
    public float getAlignment(int axis) {
        return view.getAlignment(axis);
    }

    @Override
    public int getViewCount() {
        // Exactly one child; getView ignores n and always returns the wrapped view.
        return 1;
    }

    @Override
    public View getView(int n) {
        return view;
    }

    @Override
    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
        return view.modelToView(pos, a, b);
    }

    @Override
    public Shape modelToView(int p0, Position.Bias b0, int p1, Position.Bias b1, Shape a) throws BadLocationException {
        return view.modelToView(p0, b0, p1, b1, a);
    }

    @Override
    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        return view.viewToModel(x, y, a, bias);
    }

    @Override
    public Document getDocument() {
        return view.getDocument();
    }

    @Override
    public int getStartOffset() {
        return view.getStartOffset();
    }

    @Override
    public int getEndOffset() {
        return view.getEndOffset();
    }

    @Override
    public Element getElement() {
        return view.getElement();
    }

    @Override
    public AttributeSet getAttributes() {
        return null;
    }

    @Override
    public Container getContainer() {
        return container;
    }

    @Override
    public ViewFactory getViewFactory() {
        return factory;
    }
}
