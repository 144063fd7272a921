/*
 * Picture content inside a box. Its position (x, y), scale, rotation angle and embedded flag are
 * all read from and written to element attributes, each with a default when the attribute is
 * missing.
 */
package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.support.xml.AXml;

public abstract class LayoutElementImage extends LayoutElementMediaContent
{
    /** The element type of image. */
    public static final ElementType<LayoutElementImage> TYPE = new ElementType<LayoutElementImage>("pict");

    /** The content type of this element type. */
    public static final String CONTENT_TYPE = "pict";


    protected LayoutElementImage(LayoutDocument document, AXml xml, boolean isNew)
    {
        super(document, xml, TYPE, isNew);
    }

    public double getX()
    {
        return getAttributeDouble("x", 0.0);
    }
    public void setX(double value)
    {
        setAttribute("x", value);
    }

    public double getY()
    {
        return getAttributeDouble("y", 0.0);
    }
    public void setY(double value)
    {
        setAttribute("y", value);
    }

    public double getScaleX()
    {
        // Scale defaults to 1.0, meaning unscaled, while position and angle default to 0.0.
        return getAttributeDouble("scale_x", 1.0);
    }
    public void setScaleX(double value)
    {
        setAttribute("scale_x", value);
    }

    public double getScaleY()
    {
        return getAttributeDouble("scale_y", 1.0);
    }
    public void setScaleY(double value)
    {
        setAttribute("scale_y", value);
    }

    public double getRotationAngle()
    {
        return getAttributeDouble("angle", 0.0);
    }
    public void setRotationAngle(double value)
    {
        setAttribute("angle", value);
    }


    @Override
    public boolean isEmbedded()
    {
        // Reads the "is_embedded" attribute, where the base class always answers false.
        return getAttributeBoolean("is_embedded", false);
    }


    public static LayoutElementImage saveCast(LayoutElement element)
    {
        // A cast that tolerates null: null or a non-image element yields null instead of throwing.
        if (element instanceof LayoutElementImage)
        {
            return (LayoutElementImage)element;
        }
        return null;
    }
}
