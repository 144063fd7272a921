package com.evtator.support.scenegraph.animation;

/** Told after each animation frame. */
public interface SGAnimationListener {
    /**
     * Called by the animation manager after it has ticked a frame.
     */
    void frameCompleted();
}
