package com.evtator.support.scenegraph.animation;

/** Ticks the running animations, frame by frame. */
public interface SGAnimationManager {

    /** Starts the animation (calls its init()) and ticks it each frame until it is finished. */
    void run(SGAnimation a);

    /**
     * The listener's frameCompleted() is called after each frame.
     */
    void addListener(SGAnimationListener l);

    void removeListener(SGAnimationListener l);
}
