package com.evtator.client.javaclient.layout.framemaker;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.support.xml.AXml;

/**
 * Represents a frame in a FrameMaker document.
 */
public final class FrameMakerElementBox extends LayoutElementBox {

    // ---------- instance methods ----------

    public FrameMakerElementBox(LayoutDocument frameDocument, AXml xmlPdf, boolean createDef) {
        // Box styling setters below are no-ops, so any value passed in is silently dropped.
        super(frameDocument, xmlPdf, createDef);
    }

    /*
     * @see com.evtator.client.javaclient.layout.docmodel.LayoutElementBox#removeRunaround()
     */
    @Override
    public void removeRunaround() {
        // FrameMaker does not support runaround
    }

    /*
     * @see com.evtator.client.javaclient.layout.docmodel.LayoutElementBox#removeFillColor()
     */
    @Override
    public void removeFillColor() {
        // FrameMaker does not support fill color
    }

    /*
     * @see com.evtator.client.javaclient.layout.docmodel.LayoutElementBox
     */
    @Override
    public void setBorderColor(String borderColor) {
        // FrameMaker does not support border color
    }

    /*
     * @see com.evtator.client.javaclient.layout.docmodel.LayoutElementBox
     */
    @Override
    public void setBorderWidth(double weight) {
        // FrameMaker does not support border width
    }

    /*
     * @see com.evtator.client.javaclient.layout.docmodel.LayoutElementBox
     */
    @Override
    public void setBorderAlignment(String borderAlign) {
        // FrameMaker does not support border alignment
    }
}
