package com.evtator.support.layout.dynamiclayout;

import com.evtator.support.xml.AXml;

/** What the dynamic layout needs of the pages and boxes of a document (sizes in points). */
public final class DocumentAdapters {

    /**
     * Only holds the interfaces; never instantiated.
     */
    private DocumentAdapters() {
    }

    /** A page or box. */
    public interface IDocumentItem {
        String getId();

        /** The value of one of the {@link DynamicLayoutAttributes}. */
        double getAttributeValue(String attributeName);

        IPage getPage();

        double getWidth();

        double getHeight();
    }

    public interface IPage extends IDocumentItem {
        int getSequenceNumber();

        int getPageNumber();
    }

    /** A box of a group; its constraints element holds constraint and named-constant elements. */
    public interface IBox extends IDocumentItem {
        int getGroupId();

        String getGroupName();

        String getBoxName();

        /**
         * Read only when hasConstraints is true.
         */
        AXml getConstraintsXml();

        boolean hasConstraints();

        double getX();

        double getY();
    }
}
