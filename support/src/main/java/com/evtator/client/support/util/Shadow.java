package com.evtator.client.support.util;

import com.evtator.client.support.application.AbstractApplication;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.net.URL;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

/**
 * Static class which handles different shadows
 */
public class Shadow {

    /**
     * All images are loaded once in the static initializer; any that failed to load stay null.
     */
    private static Image shBottom;

    private static Image shBottomRight;

    private static Image shBottomLeft;

    private static Image shLeft;

    private static Image shRight;

    private static Image shTop;

    private static Image shTopRight;

    private static Image shTopLeft;
    
    private static Image shCenterRight;
    
    private static Image shCenterLeft;

    protected final static Logger logger = Logger.getLogger(Shadow.class.getName());
    
    /**
     * Both factors stay 0 if loading fails, so center shadows are then drawn with zero width.
     */
    private static double centerShadowLeftFactor = 0;
    
    private static double centerShadowRightFactor = 0;
    
    static {
        try {
            // Each icon is cast to ImageIcon; a different Icon type throws, is caught and logged,
            // leaving the remaining images null.
            shBottom = ((ImageIcon) AbstractApplication.getInstance().getIcon("shadow-bottom")).getImage();
            shBottomRight = ((ImageIcon) AbstractApplication.getInstance().getIcon("shadow-bottom-right")).getImage();
            shBottomLeft = ((ImageIcon) AbstractApplication.getInstance().getIcon("shadow-bottom-left")).getImage();
            shLeft = ((ImageIcon) AbstractApplication.getInstance().getIcon("shadow-left")).getImage();
            shRight = ((ImageIcon) AbstractApplication.getInstance().getIcon("shadow-right")).getImage();
            shTop = ((ImageIcon) AbstractApplication.getInstance().getIcon("shadow-top")).getImage();
            shTopRight = ((ImageIcon) AbstractApplication.getInstance().getIcon("shadow-top-right")).getImage();
            shTopLeft = ((ImageIcon) AbstractApplication.getInstance().getIcon("shadow-top-left")).getImage();
            shCenterLeft = ((ImageIcon) AbstractApplication.getInstance().getIcon("shadow-page-center-left")).getImage();
            shCenterRight = ((ImageIcon) AbstractApplication.getInstance().getIcon("shadow-page-center-right")).getImage();
            // Center shadow width relative to an 800-pixel page width, e.g. a 40-pixel image gives
            // 0.05, so a 1000-pixel-wide page gets a 50-pixel center shadow.
            centerShadowLeftFactor = shCenterLeft.getWidth(null) / 800D;
            centerShadowRightFactor = shCenterRight.getWidth(null) / 800D;
        } catch (Exception e) {
            logger.warning("Error loading shadow images: " + e.fillInStackTrace());
        }
    }

    /**
     * Returns an image resource as URL.
     * 
     * @param name
     *            String file name of the resource
     * @return URL (with path) of the requested image resource.
     */
    public static URL getImgRes(String name) {
        // The resource is resolved relative to the package of AbstractApplication.
        return AbstractApplication.class.getResource("icons/" + name);
    }

    /**
     * Returns the shadow insets as needed to put the components on a translucent shadow.
     * 
     * @return Insets as needed to put the components on a translucent shadow
     */
    public static Insets getShadowInsets() {
        // Requires the edge images to be loaded; a null image throws here.
        return new Insets(shTop.getHeight(null), shLeft.getWidth(null), shBottom.getHeight(null), shRight.getWidth(null));
    }

