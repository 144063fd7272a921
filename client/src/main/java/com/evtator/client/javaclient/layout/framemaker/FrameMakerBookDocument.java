package com.evtator.client.javaclient.layout.framemaker;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.book.BookDocument;
import com.evtator.support.xml.AXml;

/**
 * The FrameMaker book document model XML representation Object.
 */
public final class FrameMakerBookDocument extends BookDocument {

    // ---------- instance methods ----------

    public FrameMakerBookDocument(LayoutApplication layoutApplication, AXml prefsXml) {
        // The type check runs after the super call, because Java requires the super constructor to
        // run first.
        super(layoutApplication);
        
        // check if application is supported
        if (!(layoutApplication instanceof FrameMakerApplication))
            throw new IllegalStateException("Attempt to create FrameMaker book document from " + layoutApplication.getName() + " application");
        
        // Document content is loaded only after the application type has been checked.
        updateDocument(prefsXml);
    }

    @Override
    protected void checkManualAssetID() {
        // override to avoid checks for FrameMaker
    }
}
