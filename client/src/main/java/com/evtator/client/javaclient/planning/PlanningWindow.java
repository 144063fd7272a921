package com.evtator.client.javaclient.planning;

import com.evtator.client.support.application.AssetElementSelection;
import com.evtator.client.support.application.DefaultSelectionSet;
import com.evtator.client.support.application.Selection;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.awt.event.ActionEvent;
import java.util.Map;

/**
 * Asset planning window
 *
 */
public final class PlanningWindow extends AbstractWindow {

    public static final String WINDOW_KEY = "planning-window";

    /**
     * Constructs a new planning window
     */
    public PlanningWindow()
    {
        super( WINDOW_KEY );
    }


    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl( this );
    }


    @Override
    protected void init( Map<String, Object> properties ) {
    }


    public void actionPerformed( ActionEvent e ) {
    }


    @Override
    protected boolean hasStatusPanel() {
        return true;
    }


    /**
     * Removes an empty asset element selection before the super class performs its default actions.
     */
    @Override
    protected void dispose() {
        // Remove the element selection from the selection list, if it exists and is empty.
        // We cannot clear the entire selection list because there could be valid asset selections
        // from other tabs.
        DefaultSelectionSet set = AbstractUIApplication.getInstance().getSelections();

        Selection elementSelect = null;

        for ( Selection selection : set )
        {
            // Only the last selection of the element selection class is kept, if several are
            // present.
            if ( AssetElementSelection.class.equals( selection.getSelectionClass() ) )
                elementSelect = selection;
        }

        // A non-empty element selection is left in place, so it survives closing the window.
        if ( ( elementSelect != null ) && elementSelect.isEmpty() )
            set.remove( elementSelect );

        super.dispose();

        // Finalization and a garbage collection run after disposal, so memory held by the closed
        // window can be reclaimed.
        System.runFinalization();
        System.gc();
    }
}