    /**
     * Draws shadows around an image. imageHeight/Width represents the size of the image to be surrounded by shadows
     * 
     * @param g
     *            Graphics object where shadows should be drawn
     * @param imageOriginX
     *            Origin X on the graphics g
     * @param imageOriginY
     *            Origin Y on the graphics g
     * @param imageWidth
     *            Width of the image to paint the shadows around
     * @param imageHeight
     *            Height of the image to paint the shadows around
     */
    public static void drawShadows(Graphics g, int imageOriginX, int imageOriginY, int imageWidth, int imageHeight) {
        // All eight edge and corner images must be present; otherwise nothing is drawn and a
        // warning is logged.
        if ((shBottom != null) && (shBottomRight != null) && (shBottomLeft != null) && (shLeft != null) && (shRight != null) && (shTop != null)
            && (shTopRight != null) && (shTopLeft != null)) {
            // Corners are drawn at native size just outside the image area.
            g.drawImage(shBottomRight, imageOriginX + imageWidth, imageOriginY + imageHeight, null);
            g.drawImage(shBottomLeft, imageOriginX - shBottomLeft.getWidth(null), imageOriginY + imageHeight, null);

            // Edges are stretched to the image size, and skipped for a width or height of 1 or
            // less.
            if (imageWidth > 1) {
                // upper shadow
                g.drawImage(shTop, imageOriginX, imageOriginY - shTop.getHeight(null), imageWidth, shTop.getHeight(null), null);

                // bottom shadow
                g.drawImage(shBottom, imageOriginX, imageOriginY + imageHeight, imageWidth, shBottom.getHeight(null), null);
            }
            // Left and right edges are stretched vertically to the image height.
            if (imageHeight > 1) {
                // left and right shadows
                g.drawImage(shLeft, imageOriginX - shLeft.getWidth(null), imageOriginY, shLeft.getWidth(null), imageHeight, null);
                g.drawImage(shRight, imageOriginX + imageWidth, imageOriginY, shRight.getWidth(null), imageHeight, null);
            }
            // Top corners sit above the image by their own height.
            g.drawImage(shTopRight, imageOriginX + imageWidth, imageOriginY - shTopRight.getHeight(null), null);
            g.drawImage(shTopLeft, imageOriginX - shTopLeft.getWidth(null), imageOriginY - shTopLeft.getHeight(null), null);

        } else {
            logger.warning("Shadow images not loaded!");
        }
    }
    
    /**
     * Draws a top and a bottom shadow
     * 
     * @param g
     *            Graphics object where shadows should be drawn
     * @param imageOriginX
     *            Origin X on the graphics g
     * @param imageOriginY
     *            Origin Y on the graphics g
     * @param imageWidth
     *            Width of the image to paint the shadows around
     * @param imageHeight
     *            Height of the image to paint the shadows around
     */
    public static void drawTopBottomShadows(Graphics g, int imageOriginX, int imageOriginY, int imageWidth, int imageHeight) {
        // bottom shadow
        g.drawImage(shBottom, imageOriginX, imageOriginY + imageHeight, imageWidth, shBottom.getHeight(null), null);
        // top shadow
        g.drawImage(shTop, imageOriginX, imageOriginY - shTop.getHeight(null), imageWidth, shTop.getHeight(null), null);
    }

    /**
     * Draws a top and a bottom shadow only on the left side of the page.
     * 
     * @param g
     *            Graphics object where shadows should be drawn
     * @param imageOriginX
     *            Origin X on the graphics g
     * @param imageOriginY
     *            Origin Y on the graphics g
     * @param imageWidth
     *            Width of the image to paint the shadows around
     * @param imageHeight
     *            Height of the image to paint the shadows around
     */
    public static void drawTopBottomShadowsLeft(Graphics g, int imageOriginX, int imageOriginY, int imageWidth, int imageHeight) {
        // bottom shadow
        g.drawImage(shBottom, imageOriginX, imageOriginY + imageHeight, 1, shBottom.getHeight(null), null);
        // top shadow
        g.drawImage(shTop, imageOriginX, imageOriginY - shTop.getHeight(null), 1, shTop.getHeight(null), null);
    }

    /**
     * Draws a top and a bottom shadow only on the right side of the page.
     * 
     * @param g
     *            Graphics object where shadows should be drawn
     * @param imageOriginX
     *            Origin X on the graphics g
     * @param imageOriginY
     *            Origin Y on the graphics g
     * @param imageWidth
     *            Width of the image to paint the shadows around
     * @param imageHeight
     *            Height of the image to paint the shadows around
     */
    public static void drawTopBottomShadowsRight(Graphics g, int imageOriginX, int imageOriginY, int imageWidth, int imageHeight) {
        // bottom shadow
        g.drawImage(shBottom, imageOriginX + imageWidth, imageOriginY + imageHeight, 1, shBottom.getHeight(null), null);
        // top shadow
        g.drawImage(shTop, imageOriginX + imageWidth, imageOriginY - shTop.getHeight(null), 1, shTop.getHeight(null), null);
    }

