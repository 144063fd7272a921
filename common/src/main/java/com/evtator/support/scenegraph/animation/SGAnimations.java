/*
 * Builds animations for the platform's animation manager. run() builds each builder and hands the
 * result to the manager, which calls init() and then tick() each frame until finished(). Property
 * animations are TimedAnimation instances whose Setter turns the eased fraction into node values.
 * sequence, loop and parallel wrap children that are built once, when the combination is created,
 * and pass init, tick and cancel on to them, so a loop restarts the same instances on each round.
 */
package com.evtator.support.scenegraph.animation;

import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGNode;

/**
 * Creates and runs animations: property animations of nodes (move, scale, rotate, fade) and their
 * combinations (sequence, parallel, loop).
 */
public final class SGAnimations {

    private SGAnimations() {
    }

    /** Runs the animations with the platform's animation manager. */
    public static void run(SGAnimationBuilder... animations) {
        // Each builder is built at the moment of the call; an SGAnimation builds to itself, so
        // passing an animation that is already built runs that same instance.
        for (SGAnimationBuilder a : animations) {
            SGFactory.animationManager().run(a.build());
        }
    }

    /** Sets one value of a node at a point between its start (0) and end (1). */
    private interface Setter {
        void set(double f);
    }

    /** Changes a node property over a duration, with an easing function. */
    private static final class TimedAnimation extends SGAnimation {
        private final Setter setter;
        private final SGEasing.EasingFct easing;
        private final long durationMS;
        /**
         * -1 means no tick has come since init(); the first tick takes its time as the start, so
         * that tick has t = 0 unless the duration is zero or less.
         */
        private long startMS = -1;

        TimedAnimation(Setter setter, SGEasing.EasingFct easing, long durationMS) {
            this.setter = setter;
            this.easing = easing;
            this.durationMS = durationMS;
        }

        @Override
        public void init() {
            super.init();
            // Resetting the start lets a loop replay this animation on a new timeline instead of
            // jumping to t = 1 measured from the old start.
            startMS = -1;
        }

        @Override
        public void tick(long currentTimeMS) {
            if (startMS < 0) {
                startMS = currentTimeMS;
            }
            // Elapsed fraction, capped at 1: with duration 400 and start 1000, a tick at 1100
            // gives t = 0.25 and a tick at 1500 gives 1, so the last value set is the exact end
            // value even when frames overshoot. A duration of zero or less goes straight to the
            // end.
            double t = durationMS <= 0 ? 1 : Math.min(1, (currentTimeMS - startMS) / (double) durationMS);
            // wait() passes no setter, so that animation only measures time.
            if (setter != null) {
                setter.set(easing.f(t));
            }
            // The value is set before finishing, so the end value is applied on the same tick that
            // ends the animation.
            if (t >= 1) {
                finish();
            }
        }
    }

    /**
     * Builds an animation of one or two values from start to end, with an easing function (linear
     * unless set) and a duration (one second unless set).
     */
    public abstract static class PropertyBuilder<B extends PropertyBuilder<B>> implements SGAnimationBuilder {
        final SGNode node;
        double from1;
        double from2;
        double to1;
        double to2;
        SGEasing.EasingFct easing = SGEasing.LINEAR;
        long durationMS = 1000;

        PropertyBuilder(SGNode node) {
            this.node = node;
        }

        @SuppressWarnings("unchecked")
        public B withEasing(SGEasing.EasingFct easing) {
            this.easing = easing;
            // Each subclass passes itself as B, so chained calls keep the subclass type and to()
            // can still be called after withEasing().
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B withDuration(long durationMS) {
            this.durationMS = durationMS;
            return (B) this;
        }

        /**
         * Gets the interpolated values; ValueBuilder uses only v1.
         */
        abstract void set(double v1, double v2);

        @Override
        public SGAnimation build() {
            return new TimedAnimation(new Setter() {
                public void set(double f) {
                    // Interpolates with the eased fraction f: from 10 to 30 at f = 0.5 gives 20.
                    // The builder's fields are read on each tick, so from/to calls made after
                    // build() still take effect. Easings that leave 0..1, such as BACK with f(0.5)
                    // = -0.125, carry the value past the start or end.
                    PropertyBuilder.this.set(from1 + (to1 - from1) * f, from2 + (to2 - from2) * f);
                }
            }, easing, durationMS);
        }
    }

    /** Builds a move of a node between two locations. */
    public static final class MoveBuilder extends PropertyBuilder<MoveBuilder> {
        MoveBuilder(SGNode node) {
            super(node);
            // Both ends default to the location when the builder is created, so calling only to()
            // moves from there, and calling neither leaves the node where it is.
            from1 = to1 = node.getX();
            from2 = to2 = node.getY();
        }

        public MoveBuilder from(double x, double y) {
            from1 = x;
            from2 = y;
            return this;
        }

        public MoveBuilder to(double x, double y) {
            to1 = x;
            to2 = y;
            return this;
        }

        @Override
        void set(double v1, double v2) {
            node.setLocation(v1, v2);
        }
    }

    /** Builds a change of one value of a node (scale, rotation or alpha). */
    public static final class ValueBuilder extends PropertyBuilder<ValueBuilder> {
        /**
         * 0 sets the scale, 1 the rotation, and any other value the alpha; the factory methods
         * below pass 0, 1 and 2.
         */
        private final int property;

        ValueBuilder(SGNode node, int property, double current) {
            super(node);
            this.property = property;
            from1 = to1 = current;
        }

        public ValueBuilder from(double value) {
            from1 = value;
            return this;
        }

