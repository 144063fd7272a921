/*
 * Wraps a toolbar component so that it can be dragged rather than used, both on an editing toolbar
 * and in the stock grid. A GlassPane sits above the real component, receives the mouse gestures
 * and answers the drag-and-drop callbacks, while the real component loses its mouse listeners and
 * focusability. TwoLayerLayoutManager gives both layers the same bounds and takes every size from
 * the real component. When the wrapper belongs to a toolbar, drag data and hit testing go to that
 * toolbar's ToolbarPanel; with a null toolbar, as for stock copies, the wrapper itself is the drag
 * item.
 */
package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragImageRenderingHint;
import com.evtator.client.uisupport.dnd.DragItemContainer2;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Wraps a toolbar component while editing, with a glass pane
 * on top that handles drag and drop.
 *
 */
public class EditToolbarComponent extends JComponent implements ToolbarComponent {
    private ToolBar toolbar;
    private int index;
    private ToolbarElement toolbarElement;
    private JComponent component;
    /**
     * Set only when a toolbar is given; it stays null for stock copies, which makes GlassPane
     * answer drag queries itself.
     */
    private ToolbarPanel toolbarPanel;

    public EditToolbarComponent(ToolBar toolbar, int index, ToolbarElement toolbarElement, JComponent component) {
        this.toolbar = toolbar;
        this.index = index;
        this.toolbarElement = toolbarElement;
        if (toolbar != null) {
            this.toolbarPanel = toolbar.getToolbarPanel();
        }
        setOpaque(false);
        this.component = component;
        setLayout(new TwoLayerLayoutManager());
        // Child order matters: the glass pane at index 0 is painted last by Swing, so it lies on
        // top and gets the mouse events, and the layout manager reads sizes from index 1, the real
        // component.
        add(new GlassPane());
        add(component);
        // Removing the real component's mouse listeners and focus means clicks during editing
        // start drags instead of triggering the component's own action.
        UIUtilities.removeMouseListenersRec(component);
        UIUtilities.setNonfocusableRec(component);
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public ToolBar getToolbar() {
        return toolbar;
    }

    @Override
    public ToolbarElement getToolbarElement() {
        return toolbarElement;
    }

    /**
     * It creates its own drag gesture recognizer, so drags start on this top layer.
     */
    private class GlassPane extends JComponent implements DragItemContainer2 {
        private boolean paintingDragImage = false;

        public GlassPane() {
            DnDUtil.createDragGestureRecognizer(this);
        }

        @Override
        public void paint(Graphics g) {
            // When a drag image is being rendered, the glass pane paints the whole wrapper instead
            // of itself, so the image shows the wrapped component. The wrapper's paint reaches
            // this method again; paintingDragImage makes that inner call paint normally instead of
            // recursing. Double buffering is off for both the wrapper and the component during
            // that paint, and the earlier flags are restored afterwards.
            if (DragImageRenderingHint.isPaintingDragImage(g) && !paintingDragImage) {
                paintingDragImage = true;
                try {
                    boolean doubleBuffered = EditToolbarComponent.this.isDoubleBuffered();
                    boolean doubleBuffered2 = component.isDoubleBuffered();
                    EditToolbarComponent.this.setDoubleBuffered(false);
                    component.setDoubleBuffered(false);

                    EditToolbarComponent.this.paint(g);

                    EditToolbarComponent.this.setDoubleBuffered(doubleBuffered);
                    component.setDoubleBuffered(doubleBuffered2);
                } finally {
                    // Resetting the flag in finally means an exception during painting cannot
                    // leave drag-image mode switched on.
                    paintingDragImage = false;
                }
            } else {
                super.paint(g);
            }
        }

        @Override
        public Transferable createTransferable(Object[] items) {
            if (EditToolbarComponent.this.toolbarPanel != null) {
                return EditToolbarComponent.this.toolbarPanel.createTransferable(items);
            }
            return new ToolbarComponentTransferable(items);
        }

        @Override
        public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
            return null;
        }

        @Override
        public JComponent getComponent() {
            return this;
        }

        @Override
        public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin) {
            return null;
        }