    /**
     * Draws a left shadow for the image defined by imageOriginX/Y and width/height
     * 
     * @param g
     *            Graphics object where shadows should be drawn
     * @param imageOriginX
     *            Origin X on the graphics g
     * @param imageOriginY
     *            Origin Y on the graphics g
     * @param imageWidth
     *            Width of the image to paint the shadows around
     * @param imageHeight
     *            Height of the image to paint the shadows around
     */
    public static void drawLeftShadow(Graphics g, int imageOriginX, int imageOriginY, int imageWidth, int imageHeight) {
        // left shadow
        g.drawImage(shLeft, imageOriginX - shLeft.getWidth(null), imageOriginY, shLeft.getWidth(null), imageHeight, null);
        // This and the other drawing methods without a null check throw if their images failed to
        // load.
        g.drawImage(shTopLeft, imageOriginX - shTopLeft.getWidth(null), imageOriginY - shTopLeft.getHeight(null), null);
        g.drawImage(shBottomLeft, imageOriginX - shBottomLeft.getWidth(null), imageOriginY + imageHeight, null);
    }

    /**
     * Draws a right shadow for the image defined by imageOriginX/Y and width/height
     * 
     * @param g
     *            Graphics object where shadows should be drawn
     * @param imageOriginX
     *            Origin X on the graphics g
     * @param imageOriginY
     *            Origin Y on the graphics g
     * @param imageWidth
     *            Width of the image to paint the shadows around
     * @param imageHeight
     *            Height of the image to paint the shadows around
     */
    public static void drawRightShadow(Graphics g, int imageOriginX, int imageOriginY, int imageWidth, int imageHeight) {
        // right shadow
        g.drawImage(shRight, imageOriginX + imageWidth, imageOriginY, shRight.getWidth(null), imageHeight, null);
        // Only the right-hand edge and corners are drawn, matching drawLeftShadow on the other
        // side.
        g.drawImage(shBottomRight, imageOriginX + imageWidth, imageOriginY + imageHeight, null);
        g.drawImage(shTopRight, imageOriginX + imageWidth, imageOriginY - shTopRight.getHeight(null), null);
    }
    
