package com.evtator.client.javaclient.layout.framemaker;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.support.xml.AXml;

/**
 * Represents a page in a FrameMaker document.
 */
public final class FrameMakerElementPage extends LayoutElementPage {

    // ---------- instance methods ----------

    public FrameMakerElementPage(LayoutDocument mtFrameDocument, AXml xmlPdf, boolean createDef) {
        super(mtFrameDocument, xmlPdf, createDef);
    }

    /**
     * Sets the document as the parent element.
     */
    @Override
    public void updateRelations() {
        // Pages hang directly under the document, since spreads never exist in FrameMaker
        // documents.
        setParentElement(document);
    }
}
