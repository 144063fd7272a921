/*
 * Draws a scaled picture preview with the area outside a crop rectangle darkened and four corner
 * handles on top, and converts between screen and preview coordinates for mouse tools. The crop
 * rectangle is held only in the handles' preview positions: getPreviewCropBounds reads it from
 * them, and set() checks them and passes the rectangle to the subclass through setDataModel.
 * setScale must run before layout or painting, because it fills componentSize, scaledPreviewImage
 * and scaledPreviewSize, which the size getters and paintPreview read. previewImage, size, the
 * four handles and the handles array are never assigned in this class, so a subclass must set
 * them.
 */
package com.evtator.client.support.pictureeditor;

import com.evtator.support.util.Check;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;

/**
 * Implements Observer with an empty update, so registering it with an Observable triggers no
 * repaint by itself.
 */
abstract public class PreviewComponentBasic extends JComponent implements Observer, ScalableComponent {
    /** The color with alpha channel for the outside crop mask */
    private final static Color OUTSIDE_CROP_OVERLAY_COLOR = new Color(0, 0, 0, 128);
    
    /** Handle size in pixels */
    private final static int HANDLE_SIZE = 6;
    
    /** The preview image */
    protected Image previewImage;
    
    /** The preview image dimensions */
    protected Dimension size;
    
    /** The top left handle */
    protected Handle topLeftHandle;
    
    /** The top right handle */
    protected Handle topRightHandle;
    
    /** The bottom left handle */
    protected Handle bottomLeftHandle;
    
    /** The bottom right handle */
    protected Handle bottomRightHandle;
    
    /** An array of the handles */
    protected Handle[] handles;
    
    /** The scaling factor for the preview */
    protected float previewScale;
    
    /** The dimension of this component */
    protected Dimension componentSize;
    
    /** The temporary scaled preview image */
    protected Image scaledPreviewImage;
    
    /** The size of the scaled preview */
    protected Dimension scaledPreviewSize;
    
    /** The margin around the component content */
    protected int MARGIN = 2;
    
    /********************************************************************************************
     * Updates the size of this component
     ********************************************************************************************/
    protected void updateComponentSize() {
        // The scaled size is rounded up and MARGIN is added on each side, e.g. scale 0.5 on a
        // 301x200 preview gives ceil(150.5)=151 plus 4 and 100 plus 4, a 155x104 component;
        // rounding up keeps the box at least as large as the image setScale builds with
        // Math.round.
        int width = (int)Math.ceil(previewScale * size.width) + 2 * MARGIN;
        int height = (int)Math.ceil(previewScale * size.height) + 2 * MARGIN;
        componentSize = new Dimension(width, height);
    }

    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    protected void paintComponent(Graphics g) {
        // The preview is drawn first so the handles land on top of both the image and its mask.
        paintPreview(g);
        
        for (Handle handle : handles) {
            paintHandle(g, handle);
        }
    }
    
    /********************************************************************************************
     * Paints the preview image
     ********************************************************************************************/
    protected void paintPreview(Graphics g) {
        // first paint the image
        g.drawImage(scaledPreviewImage, MARGIN, MARGIN, null);
        
        // paint the mask onto the image
        g.setColor(OUTSIDE_CROP_OVERLAY_COLOR);
        // The half-transparent black covers the whole scaled image; the crop area is then restored
        // below, so only the outside stays darkened.
        g.fillRect(MARGIN, MARGIN, scaledPreviewSize.width, scaledPreviewSize.height);
        
        Rectangle previewCropBounds = getPreviewCropBounds();
        
        // Crop bounds are in preview pixels and are scaled like convertToScreenCoordinates but
        // without MARGIN, because the same values serve as source coordinates in the scaled image;
        // e.g. x 40 at scale 0.5 gives 20, drawn at screen x 22.
        int cropPreviewX = Math.round(previewCropBounds.x * previewScale);
        int cropPreviewY = Math.round(previewCropBounds.y * previewScale);
        
        int cropPreviewWidth = Math.round(previewCropBounds.width * previewScale);
        int cropPreviewHeight = Math.round(previewCropBounds.height * previewScale);

        // The second corner is exclusive, which is what drawImage expects for its destination and
        // source rectangles.
        int cropPreviewX2 = cropPreviewX + cropPreviewWidth;
        int cropPreviewY2 = cropPreviewY + cropPreviewHeight;
        
        // clear the crop area
        g.setColor(Color.WHITE);
        // Filling white first removes the dark mask inside the crop, so transparent pixels of an
        // ARGB image show white there instead of the overlay.
        g.fillRect(cropPreviewX + MARGIN, cropPreviewY + MARGIN, cropPreviewWidth, cropPreviewHeight);
        
        // draw the raw image in the crop area
        g.drawImage(scaledPreviewImage, cropPreviewX + MARGIN, cropPreviewY + MARGIN, cropPreviewX2 + MARGIN, cropPreviewY2 + MARGIN,
                cropPreviewX, cropPreviewY, cropPreviewX2, cropPreviewY2, null);
    }
    
