/*
 * Checks hit testing and time-driven animation in the scene graph. A hit test asks the scene for
 * the topmost visible node under a point. Nodes added later lie above earlier ones, and a node's
 * anchor and rotation decide the area it covers. Animations are started with init and then driven
 * by tick calls that pass absolute times in milliseconds, with the first tick fixing the start.
 */
package com.evtator.support.scenegraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evtator.support.scenegraph.animation.SGAnimation;
import com.evtator.support.scenegraph.animation.SGAnimations;
import com.evtator.support.scenegraph.animation.SGEasing;

import org.junit.Test;

public class SGSceneTest {

    @Test
    public void hitFollowsAnchorRotationAndOrder() {
        SGScene scene = new SGScene(400, 400);
        SGRectNode below = new SGRectNode(0, 0, 400, 400, null, null, null);
        SGRectNode top = new SGRectNode(100, 50, null, null, null);
        // With a centered anchor at (200, 200), the 100 by 50 rectangle covers x 150 to 250 and y
        // 175 to 225. So (240, 210) hits it and (200, 240) falls through to the node below.
        top.setAnchor(SGGeometry.HAnchor.CENTER, SGGeometry.VAnchor.CENTER);
        top.setLocation(200, 200);
        scene.add(below);
        scene.add(top);
        assertSame(top, scene.hit(240, 210));
        assertSame(below, scene.hit(200, 240));
        // A quarter turn swaps the extents to x 175 to 225 and y 150 to 250, so the two test
        // points swap results.
        top.setRotation(Math.PI / 2);
        assertSame(top, scene.hit(200, 240));
        assertSame(below, scene.hit(240, 210));
        top.setVisible(false);
        assertSame(below, scene.hit(200, 200));
        assertNull(scene.hit(500, 500));
        // The changes made since construction leave the scene marked dirty.
        assertTrue(scene.isDirty());
    }

    @Test
    public void sequenceAndLoopAdvanceWithTime() {
        SGRectNode node = new SGRectNode(10, 10, null, null, null);
        final int[] actions = new int[1];
        SGAnimation a = SGAnimations.sequence(SGAnimations.move(node, 0, 0, 100, 0, SGEasing.LINEAR, 1000),
                SGAnimations.action(new Runnable() {
                    public void run() {
                        actions[0]++;
                    }
                }));
        a.init();
        // The first tick sets the start time, so 5500 is 500 ms into the 1000 ms linear move and x
        // is 50. At 6000 the move ends at 100, the action runs once and the sequence is finished.
        a.tick(5000);
        a.tick(5500);
        assertEquals(50, node.getX(), 1e-9);
        assertFalse(a.finished());
        a.tick(6000);
        assertEquals(100, node.getX(), 1e-9);
        assertEquals(1, actions[0]);
        assertTrue(a.finished());

        // Quadratic easing at half time gives 0.25 of the range, so the scale is 1 + 0.25 = 1.25.
        // After 100 ms the loop restarts, so at 150 ms it is again 50 ms in and reads 1.25, and
        // the loop is not finished.
        SGAnimation loop = SGAnimations.loop(SGAnimations.scale(node, 1, 2, SGEasing.QUADRATIC, 100));
        loop.init();
        loop.tick(0);
        loop.tick(50);
        assertEquals(1.25, node.getScale(), 1e-9);
        loop.tick(100);
        loop.tick(150);
        assertEquals(1.25, node.getScale(), 1e-9);
        assertFalse(loop.finished());
        // Both the back-out curve and the in-out form of the elastic curve end exactly at 1 for
        // input 1.
        assertEquals(1, SGEasing.BACK_OUT.f(1), 1e-9);
        assertEquals(1, SGEasing.inOut(SGEasing.ELASTIC).f(1), 1e-9);
    }
}
