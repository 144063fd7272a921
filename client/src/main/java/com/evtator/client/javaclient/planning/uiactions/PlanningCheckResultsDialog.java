/*
 * Describes the planning check results window under a fixed window key, shown as a frame. init
 * takes the planning model from the "model" entry of the properties map and leaves the model null
 * if the key is absent.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.util.Map;

public class PlanningCheckResultsDialog extends AbstractWindow
{
    /**
     * The window key of the dialog.
     */
    public static final String WINDOW_KEY = "planning-check-results-dialog";

    /**
     * The planning model.
     */
    private PlanningModel model = null;
    
    /**
     * Constructs the dialog.
     */
    public PlanningCheckResultsDialog()
    {
        super(WINDOW_KEY);
    }

    @Override
    protected WindowImpl createWindowComponent()
    {
        return new FrameImpl(this);
    }
    
    protected void init(final Map<String, Object> properties)
    {
        if (properties.containsKey("model"))
        {
            // The value must be a PlanningModel, or the cast throws ClassCastException.
            model = (PlanningModel)properties.get("model");
        }
    }
}
