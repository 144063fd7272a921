/*
 * Models a page-based FrameMaker document. FrameMakerApplication.createDocument builds it whenever
 * the preferences XML is not a book. The constructor rejects any application other than
 * FrameMakerApplication before it loads the XML through updateDocument. During loading,
 * createElement maps each element type to its FrameMaker subclass and refuses spreads. The
 * unique-ID and manual asset ID checks are turned into no-ops.
 */
package com.evtator.client.javaclient.layout.framemaker;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.docmodel.ElementType;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementImage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSpread;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.support.xml.AXml;

/**
 * The FrameMaker document model XML representation Object.
 */
public final class FrameMakerDocument extends PageBasedDocument {

    // ---------- instance methods ----------

    public FrameMakerDocument(LayoutApplication layoutApplication, AXml prefsXml) {
        
        super(layoutApplication);
        
        // check if application is supported
        if (!(layoutApplication instanceof FrameMakerApplication))
            throw new IllegalStateException("Attempt to create FrameMaker document from " + layoutApplication.getName() + " application");

        // Runs only after the type check has passed, so XML is never loaded into a document that
        // belongs to another application.
        updateDocument(prefsXml);
    }
    
    @Override
    protected <T extends LayoutElement> T createElement(ElementType<T> lyType, AXml createXmlPdf, boolean createDef) {
        // Types are matched by identity, so the token must be the shared TYPE constant. The
        // unchecked cast to T holds because each branch returns a subclass of that type.
        if (LayoutElementBox.TYPE == lyType)
            return (T) new FrameMakerElementBox(this, createXmlPdf, createDef);
        // Matches FrameMakerApplication.isSpreadSupported, which returns false.
        if (LayoutElementSpread.TYPE == lyType)
            throw new IllegalStateException("spreads are not supported for FrameMaker documents");
        if (LayoutElementPage.TYPE == lyType)
            return (T) new FrameMakerElementPage(this, createXmlPdf, createDef);
        if (LayoutElementImage.TYPE == lyType)
            return (T) new FrameMakerElementImage(this, createXmlPdf, createDef);
        if (LayoutElementText.TYPE == lyType)
            return (T) new FrameMakerElementText(this, createXmlPdf, createDef);
        throw new IllegalArgumentException("unknown element type \"" + lyType + "\"");
    }

    @Override
    public void checkUniqueIDs() {
        // do nothing
    }

    @Override
    protected void checkManualAssetID() {
        // override to avoid checks for FrameMaker
    }
}
