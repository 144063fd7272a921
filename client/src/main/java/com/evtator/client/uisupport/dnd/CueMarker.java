package com.evtator.client.uisupport.dnd;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Interface a cue marker class must implement.
 */
public interface CueMarker
{

    /**
     * Get the bounds of the <c>CueMarker</c> in the coordinate system
     * of the component it is painted in.
     * @return the bounds of the <c>CueMarker</c>
     */
    Rectangle getBounds();

    /**
     * Paints the <c>CueMarker</c> into the graphics.
     * @param g the graphics where the <c>CueMarker</c> should be painted
     */
    void paint( Graphics g );

}
