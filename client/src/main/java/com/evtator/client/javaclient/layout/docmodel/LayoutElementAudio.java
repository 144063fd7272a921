package com.evtator.client.javaclient.layout.docmodel;

import com.evtator.support.xml.AXml;

/** audio element */
public class LayoutElementAudio extends LayoutElementMediaContent
{
    /** The element type of audio elements. */
    public static final ElementType<LayoutElementAudio> TYPE = new ElementType<LayoutElementAudio>("audio");

    /** The content type of this element type. */
    public static final String CONTENT_TYPE = "audio";


    /**
     * Creates an audio element of TYPE from its xml; isNew is passed on to the base class
     * unchanged.
     */
    public LayoutElementAudio(LayoutDocument document, AXml xml, boolean isNew)
    {
        super(document, xml, TYPE, isNew);
    }

}
