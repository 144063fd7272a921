package com.evtator.client.support.planning;

/**
 * Listener for PlanningCanvas
 */
public interface PlanningCanvasListener
{
    /**
     * Called when the planning canvas has done the setup initialization access, to
     * give an opportunity to add/modify more UI components in right place
     * @param canvas the planning canvas
     */
    public void setupDone(PlanningCanvas canvas);
    
}
