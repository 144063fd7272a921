package com.evtator.support.scenegraph.animation;

/**
 * An animation: init() (re)starts it, tick(time) advances it to the time, until it is finished or
 * cancelled.
 */
public abstract class SGAnimation implements SGAnimationBuilder {

    private boolean finished;

    @Override
    public SGAnimation build() {
        // An animation is its own builder, so build() gives this same instance on every call,
        // never a fresh copy.
        return this;
    }

    /** Starts the animation from its beginning. */
    public void init() {
        finished = false;
    }

    /** Advances the animation to the time (milliseconds). */
    public abstract void tick(long currentTimeMS);

    public boolean finished() {
        return finished;
    }

    /**
     * Subclasses call this from tick() when done. It sets the same flag as cancel(), so finished()
     * cannot tell the two apart.
     */
    protected void finish() {
        finished = true;
    }

    /** Stops the animation where it is. */
    public void cancel() {
        finished = true;
    }
}
