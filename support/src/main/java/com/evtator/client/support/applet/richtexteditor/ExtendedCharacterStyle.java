package com.evtator.client.support.applet.richtexteditor;

/**
 * An interface for a <code>CharacterStyle</code> that has
 * additional data beside the <code>Style</code> itself.
 */
public interface ExtendedCharacterStyle {

    /**
     * Returns a new style that wraps characterStyle while keeping this style's extra data.
     */
    public Style create(Style characterStyle);

    /**
     * The style this style is layered on, or null for a standalone style.
     */
    public Style getBaseStyle();
}
