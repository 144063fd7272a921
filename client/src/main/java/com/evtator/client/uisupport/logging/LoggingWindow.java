/*
 * A top-level frame registered under the logging-window key. It reports no status panel, is not
 * the main window, and stays open in offline mode, while init and actionPerformed do nothing.
 */
package com.evtator.client.uisupport.logging;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

/**
 * Window for displaying logging output.
 */
public final class LoggingWindow extends AbstractWindow implements ActionListener
{
    /**
     * Passed to the base constructor as this window's key.
     */
    public static final String WINDOW_KEY = "logging-window";
    
	public LoggingWindow()
    {
        super( WINDOW_KEY );        
    }


    // Implement AbstractWindow

    @Override
    protected WindowImpl createWindowComponent()
    {
        // The window is realized as a frame bound to this instance.
        return new FrameImpl( this );
    }

    @Override
    protected void init( Map<String,Object> properties )
    {
    }

    public void actionPerformed( ActionEvent e )
    {
    }

    @Override
    protected boolean hasStatusPanel()
    {
        return false;
    }

    @Override
    public boolean isMainWindow()
    {
        return false;
    }


	@Override
	protected boolean isCloseInOfflineMode()
	{
		// stays open in offline mode
		return false;
	}

}
