/*
 * Connects Swing windows and components to the drag-and-drop system. Registering a window records
 * it in DnDContext, installs a DnDGlassPane and adds a DropTarget whose listener marks the DnD
 * windows active when a drag enters or moves over it. createDragGestureRecognizer adds a gesture
 * listener. That listener takes the container's custom DragSourceInfo, or else builds one from the
 * items, a transferable and a snapshot image. It stores the result in DnDContext and starts the
 * AWT drag. The AtParent methods walk up the component hierarchy and pass drag, drop and cancel
 * events to the nearest ancestor of the matching type.
 */
package com.evtator.client.uisupport.dnd;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class DnDUtil {

    /**
     * Entry is logged at fine level, and the timing milestones of drag image creation at info
     * level.
     */
    private static Logger logger = Logger.getLogger(DnDUtil.class.getName());
    
    /**
     * Source-over at 0.6 alpha, so the image is drawn at 60% opacity; it makes the drag image
     * translucent when the platform draws it.
     */
    public static final AlphaComposite DRAG_IMAGE_ALPHA_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f);
    
    /**
     * Key under which setDropContainer stores a DropContainer as a JComponent client property.
     */
    public static final String CLIENT_PROPERTY_DROP_CONTAINER = "com.evtator.client.dropcontainer-property";
    
    /**
     * Registers a <code>Window</code> (<code>JFrame</code> or <code>JDialog</code>) as a DnD active 
     * window with drop enabled.
     */
    public static void registerDnDFrame(Window frame) {
        // Same as the two-argument form with drop enabled.
        registerDnDFrame(frame, true);
    }

    
    /**
     * Registers a <code>Window</code> (<code>JFrame</code> or <code>JDialog</code>) as a DnD active 
     * window. A window that is already registered is left unchanged.
     */
    public static void registerDnDFrame(Window frame, boolean dropEnabled) {
        // The early return keeps a second call from installing another glass pane and another
        // DropTarget on the same window.
        if (DnDContext.isDnDWindow(frame)) {
            return;
        }
        
        DnDContext.addDnDWindow(frame);
        
        // Only JFrame and JDialog get a DnDGlassPane; any other Window is still recorded in
        // DnDContext and gets the DropTarget.
        if (frame instanceof JFrame) {
            ((JFrame)frame).setGlassPane(new DnDGlassPane(frame, dropEnabled));
        } else if (frame instanceof JDialog) {
            ((JDialog)frame).setGlassPane(new DnDGlassPane(frame, dropEnabled));
        }
        
        // The DropTarget sits on the window itself, so a drag over any part of it activates the
        // DnD windows through DnDContext.
        new DropTarget(frame, new ActivateDnDPanesDropTargetListener());
    }

    /**
     * Unregisters a DnD window.
     */
    public static void unregisterDnDFrame(Window frame) {
        // Only the DnDContext record is removed; this method does not touch the glass pane or the
        // DropTarget.
        DnDContext.removeDnDWindow(frame);
    }

    /**
     * Returns false for windows that are not a JFrame or JDialog, and for those whose glass pane
     * is not a DnDGlassPane; otherwise the glass pane answers.
     */
    public static boolean isDragInProgressOnWindow(Window frame) {
        Component glassPane = null;
        if (frame instanceof JFrame) {
            glassPane = ((JFrame) frame).getGlassPane();
        } else if (frame instanceof JDialog) {
            glassPane = ((JDialog) frame).getGlassPane();
        }
        if (!(glassPane instanceof DnDGlassPane)) {
            return false;
        }
        return ((DnDGlassPane) glassPane).isDragInProgress();
    }
    
    //
    // DnD default handling
    //
    
    public static DragGestureRecognizer createDragGestureRecognizer(DragItemContainer itemContainer) {
        // The source component also becomes a drop target, so a drag that starts or returns over
        // it activates the DnD windows too.
        new DropTarget(itemContainer.getComponent(), new ActivateDnDPanesDropTargetListener());
        
        DragSource dragSource = DragSource.getDefaultDragSource();
        Component c = itemContainer.getComponent();
        DragGestureListener dgl = createDefaultDragGestureListener(itemContainer);
        // The recognizer allows copy and move and is returned to the caller.
        return dragSource.createDefaultDragGestureRecognizer(c, DnDConstants.ACTION_COPY_OR_MOVE, dgl);
    }

    /**
     * The search starts at the parent, so the source itself is never notified. Non-negative points
     * are converted into the ancestor's coordinates: a source at (10,20) in its parent turns (5,5)
     * into (15,25). Negative points such as (-1,-1) pass unchanged, and DropComponent reads them
     * as the drag having left.
     */
    public static void handleDragAtParent(DragItemContainer source, int x, int y) {
        for (Component c = source.getComponent().getParent(); c != null; c = c.getParent()) {
            if (c instanceof DropContainer) {
                int newX = x;
                int newY = y;
                if (x >= 0 && y >= 0) {
                    Point p = SwingUtilities.convertPoint(source.getComponent(), x, y, c);
                    newX = p.x;
                    newY = p.y;
                }
                ((DropContainer)c).handleDrag(newX, newY);
                // Only the nearest DropContainer ancestor is told; with none, the call does
                // nothing.
                return;
            }
        }
    }
    
    /**
     * Convert the drop position to the nearest parent drop container, and call its {@link DropContainer#handleDrop(Transferable, int, int, int, int)} method 
     * @param source current source component in the current container hierarchy
     * @return the result of the parent drop container, or false if there is no parent drop container.
     */
    public static boolean handleDropAtParent(DropContainer source, Transferable transferable, int x, int y, int action, int modifiers) {
        for (Component c = source.getComponent().getParent(); c != null; c = c.getParent()) {
            if (c instanceof DropContainer) {
                int newX = x;
                int newY = y;
                if (x >= 0 && y >= 0) {
                    Point p = SwingUtilities.convertPoint(source.getComponent(), x, y, c);
                    newX = p.x;
                    newY = p.y;
                }
                // The result is whatever the nearest DropContainer ancestor returns; its own
                // ancestors are not consulted.
                return ((DropContainer)c).handleDrop(transferable, newX, newY, action, modifiers);
            }
        }
        return false;
    }

    /**
     * Passes the cancel up to the nearest DragItemContainer2 ancestor, if any, without any
     * coordinates.
     */
    public static void dragCanceledAtParent(DragItemContainer2 source) {
        for (Component c = source.getComponent().getParent(); c != null; c = c.getParent()) {
            if (c instanceof DragItemContainer2) {
                ((DragItemContainer2)c).dragCanceled();
                return;
            }
        }
    }
    
    /**
     * Builds the drag image as the union of all item bounds; union skips null bounds. If no item
     * has bounds, the image and offset stay null and only the items, transferable and container
     * are kept.
     */
    private static DragSourceInfo createDefaultDragSourceInfo(DragItemContainer dic, Point pt, Object[] items, Transferable transferable) {
        logger.fine("createDefaultDragSourceInfo()");
        long startTime = System.currentTimeMillis();
        
        Image dragImage = null;
        Point dragImageOffset = null;
        
        Rectangle draggedItemsBounds = null;
        for (int i = 0; i < items.length; i++) {
            Rectangle itemBounds = dic.getItemBounds(items[i]);
            draggedItemsBounds = union(draggedItemsBounds, itemBounds);
        }
        if (draggedItemsBounds != null) {
            logger.info("start creating drag image at " + (System.currentTimeMillis() - startTime) + "ms");
            if (dic.useVisibleRectangleForDragImage()) {
                // The intersection can be empty, with zero or negative size, so width and height
                // are raised to at least 1 below; BufferedImage rejects sizes of zero or less.
                draggedItemsBounds = draggedItemsBounds.intersection(dic.getComponent().getVisibleRect());
            }
            draggedItemsBounds.width = Math.max(1, draggedItemsBounds.width);
            draggedItemsBounds.height = Math.max(1, draggedItemsBounds.height);
            logger.fine("create DragImage size: " + draggedItemsBounds.width + "x" + draggedItemsBounds.height);
            
            BufferedImage img = new BufferedImage(draggedItemsBounds.width, draggedItemsBounds.height, BufferedImage.TYPE_INT_ARGB);
            logger.info("buffered image created at " + (System.currentTimeMillis() - startTime) + "ms");
            
            Graphics2D g = img.createGraphics();
            // Marks this Graphics so component paint code can recognise drag image painting
            // through DragImageRenderingHint.isPaintingDragImage.
            DragImageRenderingHint.setRenderingHint(g);
            g.setColor(new Color(0, 0, 0, 0));
            g.fillRect(0, 0, draggedItemsBounds.width, draggedItemsBounds.height);
            // After this translation a point at the union's top-left corner in component
            // coordinates lands at (0,0) in the image.
            g.translate(-draggedItemsBounds.x, -draggedItemsBounds.y);
            
            boolean doubleBuffered = dic.getComponent().isDoubleBuffered();
            // Double buffering is turned off while painting into the image; the finally block
            // restores the old setting even if paint throws.
            dic.getComponent().setDoubleBuffered(false);            
            try {
                for (int i = 0; i < items.length; i++) {
                    Rectangle itemBounds = dic.getItemBounds(items[i]);
                    if (itemBounds != null) {
                        // Clipping to each item copies only the item areas, so gaps inside the
                        // union stay transparent. Items at (0,0,10,10) and (30,0,10,10) give a
                        // 40x10 image whose middle 20 pixels stay empty.
                        g.setClip(itemBounds.x, itemBounds.y, itemBounds.width, itemBounds.height);
                        dic.getComponent().paint(g);
                    }
                }
            } finally {
                dic.getComponent().setDoubleBuffered(doubleBuffered);
            }
            g.dispose();
            logger.info("items painted at " + (System.currentTimeMillis() - startTime) + "ms");
            
            // The translucent copy is made only when the source shows its own image and the
            // platform supports drag images; otherwise the opaque snapshot is kept.
            if (! dic.useActualDropLocationInDestination() && DragSource.isDragImageSupported()) {
                BufferedImage transparentImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = transparentImg.createGraphics();
                g2.setComposite(DRAG_IMAGE_ALPHA_COMPOSITE);
                g2.drawImage(img, 0, 0, null);
                g2.dispose();
                img = transparentImg;
                logger.info("transparent image created at " + (System.currentTimeMillis() - startTime) + "ms");
            }
            
            dragImage = img;
            // Offset from the press point to the image corner: bounds at (40,60) and a press at
            // (50,75) give (-10,-15).
            dragImageOffset = new Point(draggedItemsBounds.x - pt.x, draggedItemsBounds.y - pt.y);
        }
        
        return new DragSourceInfo(dragImage, dragImageOffset, items, transferable, dic);
    }
    
    private static class DefaultDragGestureListener implements DragGestureListener {
        private DragItemContainer itemContainer;
        
        public DefaultDragGestureListener(DragItemContainer itemContainer) {
            this.itemContainer = itemContainer;
        }

        public void dragGestureRecognized(DragGestureEvent dge) {
            logger.info("dragGestureRecognized()");
            
            // A custom DragSourceInfo takes precedence and skips the items, transferable and
            // modifier steps.
            DragSourceInfo dsi = itemContainer.getCustomDragSourceInfo(dge.getDragOrigin());
            
            if (dsi == null) {
                // Old-style and extended modifier masks of the triggering event are OR-ed into one
                // value.
                DnDContext.setModifiers(dge.getTriggerEvent().getModifiers() | dge.getTriggerEvent().getModifiersEx());
                Object[] items = itemContainer.getDragItems(dge.getDragOrigin());
                // With no items or a null transferable, no drag starts and DnDContext keeps its
                // previous drag source info.
                if (items == null || items.length == 0) {
                    return;
                }
                Transferable transferable = itemContainer.createTransferable(items);
                if (transferable == null) {
                    return;
                }
                
                dsi = createDefaultDragSourceInfo(itemContainer, dge.getDragOrigin(), items, transferable);
            }
            
            // Stored before startDrag so drop targets can read it while the drag runs.
            DnDContext.setDragSourceInfo(dsi);
            
            Image dragImage = null;
            Point dragImageOffset = null;
            if (itemContainer.useActualDropLocationInDestination()) {
                // A 1x1 transparent image hides the platform drag image, because the destination
                // paints the preview itself.
                dragImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
                dragImageOffset = new Point(0, 0);
            } else {
                dragImage = dsi.getDragImage();
                dragImageOffset = dsi.getDragImageOffset();
            }
            
            Cursor cursor = Cursor.getDefaultCursor();
            dge.startDrag(cursor, 
                    dragImage, 
                    dragImageOffset, 
                    dsi.getTransferable(),
                    new DefaultDragSourceListener());
            DnDContext.setModifiers(dge.getTriggerEvent().getModifiers() | dge.getTriggerEvent().getModifiersEx());
            // The DnD windows are activated at once when the destination paints the preview or the
            // platform cannot show drag images.
            if (itemContainer.useActualDropLocationInDestination() || ! DragSource.isDragImageSupported()) {
                DnDContext.setDnDWindowsActive(true);
            }
        }
    }
    
    private static DragGestureListener createDefaultDragGestureListener(DragItemContainer itemContainer) {
        return new DefaultDragGestureListener(itemContainer);
    }
    
    /**
     * Null-tolerant union: returns the non-null rectangle, or null when both are null.
     */
    private static Rectangle union(Rectangle r1, Rectangle r2) {
        if (r1 == null) {
            return r2;
        }
        if (r2 == null) {
            return r1;
        }
        
        return r1.union(r2);
    }
    
    /**
     * Drop target listener that only ever activates the DnD windows; exit, drop and action changes
     * are ignored, and a drop is neither accepted nor rejected here.
     */
    private static class ActivateDnDPanesDropTargetListener implements DropTargetListener {

        public void dragEnter(DropTargetDragEvent dtde) {
            DnDContext.setDnDWindowsActive(true);
        }

        public void dragExit(DropTargetEvent dte) {
        }

        public void dragOver(DropTargetDragEvent dtde) {
            DnDContext.setDnDWindowsActive(true);
        }

        public void drop(DropTargetDropEvent dtde) {
        }

        public void dropActionChanged(DropTargetDragEvent dtde) {
        }
        
    }
    
    /**
     * Draws two nested black rectangles as a 2-pixel border inside the component and then restores
     * the color; for 100x50 they are (0,0,99,49) and (1,1,97,47).
     */
    public static void drawComponentCueRectangle(Component c, Graphics g) {
        Color orgColor = g.getColor();
        g.setColor(Color.BLACK);
        Dimension d = c.getSize();
        g.drawRect(0, 0, d.width - 1, d.height - 1);
        g.drawRect(1, 1, d.width - 3, d.height - 3);
        g.setColor(orgColor);
    }
    
    /**
     * Same border, drawn inside the visible rectangle and shifted by its x and y.
     */
    public static void drawVisibleRectCueRectangle(JComponent c, Graphics g) {
        Color orgColor = g.getColor();
        g.setColor(Color.BLACK);
        Rectangle rect = c.getVisibleRect();
        g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
        g.drawRect(rect.x + 1, rect.y + 1, rect.width - 3, rect.height - 3);
        g.setColor(orgColor);
    }
    
    /**
     * The client property stores the container; the DropTarget makes drags over the component
     * activate the DnD windows.
     */
    public static void setDropContainer(JComponent component, DropContainer dropContainer) {
        component.putClientProperty(CLIENT_PROPERTY_DROP_CONTAINER, dropContainer);
        
        new DropTarget(component, new ActivateDnDPanesDropTargetListener());
    }
}
