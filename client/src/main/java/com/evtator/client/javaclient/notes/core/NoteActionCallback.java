/*
 * Blocks the core's registered controllers when constructed and unblocks them when the action
 * reports done or failed, so one instance covers one action.
 */
package com.evtator.client.javaclient.notes.core;

import com.evtator.support.util.Check;

import java.util.logging.Logger;

public class NoteActionCallback implements ActionCallback
{
    private NotesCore nc;
    
    private Logger logger;
        
    
    public NoteActionCallback(NotesCore nc)
    {
        Check.notNull(nc, "Parameter is null.", (Object[]) null);
        
        logger = Logger.getLogger(NoteActionCallback.class.getName());
        logger.finer("");
        
        this.nc = nc;
        // Blocking happens in the constructor, so the controllers stay blocked until done or
        // failed is called on this instance.
        this.nc.blockControllers();
    }
    
    public void done()
    {
        logger.finer("succeded");
        nc.unblockControllers();
    }
    
    public void failed()
    {
        logger.finer("failed.");
        nc.unblockControllers();
    }
}
