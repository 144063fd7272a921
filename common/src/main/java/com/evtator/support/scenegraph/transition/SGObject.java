package com.evtator.support.scenegraph.transition;

import com.evtator.support.scenegraph.SGNode;

/** A node of a transition content, its place and the tag peers are recognized by. */
public class SGObject {

    public final Object tag;
    public final SGNode node;
    /**
     * The node's place in the new content; show() and the move animations use it as the target.
     */
    public final double x;
    public final double y;

    public SGObject(Object tag, SGNode node, double x, double y) {
        this.tag = tag;
        this.node = node;
        this.x = x;
        this.y = y;
    }
}
