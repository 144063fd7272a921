package com.evtator.client.uisupport.preview;

import java.awt.Point;

/**
 * Page object information in pixel and millimeter.
 */
public class ImageObject {

    /**
     * Stays null until setTopLeft or setCoords is called.
     */
    private Point topLeft;

    private Point bottomRight;

    private int elementIdx;

    private double widthMm;

    private double heightMm;

    /**
     * Paging value passed in by the caller; it is not interpreted in this class.
     */
    private int paging;

    private int widthPx;

    private int heightPx;

    /**
     * Constructor for {@link ImageObject}.
     *
     * @param elementIdx
     *            element of a page
     * @param widthPx
     *            width in pixel from storage item
     * @param heightPx
     *            height in pixel from storage item
     * @param widthMm
     *            width in millimeter from asset
     * @param heightMm
     *            height in millimeter from asset
     */
    public ImageObject(int elementIdx, int widthPx, int heightPx, double widthMm, double heightMm, int paging) {
        // The corner points are not set here, so getTopLeft and getBottomRight return null until
        // layout assigns them.
        super();
        this.elementIdx = elementIdx;
        this.widthMm = widthMm;
        this.heightMm = heightMm;
        this.paging = paging;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }

    /**
     * Getter for topLeft Coordinate.
     */
    public Point getTopLeft() {
        return topLeft;
    }


    /**
     * Setter for topLeft Coordinate.
     */
    public void setTopLeft(Point topLeft) {
        this.topLeft = topLeft;
    }

    /**
     * Sets coordinates.
     *
     * @param topLeft
     *            top left
     * @param bottomRight
     *            bottom right
     */
    public void setCoords(Point topLeft, Point bottomRight){
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }


    /**
     * Getter for bottomRight Coordinate
     */
    public Point getBottomRight() {
        return bottomRight;
    }

    /**
     * Setter for bottomRight Coordinate.
     */
    public void setBottomRight(Point bottomRight) {
        this.bottomRight = bottomRight;
    }

    public int getElementIdx() {
        return elementIdx;
    }

    public double getWidthMm() {
        return widthMm;
    }

    public double getHeightMm() {
        return heightMm;
    }

    public int getWidthPx() {
        return widthPx;
    }

    public int getHeightPx() {
        return heightPx;
    }

    @Override
    public String toString() {
        // The Width part ends with "mm, " and is followed by ", Height", so the output contains a
        // doubled separator.
        return "Element-Index: " + elementIdx
            + ", TopLeft: " + topLeft
            + ", BottomRight: " + bottomRight
            + ", Width: " + widthMm + "mm, "
            + ", Height: " + heightMm + "mm"
            + ", ImagePixelX: " + widthPx
            + ", ImagePixelY: " + heightPx;
    }

    public int getPaging() {
		return paging;
	}
}
