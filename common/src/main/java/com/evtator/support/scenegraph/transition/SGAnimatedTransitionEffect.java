/*
 * Animates a scene change as one sequence: a parallel group of fades and moves, then an action
 * that takes the faded-out nodes off the scene. Each call cancels the animation started by the
 * call before it.
 */
package com.evtator.support.scenegraph.transition;

import com.evtator.support.scenegraph.SGScene;
import com.evtator.support.scenegraph.animation.SGAnimation;
import com.evtator.support.scenegraph.animation.SGAnimationBuilder;
import com.evtator.support.scenegraph.animation.SGAnimations;
import com.evtator.support.scenegraph.animation.SGEasing;

import java.util.ArrayList;
import java.util.List;

/**
 * Animates a transition: removed objects fade out, peers move from the old place to the new one
 * (a similar peer fading from the old node into the new one) and added objects fade in.
 */
public class SGAnimatedTransitionEffect extends SGTransitionEffect {

    private final long durationMS;
    private SGAnimation running;

    public SGAnimatedTransitionEffect(long durationMS) {
        this.durationMS = durationMS;
    }

    @Override
    protected void perform(final SGScene scene, final List<SGObject> removed, final List<Peer> peers, List<SGObject> added) {
        // A cancelled sequence does nothing on later ticks, so the earlier transition's final
        // removal action is skipped.
        if (running != null) {
            running.cancel();
        }
        // inOut(CUBIC) gives 0.0625 at t = 0.25 and 0.9375 at t = 0.75, so the change is slow at
        // both ends.
        SGEasing.EasingFct easing = SGEasing.inOut(SGEasing.CUBIC);
        List<SGAnimationBuilder> parts = new ArrayList<SGAnimationBuilder>();
        for (SGObject o : removed) {
            parts.add(SGAnimations.fade(o.node, o.node.getAlpha(), 0, easing, durationMS));
        }
        for (Peer p : peers) {
            boolean sameNode = p.from.node == p.to.node;
            // Similar peers with different nodes cross-fade: the old node moves with the new one
            // while fading out.
            if (!sameNode && p.matchType == SGPeerRecognizer.MatchType.SIMILAR) {
                parts.add(SGAnimations.move(p.from.node, p.from.node.getX(), p.from.node.getY(), p.to.x, p.to.y, easing, durationMS));
                parts.add(SGAnimations.fade(p.from.node, 1, 0, easing, durationMS));
                parts.add(SGAnimations.fade(p.to.node, 0, 1, easing, durationMS));
            } else if (!sameNode) {
                // A peer of another match type with a different node replaces the old node at
                // once, with no fade.
                scene.remove(p.from.node);
            }
            // Each peer's new node starts at the old node's place and moves to its target; when
            // both are the same node, it moves from where it stands.
            double x = p.from.node.getX();
            double y = p.from.node.getY();
            p.to.node.setLocation(x, y);
            if (!scene.contains(p.to.node)) {
                scene.add(p.to.node);
            }
            parts.add(SGAnimations.move(p.to.node, x, y, p.to.x, p.to.y, easing, durationMS));
        }
        for (SGObject o : added) {
            show(scene, o);
            parts.add(SGAnimations.fade(o.node, 0, 1, easing, durationMS));
        }
        // The sequence ticks the next part in the same call, so the cleanup action runs on the
        // frame the last fade ends.
        running = SGAnimations.sequence(SGAnimations.parallel(parts.toArray(new SGAnimationBuilder[parts.size()])),
                SGAnimations.action(new Runnable() {
                    public void run() {
                        for (SGObject o : removed) {
                            scene.remove(o.node);
                            // Alpha goes back to 1 so the node shows fully if it is added again.
                            o.node.setAlpha(1);
                        }
                        for (Peer p : peers) {
                            if (p.from.node != p.to.node) {
                                scene.remove(p.from.node);
                                p.from.node.setAlpha(1);
                            }
                        }
                    }
                }));
        SGAnimations.run(running);
    }
}
