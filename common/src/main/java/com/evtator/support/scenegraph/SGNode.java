package com.evtator.support.scenegraph;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of a scene: content of a size, placed at a location (the anchor point of the content),
 * scaled and rotated around it, with an alpha, a visibility and an optional effect.
 */
public abstract class SGNode {

    /**
     * Set only through setParent, which SGScene calls when it adds or removes the node.
     */
    private SGNode parent;
    private double x;
    private double y;
    private double scale = 1;
    private double rotation;
    private double alpha = 1;
    private boolean visible = true;
    private SGGeometry.HAnchor hAnchor = SGGeometry.HAnchor.LEFT;
    private SGGeometry.VAnchor vAnchor = SGGeometry.VAnchor.TOP;
    private SGEffect effect;
    private Map<String, Object> userProperties;

    public abstract double getWidth();

    public abstract double getHeight();

    /** Draws the content at the origin, within its width and height. */
    protected abstract void drawContent(SGGraphics g);

    /** The bounds of what the content draws, stroke included. */
    protected SGRect getOuterBounds() {
        return new SGRect(0, 0, getWidth(), getHeight());
    }

    public SGNode getParent() {
        return parent;
    }

    void setParent(SGNode parent) {
        this.parent = parent;
    }

    /** Tells the scene the node changed. */
    protected void changed() {
        // Walks up to the root; only a root that is an SGScene is told, so changes to a node
        // outside any scene reach no one.
        SGNode n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        if (n instanceof SGScene) {
            ((SGScene) n).markDirty();
        }
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
        changed();
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
        changed();
    }

    public double getRotation() {
        return rotation;
    }

    /** The angle in radians, clockwise. */
    public void setRotation(double rotation) {
        this.rotation = rotation;
        changed();
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
        changed();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    public void setAnchor(SGGeometry.HAnchor hAnchor, SGGeometry.VAnchor vAnchor) {
        this.hAnchor = hAnchor;
        this.vAnchor = vAnchor;
        changed();
    }

    public void setEffect(SGEffect effect) {
        this.effect = effect;
        changed();
    }

    public Object getUserProperty(String name, Object def) {
        Object v = userProperties != null ? userProperties.get(name) : null;
        // A property set to null reads as def, the same as a missing one.
        return v != null ? v : def;
    }

    public void setUserProperty(String name, Object value) {
        if (userProperties == null) {
            // Created on first use, so nodes without properties hold no map.
            userProperties = new HashMap<String, Object>();
        }
        userProperties.put(name, value);
    }

    /** Draws the node (if visible) in the coordinates of its parent. */
    public void draw(SGGraphics g) {
        // A hidden or fully transparent node skips drawing entirely, including save and restore.
        if (!visible || alpha <= 0) {
            return;
        }
        g.save();
        try {
            // The order matters. The node moves to its location, then rotates and scales about it,
            // then shifts by the anchor so that the anchor point lands on the location. A CENTER
            // anchor on a node 100 wide shifts it by -50 in scaled units.
            g.translate(x, y);
            g.rotate(rotation);
            g.scale(scale);
            g.translate(-hAnchor.factor * getWidth(), -vAnchor.factor * getHeight());
            // setAlpha multiplies, so nested alphas combine: 0.5 inside 0.5 draws at 0.25; restore
            // undoes it.
            g.setAlpha(alpha);
            if (effect != null) {
                drawWithEffect(g, effect);
            } else {
                drawContent(g);
            }
        } finally {
            // Restoring in finally keeps a failing draw from leaving its transform and alpha on
            // later siblings.
            g.restore();
        }
    }

    /** Draws the content into an image, filters it and draws the result. */
    protected void drawWithEffect(SGGraphics g, SGEffect effect) {
        // Outer bounds include the stroke, which may reach past the origin and the node's size.
        SGRect b = getOuterBounds();
        int w = (int) Math.ceil(b.width);
        int h = (int) Math.ceil(b.height);
        if (w <= 0 || h <= 0) {
            return;
        }
        int ox = (int) Math.floor(b.x);
        int oy = (int) Math.floor(b.y);
        // One pixel more each way covers the part lost by flooring the origin. With b.x = 0.5 and
        // width 10, ox is 0, the content runs to 10.5, and 11 pixels are needed.
        SGBufferedImage img = SGFactory.platform().createBufferedImage(w + 1, h + 1);
        SGGraphics ig = img.createGraphics();
        try {
            // Moves the content so that bounds starting at negative coordinates still land inside
            // the image.
            ig.translate(-ox, -oy);
            drawContent(ig);
        } finally {
            // Disposed in finally so the image graphics is released even if drawContent fails.
            ig.dispose();
        }
        drawFiltered(g, effect, img, ox, oy);
    }

    static void drawFiltered(SGGraphics g, SGEffect effect, SGBufferedImage img, int x, int y) {
        SGBufferedImage result = effect.filter(img);
        g.drawImage(result, x + (int) Math.round(effect.xOffset()), y + (int) Math.round(effect.yOffset()));
    }

    /** Returns this node if the point (in the coordinates of the parent) lies on it, else null. */
    public SGNode hit(double px, double py) {
        // A scale of 0 would divide by zero below; a hidden node is never hit.
        if (!visible || scale == 0) {
            return null;
        }
        double dx = px - x;
        double dy = py - y;
        // The inverse of draw: undo the translation, rotate by -rotation, divide by the scale,
        // then add the anchor shift back.
        double cos = Math.cos(-rotation);
        double sin = Math.sin(-rotation);
        double lx = (dx * cos - dy * sin) / scale + hAnchor.factor * getWidth();
        double ly = (dx * sin + dy * cos) / scale + vAnchor.factor * getHeight();
        return hitContent(lx, ly);
    }

    /** Hit test in content coordinates. */
    protected SGNode hitContent(double lx, double ly) {
        return lx >= 0 && ly >= 0 && lx < getWidth() && ly < getHeight() ? this : null;
    }
}
