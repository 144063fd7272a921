package com.evtator.support.scenegraph;

import com.evtator.support.scenegraph.animation.SGAnimationManager;

/** What the scene graph needs of the platform it draws on. */
public interface SGPlatform {

    /** A pending image load. */
    interface LoadImageRequest {
        void cancel();
    }

    SGStroke basicStroke(double width);

    SGPaint colorPaint(SGColor color);

    /**
     * Components range from 0 to 255; SGFactory passes alpha 255 for its opaque colors.
     */
    SGPaint colorPaint(int r, int g, int b, int a);

    boolean isDarkLookAndFeel();

    SGPaint foreground();

    SGPaint foreground(int level);

    SGEffect deactivatedEffect();

    SGEffect shadowEffect(int shadowSize, int shadowOffsetY);

    SGTransform rotateTransform(double angle);

    SGTransform scaleTransform(double scale);

    SGAnimationManager defaultAnimationManager();

    SGFont defaultFont(int sizePx, boolean bold, boolean italic);

    /**
     * SGNode.drawWithEffect asks for images one pixel wider and higher than its rounded-up bounds.
     */
    SGBufferedImage createBufferedImage(int width, int height);

    /** The prefix that makes a service path an URL. */
    String serviceURLPrefix();

    /** Loads the image and sets it on the node when loaded (null on failure); null if nothing to cancel. */
    LoadImageRequest loadImageAsync(String url, SGImageNode imageNode);
}
