package com.evtator.client.uisupport.dnd;

import java.awt.datatransfer.Transferable;

/**
 * Handles a drop at a given position.
 */
public interface DropHandler {
	
    /**
     * A drag operation was dropped at the given drop position.
     * @param t the dropped transferable
     * @param x x coordinate
     * @param y y coordinate
     * @param action the action which was chosen by the user
     * @param modifiers the drop modifiers
     * @return true if the drop was accepted
     */
    boolean handleDrop(Transferable t, int x, int y, int action, int modifiers);
}
