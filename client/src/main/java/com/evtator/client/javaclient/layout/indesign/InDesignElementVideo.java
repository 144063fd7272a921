/*
 * Wraps the generic video element for InDesign documents and adds no behaviour beyond passing the
 * document, XML and ID flag to the base class.
 */
package com.evtator.client.javaclient.layout.indesign;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementVideo;
import com.evtator.support.xml.AXml;

/**
 * Element Video for InDesign Application.
 */
public final class InDesignElementVideo extends LayoutElementVideo {

    // -----------------------------------------------------------------------------------------------

    public InDesignElementVideo(LayoutDocument layoutDocument, AXml xml, boolean isLocalIDUniqueInDocument) {
        super(layoutDocument, xml, isLocalIDUniqueInDocument);
    }

}