        public ValueBuilder to(double value) {
            to1 = value;
            return this;
        }

        @Override
        void set(double v1, double v2) {
            if (property == 0) {
                node.setScale(v1);
            } else if (property == 1) {
                node.setRotation(v1);
            } else {
                node.setAlpha(v1);
            }
        }
    }

    public static MoveBuilder move(SGNode node) {
        return new MoveBuilder(node);
    }

    public static SGAnimation move(SGNode node, double x1, double y1, double x2, double y2, SGEasing.EasingFct easing,
            long durationMS) {
        return move(node).from(x1, y1).to(x2, y2).withEasing(easing).withDuration(durationMS).build();
    }

    public static ValueBuilder scale(SGNode node) {
        return new ValueBuilder(node, 0, node.getScale());
    }

    public static SGAnimation scale(SGNode node, double from, double to, SGEasing.EasingFct easing, long durationMS) {
        return scale(node).from(from).to(to).withEasing(easing).withDuration(durationMS).build();
    }

    public static ValueBuilder rotate(SGNode node) {
        return new ValueBuilder(node, 1, node.getRotation());
    }

    public static SGAnimation rotate(SGNode node, double from, double to, SGEasing.EasingFct easing, long durationMS) {
        return rotate(node).from(from).to(to).withEasing(easing).withDuration(durationMS).build();
    }

    public static ValueBuilder fade(SGNode node) {
        return new ValueBuilder(node, 2, node.getAlpha());
    }

    public static SGAnimation fade(SGNode node, double from, double to, SGEasing.EasingFct easing, long durationMS) {
        return fade(node).from(from).to(to).withEasing(easing).withDuration(durationMS).build();
    }

    /** Does nothing for the time. */
    public static SGAnimation wait(int durationMS) {
        return new TimedAnimation(null, SGEasing.LINEAR, durationMS);
    }

    /** Runs the action once. */
    public static SGAnimation action(final Runnable action) {
        return new SGAnimation() {
            @Override
            public void tick(long currentTimeMS) {
                // Runs on the first tick after init(); if the animation is started again, the
                // action runs again.
                action.run();
                finish();
            }
        };
    }

    /** Finishes at once. */
    public static SGAnimation nullAnimation() {
        return new SGAnimation() {
            @Override
            public void tick(long currentTimeMS) {
                finish();
            }
        };
    }

    /** The animations one after the other. */
    public static SGAnimation sequence(SGAnimationBuilder... parts) {
        return new Sequence(build(parts), false);
    }

    /** The animations one after the other, over and over until cancelled. */
    public static SGAnimation loop(SGAnimationBuilder... parts) {
        return new Sequence(build(parts), true);
    }

    /** The animations at the same time; finished when all are. */
    public static SGAnimation parallel(SGAnimationBuilder... parts) {
        final SGAnimation[] animations = build(parts);
        return new SGAnimation() {
            @Override
            public void init() {
                super.init();
                for (SGAnimation a : animations) {
                    a.init();
                }
            }

            @Override
            public void tick(long currentTimeMS) {
                boolean all = true;
                for (SGAnimation a : animations) {
                    // Only unfinished children are ticked, so a child that has ended is not
                    // advanced again while the others go on. With no children, all stays true and
                    // the first tick finishes.
                    if (!a.finished()) {
                        a.tick(currentTimeMS);
                    }
                    all &= a.finished();
                }
                if (all) {
                    finish();
                }
            }

            @Override
            public void cancel() {
                super.cancel();
                for (SGAnimation a : animations) {
                    a.cancel();
                }
            }
        };
    }

    private static SGAnimation[] build(SGAnimationBuilder[] parts) {
        SGAnimation[] result = new SGAnimation[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = parts[i].build();
        }
        return result;
    }

    private static final class Sequence extends SGAnimation {
        private final SGAnimation[] parts;
        private final boolean loop;
        /**
         * The index of the running part; it reaches parts.length only when a non-looping sequence
         * ends.
         */
        private int index;

        Sequence(SGAnimation[] parts, boolean loop) {
            this.parts = parts;
            this.loop = loop;
        }

        @Override
        public void init() {
            super.init();
            index = 0;
            // Only the first part is started here; each later part gets init() when the one before
            // it finishes.
            if (parts.length > 0) {
                parts[0].init();
            }
        }

        @Override
        public void tick(long currentTimeMS) {
            boolean wrapped = false;
            // Several parts can finish in one tick: when a part ends, the next one is started and
            // ticked with the same time, so zero-length parts such as action() or nullAnimation()
            // take no frame of their own.
            while (!finished()) {
                // An empty sequence or loop finishes on its first tick.
                if (parts.length == 0) {
                    finish();
                    return;
                }
                SGAnimation a = parts[index];
                a.tick(currentTimeMS);
                if (!a.finished()) {
                    return;
                }
                index++;
                if (index == parts.length) {
                    if (!loop) {
                        finish();
                        return;
                    }
                    index = 0;
                    parts[0].init();
                    // A loop wraps at most once per tick: if every part finishes at once, the
                    // second wrap returns instead of going round again within this call.
                    if (wrapped) {
                        return;
                    }
                    wrapped = true;
                } else {
                    parts[index].init();
                }
            }
        }

        @Override
        public void cancel() {
            super.cancel();
            // After a non-looping sequence ends, index equals parts.length, and with no parts the
            // length is 0, so this check keeps the array access in range.
            if (index < parts.length) {
                parts[index].cancel();
            }
        }
    }
}
