/*
 * A layout rectangle that also records the page its coordinates are relative to, with a compact
 * text form for display and logging.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Covers usual object position or size related properties of layout element.
 */
public class BoundingBox extends LayoutRectangle {

    /**
     * The page with respect to which the box is stored.
     */
    private LayoutElementPage referencePage;

    /**
     * Both arguments are required; a null for either ends in a NullPointerException.
     */
    public BoundingBox(LayoutRectangle rect, LayoutElementPage referencePage) {
        super(rect);
        this.referencePage = referencePage;
        if (rect == null) {
            throw new NullPointerException("rect is null");
        }
        if (referencePage == null) {
            throw new NullPointerException("referencePage is null");
        }
    }

    /**
     * Returns the referencePage.
     */
    public LayoutElementPage getReferencePage() {
        return referencePage;
    }

    @Override
    public String toString() {
        // US symbols force a dot decimal separator whatever the default locale, and the pattern
        // gives one decimal place, for example 5 becomes "5.0" and 12.34 becomes "12.3".
        DecimalFormat format = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
        return "[x=" + format.format(x) + ", y=" + format.format(y) + ", width=" + format.format(width)
            + ", height=" + format.format(height)
            + ", refPageUid=" + referencePage.getUid() + "]";
    }

}
