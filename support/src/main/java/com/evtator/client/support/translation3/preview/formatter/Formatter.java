package com.evtator.client.support.translation3.preview.formatter;

import com.evtator.client.support.translation3.preview.view.View;
import com.evtator.support.xml.AXml;

/**
 * Formatter takes an input (the source Nd and other parameters like the view attributes) and 
 * produces Views. The same formatter can produce different Views if invoked with different
 * arguments (number of different target widths).
 */
public interface Formatter<T> {
    /**
     * Get the view. The parameter targetWidth is the width (in pixels) that the view can take
     * up. The formatter should use this width to make layout decisions, but the view can later
     * be scaled to a different width (bigger or smaller!).
     */
    public View<T> view(int targetWidth);
    
    /**
     * Create XHTML representation for the content of this formatter. Appends content as child
     * elements to the given parent element, adding markup elements as needed.
     * Different target widths for view() (see above) should have minimal or no influence on the
     * generated XHTML. 
     */
    public void toXhtml(AXml parentXml);
}
