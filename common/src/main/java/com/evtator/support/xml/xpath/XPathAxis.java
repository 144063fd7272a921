/*
 * Names the XPath axes and maps each one to its lexical name.
 */
package com.evtator.support.xml.xpath;

/**
 * The axes of XPath steps.
 */
public final class XPathAxis {

    private XPathAxis() {
    }

    public enum Axis {
        ANCESTOR("ancestor"), ANCESTOR_OR_SELF("ancestor-or-self"), ATTRIBUTE("attribute"), CHILD("child"),
        DESCENDANT("descendant"), DESCENDANT_OR_SELF("descendant-or-self"), FOLLOWING("following"),
        FOLLOWING_SIBLING("following-sibling"), PARENT("parent"), PRECEDING("preceding"),
        PRECEDING_SIBLING("preceding-sibling"), SELF("self");

        final String xpathName;

        Axis(String xpathName) {
            this.xpathName = xpathName;
        }

        /**
         * Linear search by the XPath spelling, such as "following-sibling"; an unknown name throws
         * XPathException.
         */
        static Axis of(String name) {
            for (Axis a : values()) {
                if (a.xpathName.equals(name)) {
                    return a;
                }
            }
            throw new XPathException("unknown axis: " + name);
        }

        /**
         * Prints the XPath spelling, not the constant name.
         */
        @Override
        public String toString() {
            return xpathName;
        }
    }
}
