package com.evtator.support.scenegraph.transition;

/** Decides whether an object of the old content becomes an object of the new content. */
public interface SGPeerRecognizer {

    enum MatchType {
        /** The same object. */
        EQUAL,
        /** Another object of the same kind: one changes into the other. */
        SIMILAR,
        /**
         * Not a peer: the old object is removed and the new one added.
         */
        NO_MATCH
    }

    /**
     * Called for pairs in an EQUAL pass and then a SIMILAR pass, so a pair may be asked twice.
     */
    MatchType isPeer(SGObject oldObject, SGObject newObject);
}
