/*
 * Turns an action's state changes into results for a fixed array of callbacks. COMPLETED calls
 * done on each callback in array order. CANCELED and ERROR call failed on each callback, and ERROR
 * first shows the action's last exception in a dialog over the window. The states EXECUTING, NEW,
 * PAUSED and QUEUED do nothing, and any other state is logged as severe without calling a
 * callback.
 */
package com.evtator.client.javaclient.notes.core;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Action.ActionState;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.support.util.Check;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * General ActionStateListener for asset-changing actions in evtatorNotes. 
 * <p>
 * This ActionStateListener handles the thrown exceptions and gives the callbacks their correct results. 
 */
public class NoteAssetActionStateListener implements ActionStateListener
{
    private Logger logger;
    
    /**
     * Each element is checked non-null in the constructor, and the callbacks are always called in
     * array order.
     */
    private ActionCallback[] callbacks;
    
    private AppWindowBase window;

    
    /**
     * The <code>ActionCallback</code> is used to respond to the action state (success or failed).
     */
    public NoteAssetActionStateListener(ActionCallback[] callbacks, AppWindowBase window)
    {
        for (ActionCallback callback : callbacks)
        {
            Check.notNull(callback, "Ilegal arguments: callback must not be null", (Object[]) null);    
        }
        
        this.callbacks = callbacks;
        this.window = window;
        
        logger = Logger.getLogger(NoteAssetActionStateListener.class.getName());
    }
    
    public boolean invokeAndWait()
    {
        return false;
    }
    
    public boolean invokeOnEDT()
    {
        return true;
    }
    
    public void stateChanged(Action action, ActionState newState)
    {
        logger.finer(newState.toString());
        
        if (newState.equals(ActionState.COMPLETED))
        {
            for (ActionCallback callback : callbacks)
            {
                callback.done();
            }
        }
        else if (newState.equals(ActionState.CANCELED))
        {
            // A user cancel gets a failed() call whether or not it shows its own dialog, so
            // controllers blocked by NoteActionCallback are released in both cases.
            if (action.lastException() instanceof UserCancelledException)
            {
                // The cast is sound because the instanceof test above has just passed for the same
                // lastException value.
                UserCancelledException ex = (UserCancelledException)action.lastException();
                
                if (!ex.showDialog())
                {
                    for (ActionCallback callback : callbacks)
                    {
                        callback.failed();
                    }
                }
                else
                {
                    for (ActionCallback callback : callbacks)
                    {
                        callback.failed();
                    }
                }
            }
            else
            {
                for (ActionCallback callback : callbacks)
                {
                    callback.failed();
                }
            }
        }
        else if (newState.equals(ActionState.ERROR))
        {
            // The dialog call comes first, so failed runs on the callbacks only after showDialog
            // returns.
            ExceptionDialog.showDialog(window, action.lastException(), null, logger);
            
            for (ActionCallback callback : callbacks)
            {
                callback.failed();
            }
        }
        else if (newState.equals(ActionState.EXECUTING) 
                || newState.equals(ActionState.NEW) 
                || newState.equals(ActionState.PAUSED) 
                || newState.equals(ActionState.QUEUED) )
        {
            // NOP
        }
        else
        {
            // A state that matches none of the branches above reaches no callback, so nothing is
            // released for it.
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "unknown ActionState. This may lead to malfunction.");
        }        
    }
}
