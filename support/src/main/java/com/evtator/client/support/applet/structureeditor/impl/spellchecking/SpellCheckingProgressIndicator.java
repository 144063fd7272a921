/*
 * Shows a throbber icon while a Boolean progress flag in a property set is true and hides itself
 * otherwise. It registers as listener, so every property change re-runs setup, which reads the
 * flag again. Switching off is queued to the Swing event thread, while switching on is delayed by
 * 250 and the flag re-checked then, so a check that finishes within the delay never shows the
 * throbber.
 */
package com.evtator.client.support.applet.structureeditor.impl.spellchecking;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.applet.util.PropertySetListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class SpellCheckingProgressIndicator extends JLabel implements PropertySetListener
{
    private final Key<Boolean> progressKey;
    private Icon throbberIcon;

    public SpellCheckingProgressIndicator( final PropertySet propertySet, Key<Boolean> progressKey )
    {
        this.progressKey = progressKey;
        // setup2 is deferred in both branches, which is why the icon can still be loaded after
        // this call.
        setup( propertySet );
        propertySet.addListener( this );
        throbberIcon = Resources.getIcon( "throbber.gif" );
    }


    private void setup( final PropertySet propertySet )
    {
        if ( propertySet.getBoolean( progressKey ) ==  false )
        {
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    setup2( propertySet );
                }
            } );
        }
        else
        {
            // in progress -> switch on after a short delay
            CSSwingUtilities.schedule( new ScheduledRunnable()
            {
                @Override
                public void execute()
                {
                    setup2( propertySet );
                }
            }, 250 );
        }
    }


    private void setup2( final PropertySet propertySet )
    {
        // Reads the flag again rather than reusing the value seen in setup, because it may have
        // changed during the deferral.
        if ( propertySet.getBoolean( progressKey ) )
        {
            setVisible( true );
            setIcon( throbberIcon );
            setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 0 ) );
            setToolTipText( "Spelling check in progress" );
        }
        else
        {
            setIcon( null );
            setVisible( false );
            setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
            setToolTipText( null );
        }
    }


    @Override
    public void onPropertyChange( PropertySet propertySet, Key<?> key )
    {
        setup( propertySet );
    }
}
