/*
 * Keeps the rectangle of a mouse selection frame, lets callers place, resize, move and hide it,
 * and draws it on a Graphics. showInitalFrameAt, grow(int, int), grow(Point, Point), vanish and
 * move call every registered NoteSelectionFrameListener. grow(float), the constructors and the
 * setters do not. The isDragging flag picks the orange over the magenta outline; move sets it, and
 * grow(Point, Point) and vanish clear it.
 */
package com.evtator.client.javaclient.notes.view.layout;

import com.evtator.client.javaclient.notes.view.NoteSelectionFrameListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * A frame around a note symbol that allows to mark notes via mouse. 
 */
public class NoteSelectionFrame {

    private Rectangle selectionFrameRectangle;
    private static final Color COLOUR_OPEN = Color.MAGENTA;
    private static final Color COLOUR_DRAG = Color.ORANGE;
    private Color colourNow;
    private boolean isDragging = false;
    private List<NoteSelectionFrameListener> selectionFrameListeners= new ArrayList<NoteSelectionFrameListener>();

    /**
    * Constructor
     */
    public NoteSelectionFrame(Point origin, int width, int height) {
        selectionFrameRectangle = new Rectangle(origin);
        selectionFrameRectangle.setSize(width, height);
        colourNow = COLOUR_OPEN;
    }

    /**
     * Constructor 
     */
    public NoteSelectionFrame() {
        // Starts as a 0x0 frame at the origin, which draw skips until showInitalFrameAt or a size
        // change.
        selectionFrameRectangle = new Rectangle(0, 0);
        selectionFrameRectangle.setSize(0, 0);
        colourNow = COLOUR_OPEN;
    }

    public Rectangle getSelectionFrameRectangle() {
        return selectionFrameRectangle;
    }

    public void setSelectionFrameRectangle(Rectangle selectionFrameRectangle) {
        this.selectionFrameRectangle = selectionFrameRectangle;
    }

    public boolean isDragging() {
        return isDragging;
    }

    public void setDragging(boolean isDragging) {
        this.isDragging = isDragging;
    }

    public boolean contains(Point p) {
        return selectionFrameRectangle.contains(p);
    }

    /**
     * Shifts the frame's origin by dx and dy and keeps its size. Unlike move, it leaves the
     * dragging flag alone.
     */
    public void grow(int dx, int dy) {
        selectionFrameRectangle.x = selectionFrameRectangle.x + dx;
        selectionFrameRectangle.y = selectionFrameRectangle.y + dy;
        notifyListeners();
    }

    /**
     * Scales width and height by the factor around the fixed origin, rounding each, and notifies
     * no listener. Example: 10x7 times 1.5 gives 15x11.
     */
    public void grow(float factor) {
        selectionFrameRectangle.width = Math.round(selectionFrameRectangle.width * factor);
        selectionFrameRectangle.height = Math.round(selectionFrameRectangle.height * factor);
    }

    private void notifyListeners() {
        for (NoteSelectionFrameListener listener : selectionFrameListeners) {
            listener.selectionFrameChanged();
        }
    }

    public void addListener(NoteSelectionFrameListener listener) {
        selectionFrameListeners.add(listener);
    }

    /**
     * Nothing is drawn for a missing or empty frame. The previous colour is restored, so later
     * drawing on the same Graphics is unaffected.
     */
    public void draw(Graphics g) {
        if (selectionFrameRectangle == null || selectionFrameRectangle.width <= 0 || selectionFrameRectangle.height <= 0) {
            return;
        }
        Color oldColour = g.getColor();
        if (this.isDragging()) {
            g.setColor(COLOUR_DRAG);
        } else {
            g.setColor(COLOUR_OPEN);
        }
        g.drawRect(selectionFrameRectangle.x, selectionFrameRectangle.y, selectionFrameRectangle.width, selectionFrameRectangle.height);
        g.setColor(oldColour);
    }

    public void showInitalFrameAt(Point selectionStartPoint) {
        // Replaces the rectangle object, so a Rectangle obtained earlier from
        // getSelectionFrameRectangle no longer follows the frame.
        selectionFrameRectangle = new Rectangle(selectionStartPoint);
        selectionFrameRectangle.height = 5;
        selectionFrameRectangle.width = 5;
        notifyListeners();
    }

    public void grow(Point selectionStartPoint, Point point) {
        isDragging = false;
        // The size is the distance from the frame's current origin to the point, and the origin
        // stays put, so the frame always extends right and down from it. Example: origin (50, 50)
        // and point (30, 80) give a 20x30 frame still starting at (50, 50).
        int newWidth = Math.abs(selectionFrameRectangle.x - point.x);
        int newHeight = Math.abs(selectionFrameRectangle.y - point.y);
        selectionFrameRectangle.width = newWidth;
        selectionFrameRectangle.height = newHeight;
        notifyListeners();
    }

    /**
     * Lose the visible frame
     */
    public void vanish() {
        // Only the size is zeroed; the position is kept for the next move or grow.
        selectionFrameRectangle.height = 0;
        selectionFrameRectangle.width = 0;
        isDragging = false;
        notifyListeners();
    }

    public void move(int dx, int dy) {
        isDragging = true;
        colourNow = COLOUR_DRAG;
        selectionFrameRectangle.x = selectionFrameRectangle.x + dx;
        selectionFrameRectangle.y = selectionFrameRectangle.y + dy;
        notifyListeners();
    }
}
