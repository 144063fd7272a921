/*
 * Maps an input-form feature value to a new ContentType instance, creating a fresh one on each
 * call.
 */
package com.evtator.client.javaclient.contenteditor;

public class ContentTypeFactory {

    public static ContentType getContentType(String assetFeatureValue) {
        if ("is-input-form-xe".equals(assetFeatureValue)) {
            return new XmlEditorContentType();
        } else if ("is-input-form".equals(assetFeatureValue)) {
            return new StructuredTextEditorContentType();
        } else {
            // Any other value, null included, ends here; calling equals on the literal keeps a
            // null argument from causing a NullPointerException.
            throw new IllegalStateException("Unsupported type of input form");
        }
    }

}
