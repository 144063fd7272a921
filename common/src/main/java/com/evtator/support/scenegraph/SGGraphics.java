package com.evtator.support.scenegraph;

/** Drawing on the platform; save() and restore() keep transform, paint, stroke, font and alpha. */
public interface SGGraphics {

    /**
     * Every save needs a matching restore; SGNode.draw does the restore in a finally block.
     */
    void save();

    void restore();

    void translate(double x, double y);

    void transform(SGTransform t);

    void scale(double scale);

    void rotate(double angle);

    void setPaint(SGPaint p);

    void setStroke(SGStroke s);

    double getAlpha();

    /** Multiplies the alpha by a. */
    void setAlpha(double a);

    void drawImage(SGBufferedImage image, int x, int y);

    /**
     * Scales the image to targetWidth by targetHeight; SGImageNode uses this to fit images into
     * its box.
     */
    void drawImage(SGBufferedImage image, int x, int y, int targetWidth, int targetHeight);

    void fill(SGRect r);

    void draw(SGRect r);

    void fill(SGPath p);

    void draw(SGPath p);

    void drawLine(double x1, double y1, double x2, double y2);

    void setFont(SGFont font);

    void drawString(String text, double x, double y);

    /** The device pixels the rectangle (in current coordinates) covers. */
    SGDirtyRects.DirtyRect createDirtyRect(double x, double y, double w, double h);

    /**
     * Called by whoever got the graphics from SGBufferedImage.createGraphics once drawing is done.
     */
    void dispose();
}
