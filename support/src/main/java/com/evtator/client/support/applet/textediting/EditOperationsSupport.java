/*
 * Supplies cut, copy and paste actions for an ETextPane that delegate to the pane's own cut, copy
 * and paste methods. install creates the actions, sets their enabled state, refreshes it on every
 * caret update, and adds them to the pane's context menu; the getters return null before install.
 * Cut and copy are enabled only while the selection is non-empty, and paste stays enabled. Each
 * action carries the menu-shortcut accelerator for X, C or V as a display value; no input-map
 * binding is made in this class.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.TextAction;

public class EditOperationsSupport implements Installable
{
    private final ETextPane textPane;

    private Action cutAction;
    private Action copyAction;
    private Action pasteAction;    
    
    public EditOperationsSupport(ETextPane textPane) {
        this.textPane = textPane;
    }

    @Override
    public void install() {
        cutAction = new CutAction();
        copyAction = new CopyAction();
        pasteAction = new PasteAction();
        
        // Initial state; later changes come from the caret listener.
        updateEnabledStates();
        
        // A selection change moves the caret, so caret updates are enough to keep cut and copy in
        // step with the selection.
        textPane.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                updateEnabledStates();
            }
        });
        
        // New menu items on each request share the three actions, so they show the current enabled
        // state.
        textPane.addContextMenuItemProvider(new ContextMenuItemProvider() {
            @Override
            public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation,
                    StructureNode currentNode, Handler<JMenuItem> handler) {
                handler.handle(new JMenuItem(cutAction));
                handler.handle(new JMenuItem(copyAction));
                handler.handle(new JMenuItem(pasteAction));
            }
        });
    }

    @Override
    public void savePreferences() {
    }

    @Override
    public void deinstall() {
    }

    public Action getCutAction() {
        return cutAction;
    }

    public Action getCopyAction() {
        return copyAction;
    }

    public Action getPasteAction() {
        return pasteAction;
    }
    
    private void updateEnabledStates() {
        // An empty selection has equal ends. Example: start 3, end 3 gives false, so cut and copy
        // are disabled.
        boolean selectionAvailable = textPane.getSelectionEnd() != textPane.getSelectionStart();
        cutAction.setEnabled(selectionAvailable);
        copyAction.setEnabled(selectionAvailable);
        pasteAction.setEnabled(true);
    }


    /**
     * Although a TextAction, it always acts on this pane, not on whichever text component has
     * focus.
     */
    private class CutAction extends TextAction
    {
        public CutAction() {
            super(textPane.getLocalizedString("cut-action-name"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, textPane.getToolkit().getMenuShortcutKeyMask()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            textPane.cut();
        }
    }

    private class CopyAction extends TextAction
    {
        public CopyAction() {
            super(textPane.getLocalizedString("copy-action-name"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, textPane.getToolkit().getMenuShortcutKeyMask()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            textPane.copy();
        }
    }

    private class PasteAction extends TextAction
    {
        public PasteAction() {
            super(textPane.getLocalizedString("paste-action-name"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, textPane.getToolkit().getMenuShortcutKeyMask()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            textPane.paste();
        }
    }
}
