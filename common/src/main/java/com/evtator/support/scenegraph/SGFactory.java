/*
 * Holds one process-wide platform, set by initialize, and forwards every factory call to it, so
 * initialize must run before any other method or platform() throws. The color helpers pass opaque
 * components (alpha 255) to colorPaint.
 */
package com.evtator.support.scenegraph;

import com.evtator.support.scenegraph.animation.SGAnimationManager;

/** Creates the platform objects of the installed platform. */
public final class SGFactory {

    /**
     * Static and unsynchronized; every factory method reads it through platform().
     */
    private static SGPlatform platform;

    private SGFactory() {
    }

    /**
     * Replaces any platform already installed; passing null uninstalls it, so later calls throw
     * again.
     */
    public static void initialize(SGPlatform p) {
        platform = p;
    }

    /**
     * @throws IllegalStateException if no platform is installed
     */
    public static SGPlatform platform() {
        if (platform == null) {
            throw new IllegalStateException("no scene graph platform installed");
        }
        return platform;
    }

    public static SGAnimationManager animationManager() {
        return platform().defaultAnimationManager();
    }

    public static SGStroke basicStroke(double width) {
        return platform().basicStroke(width);
    }

    public static SGPaint black() {
        return platform().colorPaint(0, 0, 0, 255);
    }

    public static SGPaint white() {
        return platform().colorPaint(255, 255, 255, 255);
    }

    public static SGPaint blue() {
        return platform().colorPaint(0, 0, 255, 255);
    }

    public static SGEffect deactivatedEffect() {
        return platform().deactivatedEffect();
    }

    /** A drop shadow of 6 pixels, 3 pixels down. */
    public static SGEffect shadowEffect() {
        return platform().shadowEffect(6, 3);
    }

    public static SGFont defaultFont(int sizePx, boolean bold, boolean italic) {
        return platform().defaultFont(sizePx, bold, italic);
    }
}
