/*
 * Offers one context menu entry that, when chosen, runs the validator given to the constructor;
 * the offset, selection flag and nodes passed in do not change what is offered.
 */
package com.evtator.client.support.applet.structureeditor.impl.spellchecking;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.textediting.validation.UserTriggeredValidator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

/**
 * Menu item provider for explicitly triggering spell checking of a complete document.
 *
 */
public class PerformSpellCheckingMenuItemProvider implements ContextMenuItemProvider
{
    private final UserTriggeredValidator validator;

    public PerformSpellCheckingMenuItemProvider( UserTriggeredValidator validator )
    {
        this.validator = validator;
    }

    @Override
    public void provideItems( int offset, boolean onSelection, StructureNode nodeAtLocation, StructureNode currentNode,
                              Handler<JMenuItem> handler )
    {
        // A fresh item and action are built on every call, so the label is looked up from the
        // localizer each time and the handler receives exactly one item per call.
        handler.handle( new JMenuItem( new PerformSpellCheckingAction() ) );
    }


    private class PerformSpellCheckingAction extends AbstractAction
    {
        public PerformSpellCheckingAction()
        {
            super( StructureEditor.localizer.getLocalizedString( "check-spelling-action-name" ) );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // The inner action reaches the validator through the enclosing provider instance, so
            // every item built by one provider triggers the same validator.
            validator.validate();
        }
    }


}
