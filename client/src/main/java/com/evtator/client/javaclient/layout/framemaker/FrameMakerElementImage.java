/*
 * Picture element of a FrameMaker document, created by FrameMakerDocument.createElement for the
 * image type; it adds nothing to LayoutElementImage.
 */
package com.evtator.client.javaclient.layout.framemaker;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementImage;
import com.evtator.support.xml.AXml;

/**
 * Represents a picture in a FrameMaker document.
 */
public final class FrameMakerElementImage extends LayoutElementImage {

    // ---------- instance methods ----------

    public FrameMakerElementImage(LayoutDocument mtFrameDocument, AXml xmlPdf, boolean createDef) { 
        // Passes all arguments through unchanged.
        super(mtFrameDocument, xmlPdf, createDef);
    }
}
