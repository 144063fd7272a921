package com.evtator.support.scenegraph.transition;

import com.evtator.support.scenegraph.SGScene;

import java.util.List;

/**
 * Changes a scene from an old content to a new one at once; subclasses animate the change.
 */
public class SGTransitionEffect {

    /** An old object and the new object it becomes. */
    public static final class Peer {
        public final SGObject from;
        public final SGObject to;
        public final SGPeerRecognizer.MatchType matchType;

        Peer(SGObject from, SGObject to, SGPeerRecognizer.MatchType matchType) {
            this.from = from;
            this.to = to;
            this.matchType = matchType;
        }
    }

    /**
     * @param removed old objects without a peer
     * @param peers old objects with the new object each becomes
     * @param added new objects without a peer
     */
    protected void perform(SGScene scene, List<SGObject> removed, List<Peer> peers, List<SGObject> added) {
        for (SGObject o : removed) {
            scene.remove(o.node);
        }
        for (Peer p : peers) {
            // Even for the same node this removes it and adds it again at its new place.
            scene.remove(p.from.node);
            show(scene, p.to);
        }
        for (SGObject o : added) {
            show(scene, o);
        }
    }

    /** Adds the node of the object at its place. */
    protected static void show(SGScene scene, SGObject o) {
        // The location is set before adding, so the node enters the scene at its place.
        o.node.setLocation(o.x, o.y);
        // The check stops a node that is already in the scene from being added twice.
        if (!scene.contains(o.node)) {
            scene.add(o.node);
        }
    }
}