    /**
     * Draws shadows around an image. imageHeight/Width represents the size of the full image to be surrounded 
     * by shadows (left & right page). The center shadow will be painted simulated based on the image.
     * At imageCenterX a vertical line is drawn which separates the two parts of the double page.
     * 
     * @param g
     *            Graphics object where shadows should be drawn
     * @param imageOriginX
     *            Origin X on the graphics g
     * @param imageOriginY
     *            Origin Y on the graphics g
     * @param imageWidth
     *            Width of the image to paint the shadows around
     * @param imageHeight
     *            Height of the image to paint the shadows around
     * @param imageCenterX
     *            Position of vertical center of the image where the two shadows were overlapped
     */
    public static void drawDoublePageShadows(Graphics g, int imageOriginX, int imageOriginY, int imageWidth, int imageHeight, int imageCenterX) {
        // Also checks only the edge and corner images; the center images may still be null.
        if ((shBottom != null) && (shBottomRight != null) && (shBottomLeft != null) && (shLeft != null) && (shRight != null) && (shTop != null)
            && (shTopRight != null) && (shTopLeft != null)) {
            g.drawImage(shBottomRight, imageOriginX + imageWidth, imageOriginY + imageHeight, null);
            g.drawImage(shBottomLeft, imageOriginX - shBottomLeft.getWidth(null), imageOriginY + imageHeight, null);

            if (imageWidth > 1) {
                // upper shadow
                g.drawImage(shTop, imageOriginX, imageOriginY - shTop.getHeight(null), imageWidth, shTop.getHeight(null), null);

                // bottom shadow
                g.drawImage(shBottom, imageOriginX, imageOriginY + imageHeight, imageWidth, shBottom.getHeight(null), null);
            }
            if (imageHeight > 1) {
                // left and right shadows
                g.drawImage(shLeft, imageOriginX - shLeft.getWidth(null), imageOriginY, shLeft.getWidth(null), imageHeight, null);
                g.drawImage(shRight, imageOriginX + imageWidth, imageOriginY, shRight.getWidth(null), imageHeight, null);
            }

            // center shadow
            g.drawImage(shCenterLeft, imageCenterX - (int) (imageWidth * centerShadowLeftFactor), imageOriginY,
                        (int) (imageWidth * centerShadowLeftFactor), imageHeight, null); // left part
            // The right part starts at imageCenterX so the two parts meet at the center.
            g.drawImage(shCenterRight, imageCenterX, imageOriginY, (int) (imageWidth * centerShadowRightFactor), imageHeight, null); // right part

            // top right/left corners
            g.drawImage(shTopRight, imageOriginX + imageWidth, imageOriginY - shTopRight.getHeight(null), null);
            g.drawImage(shTopLeft, imageOriginX - shTopLeft.getWidth(null), imageOriginY - shTopLeft.getHeight(null), null);
            // The separator line is drawn last so it stays on top of the center shadows.
            g.setColor(new Color(127, 127, 127));
            // The line ends one pixel above the bottom edge, covering imageHeight pixels.
            g.drawLine(imageCenterX, imageOriginY, imageCenterX, imageOriginY + imageHeight - 1);
        } else {
            logger.warning("Shadow images not loaded!");
        }
    }

    /**
     * Draws the center shadows and the separating line of a double page given by its left and right page.
     * 
     * @param g Graphics object where shadows should be drawn
     * @param leftPage left page bounding rectangle
     * @param rightPage right page bounding rectangle
     * @param leftRightPageGap left/right page gap in pixel (non scaled)
     */
    public static void drawDoublePageShadows(Graphics g, Rectangle leftPage, Rectangle rightPage, int leftRightPageGap) {
        // The center lies in the middle of the gap, e.g. left page at x 0, width 400 and a gap of
        // 10 gives 405.
        int imageCenterX = leftPage.x + leftPage.width + leftRightPageGap / 2;
        // The total width includes both pages and the gap, so the shadow width matches the
        // single-image overload.
        int imageWidth = leftPage.width + leftRightPageGap + rightPage.width;
        int imageOriginY = leftPage.y;

        // center shadow
        g.drawImage(shCenterLeft, imageCenterX - (int) (imageWidth * centerShadowLeftFactor), imageOriginY,
                    (int) (imageWidth * centerShadowLeftFactor), leftPage.height, null); // left part
        // Each half uses the height of its own page.
        g.drawImage(shCenterRight, imageCenterX, imageOriginY, (int) (imageWidth * centerShadowRightFactor), rightPage.height, null); // right part

        g.setColor(new Color(127, 127, 127));
        // The line only spans the shorter page so it never goes past either page.
        g.drawLine(imageCenterX, imageOriginY, imageCenterX, imageOriginY + Math.min(rightPage.height, leftPage.height) - 1);
    }


    /**
     * Draws center shadows for a double page
     * 
     * @param g Graphics object where shadows should be drawn
     * @param imageOriginY Origin Y on the graphics g
     * @param imageWidth Width of the image to paint the shadows around
     * @param imageHeight Height of the image to paint the shadows around
     * @param imageCenterX Position of vertical center of the image where the two shadows were overlapped
     */
    public static void drawDoublePageCenterShadows(Graphics g, int imageOriginY, int imageWidth, int imageHeight, int imageCenterX) {
        // center shadow
        g.drawImage(shCenterLeft, imageCenterX - (int) (imageWidth * centerShadowLeftFactor), imageOriginY,
                    (int) (imageWidth * centerShadowLeftFactor), imageHeight, null); // left part
        // Same center placement as drawDoublePageShadows, without edges or a separator line.
        g.drawImage(shCenterRight, imageCenterX, imageOriginY, (int) (imageWidth * centerShadowRightFactor), imageHeight, null); // right part
    }
    
