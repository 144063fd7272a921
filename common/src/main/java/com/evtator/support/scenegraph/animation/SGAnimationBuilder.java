package com.evtator.support.scenegraph.animation;

/** Something that gives an animation. */
public interface SGAnimationBuilder {
    /**
     * Calls may give back the same instance, as SGAnimation itself does.
     */
    SGAnimation build();
}
