/*
 * Shows a warning icon whose tool tip is the spell check error message stored in the edit pane's
 * properties under the spell check error key, and shows nothing when no message is stored.
 */
package com.evtator.client.support.applet.structureeditor.impl.spellchecking;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.PropertyLabel;
import com.evtator.client.support.applet.textediting.ETextPane;

import javax.swing.BorderFactory;
import javax.swing.Icon;

/**
 * Component which shows a warning icon with the error message as tool tip
 * if the properties of the edit pane contain a spell check error.
 *
 */
public class SpellCheckStatusLabel extends PropertyLabel
{
    private Icon warningIcon;

    public SpellCheckStatusLabel(ETextPane editPane) {
        super( editPane.getProperties(), SpellCheckingTextEditorService.PROPERTY_KEY_SPELLCHECK_ERROR, null );
        warningIcon = Resources.getIcon("warn.png");
    }


    @Override
    protected void setup()
    {
        // A null message means no error: text, icon and tool tip are cleared and a 5 pixel left
        // padding keeps the space; with a message the icon replaces that padding, so the label
        // takes up similar width in both states.
        String errorMessage = propertySet.get( SpellCheckingTextEditorService.PROPERTY_KEY_SPELLCHECK_ERROR );
        if ( errorMessage == null )
        {
            setText( null );
            setIcon( null );
            setToolTipText( null );
            setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 0 ) );
        }
        else
        {
            setText( null );
            setIcon( warningIcon );
            setToolTipText( errorMessage );
            setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
        }
    }
}
