/*
 * Acts as the root that owns an ordered list of child nodes and tracks whether it needs
 * repainting. A change anywhere below it reaches markDirty, which notifies listeners only for the
 * first change after a draw; draw clears the flag. Children are drawn first to last, and hit
 * testing walks them last to first so the node drawn on top wins.
 */
package com.evtator.support.scenegraph;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The root of a scene graph: nodes drawn in the order added. Without a fixed size its size is
 * that of the nodes' bounds from the origin.
 */
public class SGScene extends SGNode {

    /** Told when the scene must be drawn again or changed its size. */
    public interface Listener {
        void repaintRequired();

        void sizeChanged();
    }

    private final List<SGNode> children = new ArrayList<SGNode>();
    /**
     * Copy-on-write, so a listener added or removed during a notification does not disturb the
     * loop in progress.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private double width = -1;
    private double height = -1;
    private boolean dirty;

    public SGScene() {
    }

    public SGScene(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
        for (Listener l : listeners) {
            l.sizeChanged();
        }
        markDirty();
    }

    @Override
    public double getWidth() {
        if (width >= 0) {
            return width;
        }
        double w = 0;
        for (SGNode n : children) {
            // Uses each child's location plus its scaled width, ignoring rotation and anchor: a
            // child at x 10 with width 50 and scale 2 reaches 110.
            w = Math.max(w, n.getX() + n.getWidth() * n.getScale());
        }
        return w;
    }

    @Override
    public double getHeight() {
        if (height >= 0) {
            return height;
        }
        double h = 0;
        for (SGNode n : children) {
            h = Math.max(h, n.getY() + n.getHeight() * n.getScale());
        }
        return h;
    }

    public void add(SGNode node) {
        // A node coming from another scene is detached there first; a node already in this scene
        // is moved to the end, so it is drawn on top.
        if (node.getParent() instanceof SGScene) {
            ((SGScene) node.getParent()).remove(node);
        }
        children.add(node);
        node.setParent(this);
        changed();
    }

    public void remove(SGNode node) {
        if (children.remove(node)) {
            node.setParent(null);
            changed();
        }
    }

    public void removeAll() {
        for (SGNode n : children) {
            n.setParent(null);
        }
        children.clear();
        changed();
    }

    public boolean contains(SGNode node) {
        return children.contains(node);
    }

    @Override
    protected void changed() {
        // A nested scene passes changes up to its root; only a scene without a parent marks
        // itself.
        if (getParent() != null) {
            super.changed();
        } else {
            markDirty();
        }
    }

    void markDirty() {
        // Several changes before the next draw notify the listeners only once.
        if (!dirty) {
            dirty = true;
            for (Listener l : listeners) {
                l.repaintRequired();
            }
        }
    }

    /** Whether something changed since the scene was last drawn. */
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void draw(SGGraphics g) {
        // Cleared before drawing, so changes made while drawing mark the scene dirty again.
        dirty = false;
        super.draw(g);
    }

    @Override
    protected void drawContent(SGGraphics g) {
        // Iterates over a copy so a child that adds or removes nodes while drawing does not break
        // the loop.
        for (SGNode n : new ArrayList<SGNode>(children)) {
            n.draw(g);
        }
    }

    /** The topmost node at the point, or null. */
    public SGNode hit(int x, int y) {
        return hit((double) x, (double) y);
    }

    @Override
    protected SGNode hitContent(double lx, double ly) {
        for (int i = children.size() - 1; i >= 0; i--) {
            SGNode n = children.get(i).hit(lx, ly);
            if (n != null) {
                return n;
            }
        }
        return null;
    }
}
