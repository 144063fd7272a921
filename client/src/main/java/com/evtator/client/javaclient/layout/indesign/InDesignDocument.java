/*
 * Builds the model of an InDesign page-based document from XML and creates its elements by type.
 * The constructor verifies that the layout application is an InDesignApplication, then loads the
 * XML through updateDocument. createElement maps each known element type to the matching InDesign
 * element class and rejects any other type. The unique-ID check and the manual asset ID check are
 * both overridden to do nothing.
 */
package com.evtator.client.javaclient.layout.indesign;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.docmodel.ElementType;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementAudio;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementImage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementMsoContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementSpread;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementVideo;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.support.xml.AXml;

/**
 * Document instance for InDesign.
 */
public final class InDesignDocument extends PageBasedDocument {
    /**
     * Create new InDesignDocument using given Layout Application.
     */
    public InDesignDocument(LayoutApplication layoutApplication, AXml docXml) {
        super(layoutApplication);

        // The check can only run after super(), so a wrong application is rejected after the base
        // part is built; a null application fails with a NullPointerException from getName() in
        // the message.
        if (!(layoutApplication instanceof InDesignApplication)) {
        	throw new IllegalStateException("Attempt to create InDesign document from " + layoutApplication.getName() + " application");
        }

        // The XML is loaded only after the application type has been verified.
        updateDocument(docXml);
    }

    //------------------------------------------------------------

    @Override
	protected <T extends LayoutElement> T createElement(ElementType<T> elementType, AXml xml, boolean isIDRefUnique) {
    	// Types are compared by identity against each TYPE constant; the cast to T is unchecked
    	// and holds only if each TYPE's parameter is the base of the class built for it.
    	if (LayoutElementBox.TYPE == elementType) {
    		return (T) new InDesignElementBox(this, xml, isIDRefUnique);
    	}
    	if (LayoutElementSpread.TYPE == elementType) {
    		return (T) new InDesignElementSpread(this, xml, isIDRefUnique);
    	}
    	if (LayoutElementPage.TYPE == elementType) {
    		return (T) new InDesignElementPage(this, xml, isIDRefUnique);
    	}
    	if (LayoutElementImage.TYPE == elementType) {
    		return (T) new InDesignElementImage(this, xml, isIDRefUnique);
    	}
    	if (LayoutElementText.TYPE == elementType) {
    		return (T) new InDesignElementText(this, xml, isIDRefUnique);
    	}
    	if (LayoutElementMsoContent.TYPE == elementType) {
    		return (T) new InDesignElementMsoContent(this, xml, isIDRefUnique);
    	}
        if (LayoutElementVideo.TYPE == elementType) {
            return (T) new InDesignElementVideo(this, xml, isIDRefUnique);
        }
        if (LayoutElementAudio.TYPE == elementType) {
            return (T) new InDesignElementAudio(this, xml, isIDRefUnique);
        }

		// Any other type, including null, ends here, and the element's XML from cloneMutableFlat()
		// is appended to show which element could not be mapped.
		throw new IllegalArgumentException("unknown element type \""+elementType+"\": " + xml.cloneMutableFlat());
    }

    /**
     * Because the body is empty, no unique-ID check runs for InDesign documents.
     */
    @Override
    public void checkUniqueIDs() {
        // intentionally empty
    }

    /**
     * The manual asset ID check is skipped in the same way for this document type.
     */
    @Override
    protected void checkManualAssetID() {
        // intentionally empty
    }
}