    /********************************************************************************************
     * Paints the handle to the given graphics object
     ********************************************************************************************/
    protected void paintHandle(Graphics g, Handle handle) {
        // Handles store preview positions, so each is mapped to screen space at paint time and
        // follows a scale change without being moved.
        Point p = convertToScreenCoordinates(handle.previewX, handle.previewY);
        int x = p.x;
        int y = p.y;
        
        g.setColor(Color.WHITE);
        // With HANDLE_SIZE 6 the offset is 3: the fill covers x-3 to x+2 while drawRect's outline
        // spans x-3 to x+3, one pixel wider, centring the box on the handle point.
        g.fillRect(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        
        g.setColor(Color.BLACK);
        g.drawRect(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
    }
    
    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    public Dimension getPreferredSize() { return componentSize; }
    
    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    public Dimension getMinimumSize() { return componentSize; }
    
    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    public Dimension getMaximumSize() { return componentSize; }
    
    /********************************************************************************************
     * Converts the screen component coordinates to preview coordinates
     ********************************************************************************************/
    public Point convertToPreviewCoordinates(int screenX, int screenY) {
        // Inverse of convertToScreenCoordinates up to rounding: remove the margin, then divide by
        // the scale; e.g. screen 22 at scale 0.5 gives (22-2)/0.5 = 40. Points inside the margin
        // give negative values, which the drag code in SliceToolMouseListener clamps.
        int previewX = Math.round((screenX - MARGIN) / previewScale);
        int previewY = Math.round((screenY - MARGIN) / previewScale);
        return new Point(previewX, previewY);
    }
    
    /********************************************************************************************
     * Converts the preview coordinates to screen component coordinates
     ********************************************************************************************/
    public Point convertToScreenCoordinates(int previewX, int previewY) {
        // Scale and round first, then shift by MARGIN; e.g. preview 40 at scale 0.5 gives 20+2 =
        // 22.
        int screenX = Math.round(previewX * previewScale) + MARGIN;
        int screenY = Math.round(previewY * previewScale) + MARGIN;
        return new Point(screenX, screenY);
    }
    
    /********************************************************************************************
     * Returns the handle at the given screen position or null if none is at that position
     ********************************************************************************************/
    public Handle getHandleAtScreenCoords(int x, int y) {
        // Handles are tested in array order and the first hit is returned, which decides which
        // corner is grabbed when corners overlap, as with a zero-width crop.
        for (Handle h : handles) {
            Point handleLocScreen = convertToScreenCoordinates(h.previewX, h.previewY);
            int xx = handleLocScreen.x;
            int yy = handleLocScreen.y;
            // the hit area reaches a little beyond the painted handle
            if (xx - HANDLE_SIZE / 2 <= x && x < xx + HANDLE_SIZE 
                    && yy - HANDLE_SIZE / 2<= y && y < yy + HANDLE_SIZE ) {
                return h;
            }
        }
        return null;
    }
    
    /********************************************************************************************
     * Called after the handle movement.
     ********************************************************************************************/
    public void set() {
        // The four corners must describe one axis-aligned rectangle: corners sharing an edge must
        // share that coordinate, and each check names the edge that disagrees.
        Check.isTrue(topLeftHandle.previewX == bottomLeftHandle.previewX, "inconsistent: left");
        Check.isTrue(topLeftHandle.previewY == topRightHandle.previewY, "inconsistent: top");
        Check.isTrue(bottomRightHandle.previewX == topRightHandle.previewX, "inconsistent: right");
        Check.isTrue(bottomRightHandle.previewY == bottomLeftHandle.previewY, "inconsistent: bottom");
        
        int previewCropX = topLeftHandle.previewX;
        int previewCropY = topLeftHandle.previewY;
        // Width and height come from topRight and bottomLeft relative to topLeft, the same rule as
        // getPreviewCropBounds, so bottomRightHandle only takes part through the checks above.
        int previewCropWidth = topRightHandle.previewX - topLeftHandle.previewX;
        int previewCropHeight = bottomLeftHandle.previewY - topLeftHandle.previewY;
        // The subclass receives the rectangle in preview pixel units, not screen units.
        setDataModel(previewCropX, previewCropY, previewCropWidth, previewCropHeight);
    }
    
    /********************************************************************************************
     * Called after the handle movement.
     ********************************************************************************************/
    public abstract void setDataModel(int previewCropX, int previewCropY, int previewCropWidth, int previewCropHeight);
    
    /********************************************************************************************
     * Moves the preview crop bounds to the given position
     ********************************************************************************************/
    public void movePreviewCropBoundsTo(int x, int y) {
        // The current width and height are kept; only the position changes.
        Rectangle currentPreviewBounds = getPreviewCropBounds();
        // Returning early skips set() and so setDataModel when a drag ends at the same clamped
        // spot.
        if (currentPreviewBounds.x == x && currentPreviewBounds.y == y) {
            // no change
            return;
        }
        // Only two opposite corners are placed here; set() then checks that topRight and
        // bottomLeft agree with them.
        topLeftHandle.setPosition(x, y);
        bottomRightHandle.setPosition(x + currentPreviewBounds.width, y + currentPreviewBounds.height);
        set();
    }
    
    /********************************************************************************************
     * Returns the preview image size in pixels
     ********************************************************************************************/
    public Dimension getPreviewSize() { return size; }
    
    /********************************************************************************************
     * Returns the preview crop bounds in preview pixel units
     ********************************************************************************************/
    public Rectangle getPreviewCropBounds() {
        // Example: topLeft at (10,20), topRight at x 110 and bottomLeft at y 70 give
        // Rectangle(10,20,100,50).
        int previewCropX = topLeftHandle.previewX;
        int previewCropY = topLeftHandle.previewY;
        int previewCropWidth = topRightHandle.previewX - topLeftHandle.previewX;
        int previewCropHeight = bottomLeftHandle.previewY - topLeftHandle.previewY;
        return new Rectangle(previewCropX, previewCropY, previewCropWidth, previewCropHeight);
    }

    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    public void update(Observable o, Object arg) {
    }
    
    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    @Override
    public void setScale(float scale) {
        // The component size is recomputed from the new scale here, since the later revalidate
        // leads the layout to read it through getPreferredSize.
        previewScale = scale;
        updateComponentSize();
        
        // Create a scaled version of the preview
        if (scale != 1) {
            // Scale 1 reuses previewImage as is; any other scale renders a copy once here so
            // paintPreview does not rescale on every repaint. Sizes use Math.round, e.g. 0.5 x 301
            // = 151.
            int width = Math.round(previewScale * size.width);
            int height = Math.round(previewScale * size.height);
            
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = img.createGraphics();
            
            // The whole source image is stretched into width x height, so the result follows size
            // even if it differs from the image's own pixel size.
            g2.drawImage(previewImage, 0, 0, width, height, 
                    0, 0, previewImage.getWidth(null), previewImage.getHeight(null), null);
            
            scaledPreviewImage = img;
        } else {
            scaledPreviewImage = previewImage;
        }
        
        // The size is read back from the image actually used and bounds the mask in paintPreview.
        scaledPreviewSize = new Dimension(scaledPreviewImage.getWidth(null), scaledPreviewImage.getHeight(null));
        
        // revalidate lets the layout pick up the new fixed size; repaint redraws with the new
        // image.
        revalidate();
        repaint();
    }
}
