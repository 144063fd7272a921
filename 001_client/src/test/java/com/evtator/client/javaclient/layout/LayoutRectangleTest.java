package com.evtator.client.javaclient.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LayoutRectangleTest {

    @Test
    public void addBoundsGrowsToTheUnion() {
        LayoutRectangle r = new LayoutRectangle(10, 10, 20, 20);
        r.addBounds(new LayoutRectangle(0, 25, 5, 15));
        assertEquals(0, r.x, 0);
        assertEquals(10, r.y, 0);
        assertEquals(30, r.width, 0);
        assertEquals(30, r.height, 0);
    }

    @Test
    public void isEqualComparesAtTheGivenPrecision() {
        LayoutRectangle r = new LayoutRectangle(1.001, 2, 3, 4);
        assertTrue(r.isEqual(new LayoutRectangle(1.004, 2, 3, 4), 100));
        assertFalse(r.isEqual(new LayoutRectangle(1.004, 2, 3, 4), 1000));
    }

    @Test
    public void millimetresAndMoves() {
        LayoutRectangle r = new LayoutRectangle(72, 0, 144, 36);
        assertEquals(25.4, r.getXmm(), 1e-9);
        assertEquals(50.8, r.getWidthMm(), 1e-9);
        r.translate(20, 20);
        r.setX(r.getX() + 8);
        assertEquals(100, r.getX(), 0);
        assertEquals(20, r.getY(), 0);
    }
}
