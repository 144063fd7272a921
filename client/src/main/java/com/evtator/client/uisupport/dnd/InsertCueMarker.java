/*
 * Paints a drop-position cue: a line of size pixels with a small filled triangle at each end, both
 * pointing inward along the line. All geometry, including the bounds used for repainting, is
 * worked out once in the private constructor; paint only replays the stored arrays. The two static
 * factories pick the orientation.
 */
package com.evtator.client.uisupport.dnd;

import com.evtator.client.support.applet.misc.Colors;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class InsertCueMarker implements CueMarker {

    private enum Orientation {HORIZONTAL, VERTICAL}

    private InsertCueMarker (Orientation orientation, int x, int y, int size) {
        this.orientation = orientation;
        this.x = x < 0 ? 0 : x;
        this.y = y < 0 ? 0 : y;
        this.size = size;
        if (orientation == null) {throw new NullPointerException();}

        // HORIZONTAL draws the line down along a constant x. For x=10, y=20, size=30 the line runs
        // (10,20)-(10,49), the top triangle is (6,20),(15,20),(10,24), the bottom one
        // (6,50),(15,50),(10,45), and bounds are (6,20,9,31).
        if (Orientation.HORIZONTAL.equals (orientation)) {
            bounds = new Rectangle (x - 4, y, 9, size + 1);
            xpoints1[0] = x - 4;                ypoints1[0] = y;
            xpoints1[1] = x + 4 + 1;            ypoints1[1] = y;
            xpoints1[2] = x;                    ypoints1[2] = y + 4;

            xpoints2[0] = x - 4;            ypoints2[0] = y + size;
            xpoints2[1] = x + 4 + 1;        ypoints2[1] = y + size;
            xpoints2[2] = x;                ypoints2[2] = y + size - 4 - 1;
        } else {
            // VERTICAL mirrors this: the line runs right along a constant y, with triangles at the
            // left and right ends.
            bounds = new Rectangle (x, y - 4, size + 1, 9);
            xpoints1[0] = x;                ypoints1[0] = y - 4;
            xpoints1[1] = x;                ypoints1[1] = y + 4 + 1;
            xpoints1[2] = x + 4;            ypoints1[2] = y;

            xpoints2[0] = x + size;         ypoints2[0] = y - 4;
            xpoints2[1] = x + size;         ypoints2[1] = y + 4 + 1;
            xpoints2[2] = x + size - 4 - 1; ypoints2[2] = y;
        }
    }

    public static InsertCueMarker createHorizontalInsertCueMarker (int x, int y, int size) {
        return new InsertCueMarker (Orientation.HORIZONTAL, x, y, size);
    }

    public static InsertCueMarker createVerticalInsertCueMarker (int x, int y, int size) {
        return new InsertCueMarker (Orientation.VERTICAL, x, y, size);
    }

    private static final int CUE_INSERT_WIDTH = 8;

    /**
     * Vertex count of each triangle, passed as the point count to fillPolygon.
     */
    public static final int POLYGON_NPOINT = 3;

    private Orientation orientation;
    private int x;
    private int y;
    private int size;

	private Rectangle bounds;

    /**
     * Triangle at the start of the line (top or left end).
     */
    private int[] xpoints1 = new int[POLYGON_NPOINT];
    private int[] ypoints1 = new int[POLYGON_NPOINT];
    /**
     * Triangle at the far end of the line (bottom or right end).
     */
    private int[] xpoints2 = new int[POLYGON_NPOINT];
    private int[] ypoints2 = new int[POLYGON_NPOINT];

    /**
     * Returns the stored rectangle itself, not a copy.
     */
    public Rectangle getBounds () {
        return this.bounds;
    }

    /**
     * Restores the caller's colour afterwards so later painting on the same Graphics is
     * unaffected.
     */
    public void paint (Graphics g) {
        Color orgColor = g.getColor ();
        g.setColor (Colors.getForeground ());
        if (Orientation.HORIZONTAL.equals (orientation)) {
			g.drawLine (x, y, x, y + size - 1);
        } else {
			g.drawLine (x, y, x + size - 1, y);
        }
        g.fillPolygon (xpoints1, ypoints1, POLYGON_NPOINT);
        g.fillPolygon (xpoints2, ypoints2, POLYGON_NPOINT);
        g.setColor (orgColor);
    }

    public String toString() {
        return "InsertCueMarker[" + orientation + ", x:" + x + ", y:" + y + ", size:" + size + "]";
    }

}
