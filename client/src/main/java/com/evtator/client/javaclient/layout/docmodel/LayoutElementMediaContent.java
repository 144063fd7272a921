/*
 * Shared base for box contents that carry a media URI; image, video and audio elements extend it.
 */
package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.support.xml.AXml;

public abstract class LayoutElementMediaContent extends LayoutElementBoxContent
{

    protected LayoutElementMediaContent(LayoutDocument document, AXml xml, ElementType<?> type, boolean isNew)
    {
        super(document, xml, type, isNew);
    }

    public String getUri()
    {
        return getAttribute("uri", null);
    }

    @Override
    public String toString()
    {
        if (isDisposed())
        {
            return type + "[uid=" + uid + ", disposed)";
        }
        else
        {
            // Prints the parent uid and the file link, which appears as null when no link is set.
            return type + "[uid=" + uid + ", parent=" + getParentUid() + ", " + fileLink + "]";
        }
    }


    public static boolean isMediaContentElement(LayoutElement element)
    {
        if (element == null)
        {
            return false;
        }

        ElementType<?> type = element.getType();
        // Compares by identity against the three TYPE constants; null input already returned false
        // above.
        return type == LayoutElementImage.TYPE
                || type == LayoutElementVideo.TYPE
                || type == LayoutElementAudio.TYPE;
    }
}