        @Override
        public Object[] getDragItems(Point dragOrigin) {
            if (EditToolbarComponent.this.toolbarPanel != null) {
                // The press point is converted to panel coordinates so that the panel picks the
                // drag items.
                Point p = SwingUtilities.convertPoint(this, dragOrigin, EditToolbarComponent.this.toolbarPanel);
                return EditToolbarComponent.this.toolbarPanel.getDragItems(p);
            }

            return new Object[] { EditToolbarComponent.this };
        }

        @Override
        public Object getItemAt(int x, int y) {
            if (EditToolbarComponent.this.toolbarPanel != null) {
                Point p = SwingUtilities.convertPoint(this, x, y, EditToolbarComponent.this.toolbarPanel);
                return EditToolbarComponent.this.toolbarPanel.getItemAt(p.x, p.y);
            }

            return new Object[] { EditToolbarComponent.this };
        }

        @Override
        public Rectangle getItemBounds(Object item) {
            // The bounds are always this pane's full area at the origin, whatever item is asked
            // about.
            Rectangle bounds = new Rectangle(0, 0, this.getWidth(), this.getHeight());
            return bounds;
        }

        @Override
        public void handleDrag(int x, int y) {
            // Drag, drop and cancel are not decided here; each one is passed to DnDUtil together
            // with this pane.
            DnDUtil.handleDragAtParent(this, x, y);
        }

        @Override
        public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
            return DnDUtil.handleDropAtParent(this, transferable, x, y, action, modifiers);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean useActualDropLocationInDestination() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean useVisibleRectangleForDragImage() {
            return true;
        }

        @Override
        public void dragCanceled() {
            DnDUtil.dragCanceledAtParent(this);
        }
    }


    /**
     * The layout manager for the toolbar component.
     * The toolbar component has two subcomponents:
     * the real component and a transparent glass pane
     * on top of that.
     * This is a 2 layer layout manager that places
     * one component exactly on top of the other.
     *
     */
    private static class TwoLayerLayoutManager implements LayoutManager2 {

        /**
         * The manager keeps no state, so the add, remove and invalidate callbacks have nothing to
         * do.
         */
        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void layoutContainer(Container parent) {
            // Layout and every size query require exactly two children and throw
            // IllegalStateException otherwise.
            if (parent.getComponentCount() != 2) {
                throw new IllegalStateException("2 subcomponents expected");
            }
            Insets insets = parent.getInsets();
            Dimension dim = parent.getSize();
            // Both children get the area inside the insets: a 100 by 40 wrapper with 2-pixel
            // insets places each child at (2, 2) with size 96 by 36.
            int width = dim.width - insets.left - insets.right;
            int height = dim.height - insets.top - insets.bottom;
            parent.getComponent(0).setBounds(insets.left, insets.top, width, height);
            parent.getComponent(1).setBounds(insets.left, insets.top, width, height);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            if (parent.getComponentCount() != 2) {
                throw new IllegalStateException("2 subcomponents expected");
            }
            // Sizes come from the real component alone, with no insets added.
            return parent.getComponent(1).getMinimumSize();
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            if (parent.getComponentCount() != 2) {
                throw new IllegalStateException("2 subcomponents expected");
            }
            return parent.getComponent(1).getPreferredSize();
        }


        @Override
        public Dimension maximumLayoutSize(Container parent) {
            if (parent.getComponentCount() != 2) {
                throw new IllegalStateException("2 subcomponents expected");
            }
            return parent.getComponent(1).getMaximumSize();
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public void addLayoutComponent(Component comp, Object constraints) {
        }

        @Override
        public float getLayoutAlignmentX(Container target) {
            return 0;
        }

        @Override
        public float getLayoutAlignmentY(Container target) {
            return 0;
        }

        @Override
        public void invalidateLayout(Container target) {
        }
    }

}
