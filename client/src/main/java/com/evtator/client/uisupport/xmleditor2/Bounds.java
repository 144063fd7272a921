package com.evtator.client.uisupport.xmleditor2;

import java.awt.Rectangle;

/**
 * Rectangle printed short for the layout logs, as "[x,y,width,height]".
 */
public class Bounds extends Rectangle {

    /**
     * Takes over r's position and size; later changes to r do not show here.
     */
    public Bounds(Rectangle r) {
        super(r);
    }

    @Override
    public String toString() {
        // A rectangle at 5,10 that is 200 wide and 30 high prints as [5,10,200,30].
        return "[" + x + "," + y + "," + width + "," + height + "]";
    }
}