    /**
     * Draws shadow for the first and last page
     * 
     * @param g
     *            Graphics object where shadows should be drawn
     * @param imageOriginX
     *            Origin X on the graphics g
     * @param imageOriginY
     *            Origin Y on the graphics g
     * @param imageWidth
     *            Width of the image to paint the shadows around
     * @param imageHeight
     *            Height of the image to paint the shadows around
     * @param first
     *            Center shadow is drawn for first or last page
     */
    public static void drawFirstLastPageShadow(Graphics g, int imageOriginX, int imageOriginY, int imageWidth, int imageHeight, boolean first) {
        if ((shBottom != null) && (shBottomRight != null) && (shBottomLeft != null) && (shLeft != null) && (shRight != null) && (shTop != null)
            && (shTopRight != null) && (shTopLeft != null)) {

            // Pages of width 1 or less get no center shadow.
            if (imageWidth <= 1) {
                return;
            }

            if (first) {
                // center shadow first page
                int leftInset = Math.round((float) imageWidth * (float) centerShadowRightFactor * 2f);
                g.drawImage(shCenterRight, imageOriginX, imageOriginY, leftInset, imageHeight, null);
            } else {
                // center shadow last page
                int rightInset = Math.round((float) imageWidth * (float) centerShadowLeftFactor * 2f);
                // The last page's shadow is right-aligned against the page's right edge.
                g.drawImage(shCenterLeft, imageOriginX+imageWidth-rightInset, imageOriginY, rightInset, imageHeight, null);
            }
            
        } else {
            logger.warning("Shadow images not loaded!");
        }
    }

    /**
     * Get the center shadow right factor.
     * @return the center shadow right factor
     */
    public static double getCenterShadowRightFactor() {
        return centerShadowRightFactor;
    }

    /**
     * Get the center shadow left factor.
     * @return the center shadow left factor
     */
    public static double getCenterShadowLeftFactor() {
        return centerShadowLeftFactor;
    }

    /**
     * Get the shadow at the bottom of a picture.
     * @return the shadow at the bottom of a picture
     */
    public static Image getShButtom() {
        // Each getter returns null if its image failed to load.
        return shBottom;
    }
    
    /**
     * Get the shadow at the bottom right of a picture.
     * @return the shadow at the bottom right of a picture.
     */
    public static Image getShButtomRight() {
        return shBottomRight;
    }

    /**
     * Get the shadow at the bottom left of a picture.
     * @return the shadow at the bottom left of a picture.
     */
    public static Image getShButtomLeft() {
        return shBottomLeft;
    }

    /**
     * Get the shadow at the left side of a picture.
     * @return the shadow at the left side of a picture.
     */
    public static Image getShLeft() {
        return shLeft;
    }

    /**
     * Get the shadow at the right side of a picture.
     * @return the shadow at the right side of a picture.
     */
    public static Image getShRight() {
        return shRight;
    }

    /**
     * Get the shadow at the top of a picture.
     * @return the shadow at the top of a picture.
     */
    public static Image getShTop() {
        return shTop;
    }
    
    /**
     * Get the shadow at the top right of a picture.
     * @return the shadow at the top right of a picture.
     */
    public static Image getShTopRight() {
        return shTopRight;
    }
    
    /**
     * Get the shadow at the top left of a picture.
     * @return the shadow at the top left of a picture.
     */
    public static Image getShTopLeft() {
        return shTopLeft;
    }

    /**
     * Get the shadow at the center right of a picture.
     * 
     * @return the shadow at the center right side of a picture.
     */
    public static Image getShCenterRight() {
        return shCenterRight;
    }

    /**
     * Get the shadow at the center left of a picture.
     * 
     * @return the shadow at the center left side of a picture.
     */
    public static Image getShCenterLeft() {
        return shCenterLeft;
    }

}
