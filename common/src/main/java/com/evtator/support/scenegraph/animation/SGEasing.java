package com.evtator.support.scenegraph.animation;

/**
 * Easing functions: maps the elapsed fraction t (0 to 1) of an animation to the fraction of the
 * change; the plain functions ease in, {@link #out} and {@link #inOut} derive the others.
 */
public final class SGEasing {

    private SGEasing() {
    }

    /** An easing function with f(0) = 0 and f(1) = 1. */
    public interface EasingFct {
        double f(double t);
    }

    /**
     * The plain functions below rise slowly from t = 0, and each maps 0 to 0 and 1 to 1.
     */
    public static final EasingFct LINEAR = new EasingFct() {
        public double f(double t) {
            return t;
        }
    };

    public static final EasingFct QUADRATIC = new EasingFct() {
        public double f(double t) {
            return t * t;
        }
    };

    public static final EasingFct CUBIC = new EasingFct() {
        public double f(double t) {
            return t * t * t;
        }
    };

    public static final EasingFct QUARTIC = new EasingFct() {
        public double f(double t) {
            return t * t * t * t;
        }
    };

    public static final EasingFct SINUS = new EasingFct() {
        public double f(double t) {
            return 1 - Math.cos(t * Math.PI / 2);
        }
    };

    public static final EasingFct CIRCLE = new EasingFct() {
        public double f(double t) {
            return 1 - Math.sqrt(1 - t * t);
        }
    };

    public static final EasingFct BACK = new EasingFct() {
        public double f(double t) {
            // Dips below 0 before rising; for example, f(0.5) = 0.125 + 0.25 - 0.5 = -0.125.
            return t * t * t + t * t - t;
        }
    };

    public static final EasingFct BOUNCE = new EasingFct() {
        public double f(double t) {
            // Four parabolas with 7.5625 = 2.75 * 2.75. The last one gives 1 at t = 1: 7.5625 *
            // (0.125/2.75)^2 + 0.984375 = 0.015625 + 0.984375.
            if (t < 1 / 2.75) {
                return 7.5625 * t * t;
            } else if (t < 2 / 2.75) {
                t -= 1.5 / 2.75;
                return 7.5625 * t * t + .75;
            } else if (t < 2.5 / 2.75) {
                t -= 2.25 / 2.75;
                return 7.5625 * t * t + .9375;
            }
            t -= 2.625 / 2.75;
            return 7.5625 * t * t + .984375;
        }
    };

    public static final EasingFct ELASTIC = new EasingFct() {
        public double f(double t) {
            // Polynomial with f(0) = 0 and f(1) = 33 - 106 + 126 - 67 + 15 = 1; it leaves 0..1 in
            // between.
            return (((33 * t - 106) * t + 126) * t - 67) * t * t + 15 * t;
        }
    };

    /**
     * These must stay below the functions they wrap; static fields initialize in textual order.
     */
    public static final EasingFct CUBIC_OUT = out(CUBIC);
    public static final EasingFct SINUS_OUT = out(SINUS);
    public static final EasingFct BACK_OUT = out(BACK);

    /** The function mirrored: fast at the start, slow at the end. */
    public static EasingFct out(final EasingFct f) {
        return new EasingFct() {
            public double f(double t) {
                // Mirrored about the centre. For example, CUBIC_OUT(0.5) = 1 - 0.5^3 = 0.875.
                return 1 - f.f(1 - t);
            }
        };
    }

    /** The function in the first half and mirrored in the second. */
    public static EasingFct inOut(final EasingFct f) {
        return new EasingFct() {
            public double f(double t) {
                // Both halves meet at 0.5 when f(1) = 1. For example, with CUBIC, t = 0.25 gives
                // 0.5^3 / 2 = 0.0625.
                return t < 0.5 ? f.f(2 * t) / 2 : 1 - f.f(2 * (1 - t)) / 2;
            }
        };
    }
}
