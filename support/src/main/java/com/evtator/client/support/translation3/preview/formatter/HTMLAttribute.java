package com.evtator.client.support.translation3.preview.formatter;

import java.text.AttributedCharacterIterator;

/**
 * HTMLAttribute class is used when creating a java.text.AttributtedString. 
 * This class allows the ParagraphFormatter to include HTML attributes when creating <span> elements.
 */
public class HTMLAttribute extends AttributedCharacterIterator.Attribute {
    // We want html:style to be represented as style, and html:width as width,
    // hence we need to store this.
    public final String htmlAttrName;
    
    public HTMLAttribute(String htmlAttrName) {
        // The "html:" prefix keeps these attribute names apart from the standard text attributes
        // in the same map.
        super("html:" + htmlAttrName);
        this.htmlAttrName = htmlAttrName;
    }
}
