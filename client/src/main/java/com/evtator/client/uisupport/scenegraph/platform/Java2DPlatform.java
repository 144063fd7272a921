/*
 * Supplies the java.awt objects behind SGPlatform, such as strokes, color paints, theme colors,
 * effects, transforms, fonts, translucent images and the shared AnimationManager, each wrapped in
 * the matching Java2D class so Java2DGraphics can unwrap it. ensureInstalled creates the single
 * instance and hands it to SGFactory. Images load asynchronously through the application's file
 * cache, with a callback that stores the result in the requesting image node and a cancel handle
 * that acts until the load finishes.
 */
package com.evtator.client.uisupport.scenegraph.platform;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.FileCacheCallbackEDT;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.client.uisupport.scenegraph.platform.filter.Java2DDeactivatedEffect;
import com.evtator.client.uisupport.scenegraph.platform.filter.Java2DShadowEffect;
import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGColor;
import com.evtator.support.scenegraph.SGEffect;
import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGFont;
import com.evtator.support.scenegraph.SGImageNode;
import com.evtator.support.scenegraph.SGPaint;
import com.evtator.support.scenegraph.SGPlatform;
import com.evtator.support.scenegraph.SGStroke;
import com.evtator.support.scenegraph.SGTransform;
import com.evtator.support.scenegraph.animation.SGAnimationManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;

/**
 * A SGPlatform implementation based on java.awt.
 * 
 */
public class Java2DPlatform implements SGPlatform {
    /**
     * Default screen configuration read once when the class loads; createBufferedImage uses it so
     * new images are compatible with that screen.
     */
    private static final GraphicsConfiguration graphicsConfiguration =
            GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();

    /**
     * Taken from the application instance when the platform is constructed.
     */
    private final FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2();

    private static Java2DPlatform instance;
    
    /**
     * Only the first call creates the instance and initializes SGFactory; later calls do nothing.
     */
    public static void ensureInstalled() {
        if (instance == null) {
            instance = new Java2DPlatform();
            SGFactory.initialize(instance);
        }
    }
    
    @Override
    public SGStroke basicStroke(double width) {
        return new Java2DStroke(new BasicStroke((float)width));
    }
    
    @Override
    public SGPaint colorPaint(SGColor color) {
        return colorPaint(color.r, color.g, color.b, color.a);
    }
    
    @Override
    public SGPaint colorPaint(int r, int g, int b, int a) {
        // Components go to java.awt.Color as 0 to 255 ints, which throws IllegalArgumentException
        // for values outside that range.
        return new Java2DPaint(new Color(r, g, b, a));
    }
    
    @Override
    public boolean isDarkLookAndFeel() {
        return Colors.isDarkLookAndFeel();
    }
    
    @Override
    public SGPaint foreground() {
        return new Java2DPaint(Colors.getForeground());
    }
    
    @Override
    public SGPaint foreground(int level) {
        return new Java2DPaint(Colors.getForeground(level));
    }
    
    @Override
    public SGEffect deactivatedEffect() {
        return new Java2DDeactivatedEffect();
    }
    
    @Override
    public SGEffect shadowEffect(int shadowSize, int shadowOffsetY) {
        return new Java2DShadowEffect(shadowSize, shadowOffsetY);
    }

    @Override
    public SGTransform rotateTransform(double angle) {
        return new Java2DTransform(AffineTransform.getRotateInstance(angle));
    }

    @Override
    public SGTransform scaleTransform(double scale) {
        return new Java2DTransform(AffineTransform.getScaleInstance(scale, scale));
    }
    
    @Override
    public SGAnimationManager defaultAnimationManager() {
        return AnimationManager.defaultInstance();
    }
    
    @Override
    public SGFont defaultFont(int sizePx, boolean bold, boolean italic) {
        // Style flags combine by bitwise or: bold and italic give BOLD|ITALIC, neither gives 0,
        // which is Font.PLAIN.
        int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
        // "Dialog" is a Java logical font name that the runtime maps to a physical font.
        Font font = new Font("Dialog", style, sizePx);
        return new Java2DFont(font);
    }
    
    @Override
    public SGBufferedImage createBufferedImage(int width, int height) {
        // TRANSLUCENT gives the image an alpha channel, so pixels not drawn stay transparent.
        return new Java2DBufferedImage(graphicsConfiguration.createCompatibleImage(width, height, Transparency.TRANSLUCENT));
    }
    
    @Override
    public String serviceURLPrefix() {
        return "evtator://";
    }
    
    @Override
    public LoadImageRequest loadImageAsync(String url, SGImageNode imageNode) {
        // A null URL sets the node's image to null and returns no request, so callers must accept
        // a null result.
        if (url == null) {
            imageNode.setBufferedImage(null);
            return null;
        }
        
        // createWithURL yields null for URLs the cache cannot resolve, which is handled like a
        // null URL below.
        FileCacheResource resource = FileCacheResource.createWithURL(url);
        if (resource != null) {
            final FileCacheCallbackImpl callback = new FileCacheCallbackImpl(imageNode);
            fileCache.getAndNotify(resource, true, callback);
            
            return new LoadImageRequest() {
                public void cancel() {
                    // Once the callback has received its result there is nothing left to cancel,
                    // so the cache is asked to cancel only a pending load.
                    if (!callback.finished) {
                        fileCache.cancel(resource, callback);
                    }
                }
            };
        } else {
            // unknown resolve scheme
            imageNode.setBufferedImage(null);
            return null;
        }
    }
    
    /**
     * Receives the cache result for one image node; finished records that a result arrived and is
     * read by the cancel handle.
     */
    private static class FileCacheCallbackImpl implements FileCacheCallbackEDT {
        private final SGImageNode imageNode;
        public boolean finished;
        
        public FileCacheCallbackImpl(SGImageNode imageNode) {
            this.imageNode = imageNode;
        }
        
        @Override
        public void handleFileCacheLoadingCompleted(FileCacheResult result) {
            finished = true;
            // A result without an image sets the node's image to null.
            imageNode.setBufferedImage(result.image != null ? new Java2DBufferedImage(result.image) : null);
        }
        
        @Override
        public void handleFileCacheLoadProgress(float progress) {
            // unused
        }
    }
}
