/*
 * Wraps one component in a BorderLayout panel that is its own DropContainer, registered through
 * DnDUtil.setDropContainer. handleDrag turns a 2-pixel highlight border on while coordinates are
 * non-negative and drops are enabled. handleDrop converts the point into the wrapped component's
 * coordinates and forwards it to the DropHandler.
 */
package com.evtator.client.uisupport.dnd;

import com.evtator.client.support.applet.misc.Colors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A utility class to provide drop support.  
 */
public class DropComponent extends JPanel implements DropContainer {

    private Component component;
    
    private DropHandler dropHandler;
    
    private boolean dropEnabled = true;
    
    /**
     * True while the highlight border is drawn; setActivated repaints only when this value
     * changes.
     */
    private boolean activated = false;
    
    public DropComponent(Component component, DropHandler dropHandler) {
        this(component, dropHandler, true);
    }
    
    public DropComponent(Component component, DropHandler dropHandler, boolean dropEnabled) {
        super(new BorderLayout());
        this.component = component;
        this.dropHandler = dropHandler;
        this.dropEnabled = dropEnabled;
        
        add(component, BorderLayout.CENTER);
        
        DnDUtil.setDropContainer(this, this);
    }
    
    public void setDropEnabled(boolean dropEnabled) {
        this.dropEnabled = dropEnabled;
    }
    
    public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
        // Null means no custom drop preview.
        return null;
    }
    
    public JComponent getComponent() {
        return this;
    }

    public void handleDrag(int x, int y) {
        // Negative coordinates, as passed unconverted by DnDUtil.handleDragAtParent, turn the
        // highlight off.
        setActivated(x >= 0 && y >= 0 && dropEnabled);
    }
    
    public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
        if (! dropEnabled) {
            return false;
        }
        
        // The handler gets coordinates relative to the wrapped component, not this panel.
        Point p = SwingUtilities.convertPoint(this, x, y, component);
        return dropHandler.handleDrop(transferable, p.x, p.y, action, modifiers);
    }
    
    private void setActivated(boolean activated) {
        if (activated != this.activated) {
            this.activated = activated;
            repaint();
        }
    }
    
    public void paint(Graphics g) {
        super.paint(g);
        
        if (activated) {
            g.setColor(Colors.getForeground());
            // The border is drawn after the children so it stays on top of them.
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
        }
    }
}
