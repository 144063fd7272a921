/*
 * Holds XslInstructionKey, a serializable key that pairs a namespace URI with a local name. Both
 * equals and hashCode use exactly these two fields, so two keys built separately from the same
 * strings find the same entry in a hash map.
 */
package com.evtator.support.xml.xpath;

import java.io.Serializable;
import java.util.Objects;

/**
 * Keys of XSL instructions.
 */
public final class XslHelper {

    private XslHelper() {
    }

    /** Namespace and local name of an instruction element. */
    public static final class XslInstructionKey implements Serializable {
        private static final long serialVersionUID = 1L;
        final String nsUri;
        final String localName;

        public XslInstructionKey(String nsUri, String localName) {
            this.nsUri = nsUri;
            this.localName = localName;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only to another XslInstructionKey whose two fields are equal by String.equals.
            return o instanceof XslInstructionKey && ((XslInstructionKey) o).nsUri.equals(nsUri)
                    && ((XslInstructionKey) o).localName.equals(localName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nsUri, localName);
        }
    }
}
