package com.evtator.support.scenegraph.transition;

import com.evtator.support.scenegraph.SGScene;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a content (a list of objects) in a scene and changes it to the next: each new object is
 * paired with an old one the recognizer finds equal, else similar, each old one used once.
 */
public class SGTransitionManager {

    private final SGScene scene;
    private final SGPeerRecognizer recognizer;
    private List<SGObject> current = new ArrayList<SGObject>();

    public SGTransitionManager(SGScene scene, SGPeerRecognizer recognizer) {
        this.scene = scene;
        this.recognizer = recognizer;
    }

    public void performTransition(List<SGObject> newObjects, SGTransitionEffect effect) {
        // Copy; the old objects left unmatched here are the removed ones.
        List<SGObject> old = new ArrayList<SGObject>(current);
        List<SGTransitionEffect.Peer> peers = new ArrayList<SGTransitionEffect.Peer>();
        List<SGObject> added = new ArrayList<SGObject>(newObjects);
        // All new objects are matched for EQUAL before any for SIMILAR, so a similar match cannot
        // take an old object that another new object equals.
        for (SGPeerRecognizer.MatchType type : new SGPeerRecognizer.MatchType[] { SGPeerRecognizer.MatchType.EQUAL,
                SGPeerRecognizer.MatchType.SIMILAR }) {
            // Iterates a copy because matched objects are removed from added during the loop.
            for (SGObject n : new ArrayList<SGObject>(added)) {
                for (SGObject o : old) {
                    if (recognizer.isPeer(o, n) == type) {
                        peers.add(new SGTransitionEffect.Peer(o, n, type));
                        old.remove(o);
                        added.remove(n);
                        // Leaving the inner loop at once keeps old.remove() from disturbing its
                        // iteration, and each old object pairs at most once.
                        break;
                    }
                }
            }
        }
        // A copy, so that later changes to the caller's list do not affect the next transition.
        current = new ArrayList<SGObject>(newObjects);
        effect.perform(scene, old, peers, added);
    }
}
