/*
 * Text frame element of a FrameMaker document, created by FrameMakerDocument.createElement for the
 * text type; it adds nothing to LayoutElementText.
 */
package com.evtator.client.javaclient.layout.framemaker;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.support.xml.AXml;

/**
 * Represents a text frame in a FrameMaker document.
 */
public final class FrameMakerElementText extends LayoutElementText {

    // ---------- instance methods ----------

    public FrameMakerElementText(LayoutDocument mtFrameDocument, AXml xmlPdf, boolean createDef) { 
        // Passes all arguments through unchanged.
        super(mtFrameDocument, xmlPdf, createDef);
    }
}
